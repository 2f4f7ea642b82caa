/*
 * Drives ChatActivity under Robolectric against the Firebase database. It covers the name prompt
 * for new users, the layout of incoming messages, deleting messages up to a time, and separate
 * rooms per station. Each test starts with every station's room emptied, sends through the input
 * field and send button, and drains the main looper so that database callbacks and list updates
 * land before the checks. Messages pushed straight into the database stand in for other senders.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.google.firebase.database.FirebaseDatabase;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.v2.common.ChatMessage;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.presenters.ChatActivityPresenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Before
    public void emptyRooms() {
        // Rooms are children of the database root keyed by station id, so removing each one gives
        // every test an empty chat.
        for (Model station : SollavoDataStore.getInstance().getStations()) {
            FirebaseDatabase.getInstance().getReference().child(station.getId()).removeValue();
        }
    }

    private ChatActivity openChat(String userName) {
        // Passing null skips storing a name and avatar.
        if (userName != null) {
            PreferenceSettings.getInstance().setUserName(userName);
            PreferenceSettings.getInstance().setUserLogo("avatar_4");
        }
        ChatActivity activity = Robolectric.setupActivity(ChatActivity.class);
        // Idling runs the work that setup posted to the main looper, such as delivering the room's
        // current messages.
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every task due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void send(ChatActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.chat_message)).setText(text);
        activity.findViewById(R.id.chat_send).performClick();
        idle();
    }

    @Test
    public void withoutNameThePromptStoresNameAndAvatar() {
        // No name is stored before setup here, so the latest dialog is expected to be the name
        // prompt.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        ((TextInputEditText) prompt.findViewById(R.id.user_name)).setText("Noa");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Window focus is delivered again after the prompt closes, then the looper drains before
        // the input and progress views are checked.
        controller.windowFocusChanged(true);
        idle();
        assertEquals("Noa", PreferenceSettings.getInstance().getUserName());
        // The avatar is picked from avatar_1 to avatar_7, so only the pattern is checked.
        assertTrue(PreferenceSettings.getInstance().getUserLogo().matches("avatar_[1-7]"));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.chat_input).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.chat_progress).getVisibility());
    }

    @Test
    public void messagesShowWithTheirLayoutTimeAndAvatar() {
        ChatActivity activity = openChat("Noa");
        send(activity, "Good morning");
        String room = SollavoDataStore.getInstance().getCurrentStationId();
        // A push with a null completion listener writes the way another client would; the activity
        // sees it through its room listener.
        FirebaseDatabase.getInstance().getReference().child(room).push().setValue(new ChatMessage("Hi all", "Avi", "avatar_2"), null);
        FirebaseDatabase.getInstance().getReference().child(room).push().setValue(new ChatMessage("No avatar", "Dana", null), null);
        FirebaseDatabase.getInstance().getReference().child(room).push().setValue(new ChatMessage("Newer app", "Eli", "avatar_99"), null);
        idle();
        RecyclerView list = activity.findViewById(R.id.chat_list);
        // Measuring and laying out at 480x800 makes the RecyclerView create child views, which
        // getChildAt below needs.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(4, list.getAdapter().getItemCount());
        View mine = list.getChildAt(0);
        View others = list.getChildAt(1);
        assertEquals("Good morning", ((TextView) mine.findViewById(R.id.message_text)).getText().toString());
        // Only the horizontal gravity bits are compared: the user's own message sits right and
        // other senders' messages sit left.
        assertEquals(Gravity.RIGHT, ((LinearLayout) mine).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.LEFT, ((LinearLayout) others).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // The time is shown as hours and minutes in the default locale, taken when the message was
        // created, so the current minute is expected.
        String now = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
        assertEquals(now, ((TextView) others.findViewById(R.id.message_time)).getText().toString());
        assertNotNull(((android.widget.ImageView) others.findViewById(R.id.avatar)).getDrawable());
        // A null avatar and an avatar name with no drawable both leave the image empty instead of
        // failing.
        assertNull("a missing avatar shows none", ((android.widget.ImageView) list.getChildAt(2).findViewById(R.id.avatar)).getDrawable());
        assertNull("an unknown avatar shows none", ((android.widget.ImageView) list.getChildAt(3).findViewById(R.id.avatar)).getDrawable());
    }

    @Test
    public void removeItemsLessThanDeletesMessagesAtOrBeforeTheTime() {
        ChatActivity activity = openChat("Noa");
        send(activity, "first");
        // The clock moves a second past cut before the second send, so only the first message is
        // at or before it.
        long cut = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        send(activity, "second");
        // A new presenter on the same activity performs the deletion, and the result shows in the
        // list once the looper is drained.
        new ChatActivityPresenter(activity).removeItemsLessThan(cut);
        idle();
        RecyclerView list = activity.findViewById(R.id.chat_list);
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("second", ((TextView) list.getChildAt(0).findViewById(R.id.message_text)).getText().toString());
    }

    @Test
    public void eachStationHasItsOwnRoom() {
        send(openChat("Noa"), "on station one");
        // Changing the current station makes the next chat open that station's room, which holds
        // none of the first room's messages.
        SollavoDataStore.getInstance().setCurrentStationId("station_news");
        ChatActivity other = openChat("Noa");
        assertEquals(0, ((RecyclerView) other.findViewById(R.id.chat_list)).getAdapter().getItemCount());
    }
}
