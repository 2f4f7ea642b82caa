/*
 * Exercises MainActivity as launched from the bundled data: the home feed with its hero and tiles,
 * the station list, the menu entries and the sleep timer dialog. Taps use performClick, and the
 * intents they start are read back from the activity shadow in the order they were started. The
 * sleep timer tests move the paused main looper's clock up to the moment the activity should
 * finish.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.NumberPicker;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.v2.view.HeroView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void launchShowsHeroAndTiles() {
        RecyclerView feed = activity.findViewById(R.id.home_feed);
        // The hero is the first adapter item, ahead of the tiles, which is why child 0 is expected
        // to be a HeroView.
        assertEquals(12, feed.getAdapter().getItemCount());
        assertTrue(feed.getChildAt(0) instanceof HeroView);
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.station_list)).getAdapter().getItemCount());
        // The action bar title is the current station's name.
        assertEquals("Radio One", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void tileAndHeroTapsOpenTheirUrls() {
        RecyclerView feed = activity.findViewById(R.id.home_feed);
        // Child 1 is the first tile; tiles and the hero each start an ACTION_VIEW intent for their
        // own URL.
        feed.getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://radio.example.com/news/traffic", intent.getDataString());
        feed.getChildAt(0).performClick();
        assertEquals("https://radio.example.com/shows/morning", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void stationTapMakesItCurrent() {
        RecyclerView stations = activity.findViewById(R.id.station_list);
        // The click goes to the info container inside the row, not to the row itself.
        stations.getChildAt(1).findViewById(R.id.station_info_container).performClick();
        assertEquals("station_jazz", SollavoDataStore.getInstance().getCurrentStationId());
        assertEquals("Jazz Nights", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void menuOpensRecorderAndChat() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_record));
        assertEquals(RecordVoiceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_chat));
        assertEquals(ChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sleepTimerClosesTheAppAfterTheChosenTime() {
        // With 1 hour and minute step 3, the app is expected to finish at 5,400,000 ms, so each
        // step is worth 10 minutes: 3,600,000 + 3 × 600,000.
        Dialog dialog = openSleepTimer(1, 3);
        dialog.findViewById(R.id.time_dialog_positive).performClick();
        // One millisecond short of the deadline the activity is still running; the next
        // millisecond makes it finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_399_999));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledSleepTimerDropsThePendingOne() {
        // A short timer is armed first; the second dialog is then cancelled, and this must also
        // drop the pending timer, so even seven hours later nothing finishes.
        openSleepTimer(0, 1).findViewById(R.id.time_dialog_positive).performClick();
        Dialog dialog = openSleepTimer(2, 0);
        assertEquals("Sleep timer", ((android.widget.TextView) dialog.findViewById(R.id.repeat_dialog_title)).getText().toString());
        dialog.findViewById(R.id.time_dialog_negative).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(7));
        assertFalse(activity.isFinishing());
    }

    /**
     * Both pickers are set through setValue, so minuteStep is the picker's value, not a count of
     * minutes.
     */
    private Dialog openSleepTimer(int hours, int minuteStep) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sleep_timer));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.npHours)).setValue(hours);
        ((NumberPicker) dialog.findViewById(R.id.npMinutes)).setValue(minuteStep);
        return dialog;
    }
}
