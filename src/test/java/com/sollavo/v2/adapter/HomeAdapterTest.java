/*
 * Robolectric tests of how HomeAdapter lays out its rows: feed tiles fill the list, and an
 * optional hero row at position 0 shows either the current show or the playing song. setUp gives
 * each test an adapter holding two imageless tiles, plus a show and a song parsed from JSON. Each
 * test then sets the hero type, show and song in a different order and checks item count, view
 * type and isHeader. The last test attaches the adapter to a real RecyclerView and lays it out
 * twice, to check that a reused row updates its image for its new tile.
 */
package com.sollavo.v2.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.TileModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeAdapterTest {

    /**
     * Expected getItemViewType values for a show hero, a song hero and a tile row; the asserts
     * compare against these literals, so they must match HomeAdapter's numbering.
     */
    private static final int TYPE_SHOW = 0;
    private static final int TYPE_SONG = 1;
    private static final int TYPE_FEED = 2;

    private HomeAdapter adapter;
    private ShowModel show;
    private SongModel song;

    @Before
    public void setUp() throws Exception {
        adapter = new HomeAdapter(RuntimeEnvironment.getApplication());
        // Neither tile has an imageUrl, so with no hero the list has exactly these two rows, and
        // the first tile's image starts hidden in the last test.
        adapter.setFeed(Arrays.asList(tile("VIDEO"), tile("PODCAST")));
        show = new ShowModel(new JSONObject("{\"name\":\"Drive Time\"}"));
        song = new SongModel(new JSONObject("{\"artist\":\"A\",\"title\":\"B\"}"));
    }

    private static TileModel tile(String type) throws Exception {
        return new TileModel(new JSONObject().put("type", type));
    }

    @Test
    public void withoutHeroOnlyTilesAreListed() {
        assertEquals(2, adapter.getItemCount());
        assertEquals(TYPE_FEED, adapter.getItemViewType(0));
        adapter.setHeroType(FeedModel.HeroType.SHOW);
        assertEquals("a SHOW hero needs a current show", 2, adapter.getItemCount());
        assertFalse(adapter.isHeader(0));
    }

    @Test
    public void showHeroTakesTheFirstRow() {
        adapter.setHeroType(FeedModel.HeroType.SHOW);
        adapter.setCurrentShow(show);
        adapter.setPlayingSong(song);
        // Two tiles plus one hero row make 3; under a SHOW hero the playing song adds no fourth
        // row.
        assertEquals(3, adapter.getItemCount());
        assertEquals(TYPE_SHOW, adapter.getItemViewType(0));
        assertEquals(TYPE_FEED, adapter.getItemViewType(1));
        assertTrue(adapter.isHeader(0));
        assertFalse(adapter.isHeader(1));
    }

    @Test
    public void songHeroFallsBackToTheShow() throws Exception {
        adapter.setHeroType(FeedModel.HeroType.SONG);
        adapter.setCurrentShow(show);
        // With a SONG hero but no song set yet, row 0 still shows the current show rather than
        // disappearing.
        assertEquals(TYPE_SHOW, adapter.getItemViewType(0));
        adapter.setPlayingSong(song);
        assertEquals(TYPE_SONG, adapter.getItemViewType(0));
        assertEquals(3, adapter.getItemCount());
        assertEquals("songs compare by value", song, new SongModel(new JSONObject("{\"artist\":\"A\",\"title\":\"B\"}")));
    }

    @Test
    public void aRecycledTileShowsTheImageOfItsNewTile() throws Exception {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);
        // measure(0, 0) passes UNSPECIFIED specs; the layout call then gives the list a 480x800
        // frame, so the LinearLayoutManager creates and binds the visible rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Child 0 is the first VIDEO tile, because no hero type is set in this test.
        View image = list.getChildAt(0).findViewById(R.id.home_tile_image);
        assertEquals(View.GONE, image.getVisibility());
        // The new feed has one tile of the same type, now with an image URL and thumbnail size;
        // the second measure and layout rebind child 0.
        adapter.setFeed(Arrays.asList(new TileModel(new JSONObject().put("type", "VIDEO").put("imageUrl", "file:///tile.png")
                .put("thumbnailWidth", 300).put("thumbnailHeight", 200))));
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The same ImageView object comes back, so the VISIBLE state checked next comes from
        // rebinding the reused row, not from a newly inflated one.
        assertSame(image, list.getChildAt(0).findViewById(R.id.home_tile_image));
        assertEquals(View.VISIBLE, image.getVisibility());
    }
}
