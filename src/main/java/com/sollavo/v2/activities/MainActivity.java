/*
 * Builds the home screen from SollavoDataStore: a horizontal station row and a grid feed whose
 * hero and tiles come from the stored feed. Picking a station stores its id and retitles the
 * toolbar, while the feed built in onCreate stays as it is. Hero and tile clicks open their links
 * through an ACTION_VIEW intent. The sleep timer posts one delayed task on a main-thread Handler,
 * and that task closes the app's screens.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.v2.adapter.BrowseListAdapterV2;
import com.sollavo.v2.adapter.ExpandedStationAdapter;
import com.sollavo.v2.adapter.HomeAdapter;
import com.sollavo.v2.dialogs.SleepTimerDialog;
import com.bralevio.v2.rc.R;

/**
 * The home screen: the station row over the home feed, with the recorder, the chat and the sleep
 * timer in the options menu.
 */
public class MainActivity extends TrackableActivity
    implements BrowseListAdapterV2.OnClickListener, HomeAdapter.OnItemClickListener, SleepTimerDialog.OnTimeSelectedListener
{

    /**
     * Created along with the activity on the main thread, so the Handler posts to the main looper
     * and the timer runs there.
     */
    private final Handler sleepHandler = new Handler();
    private final Runnable sleepRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Closes the home screen and the app's screens under it.
            finishAffinity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SollavoDataStore dataStore = SollavoDataStore.getInstance();

        RecyclerView stationList = (RecyclerView) findViewById(R.id.station_list);
        stationList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        stationList.setAdapter(new ExpandedStationAdapter(this, dataStore.getStations(), this));

        // numOfColumns defaults to 1 when the data file gives none, which turns the grid into a
        // single column.
        final int columns = dataStore.getFeaturesModel().getNumOfColumns();
        final HomeAdapter homeAdapter = new HomeAdapter(this);
        GridLayoutManager layoutManager = new GridLayoutManager(this, columns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // Header rows span the full width and every other row takes one column; with 2
                // columns, the header fills a row and the tiles follow two to a row.
                return homeAdapter.isHeader(position) ? columns : 1;
            }
        });
        FeedModel feed = dataStore.getFeed();
        homeAdapter.setHeroType(feed.getHeroType());
        homeAdapter.setHeroRatio(feed.getHeroRatio());
        homeAdapter.setHeroImage(feed.getHeroImage());
        if (feed.getCurrentShow() != null)
        {
            homeAdapter.setCurrentShow(feed.getCurrentShow());
        }
        homeAdapter.setPlayingSong(feed.getPlayingSong());
        homeAdapter.setFeed(feed.getTiles());
        homeAdapter.setOnItemClickListener(this);
        RecyclerView homeFeed = (RecyclerView) findViewById(R.id.home_feed);
        homeFeed.setLayoutManager(layoutManager);
        homeFeed.setAdapter(homeAdapter);
    }

    @Override
    protected void onContentViewSet()
    {
        super.onContentViewSet();
        // TrackableActivity calls this from setContentView, so the title is set during onCreate,
        // when SollavoApplication has already filled the data store.
        updateTitle();
    }

    private void updateTitle()
    {
        ListStationModel station = SollavoDataStore.getInstance().getCurrentStation();
        // With no current station, whether from an empty station list or an id not in it, the
        // title is cleared to an empty string.
        setToolbarTitle(station != null ? station.getName() : "");
    }

    @Override
    public void onStationClickListener(ListStationModel station)
    {
        // A null station is ignored, so a click never clears the current station.
        if (station != null)
        {
            SollavoDataStore.getInstance().setCurrentStationId(station.getId());
            updateTitle();
        }
    }

    @Override
    public void onHeroClick(ShowModel show, View heroView)
    {
        openUrl(show.getUrl());
    }

    @Override
    public void onTileClick(TileModel tileModel, int position, View view)
    {
        openUrl(tileModel.getSourceUrl());
    }

    private void openUrl(String url)
    {
        // Null or empty links are skipped, so a tile or show without a URL does nothing on click.
        if (!TextUtils.isEmpty(url))
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_record:
                startActivity(new Intent(this, RecordVoiceActivity.class));
                return true;
            case R.id.action_chat:
                startActivity(new Intent(this, ChatActivity.class));
                return true;
            case R.id.action_sleep_timer:
                new SleepTimerDialog(this, this).start();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTimeSelected(long startUpMillis)
    {
        // Removing first keeps at most one pending shutdown, so a new choice replaces the earlier
        // one instead of adding a second.
        sleepHandler.removeCallbacks(sleepRunnable);
        // The value is used as a delay from now in milliseconds; 1,800,000 closes the screens
        // after 30 minutes.
        sleepHandler.postDelayed(sleepRunnable, startUpMillis);
    }

    @Override
    public void onCancel()
    {
        // Drops a pending shutdown so the app stays open; with none pending, this does nothing.
        sleepHandler.removeCallbacks(sleepRunnable);
    }
}
