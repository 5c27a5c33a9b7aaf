/*
 * Drives each screen's music controls under Robolectric against the real AudioService that Host
 * creates and binds. The tests check the service state, the visible play and pause buttons, the
 * texts shown, the toasts and the saved preferences. Every test gets a fresh Host in setUp, which
 * resets the static state. The helpers that click, open a menu or move the clock call Host.pump
 * afterwards, so started services and posted work have run before anything is asserted. Host's
 * media info gives each track 4000 ms unless a test sets another length before opening the screen.
 */
package com.rennonor.djopus.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * The music controls of each screen against the real AudioService. Every test runs once per
 * screen: the two screens are separate code, and Audio620168's list arrives by expansion while
 * Audio620170's is built in onCreate.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The name pattern puts the screen class into each test's name, so a failure shows which
     * screen ran.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio620168.class}, {Audio620170.class}});
    }

    /**
     * The screen class under test, set once per parameter by the runner through the constructor.
     */
    private final Class<? extends AppCompatActivity> type;
    private Host host;
    private AudioService service;
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity screen;
    private RecyclerView list;

    public PlaybackTest(final Class<? extends AppCompatActivity> type) {
        this.type = type;
    }

    @Before
    public void setUp() {
        host = new Host();
        // This returns the instance Host already created to hand its binder to the screens, so the
        // test inspects the same object the screen is bound to.
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // Closes the local HTTP server if one was started; the port is fixed, so a server left
        // open could not be created again by the next test.
        host.stop();
    }

    /** Opens the screen and waits until its four tracks are listed and handed to the service. */
    private void open(final Intent intent) {
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        // The wait covers both the adapter and the service, because the tests read
        // service.getPlaylist() and need it set to the four tracks, not only drawn in the list.
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && service.getPlaylist() != null && service.getPlaylist().size() == 4));
    }

    private void open() {
        open(new Intent(host.app, type));
    }

    private String rowTitle(final int row) {
        return ((TextView) row(row).findViewById(R.id.title)).getText().toString();
    }

    private View row(final int row) {
        // measure(0, 0) is an unspecified measure; laying the list out 480 by 1600 px gives it
        // room to bind every row, so the view holder lookup finds a holder for any of the four
        // positions.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private String text(final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(final int id) {
        // performClick runs the listener at once; the pump then starts any service the click asked
        // for and idles the main looper, so the screen shows the new state.
        screen.findViewById(id).performClick();
        host.pump();
    }

    private void menu(final int id) {
        // clickMenuItem sends the item with this id to the activity's options menu handling, as a
        // user's menu choice would.
        shadowOf(screen).clickMenuItem(id);
        host.pump();
    }

    private void tap(final int row) {
        row(row).performClick();
        // This fails the test if the service is not playing at this row within Host's 10 s limit.
        assertTrue(host.waitFor(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(row)));
    }

    /** Lets the main looper's clock run, so the MediaPlayer reaches the end of its 4000 ms track. */
    private void play(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // The pump runs the services started and the work posted while the clock moved, such as
        // the move to the next track.
        host.pump();
    }

    /** Playing this track: its title shown, pause offered instead of play. */
    private void assertPlaying(final String title) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    private void assertStopped(final String title) {
        // After a stop, the title text is whatever the caller passes, for example no_track or an
        // error message.
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    private SharedPreferences prefs() {
        // These are the preferences the screens store the repeat and shuffle modes in, under
        // REPEAT_MODE and PLAYLIST_MODE; tests read them back and seed them directly.
        return host.app.getSharedPreferences("com.rennonor.djopus.fulloffline.AudioActivity", 0);
    }

    @Test
    public void rowTapPlaysThenPauseResumeStopAndCurrentTrackMenu() {
        open();
        String title = rowTitle(1);
        tap(1);
        assertPlaying(title);
        // The 4000 ms length from Host's media info is shown as 0:04.
        assertEquals("0:04", text(R.id.time_total));

        // Playing 1500 ms before the pause gives a position that the resume check compares
        // against.
        play(1500);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        int position = service.getCurrentPosition();
        assertTrue(position >= 1500);

        // Play on the paused track resumes where it was instead of starting over.
        click(R.id.play);
        assertPlaying(title);
        assertTrue(service.getCurrentPosition() >= position);

        // After stop the title falls back to no_track, and with no current track the menu answers
        // with the no_current_track toast.
        menu(R.id.stop);
        assertStopped(screen.getString(R.string.no_track));

        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playOnAFreshListPlaysTheFirstRow() {
        open();
        click(R.id.play);
        assertTrue(host.waitFor(service::isPlaying));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertPlaying(rowTitle(0));
    }

    @Test
    public void afterShufflingARowPlaysTheTrackItShows() {
        open();
        String before = rowTitle(1);
        // Each click toggles shuffle, so this clicks until the mode is SHUFFLE and row 1 holds a
        // different title than before, at most 40 times; with only four tracks, a shuffle can
        // leave row 1 unchanged.
        for (int i = 0; i < 40 && (service.getShuffleMode() != Playlist.ShuffleMode.SHUFFLE
                || before.equals(service.getPlaylist().getItem(1).title)); ++i) {
            click(R.id.indicator_shuffle);
        }
        String shown = rowTitle(1);
        tap(1);
        // Tapping row 1 must play the title drawn there, which shows that the list follows the
        // service's shuffled order.
        assertEquals(shown, service.getCurrentItem().title);
        assertPlaying(shown);
    }

    @Test
    public void refreshWhilePlayingKeepsTheTrackCurrent() {
        open();
        tap(2);
        // Keeping the old reference lets the wait see that refresh put a new Playlist object into
        // the service.
        Playlist before = service.getPlaylist();
        menu(R.id.refresh);
        assertTrue(host.waitFor(() -> service.getPlaylist() != before && service.getPlaylist().size() == 4));
        // The playing track's index 2 carries over to the new playlist, and next then continues
        // from it to index 3.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertTrue(host.waitFor(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(3)));
        assertPlaying(rowTitle(3));
    }

    @Test
    public void seekBarDragSeeksTheService() {
        // 185000 ms is 3 min 5 s, shown as 3:05; it is set before open, so the player reports this
        // length for every track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(185000, 0));
        open();
        tap(0);
        assertEquals("3:05", text(R.id.time_total));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(185000, seekBar.getMax());
        // Calling the listener with fromUser set to true imitates a drag; 65000 ms is shown as
        // 1:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        host.pump();
        assertEquals(65000, service.getCurrentPosition());
        assertEquals(65000, seekBar.getProgress());
        assertEquals("1:05", text(R.id.time_current));

        // A progress set by code, not by the user's drag, does not seek.
        seekBar.setProgress(1000);
        host.pump();
        assertEquals(65000, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousMoveTheListOrTheService() {
        // A playlist built from Audio620170's resources but given its own id, so the service holds
        // a list that is not this screen's even when the tracks are the same.
        Playlist other = new Playlist.Builder(host.app).fromResources(host.app, R.array.Audio620170_track_files,
                R.array.Audio620170_track_titles, R.array.Audio620170_track_descriptions, R.array.Audio620170_track_types).build();
        other.id = "another screen's playlist";
        service.setPlaylist(other);
        open(new Intent(host.app, type));
        assertEquals(other, service.getPlaylist());

        // The service plays another playlist: only this list's current track moves.
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        // Three nexts and one previous move this screen's list from no track to index 1, while the
        // service stays stopped and its playlist keeps index -1.
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(-1, other.getCurrentIndex());
        // Play hands this screen's playlist, now at index 1, to the service, which then plays row
        // 1.
        click(R.id.play);
        assertTrue(host.waitFor(service::isPlaying));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertPlaying(rowTitle(1));

        // With this playlist in the service, the service plays the next or previous track.
        click(R.id.next);
        assertTrue(host.waitFor(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(2)));
        assertPlaying(rowTitle(2));
        click(R.id.prev);
        // Two previous clicks from index 2 land on index 0.
        click(R.id.prev);
        assertTrue(host.waitFor(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(0)));
        assertPlaying(rowTitle(0));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusAreKeptAndApplied() {
        open();
        String title = rowTitle(1);
        tap(1);

        // Starting from OFF, each click moves the repeat mode one step through this cycle; every
        // step is saved by name and announced by the matching toast.
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] messages = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < cycle.length; ++i) {
            click(R.id.indicator_repeat);
            assertEquals(cycle[i], service.getRepeatMode());
            assertEquals(cycle[i].name(), prefs().getString("REPEAT_MODE", null));
            assertEquals(screen.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));

        // Shuffling keeps the playing track current.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(title, service.getCurrentItem().title);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        // commit() writes the value at once, so the screen reads ALL_TRACKS when it starts.
        prefs().edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        String first = rowTitle(0);

        // ALL_TRACKS wraps from the last track to the first.
        tap(3);
        // 4100 ms passes the 4000 ms end of the track, so its completion has run.
        play(4100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertPlaying(first);

        // ONE_TRACK plays the same track again.
        menu(R.id.repeat_mode_single);
        // Row 0 is playing after the wrap, so ONE_TRACK plays it again and the index stays 0.
        play(4100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertPlaying(first);

        // OFF stops after the last track.
        menu(R.id.repeat_mode_off);
        // Starting the last row again leaves OFF no next track to move to.
        tap(3);
        play(4100);
        assertStopped(screen.getString(R.string.no_track));
    }

    @Test
    public void autoPlayTrackPlaysOnceBoundAndGoesOnAcrossRecreation() {
        // The AutoPlayTrack extra names the row to play once the screen is bound to the service.
        open(new Intent(host.app, type).putExtra("AutoPlayTrack", 1));
        assertTrue(host.waitFor(service::isPlaying));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertPlaying(rowTitle(1));

        // A rotation reads the launch intent again: the track playing is not started over.
        play(1000);
        // recreate() builds a new activity from the same intent, extra included; a position still
        // at 1000 ms or more shows the track went on instead of starting over.
        controller.recreate();
        host.pump();
        assertTrue(service.isPlaying() && service.getCurrentPosition() >= 1000);
    }

    @Test
    public void playbackErrorIsShownAsTheTitle() {
        open();
        String remote = service.getPlaylist().getUri(2);
        // The exception is keyed by track 2's URI, so only that track fails. The row is clicked
        // directly, not through tap(), because tap() would wait for playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote), new IOException("unreachable"));
        String title = rowTitle(2);
        row(2).performClick();
        host.pump();
        // The title shows error_playing_track formatted with the failed track's title, and the
        // service is stopped.
        assertStopped(screen.getString(R.string.error_playing_track, title));
    }
}
