/*
 * Sits between the chat screen and ChatActivityModel: it checks for a stored user name, forwards
 * messages, builds the list adapter and shows the name prompt. The screen's listener goes straight
 * to the model, so dataLoaded and failedToLoadData reach the screen without passing through this
 * class. Creating the presenter already starts the model's first read. The loginHasBeenOpened flag
 * is only stored here for the caller to read and set.
 */
package com.sollavo.v2.presenters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.firebase.database.DataSnapshot;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.adapter.ChatAdapter;
import com.sollavo.v2.common.ChatMessage;
import com.sollavo.v2.models.ChatActivityModel;
import com.bralevio.v2.rc.R;

public class ChatActivityPresenter {

    private ChatActivityListener listener;
    private ChatActivityModel model;
    private AlertDialog nameDialog;
    private boolean loginHasBeenOpened = false;

    public interface ChatActivityListener {
        void userNotExists();
        void userAuthorised(String userName);
        void dataLoaded();
        void failedToLoadData();
    }

    public ChatActivityPresenter(ChatActivityListener listener) {
        model = new ChatActivityModel(listener);
        this.listener = listener;
    }

    /**
     * Calls exactly one of userAuthorised or userNotExists; an empty stored name counts as
     * missing.
     */
    public void checkForUserNamer() {
        if(model.isUserNameExists()) {
            listener.userAuthorised(model.getUserName());
        } else {
            listener.userNotExists();
        }
    }

    public boolean isLoginHasBeenOpened() {
        return loginHasBeenOpened;
    }

    public void setLoginHasBeenOpened(boolean loginHasBeenOpened) {
        this.loginHasBeenOpened = loginHasBeenOpened;
    }

    public void sendMessage(Context context, String message) {
        model.sendMessage(context, message);
    }

    /**
     * Returns a new adapter on each call, bound to the node of whichever station is current at
     * that moment.
     */
    public ChatAdapter getAdapter(Context context) {
        return new ChatAdapter(getOptions());
    }

    private SnapshotParser<ChatMessage> getParser() {
        return new SnapshotParser<ChatMessage>() {
            @NonNull
            @Override
            public ChatMessage parseSnapshot(DataSnapshot snapshot) {
                // The snapshot key, which is the push id, is copied into the message as its id; a
                // snapshot with no value passes null through.
                ChatMessage chatMessage = snapshot.getValue(ChatMessage.class);
                if (chatMessage != null) {
                    chatMessage.setId(snapshot.getKey());
                }
                return chatMessage;
            }
        };
    }

    private FirebaseRecyclerOptions<ChatMessage> getOptions() {
        return new FirebaseRecyclerOptions.Builder<ChatMessage>()
                .setQuery(model.getFirebaseDatabaseWithRoom(), getParser())
                .build();
    }

    public void closeConnection() {
        model.closeDbConnection();
    }

    public void openConnection() {
        model.openDbConnection();
    }

    /**
     * Shows a prompt that back and outside taps cannot close, so only the positive button ends it.
     * The text field is looked up through nameDialog at click time, because the view comes from a
     * layout id and exists only after the dialog is shown. Any entered text, empty included, is
     * saved, and an empty name makes checkForUserNamer report userNotExists again.
     */
    public void showUserNameDialog(Context context) {
        DialogInterface.OnClickListener onClickListener=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TextInputEditText editText= (TextInputEditText) nameDialog.findViewById(R.id.user_name);
                if(editText!=null){
                    model.updateName(editText.getText().toString());
                    dialog.dismiss();
                }
            }
        };

        nameDialog = new AlertDialog.Builder(context)
                .setView(R.layout.user_name_dialog_layout)
                .setTitle(LocaleUtils.getInstance().getString(R.string.enter_user_name))
                .setPositiveButton(LocaleUtils.getInstance().getString(R.string.rationale_dialog_positive_button),
                        onClickListener)
                .setCancelable(false)
                .show();
    }

    /**
     * Deletes the messages whose time is at or before the given value, not only strictly earlier
     * ones, once, through the model's single-value query.
     */
    public void removeItemsLessThan(long time) {
        model.removeItemsWithTime(time);
    }
}
