/*
 * Robolectric tests that build the two playlist screens and check their rows, the action bar
 * title, and the playback state the screen writes to its preferences across a recreate. A Host is
 * made before each test and stopped after it, so nothing carries from one test to the next. Each
 * test lets the host run, with pump or waitFor, before reading the list, so the adapter has its
 * rows.
 */
package com.rennonor.djopus.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Reads the title view of the holder bound at a row; findViewHolderForAdapterPosition gives
     * null for a row that isn't laid out, so only rows on screen may be passed.
     */
    private static String rowTitle(RecyclerView list, int row) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void plainPlaylistListsItsArrays() {
        Audio620170 screen = Robolectric.buildActivity(Audio620170.class).setup().get();
        host.pump();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("First Tone", rowTitle(list, 0));
        assertEquals(screen.getString(R.string.Audio620170_activity_title), screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void stateIsKeptAcrossRecreation() {
        ActivityController<Audio620170> controller = Robolectric.buildActivity(Audio620170.class).setup();
        host.pump();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Clicking row 1 must start playback before the recreate, or the saved playerState would
        // not be "Playing".
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(host.waitFor(() -> host.service(AudioService.class).isPlaying()));
        controller.recreate();
        host.pump();
        SharedPreferences preferences = controller.get().getPreferences(Context.MODE_PRIVATE);
        // The clicked row 1 is saved as currentTrack, and the list index 0 is kept as well.
        assertEquals(1, preferences.getInt("currentTrack", -1));
        assertEquals("Playing", preferences.getString("playerState", null));
        assertEquals(0, preferences.getInt("listIndex", -1));
        assertEquals("Second Tone", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void expandablePlaylistExpandsThenLoads() {
        Audio620168 screen = Robolectric.buildActivity(Audio620168.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // waitFor is used instead of pump here, and the null check guards getItemCount while this
        // screen has no adapter yet.
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4));
        assertEquals("Playlist Tone One", rowTitle(list, 0));
    }
}
