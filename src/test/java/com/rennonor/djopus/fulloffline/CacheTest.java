/*
 * Robolectric tests of the audio download cache, driven the way the two playlist screens drive it:
 * through row context menus, through the bound AudioCacheService calls and through plain service
 * intents. setUp marks Wi-Fi as connected and records the action suffix of every AudioCache
 * broadcast in events, plus each ERROR intent in errors. The helpers open a screen and wait until
 * its four rows are listed and the shared cache is registered. They also lay out the rows to build
 * one row's context menu, pick a menu entry by group id, and download a uri and check the result.
 * host serves bytes at paths on the local test server, gives service instances and waits for
 * conditions.
 */
package com.rennonor.djopus.fulloffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String REMOTE = "http://localhost:18089/audio/remote1.mp3"; // Audio620170 row 2
    private static final String REMOTE2 = "http://localhost:18089/audio/remote2.mp3"; // Audio620168 row 2
    private static final String ACTION = "com.rennonor.djopus.fulloffline.AudioCache.action.";
    private static final String EXTRA = "com.rennonor.djopus.fulloffline.extra.";
    /**
     * The body every served track returns; the tests compare cached files with it byte for byte.
     */
    private static final byte[] SONG = "ID3 remote song".getBytes();

    private Host host;
    /**
     * The service instance the tests both call as a bound client would and inspect for item states
     * and paths.
     */
    private AudioCacheService cache;
    /** The AudioCache broadcasts received, by action name (SAVED, LOADED, ERROR, DELETED). */
    private final List<String> events = new ArrayList<>();
    /**
     * ERROR intents are kept whole so that tests can read their extras, such as the message and
     * FILE.
     */
    private final List<Intent> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        cache = host.service(AudioCacheService.class);
        // On Wi-Fi: off it, the screens' cache sync takes every cached file for gone.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The filter lists the four broadcast actions and CATEGORY_DEFAULT, so intents sent with
        // that category still match.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"SAVED", "LOADED", "ERROR", "DELETED"}) {
            filter.addAction("com.rennonor.djopus.fulloffline.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps only the text after the last '.', so "...broadcast.SAVED" is stored as
                // "SAVED".
                events.add(action.substring(action.lastIndexOf('.') + 1));
                if (action.endsWith("ERROR")) errors.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** Opens a screen and waits until its list is shown and the cache service is bound to it. */
    private <T extends Activity> T open(Class<T> type) {
        // setup() runs the screen through create, start and resume, so it starts binding to the
        // cache service.
        T screen = Robolectric.buildActivity(type).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Both conditions must hold before a test goes on: the list shows its four rows, and the
        // cache named "audio_cache.dat" is registered, which means the screen's bound calls can
        // work.
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && AudioCacheService.getCache("audio_cache.dat") != null));
        return screen;
    }

    /** The context menu a long press on the row builds, through the row's own listener. */
    private static Menu menuFor(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Lays out all four rows, as the next frame would after a change of the list.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // findViewHolderForAdapterPosition answers only rows that are laid out, which is why
        // layout comes first. createContextMenu goes through the row's own context-menu listener,
        // as a long press would.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    private static Set<Integer> groups(Menu menu) {
        Set<Integer> groups = new HashSet<>();
        // Group ids identify the menu entries; the set ignores entries that share a group.
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private static void select(Activity screen, Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The selection is handed to the screen as the framework would after a tap, and
                // the screen must report it as handled.
                assertTrue(screen.onContextItemSelected(item));
                return;
            }
        }
        // A missing group fails the test here rather than leaving the test with nothing selected.
        throw new AssertionError("no entry in group " + group);
    }

    /** Downloads through the bound call the screens use, and answers the cached file. */
    private File download(String uri) {
        // downloadFile returning true only means the request was accepted; the file is ready once
        // isDownloaded turns true.
        assertTrue(cache.downloadFile(uri));
        assertTrue(host.waitFor(() -> cache.isDownloaded(uri)));
        File file = new File(cache.getCachedFilePath(uri));
        assertTrue(file.exists());
        return file;
    }

    private CacheItem.State state(String uri) {
        return cache.getCacheItem(uri).state;
    }

    /**
     * Holds the test server's one dispatcher thread in writing a reply that is never read, so
     * later requests wait until the returned socket is closed.
     */
    private Socket stallServer() throws Exception {
        // 32 << 20 is 33,554,432 bytes, far more than the small receive buffer below can take, so
        // the server's write blocks while nobody reads.
        host.serve("/stall", "audio/mpeg", new byte[32 << 20]);
        Socket socket = new Socket();
        socket.setReceiveBufferSize(4096);
        // Without this timeout, a server that never answered would hang the read below instead of
        // failing it.
        socket.setSoTimeout(10000);
        socket.connect(new InetSocketAddress("localhost", 18089));
        socket.getOutputStream().write("GET /stall HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
        // Reading 'H', the start of the status line, proves the server has taken this request and
        // is writing its reply before the test goes on.
        assertEquals('H', socket.getInputStream().read());
        return socket;
    }

    @Test
    public void downloadFromMenuIsCachedSavedAndLoadedAfterRestart() throws Exception {
        host.serve("/audio/remote1.mp3", "audio/mpeg", SONG);
        Audio620170 screen = open(Audio620170.class);
        Menu menu = menuFor(screen, 2);
        // A remote row on the bound plain screen offers groups 11 to 14. Group 19 appears there
        // only while the screen is not bound (see
        // plainScreenDeletesADownloadWithOrWithoutTheServiceBound).
        assertTrue(groups(menu).containsAll(Arrays.asList(11, 12, 13, 14)));
        assertFalse(groups(menu).contains(19));
        assertFalse(groups(menuFor(screen, 0)).contains(12)); // a packaged asset
        assertFalse(groups(menuFor(screen, 3)).contains(12)); // a live stream

        select(screen, menu, 12);
        // The item state is waited on first. Then the file must sit in files/audio_cache, hold
        // SONG, and have no temp file left beside it.
        assertTrue(host.waitFor(() -> state(REMOTE) == CacheItem.State.DOWNLOADED));
        assertTrue(cache.isDownloaded(REMOTE));
        File song = new File(cache.getCachedFilePath(REMOTE));
        assertEquals(new File(screen.getFilesDir(), "audio_cache"), song.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(song.toPath()));
        assertFalse(new File(cache.getTempPath(REMOTE)).exists());

        // The last download ending saves the cache file.
        File cacheFile = screen.getFileStreamPath("audio_cache.dat");
        assertTrue(host.waitFor(() -> events.contains("SAVED")));
        // Reads the saved file itself, apart from the service's memory, to show that the download
        // was written to disk.
        assertTrue(AudioCacheMap.readFrom(cacheFile, 1024).isDownloaded(REMOTE));

        // A new process: the registry is empty and a new service selects the file, as screens do.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile("audio_cache.dat");
        // The fresh service loads the file in the background, so the test waits for the entry
        // instead of checking it at once.
        assertTrue(host.waitFor(() -> fresh.isDownloaded(REMOTE)));
        // The same path shows that the loaded entry points at the file already downloaded, not at
        // a new copy.
        assertEquals(song.getPath(), fresh.getCachedFilePath(REMOTE));
    }

    /** Download and play (group 11): once the file is cached, its autoplay intent plays it. */
    private void downloadAndPlay(Activity screen, String uri) {
        AudioService player = host.service(AudioService.class);
        select(screen, menuFor(screen, 2), 11);
        assertTrue(host.waitFor(player::isPlaying));
        assertEquals(uri, player.getCurrentItem().uri);
        assertTrue(cache.isDownloaded(uri));
        assertTrue(new File(cache.getCachedFilePath(uri)).exists());
    }

    @Test
    public void downloadAndPlayOnThePlainScreen() throws Exception {
        host.serve("/audio/remote1.mp3", "audio/mpeg", SONG);
        downloadAndPlay(open(Audio620170.class), REMOTE);
    }

    @Test
    public void downloadAndPlayOnTheExpandableScreen() throws Exception {
        host.serve("/audio/remote2.mp3", "audio/mpeg", SONG);
        downloadAndPlay(open(Audio620168.class), REMOTE2);
    }

    @Test
    public void downloadAndPlayACachedRowOnThePlainScreen() throws Exception {
        host.serve("/audio/remote1.mp3", "audio/mpeg", SONG);
        Activity screen = open(Audio620170.class);
        download(REMOTE);
        // Once the download has finished, the service's foreground notification has been stopped.
        assertTrue(shadowOf(cache).isForegroundStopped());
        downloadAndPlay(screen, REMOTE);
        // Nothing was downloaded, so the download notification is not shown again.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayACachedRowOnTheExpandableScreen() throws Exception {
        host.serve("/audio/remote2.mp3", "audio/mpeg", SONG);
        Activity screen = open(Audio620168.class);
        download(REMOTE2);
        downloadAndPlay(screen, REMOTE2);
    }

    /** Row 2 plays from its uri, streaming, until it is downloaded; then from the cached file. */
    private void downloadedRowPlaysFromItsFile(Activity screen, String uri) {
        AudioService player = host.service(AudioService.class);
        List<DataSource> sources = new ArrayList<>();
        // Records every data source given to the media player and reports a 4000 ms track with no
        // preparation delay, so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(4000, 0);
        });
        select(screen, menuFor(screen, 2), 14);
        assertTrue(host.waitFor(() -> player.isPlaying() && player.isStreaming()));
        // The last source is the remote uri itself, so the first play streamed.
        assertEquals(DataSource.toDataSource(uri), sources.get(sources.size() - 1));
        File song = download(uri);
        select(screen, menuFor(screen, 2), 14);
        assertTrue(host.waitFor(() -> player.isPlaying() && !player.isStreaming()));
        // The same menu entry, once the file is cached, gives the player the cached file's path.
        assertEquals(DataSource.toDataSource(song.getPath()), sources.get(sources.size() - 1));
    }

    @Test
    public void downloadedRowPlaysFromItsFileOnThePlainScreen() throws Exception {
        host.serve("/audio/remote1.mp3", "audio/mpeg", SONG);
        downloadedRowPlaysFromItsFile(open(Audio620170.class), REMOTE);
    }

    @Test
    public void downloadedRowPlaysFromItsFileOnTheExpandableScreen() throws Exception {
        host.serve("/audio/remote2.mp3", "audio/mpeg", SONG);
        downloadedRowPlaysFromItsFile(open(Audio620168.class), REMOTE2);
    }

    /**
     * A first open with a saved cache file listing row 2 (its file present) and row 0 (its file
     * gone) as DOWNLOADED: once the file is loaded, the screen's sync makes row 2 complete and
     * resets row 0, without being stopped, whether the list arrives before or after the file.
     */
    private void firstOpenSyncsTheLoadedCache(Class<? extends Activity> type, String uri) throws Exception {
        AudioCacheMap saved = new AudioCacheMap(1024, null);
        // Each key's file name is its length plus ".mp3": "track1.wav" (10 characters) gives
        // "10.mp3" and REMOTE (40) gives "40.mp3", so the two names differ.
        for (String key : new String[] {uri, "track1.wav"}) {
            saved.setFileName(key, key.length() + ".mp3");
            saved.setState(key, CacheItem.State.DOWNLOADED);
        }
        saved.writeTo(host.app.getFileStreamPath("audio_cache.dat"));
        new File(cache.getCacheDirectory()).mkdirs();
        // Only the uri's file is created, so the sync must keep that entry and reset "track1.wav".
        // createNewFile returning true shows the file was not there before.
        assertTrue(new File(cache.getCacheDirectory(), uri.length() + ".mp3").createNewFile());

        Activity screen = Robolectric.buildActivity(type).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The screen must show its four rows and the cache must be LOADED. After that the uri must
        // count as downloaded and "track1.wav" must be back at NONE.
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4 && events.contains("LOADED")
                && cache.isDownloaded(uri) && state("track1.wav") == CacheItem.State.NONE));
    }

    @Test
    public void firstOpenSyncsTheLoadedCacheOnThePlainScreen() throws Exception {
        firstOpenSyncsTheLoadedCache(Audio620170.class, REMOTE);
    }

    @Test
    public void firstOpenSyncsTheLoadedCacheOnTheExpandableScreen() throws Exception {
        firstOpenSyncsTheLoadedCache(Audio620168.class, REMOTE2);
    }

    @Test
    public void firstOpenSyncsTheLoadedCacheOnTheExpandableScreenWithItsListSaved() throws Exception {
        // The list an earlier open expanded and saved, as the screen asks for it: this open LOADs it.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = "Audio620168/playlist_1061062_801274_620168";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.ownerClassName = Audio620168.class.getName();
        Audio620168_PlaylistManager.setCurrentPlaylist(builder.build());
        String extra = "com.rennonor.djopus.fulloffline.PlaylistManager.extra.";
        // Starts the expanding service with the track resource arrays and asks it to save the
        // expanded list as Audio620168_playlist.json.
        host.app.startService(new Intent("com.rennonor.djopus.fulloffline.Audio620168.PlaylistManager.action.EXPAND", null,
                host.app, Audio620168_PlaylistManager.class).putExtra(extra + "FILES_RES_ID", R.array.Audio620168_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio620168_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio620168_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio620168_track_types)
                .putExtra(extra + "FILENAME", "Audio620168_playlist.json").putExtra(extra + "SAVE_AFTER_EXPANDING", true));
        // Waits until the json file exists and the manager is neither saving nor expanding, so the
        // screen opened next finds the list already saved.
        assertTrue(host.waitFor(() -> host.app.getFileStreamPath("Audio620168_playlist.json").exists()
                && !Audio620168_PlaylistManager.isSavingOrExpanding(host.app)));
        host.pump(); // the expanding's own broadcast, sent before any screen listens
        firstOpenSyncsTheLoadedCache(Audio620168.class, REMOTE2);
    }

    @Test
    public void stopAndDeleteDownload() throws Exception {
        host.serve("/audio/remote2.mp3", "audio/mpeg", SONG);
        Audio620168 screen = open(Audio620168.class);
        Menu menu = menuFor(screen, 2);
        // Unlike the bound plain screen, the expandable screen lists 19 together with 13.
        assertTrue(groups(menu).containsAll(Arrays.asList(11, 12, 13, 19)));

        // Stop a download while the server has not answered yet.
        Socket stall = stallServer();
        // While the server is stalled the download cannot finish, so it stays DOWNLOADING long
        // enough to be stopped.
        select(screen, menu, 12);
        assertTrue(host.waitFor(() -> state(REMOTE2) == CacheItem.State.DOWNLOADING));
        select(screen, menu, 13);
        // Runs the stop before the stalled socket is released, so the cancel comes before any
        // reply arrives.
        host.pump();
        // Releasing the stall lets the server answer the waiting request; the item must still end
        // CANCELLED with neither the cached file nor the temp file left.
        stall.close();
        assertTrue(host.waitFor(() -> state(REMOTE2) == CacheItem.State.CANCELLED));
        assertFalse(cache.isDownloaded(REMOTE2));
        assertFalse(new File(cache.getCachedFilePath(REMOTE2)).exists());
        assertFalse(new File(cache.getTempPath(REMOTE2)).exists());

        File song = download(REMOTE2);
        select(screen, menu, 19);
        // Group 19 deletes the cached file and broadcasts DELETED. The item then returns to READY
        // rather than NONE.
        assertTrue(host.waitFor(() -> !song.exists() && events.contains("DELETED")));
        assertFalse(cache.isDownloaded(REMOTE2));
        assertEquals(CacheItem.State.READY, state(REMOTE2));
    }

    @Test
    public void plainScreenDeletesADownloadWithOrWithoutTheServiceBound() throws Exception {
        host.serve("/audio/remote1.mp3", "audio/mpeg", SONG);
        ActivityController<Audio620170> controller = Robolectric.buildActivity(Audio620170.class).create();
        Audio620170 screen = controller.get();
        File song = download(REMOTE);
        // Not started, so not bound: the entry is 19, sent as a DELETE intent.
        Menu menu = menuFor(screen, 2);
        // Before start the screen is not bound, so its menu has the delete entry 19 and not 13.
        assertTrue(groups(menu).contains(19));
        assertFalse(groups(menu).contains(13));
        select(screen, menu, 19);
        assertTrue(host.waitFor(() -> !song.exists() && !cache.isDownloaded(REMOTE)));

        // Starting and resuming binds the screen. After that, group 13 is the entry that removes
        // the downloaded file, and 19 is no longer offered.
        controller.start().resume();
        assertTrue(host.waitFor(() -> AudioCacheService.getCache("audio_cache.dat") != null));
        download(REMOTE);
        menu = menuFor(screen, 2);
        assertFalse(groups(menu).contains(19));
        select(screen, menu, 13);
        assertTrue(host.waitFor(() -> !song.exists() && !cache.isDownloaded(REMOTE)));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        host.serve("/audio/remote1.mp3", "text/html; charset=utf-8", "<html>Not found</html>".getBytes());
        // A bare DOWNLOAD intent with FROM_URI, with no screen involved.
        host.app.startService(new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", REMOTE));
        assertTrue(host.waitFor(() -> state(REMOTE) == CacheItem.State.ERROR));
        // The ERROR broadcast names the refused content type in its message and the uri in FILE.
        // No cached or temp file may remain.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(REMOTE, errors.get(0).getStringExtra(EXTRA + "FILE"));
        assertFalse(cache.isDownloaded(REMOTE));
        assertFalse(new File(cache.getCachedFilePath(REMOTE)).exists());
        assertFalse(new File(cache.getTempPath(REMOTE)).exists());
    }

    @Test
    public void downloadBeforeTheScreenBindsIsKept() throws Exception {
        host.serve("/audio/remote1.mp3", "audio/mpeg", SONG);
        ActivityController<Audio620170> controller = Robolectric.buildActivity(Audio620170.class).create();
        select(controller.get(), menuFor(controller.get(), 2), 12); // not bound: sent as a DOWNLOAD intent
        assertTrue(host.waitFor(() -> cache.isDownloaded(REMOTE)));
        controller.start().resume();
        // Binding loads the cache file and also broadcasts an ERROR, yet the download finished
        // before binding stays downloaded.
        assertTrue(host.waitFor(() -> AudioCacheService.getCache("audio_cache.dat") != null && events.contains("ERROR")));
        assertTrue(cache.isDownloaded(REMOTE));
    }

    @Test
    public void oldScreenCacheFileIsMergedAndDeleted() throws Exception {
        String oldUri = "http://localhost:18089/audio/old.mp3";
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setFileName(oldUri, "old.mp3");
        old.setDownloaded(oldUri, true);
        old.setState(oldUri, CacheItem.State.DOWNLOADED);
        // An older per-screen cache file name that the shared cache absorbs.
        File oldFile = host.app.getFileStreamPath("Audio620170_cache.dat");
        old.writeTo(oldFile);

        open(Audio620170.class);
        // Opening the screen merges the old file's downloaded entry into the shared cache and
        // deletes the old file.
        assertTrue(host.waitFor(() -> !oldFile.exists() && cache.isDownloaded(oldUri)));
        assertEquals(new File(cache.getCacheDirectory(), "old.mp3").getPath(), cache.getCachedFilePath(oldUri));
        // The old name is also dropped from the registry.
        assertNull(AudioCacheService.getCache("Audio620170_cache.dat"));
        assertTrue(events.contains("LOADED"));

        // The name is done with: a file of that name turning up again is not merged.
        old.writeTo(oldFile);
        cache.mergeAndDelete("Audio620170_cache.dat");
        // No service was started, so the second file under the finished name was not merged.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void saveOnlyIfChangedAndLoadCache() throws Exception {
        cache.setCurrentFile("audio_cache.dat");
        assertTrue(host.waitFor(() -> events.contains("ERROR"))); // no cache file yet
        Intent save = new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // onStartCommand is called directly with start ids 1, 2 and 3. With ONLY_IF_CHANGED set,
        // an unchanged cache starts no save.
        cache.onStartCommand(save, 0, 1);
        assertNull(shadowOf(host.app).peekNextStartedService()); // nothing changed: no save

        // Pinning an item marks the cache as changed, so the next save runs and broadcasts SAVED.
        cache.setItemPinned(REMOTE, true);
        cache.onStartCommand(save, 0, 2);
        assertTrue(host.waitFor(() -> events.contains("SAVED")));
        cache.onStartCommand(save, 0, 3);
        assertNull(shadowOf(host.app).peekNextStartedService()); // saved since the change

        // Loading the file back: its downloaded item wins over the one unpinned since.
        cache.setItemPinned(REMOTE, false);
        host.app.startService(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class));
        assertTrue(host.waitFor(() -> events.contains("LOADED")));
        // The loaded file shows REMOTE as downloaded again, despite the unpin made in memory after
        // saving.
        assertTrue(cache.isDownloaded(REMOTE));
    }

    private void playbackEntriesReachTheirHandlers(Activity screen, int row) {
        AudioService player = host.service(AudioService.class);
        Set<Integer> groups = groups(menuFor(screen, row));
        // A row that is not playing offers 14 and 18, but not 11, 16 or 17.
        assertTrue(groups.containsAll(Arrays.asList(14, 18)));
        assertFalse(groups.contains(11) || groups.contains(16) || groups.contains(17));

        select(screen, menuFor(screen, row), 14);
        // Group 14 plays this row, so the playlist's current index must equal the row.
        assertTrue(host.waitFor(() -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == row));
        Menu menu = menuFor(screen, row);
        assertTrue(groups(menu).containsAll(Arrays.asList(16, 17)));
        // Advances the main looper by one second, so the position is past 0 when pause is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        select(screen, menu, 16);
        assertTrue(host.waitFor(player::isPaused));
        assertTrue(player.getCurrentPosition() > 0);
        // Group 18 brings the position back to 0; pump lets the request run before the check.
        select(screen, menu, 18);
        host.pump();
        assertEquals(0, player.getCurrentPosition());
        select(screen, menu, 17);
        // Group 17 leaves the player stopped.
        assertTrue(host.waitFor(player::isStopped));
    }

    @Test
    public void playbackEntriesOnThePlainScreen() throws Exception {
        playbackEntriesReachTheirHandlers(open(Audio620170.class), 1);
    }

    @Test
    public void playbackEntriesOnTheExpandableScreen() throws Exception {
        playbackEntriesReachTheirHandlers(open(Audio620168.class), 1);
    }
}
