/*
 * Stand-in for FirebaseUI's RecyclerView adapter (see SnapshotParser): lists the query's children,
 * parsed by the options' parser, and follows their changes between startListening and
 * stopListening.
 */
package com.firebase.ui.database;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final FirebaseRecyclerOptions<T> options;
    private final List<T> items = new ArrayList<>();
    private boolean listening;

    private final ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            items.clear();
            for (DataSnapshot child : dataSnapshot.getChildren()) {
                items.add(options.getParser().parseSnapshot(child));
            }
            // Every change here redraws the whole list, while FirebaseUI's adapter reports each
            // child insert, change, move or removal separately.
            notifyDataSetChanged();
        }

        // Errors are dropped here, where FirebaseUI passes them to onError.
        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    public FirebaseRecyclerAdapter(@NonNull FirebaseRecyclerOptions<T> options) {
        this.options = options;
    }

    public void startListening() {
        if (!listening) {
            listening = true;
            options.getQuery().addValueEventListener(listener);
        }
    }

    public void stopListening() {
        if (listening) {
            listening = false;
            options.getQuery().removeEventListener(listener);
        }
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(@NonNull VH holder, int position, @NonNull T model);
}
