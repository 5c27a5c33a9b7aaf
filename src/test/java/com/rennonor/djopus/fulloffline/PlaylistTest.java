/*
 * Tests the two playlist managers and the Audio620168 screen, plus the ordering and move rules of
 * Playlist. Each test sends the managers action intents through startService and reads their
 * answers as local broadcasts that the receiver collects in got. next consumes one awaited
 * broadcast at a time, and drain waits for the single worker to go idle. Some tests open the
 * screen, whose own loads, expands and saves send further manager work. The @After method closes
 * the screens, unregisters the receiver and stops host.
 */
package com.rennonor.djopus.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * These are the action prefixes of the two managers. Every action and broadcast name here is
     * one of these plus "action." or "broadcast." and a kind. persist drops the last character of
     * a prefix to name the status preferences.
     */
    private static final String P68 = Audio620168_PlaylistManager.getActionPrefix();
    private static final String P70 = Audio620170_PlaylistManager.getActionPrefix();
    /**
     * Both managers use this same extra prefix, so STATUS, FILENAME and MAX_AGE_MILLISECS read the
     * same way for either one.
     */
    private static final String EXTRA = "com.rennonor.djopus.fulloffline.PlaylistManager.extra.";
    private static final String FILE68 = "Audio620168_playlist.json";
    /**
     * One day in milliseconds. Saving a file with savedTime two days back makes it stale. A later
     * savedTime above old + DAY shows that a fresh save replaced it.
     */
    private static final long DAY = 86400000L;

    private Host host;
    /**
     * Matching broadcasts in arrival order. next removes one and drain clears them all, so
     * anything left behind is an unexpected broadcast that the noneMatch checks catch.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Screens still open. close removes one early, and tearDown pauses, stops and destroys the
     * rest.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void setUp() {
        host = new Host();
        // The filter takes five kinds for both prefixes, ten actions in all.
        IntentFilter filter = new IntentFilter();
        for (String prefix : new String[] {P68, P70}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
        }
        // An intent's categories must all be in the filter for it to match. Adding the default
        // category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Screens are closed before the receiver is unregistered and host stops, so that any work
        // their onStop sends still has both in place.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        host.stop();
    }

    /** Waits for the first unseen broadcast of that kind and takes it. */
    private Intent next(String prefix, String kind) {
        String action = prefix + "broadcast." + kind;
        // The kind is the assertion message, so a timeout names the broadcast that never came.
        assertTrue(kind, host.waitFor(() -> got.stream().anyMatch(i -> action.equals(i.getAction()))));
        Intent intent = got.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
        // Removing the taken broadcast makes a second call for the same kind wait for a new one
        // instead of returning this one again.
        got.remove(intent);
        return intent;
    }

    /**
     * Waits until the manager's one worker has handled every intent sent so far, by sending a SAVE
     * it refuses after them: the screens answer the manager's broadcasts with work of their own
     * (an EXPAND on NOT_LOADED, a SAVE on LOADED or on stop) that rewrites the file.
     */
    private void drain() {
        // An empty file name makes SAVE fail with ERROR_SAVING, as audio620168ManagerErrors
        // asserts. The worker handles intents in order, so that error means every earlier intent
        // is done.
        send(P68, Audio620168_PlaylistManager.class, "SAVE", "", -1);
        assertTrue(host.waitFor(() -> got.stream().anyMatch(i -> i.getAction().equals(P68 + "broadcast.ERROR")
                && "ERROR_SAVING".equals(i.getStringExtra(EXTRA + "STATUS")))));
        // This also drops the broadcasts of the work handled before the probe.
        got.clear();
    }

    private String status(String prefix, String kind) {
        return next(prefix, kind).getStringExtra(EXTRA + "STATUS");
    }

    /**
     * A null file leaves out FILENAME and a negative maxAge leaves out MAX_AGE_MILLISECS. The
     * error tests rely on both being absent. The explicit component sends the intent to that
     * manager.
     */
    private void send(String prefix, Class<?> manager, String action, String file, long maxAge) {
        Intent intent = new Intent(prefix + "action." + action, null, host.app, manager);
        if (file != null) intent.putExtra(EXTRA + "FILENAME", file);
        if (maxAge >= 0) intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        host.app.startService(intent);
    }

    private Audio620168 open68() {
        // setup takes the activity through create, start and resume, so the screen's first load is
        // sent here.
        ActivityController<Audio620168> controller = Robolectric.buildActivity(Audio620168.class).setup();
        screens.add(controller);
        return controller.get();
    }

    private void close(Audio620168 screen) {
        for (ActivityController<?> c : screens) {
            if (c.get() == screen) {
                c.pause().stop().destroy();
                screens.remove(c);
                return;
            }
        }
    }

    private boolean shows(Audio620168 screen, String firstTitle) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Returns false until the adapter holds exactly four rows, which is why callers poll it
        // through waitFor.
        if (list.getAdapter() == null || list.getAdapter().getItemCount() != 4) return false;
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // Row 0 must also be laid out and carry the given title. The title is what tells a list
        // loaded from the edited file apart from a freshly expanded one.
        return row != null && firstTitle.equals(((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
    }

    private File file68() {
        return new File(host.app.getFilesDir(), FILE68);
    }

    private JSONObject readFile() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file68().toPath()), StandardCharsets.UTF_8));
    }

    /** Rewrites the saved playlist with another saved time and first title. */
    private void rewriteFile(long savedTime, String firstTitle) throws Exception {
        // Only savedTime and the first title change. The rest of the saved JSON stays as written,
        // so the file still loads.
        JSONObject json = readFile().put("savedTime", savedTime);
        json.getJSONArray("items").getJSONObject(0).put("title", firstTitle);
        Files.write(file68().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Opens Audio620168 on a fresh install and lets it expand and save; then closes it. */
    private void firstOpenAndClose() {
        Audio620168 screen = open68();
        // On a fresh install there is no file, so the screen's load reports NOT_FOUND. The screen
        // then expands and saves under FILE68.
        assertEquals("NOT_FOUND", status(P68, "PLAYLIST_NOT_LOADED"));
        next(P68, "PLAYLIST_EXPANDED");
        assertEquals(FILE68, next(P68, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(file68().exists());
        assertTrue(host.waitFor(() -> shows(screen, "Playlist Tone One")));
        close(screen); // onStop saves the playlist once more
        // This waits for the onStop save so that it cannot overwrite a later rewriteFile.
        drain();
    }

    /**
     * Builds a playlist straight from the Audio620170 resources, with no file involved. The move
     * tests treat index 3 as the last of its items.
     */
    private static Playlist plain(Context ctx, Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(ctx);
        builder.path = "Audio620170/playlist_1061062_801274_620170";
        builder.repeatMode = repeatMode;
        return builder.fromResources(ctx, R.array.Audio620170_track_files, R.array.Audio620170_track_titles,
                R.array.Audio620170_track_descriptions, R.array.Audio620170_track_types).build();
    }

    @Test
    public void firstOpenExpandsAndSavesSecondOpenLoadsTheFile() throws Exception {
        firstOpenAndClose();
        JSONObject saved = readFile();
        // savedTime is epoch milliseconds taken at save time, so it lies within a minute of now.
        assertTrue(System.currentTimeMillis() - saved.getLong("savedTime") < 60000);
        assertEquals(4, saved.getJSONArray("items").length());
        // Keeping the saved time keeps the file fresh. The new title proves that the second open
        // shows the file's content.
        rewriteFile(saved.getLong("savedTime"), "Saved Title");

        Audio620168 screen = open68();
        assertEquals(FILE68, next(P68, "PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.waitFor(() -> shows(screen, "Saved Title")));
        // A fresh file means no NOT_LOADED and no EXPANDED on the second open.
        assertTrue(got.stream().noneMatch(i -> i.getAction().endsWith("NOT_LOADED") || i.getAction().endsWith("EXPANDED")));
    }

    @Test
    public void staleFileIsReportedAndExpandedAgain() throws Exception {
        firstOpenAndClose();
        long old = System.currentTimeMillis() - 2 * DAY;
        rewriteFile(old, "Stale Title");

        // A max age of 0, as createLoadIntent sends, loads a file of any age.
        host.app.startService(Audio620168_PlaylistManager.createLoadIntent(host.app, FILE68));
        // The two-day-old file still loads under a max age of 0.
        next(P68, "PLAYLIST_LOADED");
        drain();

        // A saved time ahead of the clock counts as stale too.
        rewriteFile(System.currentTimeMillis() + 3600000L, "Stale Title");
        // A max age of 60000 ms (one minute) rejects a savedTime one hour in the future as STALE.
        send(P68, Audio620168_PlaylistManager.class, "LOAD", FILE68, 60000L);
        assertEquals("STALE", status(P68, "PLAYLIST_NOT_LOADED"));
        drain();

        // The screen's own load reports the two-day-old file as STALE, then expands and saves over
        // it.
        rewriteFile(old, "Stale Title");
        Audio620168 screen = open68();
        assertEquals("STALE", status(P68, "PLAYLIST_NOT_LOADED"));
        next(P68, "PLAYLIST_EXPANDED");
        next(P68, "PLAYLIST_SAVED");
        assertTrue(host.waitFor(() -> shows(screen, "Playlist Tone One")));
        // The save wrote the current time and the resource title back, replacing both edits.
        assertTrue(readFile().getLong("savedTime") > old + DAY);
        assertEquals("Playlist Tone One", readFile().getJSONArray("items").getJSONObject(0).getString("title"));
    }

    @Test
    public void refreshExpandsAgainWhileShowingProgress() {
        Audio620168 screen = open68();
        // The first open's save is awaited, then drain waits for any follow-up work so that the
        // deletion below is not undone.
        next(P68, "PLAYLIST_SAVED");
        drain();
        assertTrue(host.waitFor(() -> shows(screen, "Playlist Tone One")));
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        assertFalse(refresh.isActionViewExpanded());
        // With the file deleted, the later PLAYLIST_SAVED and exists() can only come from the
        // refresh.
        assertTrue(file68().delete());
        got.clear();

        assertTrue(screen.onOptionsItemSelected(refresh));
        // The refresh item shows a ProgressBar action view while the expand runs, and collapses
        // once it ends.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        next(P68, "PLAYLIST_EXPANDED");
        assertTrue(host.waitFor(() -> !refresh.isActionViewExpanded()));
        next(P68, "PLAYLIST_SAVED");
        assertTrue(file68().exists());
        assertTrue(shows(screen, "Playlist Tone One"));
    }

    @Test
    public void audio620168ManagerErrors() {
        // With no current playlist, SAVE fails without writing the file and EXPAND fails as well.
        Audio620168_PlaylistManager.setCurrentPlaylist(null);
        send(P68, Audio620168_PlaylistManager.class, "SAVE", FILE68, -1);
        Intent error = next(P68, "ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(FILE68, error.getStringExtra(EXTRA + "FILENAME"));
        assertFalse(file68().exists());

        send(P68, Audio620168_PlaylistManager.class, "EXPAND", FILE68, -1);
        assertEquals("ERROR_EXPANDING", status(P68, "ERROR"));

        Audio620168_PlaylistManager.setCurrentPlaylist(plain(host.app, Playlist.RepeatMode.OFF));
        // Even with a current playlist, SAVE with an empty name and LOAD with no name both fail. A
        // name that does not exist is NOT_FOUND, not an error.
        send(P68, Audio620168_PlaylistManager.class, "SAVE", "", -1);
        assertEquals("ERROR_SAVING", status(P68, "ERROR"));
        send(P68, Audio620168_PlaylistManager.class, "LOAD", null, -1);
        assertEquals("ERROR_LOADING", status(P68, "ERROR"));
        send(P68, Audio620168_PlaylistManager.class, "LOAD", "missing.json", 0);
        assertEquals("NOT_FOUND", status(P68, "PLAYLIST_NOT_LOADED"));
        // Every broadcast from this manager has been consumed, so none arrived beyond those
        // asserted.
        assertTrue(got.stream().noneMatch(i -> i.getAction().startsWith(P68)));
    }

    @Test
    public void audio620170ManagerErrors() {
        Audio620170_PlaylistManager.setCurrentPlaylist(null);
        send(P70, Audio620170_PlaylistManager.class, "SAVE", "Audio620170_playlist.json", -1);
        assertEquals("ERROR_SAVING", status(P70, "ERROR"));
        send(P70, Audio620170_PlaylistManager.class, "EXPAND", "Audio620170_playlist.json", -1);
        assertEquals("ERROR_EXPANDING", status(P70, "ERROR"));
        send(P70, Audio620170_PlaylistManager.class, "LOAD", "", -1);
        assertEquals("ERROR_LOADING", status(P70, "ERROR"));
        send(P70, Audio620170_PlaylistManager.class, "LOAD", "missing.json", 0);
        Intent notLoaded = next(P70, "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals("missing.json", notLoaded.getStringExtra(EXTRA + "FILENAME"));
        assertTrue(got.stream().noneMatch(i -> i.getAction().startsWith(P70)));
        // The failed SAVE left no file behind.
        assertFalse(new File(host.app.getFilesDir(), "Audio620170_playlist.json").exists());
    }

    @Test
    public void cancelStopsTheManagerAndALaterLoadLoads() throws Exception {
        Audio620168_PlaylistManager.setCurrentPlaylist(plain(host.app, Playlist.RepeatMode.OFF));
        send(P68, Audio620168_PlaylistManager.class, "SAVE", FILE68, -1);
        next(P68, "PLAYLIST_SAVED");

        // A LOAD sent right after CANCEL is still handled and loads, with no ERROR broadcast.
        send(P68, Audio620168_PlaylistManager.class, "CANCEL", null, -1);
        send(P68, Audio620168_PlaylistManager.class, "LOAD", FILE68, 0);
        assertEquals(FILE68, next(P68, "PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(got.stream().noneMatch(i -> i.getAction().endsWith("ERROR")));
    }

    @Test
    public void unreadableFileIsAnErrorLoadingAndTheScreenExpands() throws Exception {
        // JSON that does not parse reports ERROR_LOADING inside PLAYLIST_NOT_LOADED, not as an
        // ERROR broadcast. The screen then expands anyway.
        Files.write(file68().toPath(), "{not a playlist".getBytes(StandardCharsets.UTF_8));
        Audio620168 screen = open68();
        assertEquals("ERROR_LOADING", status(P68, "PLAYLIST_NOT_LOADED"));
        next(P68, "PLAYLIST_EXPANDED");
        assertTrue(host.waitFor(() -> shows(screen, "Playlist Tone One")));

        Files.write(new File(host.app.getFilesDir(), "Audio620170_playlist.json").toPath(), "{not a playlist".getBytes(StandardCharsets.UTF_8));
        send(P70, Audio620170_PlaylistManager.class, "LOAD", "Audio620170_playlist.json", 0);
        assertEquals("ERROR_LOADING", status(P70, "PLAYLIST_NOT_LOADED"));

        // A file that reads but holds a track without its uri fails too, and is not FRESH.
        String broken = "{\"id\":\"x\",\"savedTime\":" + System.currentTimeMillis()
                + ",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"items\":[{\"type\":\"ASSET\"}]}";
        for (String prefix : new String[] {P68, P70}) {
            // Identity comparison works here because prefix comes from the array built from the
            // same two constants.
            Class<?> manager = prefix == P68 ? Audio620168_PlaylistManager.class : Audio620170_PlaylistManager.class;
            Files.write(new File(host.app.getFilesDir(), "broken.json").toPath(), broken.getBytes(StandardCharsets.UTF_8));
            send(prefix, manager, "LOAD", "broken.json", 0);
            assertEquals("ERROR_LOADING", status(prefix, "PLAYLIST_NOT_LOADED"));
        }
    }

    /** A cancel that reaches a manager while its worker starts on an expand: one CANCELLED_EXPANDING error. */
    @Test
    public void cancelDuringAnExpandIsReportedOnce() {
        Intent expand68 = new Intent(P68 + "action.EXPAND", null, host.app, Audio620168_PlaylistManager.class);
        Intent expand70 = new Intent(P70 + "action.EXPAND", null, host.app, Audio620170_PlaylistManager.class);
        Audio620168_PlaylistManager.setCurrentPlaylist(plain(host.app, Playlist.RepeatMode.OFF));
        Audio620168_PlaylistManager m68 = host.service(Audio620168_PlaylistManager.class);
        // CANCEL reaches onStartCommand with flags 0 and startId 1. EXPAND is then handled on this
        // thread, so the cancel is already recorded when the expand starts.
        m68.onStartCommand(new Intent(P68 + "action.CANCEL", null, host.app, Audio620168_PlaylistManager.class), 0, 1);
        m68.onHandleIntent(expand68);
        Audio620170_PlaylistManager.setCurrentPlaylist(plain(host.app, Playlist.RepeatMode.OFF));
        Audio620170_PlaylistManager m70 = host.service(Audio620170_PlaylistManager.class);
        m70.onStartCommand(new Intent(P70 + "action.CANCEL", null, host.app, Audio620170_PlaylistManager.class), 0, 1);
        m70.onHandleIntent(expand70);
        // After pump, got holds exactly one CANCELLED_EXPANDING error per manager and nothing
        // else.
        host.pump();
        assertEquals("CANCELLED_EXPANDING", status(P68, "ERROR"));
        assertEquals("CANCELLED_EXPANDING", status(P70, "ERROR"));
        assertTrue(got.isEmpty());
    }

    /**
     * A download's autoplay on Audio620168 arrives while the service plays another list and no
     * list is saved: the list the screen then expands is handed to the service, which plays it.
     */
    @Test
    public void expandedListReachesAPlayWaitingForIt() {
        AudioService player = host.service(AudioService.class);
        // The service first holds a different list, the one built from Audio620170's resources.
        player.setPlaylist(plain(host.app, Playlist.RepeatMode.OFF));
        String x = "com.rennonor.djopus.fulloffline.extra.";
        // A play for track 2 of Audio620168's playlist carries a PendingIntent that loads FILE68.
        // No such file exists yet, so the load answers NOT_FOUND.
        host.app.startService(new Intent(player.getPlayAction(), null, host.app, AudioService.class).putExtra(x + "TRACK_INDEX", 2)
                .putExtra(x + "PLAYLIST_ID", "Audio620168/playlist_1061062_801274_620168").putExtra(x + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 1, Audio620168_PlaylistManager.createLoadIntent(host.app, FILE68), 0)));
        assertEquals("NOT_FOUND", status(P68, "PLAYLIST_NOT_LOADED"));
        open68();
        next(P68, "PLAYLIST_EXPANDED");
        // Once the screen expands, the service switches to that four-item list, at index 2, and
        // plays.
        assertTrue(host.waitFor(() -> player.isPlaying() && player.getPlaylist().size() == 4 && player.getPlaylist().isCurrentIndex(2)));
        assertEquals("Audio620168/playlist_1061062_801274_620168", player.getPlaylist().id);
    }

    @Test
    public void statusQueriesAsTheScreenUsesThem() {
        assertFalse(Audio620168_PlaylistManager.isLoadingOrExpanding(host.app)); // nothing stored yet
        assertFalse(Audio620170_PlaylistManager.isSavingOrExpanding(host.app));
        // Each stored status is checked against every query. EXPANDING counts as both loading and
        // saving, LOADING only as loading, SAVING only as saving, and any other value as none of
        // them.
        for (ErrorStatus s : ErrorStatus.values()) {
            persist(P68, s);
            persist(P70, s);
            boolean expanding = s == ErrorStatus.EXPANDING;
            boolean loading = expanding || s == ErrorStatus.LOADING;
            boolean saving = expanding || s == ErrorStatus.SAVING;
            assertEquals(s.name(), loading, Audio620168_PlaylistManager.isLoadingOrExpanding(host.app));
            assertEquals(s.name(), expanding, Audio620168_PlaylistManager.isExpanding(host.app));
            assertEquals(s.name(), saving, Audio620168_PlaylistManager.isSavingOrExpanding(host.app));
            assertEquals(s.name(), loading, Audio620170_PlaylistManager.isLoadingOrExpanding(host.app));
            assertEquals(s.name(), expanding, Audio620170_PlaylistManager.isExpanding(host.app));
            assertEquals(s.name(), saving, Audio620170_PlaylistManager.isSavingOrExpanding(host.app));
        }

        // Reopened while its manager expands: no second LOAD, and the progress comes back.
        persist(P68, ErrorStatus.EXPANDING);
        Audio620168 screen = open68();
        assertNull(managerIntent("LOAD"));
        host.pump();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        close(screen);

        // While the manager saves, a screen loads but does not save again when it stops.
        persist(P68, ErrorStatus.SAVING);
        // Earlier starts are cleared so managerIntent sees only this screen's calls.
        shadowOf(host.app).clearStartedServices();
        close(open68());
        assertNotNull(managerIntent("LOAD"));
        assertNull(managerIntent("SAVE"));
    }

    private void persist(String prefix, ErrorStatus status) {
        // The preferences file is named by the prefix minus its last character. commit writes it
        // synchronously, so the next query reads the new value.
        host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", status.name()).commit();
    }

    private Intent managerIntent(String action) {
        // Returns the first recorded started-service intent with that Audio620168 action, or null
        // if none.
        return shadowOf(host.app).getAllStartedServices().stream()
                .filter(i -> (P68 + "action." + action).equals(i.getAction())).findFirst().orElse(null);
    }

    @Test
    public void shuffleKeepsEveryTrackOnceAndChangesTheOrder() {
        Playlist sequential = plain(host.app, Playlist.RepeatMode.OFF);
        Playlist playlist = plain(host.app, Playlist.RepeatMode.OFF);
        assertTrue(playlist.hasSameOrder(sequential));
        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();
        // Shuffles up to 100 times until the current item has left index 2. The assertions below
        // then see it somewhere else.
        for (int i = 0; i < 100 && playlist.getItem(2) == current; ++i) playlist.shuffle();
        assertFalse(playlist.hasSameOrder(sequential));
        assertSame(current, playlist.getCurrentItem()); // the current track stays current where it went
        Set<String> uris = new HashSet<>();
        for (int i = 0; i < playlist.size(); ++i) {
            // Each uri appears once and comes from the unshuffled list. Together with the size
            // check, this means no track was lost or duplicated.
            assertTrue(uris.add(playlist.getUri(i)));
            assertTrue(sequential.indexOfUri(playlist.getUri(i)) >= 0);
        }
        assertEquals(sequential.size(), uris.size());
    }

    @Test
    public void movesAtTheEndsFollowTheRepeatMode() {
        Playlist off = plain(host.app, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(3);
        // OFF stops at both ends and leaves the index unchanged.
        assertFalse(off.moveNext(Playlist.MoveReason.MANUAL));
        assertFalse(off.moveNext(Playlist.MoveReason.TRACK_ENDED));
        assertEquals(3, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.movePrevious());
        assertEquals(0, off.getCurrentIndex());

        Playlist one = plain(host.app, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(3);
        // ONE_TRACK replays the same index when a track ends. A manual next still stops at the
        // end, and in mid-list it advances, 1 to 2.
        assertTrue(one.moveNext(Playlist.MoveReason.TRACK_ENDED));
        assertEquals(3, one.getCurrentIndex());
        assertFalse(one.moveNext(Playlist.MoveReason.MANUAL));
        assertEquals(3, one.getCurrentIndex());
        one.setCurrentIndex(1);
        assertTrue(one.moveNext(Playlist.MoveReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        one.setCurrentIndex(0);
        assertFalse(one.movePrevious());

        Playlist all = plain(host.app, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(3);
        // ALL_TRACKS wraps both ways: 3 to 0 on next, then 0 back to 3 on previous.
        assertTrue(all.moveNext(Playlist.MoveReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.movePrevious());
        assertEquals(3, all.getCurrentIndex());
    }
}
