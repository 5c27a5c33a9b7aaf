/*
 * Tests that both screens' context menus set a row as ringtone, notification or alarm through
 * SetRingtoneService, refuse with a toast when that cannot work, walk the two permission dialogs,
 * and share text. A menu item's group picks the sound (1 to 3 follow TYPES) or sharing (4), and
 * its id is the row index. The service's outcome is read from local broadcasts, recorded as action
 * and type, and from the MediaRows provider that stands in for the media store.
 */
package com.rennonor.djopus.fulloffline;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Setting a track as a sound through SetRingtoneService, and sharing, on both screens. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Prefix of the service's actions and extras. Stripping it from a broadcast leaves
     * RINGTONE_SET or ERROR.
     */
    private static final String SERVICE = "com.rennonor.djopus.fulloffline.SetRingtoneService.";
    /**
     * TYPES and DIRS are parallel arrays. Group i + 1 sets TYPES[i], and the file is copied into
     * public directory DIRS[i].
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] DIRS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    private Host host;
    /**
     * Entries look like "ERROR 2": TYPE_NOTIFICATION is 2, and a missing type extra gives 0.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** The device's media store: the rows the service adds, by the uri it hands back. */
    public static class MediaRows extends ContentProvider {
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            // Ids follow the count of rows, so the first insert returns the given uri with /1
            // appended.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }
    }

    @Before
    public void setUp() {
        host = new Host();
        // Storage starts mounted. Only the refusal test unmounts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(SERVICE.length()) + " " + intent.getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Activity open(Class<? extends Activity> type) {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The screen is returned only once its list shows all four rows, so row indexes are valid.
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4));
        return screen;
    }

    private static void select(Activity screen, int group, int index) {
        // The item id is the row index and the group is the chosen action. onContextItemSelected
        // is called directly, with no menu shown.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private void allow(boolean writeSettings, boolean storage) {
        // Write-settings access is set through its AppOps mode, and storage through the runtime
        // permission.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        else shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
    }

    private static AudioItem row(Activity screen, int index) {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    /** Sets the row as each sound in turn; the default of each type ends up at the copied file. */
    private void setAsEachSound(Activity screen, int index, String name, byte[] content) throws Exception {
        // Registering under MediaStore's authority makes the service's inserts land in media.rows.
        MediaRows media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        for (int i = 0; i < TYPES.length; i++) {
            int type = TYPES[i];
            select(screen, i + 1, index);
            assertTrue(host.waitFor(() -> broadcasts.contains("RINGTONE_SET " + type)));
            File copy = new File(Environment.getExternalStoragePublicDirectory(DIRS[i]), name);
            // The copy in the type's public directory must match the source byte for byte.
            assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
            // The default for the type must point at the row whose DATA column is that copy's
            // path.
            assertEquals(copy.getAbsolutePath(), media.rows.get(sound).getAsString(MediaStore.Audio.Media.DATA));
        }
    }

    @Test
    public void audio620168SetsAnAssetAsRingtoneNotificationAndAlarm() throws Exception {
        allow(true, true);
        Activity screen = open(Audio620168.class);
        byte[] content;
        try (InputStream in = host.app.getAssets().open("Audio620168/playlist_1061062_801274_620168/track3.wav")) {
            content = in.readAllBytes();
        }
        setAsEachSound(screen, 3, "track3.wav", content);
    }

    @Test
    public void audio620170SetsARemoteFileAsEachSoundOnceItCanBeFetched() throws Exception {
        allow(true, true);
        Activity screen = open(Audio620170.class);
        // Not served yet: the service reports an error and leaves no file behind.
        host.serve("/other", "text/plain", new byte[0]);
        select(screen, 2, 2);
        assertTrue(host.waitFor(() -> broadcasts.contains("ERROR 2")));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "remote1.mp3").exists());
        // No default notification sound was set by the failed attempt.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        byte[] content = "ID3 remote song".getBytes();
        host.serve("/audio/remote1.mp3", "audio/mpeg", content);
        setAsEachSound(screen, 2, "remote1.mp3", content);
    }

    private void assertRefused(Activity screen, int group, int index, String message) {
        select(screen, group, index);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // A refusal starts no service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void refusalsShowTheirMessages() {
        allow(true, true);
        for (Class<? extends Activity> type : List.of(Audio620168.class, Audio620170.class)) {
            Activity screen = open(type);
            // Unmounted storage refuses the notification sound, and a device with no phone refuses
            // the ringtone. Each condition is restored before the next screen.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            assertRefused(screen, 2, 0, "No storage is available to set the notification sound.");
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertRefused(screen, 1, 0, "A ringtone cannot be set on a device without a phone.");
            shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
        // Only Audio620170 has a live row.
        assertRefused(open(Audio620170.class), 3, 3, "A live stream cannot be set as the alarm sound.");
    }

    private static void clickDialog(int which, String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the screen's storage request as Android does: the permission's grant or denial, then the request's result. */
    private void answer(ShadowActivity shadow, boolean grant) {
        Intent asked = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        // The app-side permission state is set before the result arrives, so that handling it sees
        // the matching state.
        allow(true, grant);
        shadow.receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadow.getLastRequestedPermission().requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void permissionStepsGrantedAndDeclined() {
        String writeSettings = "To set a sound, this app needs permission to change system settings.";
        String storage = "To set a sound, this app needs permission to save the file to storage.";
        for (Class<? extends Activity> type : List.of(Audio620168.class, Audio620170.class)) {
            // Both permissions start missing, so the write-settings explanation comes first.
            allow(false, false);
            Activity screen = open(type);
            ShadowActivity shadow = shadowOf(screen);
            // Granted: write settings through its system screen, then storage.
            select(screen, 3, 0);
            clickDialog(Dialog.BUTTON_POSITIVE, writeSettings);
            ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
            // The settings screen is started with request code 50, while the later storage request
            // uses the menu group as its code.
            assertEquals(50, settings.requestCode);
            allow(true, false);
            shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            assertEquals(3, request.requestCode);
            assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            answer(shadow, true);
            // Once both are granted, the service receives the alarm type and row 0's item.
            Intent start = shadowOf(host.app).getNextStartedService();
            assertEquals(RingtoneManager.TYPE_ALARM, start.getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
            assertEquals(row(screen, 0).uri, ((AudioItem) start.getParcelableExtra(SERVICE + "AUDIO_ITEM")).uri);

            // Declined write settings: the pending request is dropped, so a later grant does nothing.
            allow(false, false);
            select(screen, 2, 0);
            clickDialog(Dialog.BUTTON_POSITIVE, writeSettings);
            settings = shadow.getNextStartedActivityForResult();
            // A cancelled settings result drops the request. The later OK result on the same
            // intent therefore asks for nothing.
            shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            allow(true, false);
            shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
            assertSame(request, shadow.getLastRequestedPermission());

            // Declined storage, after its explanation: nothing is started and nothing stays pending.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
            select(screen, 2, 0);
            clickDialog(Dialog.BUTTON_POSITIVE, storage);
            request = shadow.getLastRequestedPermission();
            assertEquals(2, request.requestCode);
            answer(shadow, false);
            assertNull(shadowOf(host.app).peekNextStartedService());
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
            // After the denial, a settings result triggers no new storage request.
            shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
            assertSame(request, shadow.getLastRequestedPermission());
        }
    }

    private String sharedText(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareMenuItemAndRowShareTheirTexts() {
        Activity screen = open(Audio620168.class);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // Sharing from the toolbar with nothing playing gives the generic text.
        assertEquals("Listening to Audio Player", sharedText(screen));
        AudioItem item = row(screen, 2);
        item.artist = "Artist";
        item.genre = "Genre";
        item.album = "Album";
        // On Audio620168 a row's share text lists artist, genre and album in that order, followed
        // by its uri.
        select(screen, 4, 2);
        assertEquals("Listening to Remote Playlist Song (Artist, Genre, Album) http://localhost:18089/audio/remote2.mp3", sharedText(screen));

        screen = open(Audio620170.class);
        item = row(screen, 2);
        item.artist = "Artist";
        item.year = "2001";
        item.album = "Album";
        // Audio620170 orders the details as album, year, artist.
        select(screen, 4, 2);
        assertEquals("Listening to Remote Song (Album, 2001, Artist) http://localhost:18089/audio/remote1.mp3", sharedText(screen));
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A click on the row starts playback. Once the service is active, the toolbar share names
        // the playing track and its uri, without the details.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        AudioService service = host.service(AudioService.class);
        assertTrue(host.waitFor(service::isActive));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Remote Song http://localhost:18089/audio/remote1.mp3", sharedText(screen));
    }
}
