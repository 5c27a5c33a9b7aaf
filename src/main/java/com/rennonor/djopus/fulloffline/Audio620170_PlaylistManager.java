/*
 * An IntentService that handles load, expand and save requests for playlists on its worker thread,
 * one intent at a time, and reports each outcome as a local broadcast. The current status is kept
 * in a volatile field and also written to a private shared-preferences file, so the static query
 * methods can read it from any context without a service instance. The loaded or expanded playlist
 * lives in a static field: expand works from it and save writes it, so a successful load or expand
 * must come first. Cancel intents are handled in onStartCommand on the main thread, where they
 * flag whatever loader or expander the worker is using.
 */
package com.rennonor.djopus.fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.
 */
public class Audio620170_PlaylistManager extends IntentService {
    /**
     * Intent actions and broadcast actions are built from getActionPrefix(), so senders and
     * receivers must use the same prefix to match them.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    /**
     * Name of the private shared-preferences file that holds the status under PREFS_KEY_STATUS.
     */
    private static final String PLAYLISTMANAGER_PREFS_FILE =
            "com.rennonor.djopus.fulloffline.Audio620170.PlaylistManager";
    private static final String EXTRA_PLAYLIST_ID =
            "com.rennonor.djopus.fulloffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME =
            "com.rennonor.djopus.fulloffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
            "com.rennonor.djopus.fulloffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.rennonor.djopus.fulloffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.rennonor.djopus.fulloffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.rennonor.djopus.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.rennonor.djopus.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.rennonor.djopus.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a playlist's maximum age in milliseconds: createLoadIntent puts 0, meaning no
     * expiry, while a load intent without this extra gets a 24-hour default in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.rennonor.djopus.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Written only by onStartCommand on the main thread and read on the worker thread, which is
     * why it is volatile; only true is ever assigned to it.
     */
    private volatile boolean cancelRequested;
    /**
     * Last status set through setStatus; broadcastError and the not-loaded broadcast send its
     * name, so it must be set before those broadcasts are sent.
     */
    private volatile ErrorStatus status = ErrorStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each load or save creates a new loader and each expand a new expander, replacing the
     * previous one; onStartCommand and onDestroy reach them from other threads to cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives any single service instance and is shared with callers
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio620170_PlaylistManager() {
        super(Audio620170_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit intent for this service whose max age of 0 makes loadPlaylist skip the
     * staleness check entirely.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio620170_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // life of a playlist in milliseconds
                                                      // 0 = infinite life ie don't expire
        return intent;
    }


    public static String getActionPrefix() {
        return "com.rennonor.djopus.fulloffline.Audio620170.PlaylistManager.";
    }

    /**
     * Returns the loaded playlist, or null on cancellation, loader failure, staleness or an I/O
     * exception, with status set to match in every case but cancellation, which onHandleIntent
     * detects and reports itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            long loadStartTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.hasFailed()) {
                setStatus(ErrorStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }
            // Age is measured from the moment loading started, so time spent inside load() does
            // not count toward it.
            long ageMillis = loadStartTime - loader.savedTimeMillis;
            // A saved time later than the load start gives a negative age and is treated as stale
            // too. Example: max age 86,400,000 and saved 90,000,000 ms before the start gives age
            // 90,000,000, which exceeds the maximum, so STALE and null.
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(ErrorStatus.STALE);
                return null;
            }
            playlist = loader.createPlaylist(this);
            // createPlaylist can itself mark the loader failed, so the failure flag is checked
            // again here; the playlist is still returned in that case.
            setStatus(loader.hasFailed() ? ErrorStatus.ERROR_LOADING : ErrorStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent stores it as current
            // and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(ErrorStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ErrorStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Updates both the in-memory status and the persisted copy that the static query methods read.
     */
    private void setStatus(ErrorStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    /**
     * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
     * with an error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename)){
            error = true;
        } else {
            this.setStatus(ErrorStatus.SAVING);
            // The loader field is replaced with one wrapping the playlist; while status is SAVING,
            // onDestroy leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(ErrorStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        if (error) {
            setStatus(ErrorStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saved_intent = new Intent();
        saved_intent.setAction(BROADCAST_PLAYLIST_SAVED);
        saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
        saved_intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(saved_intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes a status name into the PlaylistManager's shared preferences.
     */
    private void saveStatus(String prefsKey, ErrorStatus prefsValue) {
        // Uses commit, which writes synchronously; this runs on the worker thread, so blocking
        // does not hold up the main thread.
        SharedPreferences sharedPreferences = getSharedPreferences(
                PLAYLISTMANAGER_PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor =
                    sharedPreferences.edit();
            if (editor != null) {
                editor.putString(prefsKey, prefsValue.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, plus the filename and playlist id only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent error_intent = new Intent();
        error_intent.setAction(BROADCAST_ERROR);
        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
        error_intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error_intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            error_intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcastManager.sendBroadcast(error_intent);
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == ErrorStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        ErrorStatus status = readStatus(contextWrapper);
        return status == ErrorStatus.LOADING || status == ErrorStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        ErrorStatus status = readStatus(contextWrapper);
        return status == ErrorStatus.SAVING || status == ErrorStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is missing; a stored name that is not an ErrorStatus constant
     * would make valueOf throw IllegalArgumentException.
     */
    private static ErrorStatus readStatus(ContextWrapper contextWrapper) {
        ErrorStatus status = ErrorStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PLAYLISTMANAGER_PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFS_KEY_STATUS)) {
                status = ErrorStatus.valueOf(sharedPreferences.getString(PREFS_KEY_STATUS,
                        ErrorStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every broadcast path depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Ensures any operation that we might be in the middle of (loading or expanding a playlist)
     * is halted before the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked CANCELLED so it stops when the service
        // goes away, except during a save.
        if (status != ErrorStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches on the action, with each branch setting a starting status before any work.
        if (intent != null) {
            final String action = intent.getAction();
            // Handle a LOAD action
            if (ACTION_LOAD.equals(action)) {
                setStatus(ErrorStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback is 24 × 60 × 60 × 1000 = 86,400,000 ms when the intent carries no
                // max age.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                Playlist playlist;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel can arrive while loading, so the cancel flag, the loader and any
                    // earlier expander are all checked before a result is reported as loaded or
                    // not loaded.
                    if (cancelRequested ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(ErrorStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent loaded_intent = new Intent();
                            loaded_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, so receivers that
                            // call getCurrentPlaylist see it.
                            setCurrentPlaylist(playlist);
                            loaded_intent.putExtra(EXTRA_FILENAME, filename);
                            loaded_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(loaded_intent);
                        } else {
                            Intent not_loaded_intent = new Intent();
                            not_loaded_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            not_loaded_intent.putExtra(EXTRA_STATUS, status.name());
                            not_loaded_intent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(not_loaded_intent);
                        }
                    }
                } else {
                    // A null or empty filename is reported as a loading error without touching the
                    // loader.
                    setStatus(ErrorStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            // Handle an EXPAND action
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(ErrorStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    // Kept so the error broadcasts after expanding still name the playlist that
                    // was expanded.
                    String playlistIdBeforeExpanding = playlist.id;
                    // Each resource id defaults to 0 when absent, which getStringArray rejects
                    // with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding= (
                            (!"".equals(filename)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel received before expansion begins ends the request here with
                    // CANCELLED_EXPANDING.
                    if (cancelRequested) {
                        setStatus(ErrorStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and source and
                            // expands four parallel string arrays taken from resources.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.source);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the folder, shuffle and repeat modes and owner so the
                                // expanded playlist keeps the template's settings.
                                expander.folder = playlist.folder;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.ownerClassName = playlist.ownerClassName;
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .toPlaylist();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion wins over any
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(ErrorStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdBeforeExpanding);
                    } else if (expandedPlaylist != null) {
                        setStatus(ErrorStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it becomes current and
                        // before the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expanded_intent = new Intent();
                        expanded_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio620170_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        expanded_intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(expanded_intent);
                        // Saving happens only after the expanded broadcast, so status goes
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(ErrorStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdBeforeExpanding);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither filename nor id.
                    setStatus(ErrorStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                // Handle a SAVE action
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current, with savePlaylist reporting a missing
                // playlist or filename as ERROR_SAVING.
                setStatus(ErrorStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                    // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * already running on the worker instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which again cancels any pending or running loader and
            // expander.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
