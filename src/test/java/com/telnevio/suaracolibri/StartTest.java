package com.telnevio.suaracolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void launcherShowsThePlaylistTracks() {
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        host.await("three rows", () -> list.getChildCount() == 3);
        assertEquals("Dawn chorus", ((TextView) list.getChildAt(0).findViewById(R.id.trackTitle)).getText().toString());
        assertTrue(activity.getSupportActionBar().isShowing());
    }
}
