/*
 * Robolectric tests of the track info dialog on both screens, with its three sources: tags
 * registered for packaged assets with the metadata retriever shadow, stats pages served through
 * the host for live stream rows, and MetadataTask's default error path. Most tests open a screen
 * with open, which waits for four rows, then send it the context item with group 6 and a row index
 * through select. They then wait for the info layout with infoDialog and compare its six sections
 * with assertInfo. The DataSource transform set in setUp is static shadow state, so tearDown must
 * reset it.
 */
package com.rennonor.djopus.fulloffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The track info dialog on both screens, and the stats page lookup behind it. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String STREAM = "http://localhost:18089/stream";
    /**
     * The expected multi-line dialog texts are joined with the platform line separator.
     */
    private static final String EOL = System.getProperty("line.separator");
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // The retriever shadow keys a descriptor by its object; key it by offset, so a tag
        // registered for an asset is found by the descriptor the screen opens itself.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        host.stop();
        DataSource.reset();
    }

    /**
     * Fails the test unless the screen's adapter reaches exactly four rows, the count every row
     * index used below relies on.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4));
        return controller;
    }

    private static AudioItem row(Activity screen, int index) {
        // Returns the adapter's own item, so a test that changes its title or trackType changes
        // what the screen reads when that row is selected.
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    private static void select(Activity screen, int group, int index) {
        // The fake item's id is the row index and its group id the group, so onContextItemSelected
        // is called directly without opening a context menu.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private static void tagAsset(String path, String title, String artist, String album, String year) throws Exception {
        // The descriptor is opened only for its start offset and length; with the transform from
        // setUp the key becomes the offset, so the screen's own later descriptor for the same
        // asset finds these four tags.
        AssetFileDescriptor fd = org.robolectric.RuntimeEnvironment.getApplication().getAssets().openFd(path);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    /** The info dialog once shown: the latest dialog, showing, with the info layout. */
    private Dialog infoDialog() {
        assertTrue(host.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The progress dialog is shown first and is also the latest dialog, so it is excluded,
            // and title_text is required so only the info layout matches.
            return d != null && d.isShowing() && !(d instanceof ProgressDialog) && d.findViewById(R.id.title_text) != null;
        }));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Recreates the screen and shows its dialog 2 again, as the framework restores a managed
     * dialog (Robolectric's activity shadow keeps managed dialogs in a map of its own and restores none).
     */
    private static void recreate(ActivityController<? extends Activity> controller) {
        controller.recreate();
        controller.get().showDialog(2);
    }

    /**
     * The order here must match the order of assertInfo's arguments.
     */
    private static final int[] SECTIONS = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text};

    /** The shown info dialog's title, artist, album, year, shoutcast and description; null for a hidden one. */
    private Dialog assertInfo(String... expected) {
        Dialog dialog = infoDialog();
        for (int i = 0; i < SECTIONS.length; i++) {
            TextView view = dialog.findViewById(SECTIONS[i]);
            // A section that isn't VISIBLE compares as null, so passing null for shoutcast means
            // that view is hidden; expected needs at least six entries.
            assertEquals(expected[i], view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        return dialog;
    }

    @Test
    public void audio620168AssetShowsItsTagsAndKeepsThemOnRecreate() throws Exception {
        tagAsset("Audio620168/playlist_1061062_801274_620168/track3.wav", "Tagged Tone", "The Artist", "The Album", "1999");
        ActivityController<Audio620168> controller = open(Audio620168.class);
        select(controller.get(), 6, 3);
        // Right after select, the progress dialog is showing and the info dialog has not yet
        // replaced it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog dialog = assertInfo("Tagged Tone", "The Artist", "The Album", "1999", null, "A packaged tone");
        recreate(controller);
        // The recreated screen shows a new dialog object with the same tags, so the values were
        // kept across the recreate and not just left on the old dialog.
        assertNotSame(dialog, assertInfo("Tagged Tone", "The Artist", "The Album", "1999", null, "A packaged tone"));
    }

    @Test
    public void audio620170AssetShowsItsTagsAndKeepsThemOnRecreate() throws Exception {
        // Its tag listener shows the row's own title with the tags read.
        tagAsset("Audio620170/playlist_1061062_801274_620170/track1.wav", "Tagged Tone", "The Artist", "The Album", "1999");
        ActivityController<Audio620170> controller = open(Audio620170.class);
        select(controller.get(), 6, 0);
        Dialog dialog = assertInfo("First Tone", "The Artist", "The Album", "1999", null, "A packaged tone");
        recreate(controller);
        assertNotSame(dialog, assertInfo("First Tone", "The Artist", "The Album", "1999", null, "A packaged tone"));
    }

    @Test
    public void liveStreamShowsTheStatsPageFigures() throws Exception {
        // Traced through the expected text, the fields map to 5 current listeners, 9 peak, 100
        // maximum, 3 unique, 128 kbps and the song title; the second field, 1, is the only one not
        // printed as a figure, and the text says the stream is online.
        host.serve("/7.html", "text/html", "<html><body>5,1,9,100,3,128,Song Title</body></html>".getBytes());
        Audio620170 screen = open(Audio620170.class).get();
        select(screen, 6, 3);
        // The song title is added to the row title after a blank line, and the shoutcast section
        // holds the figures.
        assertInfo("Live Radio" + EOL + EOL + "Song Title", null, null, null, "The stream is online." + EOL
                + "Current listeners: 5 (3 unique)" + EOL + "Peak listeners: 9" + EOL + "Maximum listeners: 100" + EOL
                + "Bitrate: 128 kbps", "A live stream");
        // A page that parses leaves lastBadHtml null.
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void badStatsPageIsRememberedSoTheStreamIsNotAskedAgain() throws Exception {
        host.serve("/7.html", "text/html", "<html><body>Not a stats page</body></html>".getBytes());
        ActivityController<Audio620170> controller = open(Audio620170.class);
        select(controller.get(), 6, 3);
        // A page that can't be parsed leaves only title and description visible, and the stream
        // address is stored in lastBadHtml.
        Dialog dialog = assertInfo("Live Radio", null, null, null, null, "A live stream");
        assertEquals(STREAM, controller.get().lastBadHtml);
        dialog.cancel();

        controller.recreate();
        Audio620170 screen = controller.get();
        // The remembered stream survives the recreate, so the screen must keep it in its saved
        // state.
        assertEquals(STREAM, screen.lastBadHtml);
        select(screen, 6, 3);
        // No lookup task is made for the remembered stream, yet the dialog still shows the row's
        // own title and description.
        assertNull(screen.trackInfoTask);
        assertInfo("Live Radio", null, null, null, null, "A live stream");
    }

    @Test
    public void audio620168RemembersAFailingStreamSoItIsNotAskedAgain() {
        // Its remote row made a live stream; no server answers its stats page.
        Audio620168 screen = open(Audio620168.class).get();
        row(screen, 2).trackType = AudioItem.TrackType.LIVE_STREAM;
        select(screen, 6, 2);
        infoDialog().cancel();
        select(screen, 6, 2);
        // This screen's task field is infoTask; it stays null on the second select because the
        // failed stream was remembered.
        assertNull(screen.infoTask);
        assertInfo("Remote Playlist Song", null, null, null, null, "Tracks listed in tracks.m3u");
    }

    @Test
    public void metadataTaskReportsEachFailureWithItsCode() throws Exception {
        // The default onError, which the screens' listeners override, is tested here.
        List<Object> results = new ArrayList<>();
        // Each failure adds two results: onError records "code:html", then the default onError, as
        // the assertions below show, passes TrackMetadata.empty() to onMetadata.
        MetadataTask.Listener listener = new MetadataTask.Listener() {
            @Override
            public void onMetadata(TrackMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onError(String html, int errorCode) {
                results.add(errorCode + ":" + html);
                MetadataTask.Listener.super.onError(html, errorCode);
            }
        };
        // Only /other is served, so the stats page gets no usable answer; that failure gives code
        // -3, with the stream address as its html argument.
        host.serve("/other", "text/plain", new byte[0]);
        new MetadataTask(listener).execute(STREAM);
        assertTrue(host.waitFor(() -> results.size() == 2));
        assertEquals("-3:" + STREAM, results.get(0));
        // assertSame shows empty() returns one shared instance.
        assertSame(TrackMetadata.empty(), results.get(1));

        String page = "<html><body>Server busy</body></html>";
        host.serve("/7.html", "text/html", page.getBytes());
        new MetadataTask(listener).execute(STREAM);
        assertTrue(host.waitFor(() -> results.size() == 4));
        // A page that is reached but isn't in the stats format gives code -1, with the page text
        // itself passed as html.
        assertEquals("-1:" + page, results.get(2));
    }

    @Test
    public void trackWithoutTitleShowsTheNoTitleText() {
        // An untitled row (an "#EXTINF:-1," line) whose file has no title tag either.
        for (Class<? extends Activity> type : List.of(Audio620168.class, Audio620170.class)) {
            Activity screen = open(type).get();
            // With an empty row title and no tags registered for the asset, the dialog falls back
            // to the no-title string.
            row(screen, 0).title = "";
            select(screen, 6, 0);
            assertEquals(screen.getString(R.string.track_has_no_title),
                    ((TextView) infoDialog().findViewById(R.id.title_text)).getText().toString());
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        for (Class<? extends Activity> type : List.of(Audio620168.class, Audio620170.class)) {
            Activity screen = open(type).get();
            // The lookup is held back until the dialog is cancelled, then let run.
            List<Runnable> held = new ArrayList<>();
            // The executor stores the lookup's runnable instead of running it; it is restored to
            // null straight after select so later tasks run normally.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            select(screen, 6, 0);
            ShadowPausedAsyncTask.overrideExecutor(null);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            // Exactly one lookup was queued by the select.
            assertEquals(1, held.size());
            progress.cancel();
            // Idling runs the cancel handling on the main looper before the held lookup is run.
            shadowOf(Looper.getMainLooper()).idle();
            held.get(0).run();
            shadowOf(Looper.getMainLooper()).idle();
            // After the held lookup runs, the latest dialog is still the hidden progress dialog,
            // so the cancelled lookup showed no info dialog.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
        }
    }
}
