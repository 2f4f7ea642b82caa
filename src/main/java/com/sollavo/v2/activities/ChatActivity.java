/*
 * Shows a station chat and its input box, driven by ChatActivityPresenter through the listener
 * callbacks. onCreate wires the views and asks the presenter to check for a user name. The
 * listener methods userNotExists and userAuthorised then either open the name prompt or reveal the
 * input and create the message adapter once. The presenter's connection is opened in onStart and
 * closed in onStop, and the adapter listens only between the two.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.adapter.ChatAdapter;
import com.sollavo.v2.presenters.ChatActivityPresenter;
import com.bralevio.v2.rc.R;

/**
 * The listeners' chat of the current station. Without a stored name the name prompt opens first,
 * and the name is checked again when the prompt has closed.
 */
public class ChatActivity extends TrackableActivity implements ChatActivityPresenter.ChatActivityListener
{

    private ChatActivityPresenter presenter;
    private ChatAdapter adapter;
    private RecyclerView messagesList;
    private EditText messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        messagesList = (RecyclerView) findViewById(R.id.chat_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end lays the items out from the bottom up, so a short list sits at the
        // bottom of the view.
        layoutManager.setStackFromEnd(true);
        messagesList.setLayoutManager(layoutManager);
        messageText = (EditText) findViewById(R.id.chat_message);
        findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String message = messageText.getText().toString().trim();
                // Trimming first means a message of only spaces is ignored and the box keeps its
                // text.
                if (!TextUtils.isEmpty(message))
                {
                    presenter.sendMessage(ChatActivity.this, message);
                    messageText.setText("");
                }
            }
        });
        presenter = new ChatActivityPresenter(this);
        presenter.checkForUserNamer();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        presenter.openConnection();
        // adapter is null until userAuthorised has run, so on the first start only the connection
        // opens.
        if (adapter != null)
        {
            adapter.startListening();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (adapter != null)
        {
            adapter.stopListening();
        }
        presenter.closeConnection();
    }

    /**
     * The window gets its focus back when the name prompt closes; the name is checked again then.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // loginHasBeenOpened is set just before the prompt opens and cleared here before the
        // re-check, so other focus changes do nothing and only the return from the prompt triggers
        // one more check.
        if (hasFocus && presenter.isLoginHasBeenOpened())
        {
            presenter.setLoginHasBeenOpened(false);
            presenter.checkForUserNamer();
        }
    }

    @Override
    public void userNotExists()
    {
        presenter.setLoginHasBeenOpened(true);
        presenter.showUserNameDialog(this);
    }

    @Override
    public void userAuthorised(String userName)
    {
        findViewById(R.id.chat_input).setVisibility(View.VISIBLE);
        // userAuthorised can run again after each re-check, so the adapter is built and started
        // only on the first call.
        if (adapter == null)
        {
            adapter = presenter.getAdapter(this);
            messagesList.setAdapter(adapter);
            adapter.startListening();
        }
    }

    @Override
    public void dataLoaded()
    {
        findViewById(R.id.chat_progress).setVisibility(View.GONE);
    }

    @Override
    public void failedToLoadData()
    {
        findViewById(R.id.chat_progress).setVisibility(View.GONE);
        Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.chat_load_failed), Toast.LENGTH_LONG).show();
    }
}
