/*
 * Checks the start screen: the track rows, the action bar and selected index of the plain player
 * against a subclass that hides the bar, and how ColumnGridLayoutManager chooses its span count
 * under a tablet configuration and under the default one. Each test gets a fresh Host, and no
 * audio is served, so no download takes place.
 */
package com.telnevio.suaracolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The player as a screen that asks for a hidden action bar. */
    public static class HiddenBarActivity extends AudioplayerActivity {
        @Override
        protected boolean hasHiddenActionBar() {
            return true;
        }
    }

    @Test
    public void launcherShowsThePlaylistTracks() {
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The playlist resources hold three tracks.
        host.await("three rows", () -> list.getChildCount() == 3);
        assertEquals("Dawn chorus", ((TextView) list.getChildAt(0).findViewById(R.id.trackTitle)).getText().toString());
        // In a fresh Host nothing is cached, so the first row reads Not downloaded.
        assertEquals("Not downloaded", ((TextView) list.getChildAt(0).findViewById(R.id.trackStatus)).getText().toString());
    }

    @Test
    public void dashboardShowsTheBarAndFindsItsIndexUnlessTheBarIsHidden() {
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        assertTrue(activity.getSupportActionBar().isShowing());
        // With the bar shown the index is 0; the hidden-bar subclass gets -1.
        assertEquals(0, activity.selectedIndex);
        assertNotNull(activity.findViewById(R.id.contentAdLayout));

        AudioplayerActivity hidden = Robolectric.buildActivity(HiddenBarActivity.class).setup().get();
        assertFalse(hidden.getSupportActionBar().isShowing());
        assertEquals(-1, hidden.selectedIndex);
    }

    /** The player's list with a grid of the given preferred column count, laid out 1600 px wide. */
    private RecyclerView listWithGrid(int columns) {
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Replaces the activity's layout manager, and the layout call fixes the list's width at
        // 1600 px for the span computation.
        list.setLayoutManager(new ColumnGridLayoutManager(activity, columns));
        list.layout(0, 0, 1600, 800);
        return list;
    }

    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
    public void tabletGridPicksTheSpanCountWhoseCellsComeClosestToTheScreenShare() {
        RecyclerView list = listWithGrid(3);
        ColumnGridLayoutManager grid = (ColumnGridLayoutManager) list.getLayoutManager();
        // At 1600 px with a preference of 3, the tablet configuration picks 4.
        assertEquals(4, grid.computeSpanCount(3));
        ViewGroup parent = (ViewGroup) list.getParent();
        // Removing and re-adding the list twice runs detach and attach; the grid still reports 4
        // spans afterwards.
        for (int n = 0; n < 2; n++) {
            parent.removeView(list);
            parent.addView(list);
        }
        assertEquals(4, grid.getSpanCount());
        list.layout(0, 0, 1200, 800);
        // At 1200 px the preferred 3 is kept.
        assertEquals(3, grid.computeSpanCount(3));
        // A zero width gives back the preferred count unchanged.
        list.layout(0, 0, 0, 800);
        assertEquals(5, grid.computeSpanCount(5));
    }

    @Test
    public void phoneGridKeepsThePreferredSpanCountAndTheListDropsItsAdapterWhenDetached() {
        RecyclerView list = listWithGrid(2);
        // Under the default configuration the preferred 2 is kept even at 1600 px.
        assertEquals(2, ((ColumnGridLayoutManager) list.getLayoutManager()).computeSpanCount(2));

        ((ViewGroup) list.getParent()).removeView(list);
        // Detaching the list from its parent also drops its adapter.
        assertNull(list.getAdapter());
    }
}
