/*
 * Keeps a Firebase Realtime Database chat under one child node per current station id, and keeps
 * the user name and avatar in PreferenceSettings. The constructor starts a one-time read of the
 * station node and reports the result to the presenter's listener. Messages are written under a
 * fresh push key, the station node is exposed for list queries, and old messages can be deleted by
 * their time field. Each call looks up the station id again, so after a change of station later
 * reads and writes go to a different node.
 */
package com.sollavo.v2.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.v2.common.ChatMessage;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.presenters.ChatActivityPresenter;

import java.util.Random;

public class ChatActivityModel {

    /**
     * Root reference of the default database; every chat path is built below it.
     */
    private DatabaseReference mFirebaseDatabase;
    private ChatActivityPresenter.ChatActivityListener listener;

    public ChatActivityModel(ChatActivityPresenter.ChatActivityListener listener) {
        this.listener = listener;
        // init firebase
        mFirebaseDatabase = FirebaseDatabase.getInstance().getReference();
        // Single-value read: exactly one callback fires, dataLoaded when the node can be read,
        // even if it is empty, and failedToLoadData when the read is refused.
        mFirebaseDatabase.child(SollavoDataStore.getInstance().getCurrentStationId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                ChatActivityModel.this.listener.dataLoaded();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                ChatActivityModel.this.listener.failedToLoadData();
            }
        });
    }

    public boolean isUserNameExists() {
        return !TextUtils.isEmpty(PreferenceSettings.getInstance().getUserName());
    }

    public String getUserName() {
        return PreferenceSettings.getInstance().getUserName();
    }

    public String getUserAvatar() {
        return PreferenceSettings.getInstance().getUserLogo();
    }

    public void sendMessage(final Context context, final String message) {
        ChatMessage cm = new ChatMessage(message, getUserName(), getUserAvatar());

        String currentStationId = SollavoDataStore.getInstance().getCurrentStationId();
        // push() creates a child with a unique, time-ordered key, so messages never overwrite each
        // other; the outcome is only logged.
        mFirebaseDatabase.child(currentStationId).push().setValue(cm, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if (databaseError != null) {
                    Log.d("MainActivityModel", databaseError.getMessage());
                } else {
                    Log.d("MainActivityModel", "Message sent successful");
                }
            }
        });
    }

    public DatabaseReference getFirebaseDatabase() {
        return mFirebaseDatabase;
    }

    public DatabaseReference getFirebaseDatabaseWithRoom() {
        String currentStationId = SollavoDataStore.getInstance().getCurrentStationId();
        return mFirebaseDatabase.child(currentStationId);
    }


    public void closeDbConnection() {
        // goOffline and goOnline act on the default database instance, so they affect every
        // reference taken from it, not only the chat node.
        FirebaseDatabase.getInstance().goOffline();
    }

    public void openDbConnection() {
        FirebaseDatabase.getInstance().goOnline();
    }

    public void updateName(String name) {
        PreferenceSettings.getInstance().setUserName(name);
        // An avatar is picked only when none is stored, so a rename keeps the existing one.
        // nextInt(7) + 1 gives 1 to 7, so a draw of 2 yields avatar_3.
        if (TextUtils.isEmpty(PreferenceSettings.getInstance().getUserLogo())) {
            String avatarId = "avatar_" + String.valueOf(new Random().nextInt(7) + 1);
            PreferenceSettings.getInstance().setUserLogo(avatarId);
        }
    }

    public void removeItemsWithTime(long time) {
        String currentStationId = SollavoDataStore.getInstance().getCurrentStationId();
        // endAt(time) on the time ordering selects messages whose time is less than or equal to
        // the argument. The listener runs once, on the current result, deleting each child it
        // receives, and is then removed.
        mFirebaseDatabase.child(currentStationId).orderByChild("time").endAt(time).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        data.getRef().removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e("MainActivityModel", "Error found");
            }
        });
    }
}
