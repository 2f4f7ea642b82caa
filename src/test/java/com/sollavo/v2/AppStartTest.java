/*
 * Verifies that starting the app under Robolectric fills SollavoDataStore and AppConfigDataStore
 * from the data file, and that LocaleUtils maps resource names to strings. The counts and names
 * asserted are that file's contents, so changing the file means changing these expectations.
 */
package com.sollavo.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.utils.LocaleUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startLoadsTheDataFile() {
        SollavoDataStore store = SollavoDataStore.getInstance();
        assertEquals(4, store.getStations().size());
        assertEquals("Jazz Nights", ((ListStationModel) store.getStations().get(1)).getName());
        assertEquals("station_main", store.getCurrentStationId());
        assertEquals(3, store.getClientFeatures().getNumOfColumns());
        assertEquals("Send a shout-out", store.getFeaturesModel().getPageModel(PageModel.Type.RECORD).getTitle(null));
        FeedModel feed = store.getFeed();
        assertEquals(FeedModel.HeroType.SHOW, feed.getHeroType());
        assertEquals("The Morning Show", feed.getCurrentShow().getName());
        // There is exactly one tile per TileModel.Type, so adding an enum value needs a matching
        // tile in the data.
        assertEquals(TileModel.Type.values().length, feed.getTiles().size());
        // Index 10 is the eleventh tile.
        assertEquals(TileModel.Type.INSTAGRAM, feed.getTiles().get(10).getType());
        assertFalse(AppConfigDataStore.getInstance().isFullSollavoRadioApp());
    }

    @Test
    public void localeUtilsGivesNamedStringsAndPassesTextThrough() {
        LocaleUtils utils = LocaleUtils.getInstance();
        // The cast selects the CharSequence overload, which resolves the resource name to its
        // text; the second call's text is no resource name and comes back unchanged.
        assertEquals("Sleep timer", utils.getString((CharSequence) "sleep_timer_title"));
        assertEquals("Stop in an hour", utils.getString("Stop in an hour"));
    }
}
