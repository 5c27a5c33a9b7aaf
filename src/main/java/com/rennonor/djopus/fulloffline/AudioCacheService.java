/*
 * Keeps a per-name map of cached audio downloads and drives the work on it by starting helper
 * services: FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Each helper
 * reports back through local broadcasts that one of four inner receivers handles. Public methods
 * and onStartCommand actions change the current AudioCacheMap, and its status listener stamps
 * lastUpdateTime and rebroadcasts each change, so a save runs whenever that stamp is newer than
 * lastSaveTime. A static registry maps cache file names to maps, so a loaded or switched map can
 * be found again by name. pendingLoadName and pendingSaveName match replies to the request in
 * flight, and foregroundCount keeps the service in the foreground while downloads it handed out
 * are outstanding.
 */
package com.rennonor.djopus.fulloffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every broadcast helper uses localBroadcastManager, which is assigned in onCreate, so these
 * methods must only run after the service has been created.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    // Registry of the app's caches
    private static Map<String, AudioCacheMap> appCaches = null; // Filename / cache map
    /**
     * A null map removes the entry instead of storing it, because ConcurrentHashMap rejects null
     * values; a null or empty name is ignored, so nothing is ever filed under "".
     */
    public static void registerCache(final String fileName, final AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (appCaches == null) {
                appCaches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (appCaches != null) {
                if (cacheMap != null) {
                    appCaches.put(fileName, cacheMap);
                } else {
                    appCaches.remove(fileName);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before anything has been registered, or for a name
     * that has no entry; switchCache and mergeLoadedFile use null to mean "not loaded yet".
     */
    public static AudioCacheMap getCache(final String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0 && appCaches != null) {
            result = appCaches.get(fileName);
        }
        return result;
    }
    /**
     * Persists the flag in the private preferences file "AudioCacheService" under "notfound_" plus
     * the name; apply() writes in the background, while the in-memory value is visible at once to
     * isNotFound. Nothing in this class clears the flag, so once it is set, mergeAndDelete skips
     * that name.
     */
    private static void setNotFound(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Reads the flag written by setNotFound; a null or empty name, or a name never flagged, gives
     * false.
     */
    private static boolean isNotFound(final Context context, final String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Capacity handed to every AudioCacheMap this class creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }
    /**
     * Name of the cache file that currentCache belongs to; it stays empty until setCurrentFile
     * runs. It goes out with each download as AUDIO_CACHE_FILENAME so that replies can be matched
     * against it.
     */
    private String currentFileName = "";
    /**
     * A name to load once the save in flight finishes; each saver outcome loads it and then clears
     * it, and loadFile clears it when it starts that same name itself.
     */
    private String queuedFileName = "";
    /**
     * URIs that this instance has queued or seen start; it is null rather than empty when nothing
     * is pending. isQueued reads it both to drop repeat requests and to decide whether an outcome
     * lowers foregroundCount.
     */
    private Set<String> pendingDownloads = null;
    /**
     * Wall-clock milliseconds of the last cache change or load; hasChangedSinceSave compares it
     * with lastSaveTime.
     */
    private long lastUpdateTime = 0;
    /**
     * Set only when a SAVED reply matches pendingSaveName, so a save that fails or is cancelled
     * leaves the cache counted as changed.
     */
    private long lastSaveTime = 0;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    private FileDownloaderReceiver downloaderReceiver = null;
    /**
     * Optional outside listener; cacheStatusListener forwards each status change to it after the
     * broadcast has been sent.
     */
    private AudioCacheController.CacheStatusListener statusListener = null;

    private NotificationCompat.Builder notificationBuilder = null;
    private NotificationManager notificationManager = null;
    /**
     * Raised once per download handed to FileDownloader and lowered once per finished, cancelled
     * or failed request. When it reaches 0, the cache is saved if changed and the notification
     * removed. It is clamped at 0 so extra decrements never leave it negative.
     */
    private int foregroundCount = 0;

    /**
     * Assigned in onCreate; every broadcast in this class stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the load in flight. loadFile refuses the same name again until a LOADED, ERROR,
     * CANCELLED or FILE_NOT_FOUND reply for it clears this back to "".
     */
    private String pendingLoadName;
    /**
     * Name of the save in flight; startSaving refuses the same name until a saver reply for it
     * clears this field.
     */
    private String pendingSaveName;

    /**
     * Turns deletion reports from AudioCacheMap into a DELETED broadcast on success, or into an
     * ERROR broadcast that carries a localized message naming the path.
     */
    private AudioCacheMap.CacheEventListener cacheEventListener = new AudioCacheMap.CacheEventListener() {
        @Override
        public final void onFileDeleted(final String key, final String path, final boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created once when the object is built; onCreate keeps it unless it is null or EMPTY. After
     * onDestroy it is null, which is why every accessor below checks it first.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getMaxCacheSize(), cacheEventListener);

    /**
     * Attached as the status listener of every map that becomes current. Because it stamps
     * lastUpdateTime on each change, the next saveIfChanged writes the cache to disk.
     */
    private AudioCacheController.CacheStatusListener cacheStatusListener = new AudioCacheController.CacheStatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.State state) {
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.rennonor.djopus.fulloffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.rennonor.djopus.fulloffline.extra.STATUS", state.name());
            intent.putExtra("com.rennonor.djopus.fulloffline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Sent by download when the file is already on disk, so listeners get a reply even though no
     * transfer starts.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.rennonor.djopus.fulloffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennonor.djopus.fulloffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.rennonor.djopus.fulloffline.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the downloader and updater receivers; FROM_URI is the cache key and TO_PATH is the
     * local file.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.rennonor.djopus.fulloffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennonor.djopus.fulloffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.rennonor.djopus.fulloffline.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.rennonor.djopus.fulloffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennonor.djopus.fulloffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.rennonor.djopus.fulloffline.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that a load or save for this cache file name was cancelled.
     */
    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.rennonor.djopus.fulloffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennonor.djopus.fulloffline.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.rennonor.djopus.fulloffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is set to "" so that receivers reading it get an empty string instead of
        // null.
        intent.putExtra("com.rennonor.djopus.fulloffline.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String filename, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.rennonor.djopus.fulloffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennonor.djopus.fulloffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.rennonor.djopus.fulloffline.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load or a merge has been folded into currentCache.
     */
    final void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.rennonor.djopus.fulloffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennonor.djopus.fulloffline.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused, so any content text or progress set on it carries into later builds.
     * download resets the text to "" before going foreground, and the "audio_cache" channel it
     * names is created in onCreate on API 26 and up.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true) // Non-dismissible
                    .setShowWhen(false); // Don't show timestamp
        }
        return notificationBuilder;
    }

    /**
     * Called once for each request handed to FileDownloader. A second call while already in the
     * foreground reuses the same id, so it only replaces the notification.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++; // foregroundCount > 0 == startForeground
        startForeground(R.id.audio_download_notification, notification); // If already in foreground, notification is only updated
    }

    /**
     * Falls back to CacheItem.empty() after onDestroy has set currentCache to null.
     */
    public final CacheItem getCacheItem(final String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(final String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    public final boolean isDownloaded(final String key) {
        if (currentCache != null) {
            return currentCache.isDownloaded(key);
        }
        return false;
    }

    /**
     * A null key, or no pending set, gives false.
     */
    final boolean isQueued(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Starts AudioCacheLoader for the name, and the answer arrives in AudioCacheLoaderReceiver.
     * Two calls with "a" before any reply start one load only, because the second matches
     * pendingLoadName; a call with a different name replaces the pending name.
     */
    final void loadFile(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(pendingLoadName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.rennonor.djopus.fulloffline.extra.FILENAME", fileName);
            pendingLoadName = fileName;

            startService(intent);
            // The queued load is being done now, so the saver receiver must not start it again.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Asks the loader to read another cache file in merge mode; the LOADED reply then goes to
     * mergeLoadedFile. fileName must be non-null. Names flagged by setNotFound, and the current
     * name, are skipped.
     */
    public final void mergeAndDelete(final String fileName) {
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.rennonor.djopus.fulloffline.extra.FILENAME", fileName);
            intent.putExtra("com.rennonor.djopus.fulloffline.extra.MERGE_AND_DELETE", true);

            startService(intent);
        }
    }

    /**
     * Saves the current map under the given name, which is not necessarily currentFileName.
     */
    private void saveCache(final String fileName) {
        startSaving(fileName, currentCache);
    }

    /**
     * Pinning is stored as the item's downloaded flag in the map.
     */
    public final void setItemPinned(final String key, final boolean isPinned) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, isPinned);
        }
    }

    public final void setItemSizeAndState(final String key, final int size, final CacheItem.State state) {
        if (currentCache != null) {
            currentCache.setSizeAndState(key, size, state);
        }
    }

    public final void setItemSize(final String key, final int size) {
        if (currentCache != null) {
            currentCache.setSize(key, size);
        }
    }

    public final void setItemState(final String key, final CacheItem.State state) {
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    public final String getCachedFilePath(final String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }
    public final String getTempPath(final String key) {
        if (currentCache != null) {
            return currentCache.getTempPath(key);
        }
        return "";
    }

    /**
     * startSaving ignores an empty name, so nothing is written before setCurrentFile has set
     * currentFileName.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * The ArraySet ignores duplicates, so adding a URI a second time changes nothing.
     */
    private void addPendingDownload(final String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Plain download: no overwrite, no autoplay and no pending intent.
     */
    public final boolean downloadFile(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is handled: already pending, already on disk, or handed to
     * FileDownloader. It returns false when there is no cache, the URI is empty, or there is no
     * connection. Example: an item marked downloaded whose file exists, with overwrite false,
     * becomes READY, gets ALREADY_IN_CACHE and may fire its autoplay intent, and the service does
     * not go foreground.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean startWhenReady, final PendingIntent pendingIntent) {
        // Returning early keeps a URI from raising foregroundCount twice for one transfer.
        if (isQueued(fromUri)) {
            return true; // Already added
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite set, this check is skipped and a fresh download always starts. An
            // item marked downloaded whose file is gone also falls through to a new download.
            if (!overwrite && currentCache.isDownloaded(fromUri)) {
                final String toPath = currentCache.getFilePath(fromUri);
                final File toFile = new File(toPath);
                if (toFile.exists()) {
                    currentCache.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    if (startWhenReady && pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore
                        }
                    }
                    return true;
                }
            }
            // Offline requests return false without changing the item's state.
            if (ConnectivityChecker.isConnected()) {
                // Only a request handed to FileDownloader is counted: its outcome lowers the count.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // QUEUED is set before the request leaves, so cancelDownload already accepts the
                // URI.
                currentCache.setState(fromUri, CacheItem.State.QUEUED);
                final File cacheDirectoryFile = new File(currentCache.getDirectory());
                // Makes sure the cache directory exists before FileDownloader writes into it; the
                // result is ignored because the directory may already be there.
                cacheDirectoryFile.mkdirs();
                // A fresh file name is generated and stored first, so that getFilePath below
                // returns the new target path for TO_PATH.
                final String tempFile = currentCache.generateFileName(fromUri);
                currentCache.setFileName(fromUri, tempFile);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.rennonor.djopus.fulloffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.rennonor.djopus.fulloffline.extra.TO_PATH", currentCache.getFilePath(fromUri));
                intent.putExtra("com.rennonor.djopus.fulloffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.rennonor.djopus.fulloffline.extra.AUTOPLAY", startWhenReady);
                // Lets FileDownloaderReceiver tell whether the reply belongs to the cache that is
                // still current or to one the service has since switched away from.
                intent.putExtra("com.rennonor.djopus.fulloffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.rennonor.djopus.fulloffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.rennonor.djopus.fulloffline.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                // FileDownloader is always told not to overwrite; the overwrite parameter only
                // governs the on-disk check above.
                intent.putExtra("com.rennonor.djopus.fulloffline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.rennonor.djopus.fulloffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                this.startService(intent);
                // The URI is recorded as pending so that later calls return early and its outcome
                // lowers foregroundCount.
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true whenever the item is marked downloaded and the device is connected, even if the
     * path is empty and nothing is deleted. The file is removed in the background by
     * FileDeleteTask, whose callback updates the item and broadcasts.
     */
    public final boolean deleteDownload(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                if (currentCache.isDownloaded(fromUri)) {
                    final String fileToDelete = currentCache.getFilePath(fromUri);
                    if (fileToDelete != null && fileToDelete.length() > 0) {
                        final File fileInfo = new File(fileToDelete);
                        if (fileInfo.exists()) {
                            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onFinished(boolean isSuccess) {
                                    if (isSuccess) {
                                        // Only after a successful delete is the item unmarked and
                                        // set to READY, so a failed delete leaves it downloaded.
                                        currentCache.setDownloaded(fromUri, false);
                                        currentCache.setState(fromUri, CacheItem.State.READY);
                                        broadcastDeleted(fromUri, fileToDelete);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fileToDelete));
                                    }
                                }
                            });
                            fileDeleteTask.execute(fileToDelete);
                        } else { // File has already been deleted
                            currentCache.setDownloaded(fromUri, false);
                            currentCache.setState(fromUri, CacheItem.State.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The result comes back as a CANCELLED
     * broadcast from FileDownloader, which FileDownloaderReceiver turns into a state change and a
     * lower foregroundCount.
     */
    public final void cancelDownload(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.State state = currentCache.getState(fromUri);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                final Intent intent = new Intent("com.rennonor.djopus.fulloffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.rennonor.djopus.fulloffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.rennonor.djopus.fulloffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.rennonor.djopus.fulloffline.extra.AUDIO_CACHE_FILENAME", currentFileName);

                this.startService(intent);
            }
        }
    }

    /**
     * Registers the map under its name before saving, so getCache finds it when the service
     * switches back to this name.
     */
    private void saveCurrentCache() {
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * fileName must be non-null. Naming the current file does nothing. The first name ever set
     * merges the items gathered so far into its map; any later switch saves the current cache
     * under the old name and then switches without merging.
     */
    public final void setCurrentFile(final String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                saveCurrentCache();
            }
            switchCache(fileName, false);
        }
    }

    /**
     * For an unknown name, a fresh map is registered at once (holding the current items when
     * merging) and filled by the loader. The later LOADED reply calls switchCache(name, true),
     * which then finds a registered map. For a known name, both listeners are reattached, because
     * onDestroy clears them on the map it leaves in the registry.
     */
    private void switchCache(final String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) { // Not registered yet: start anew and load it from file
            AudioCacheMap gathered = currentCache;
            currentCache = new AudioCacheMap(getMaxCacheSize(), cacheEventListener);
            // The new map needs the status listener at once, so that changes made before the load
            // finishes still stamp lastUpdateTime.
            currentCache.statusListener = cacheStatusListener;
            if (merge && gathered != null) {
                currentCache.mergeFrom(gathered);
            }

            // Registered before the load starts, so the LOADED reply finds this map through
            // getCache.
            registerCache(filename, currentCache);
            loadFile(filename);
        } else { // Existing cache
            newCache.eventListener = cacheEventListener;
            newCache.statusListener = cacheStatusListener;

            // When the loader filled the same map that is already current, the identity check
            // keeps it from merging into itself.
            if (merge && currentCache != null && newCache != currentCache) {
                newCache.mergeFrom(currentCache);
            }
            currentCache = newCache;
        }

        currentFileName = filename;
    }

    /**
     * A save is refused when a save of the same name is already in flight, and for an empty name
     * or a null map. On API 26 and up, ContextCompat.startForegroundService calls
     * startForegroundService; on older versions it calls startService.
     */
    private void startSaving(final String filename, final AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(pendingSaveName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCache(filename, cacheMap);

            intent.putExtra("com.rennonor.djopus.fulloffline.extra.FILENAME", filename);
            // Replies from AudioCacheSaver are accepted only when their name matches this field.
            pendingSaveName = filename;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Example: a change at time 1000 with the last save at 900 gives true; a SAVED reply at 1200
     * makes it false until the next change.
     */
    private boolean hasChangedSinceSave() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Handles AudioCacheSaver replies for the pending save only. Each of the three outcomes clears
     * pendingSaveName and then starts any load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.rennonor.djopus.fulloffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.FILENAME");
                // Replies for any other name are ignored, so a reply from an older save cannot
                // clear a newer one.
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    lastSaveTime = System.currentTimeMillis();

                    // Notify outside listeners (if any)
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.rennonor.djopus.fulloffline.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.rennonor.djopus.fulloffline.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Cleared so that a later save of the same name can start.
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Starts the queued load now that no save is in flight; loadFile also
                        // clears queuedFileName, and the line below clears it again.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.rennonor.djopus.fulloffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.rennonor.djopus.fulloffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // Listeners get the generic ERROR broadcast with an empty FILE extra, not the
                    // file name.
                    broadcastError();
                    pendingSaveName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Folds a cache file loaded in merge mode into the current one. The map registered under
     * fileName receives the current items and becomes current under currentFileName. The source
     * file is then deleted in the background, flagged as not found, and removed from the registry.
     * Returns false for an empty or current name, or when no map is registered for it.
     */
    private boolean mergeLoadedFile(final String fileName) {
        boolean result = false;

        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap nextCacheMap = getCache(fileName);
            if (nextCacheMap != null) {
                // The loaded map has no listeners yet, and it is about to become currentCache.
                nextCacheMap.eventListener = cacheEventListener;
                nextCacheMap.statusListener = cacheStatusListener;

                if (nextCacheMap != currentCache && currentCache != null) {
                    nextCacheMap.mergeFrom(currentCache);
                }

                currentCache = nextCacheMap;
                // Files the merged map under the current name; registerCache ignores this when
                // currentFileName is still empty.
                registerCache(currentFileName, currentCache);

                // Cache files sit in the app's private files directory under their bare name.
                File targetCacheFile = getFileStreamPath(fileName);
                String targetPath = targetCacheFile.getAbsolutePath();
                if (targetCacheFile.exists()) {
                    // The result of the delete is ignored; the not-found flag below stops further
                    // merges whether or not the file could be removed.
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onFinished(boolean isSuccess) {
                        }
                    });
                    fileDeleteTask.execute(targetPath);
                }
                setNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && appCaches != null) {
                    // Dropping the entry stops the source name from still pointing at the map that
                    // is now current.
                    appCaches.remove(fileName);
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Handles AudioCacheLoader replies. Replies flagged MERGE_AND_DELETE belong to mergeAndDelete,
     * and all others belong to the pending load that loadFile started.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.rennonor.djopus.fulloffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.rennonor.djopus.fulloffline.extra.MERGE_AND_DELETE", false)) {
                        if (mergeLoadedFile(fileName)) {
                            // A merge counts as a change, so the next saveIfChanged writes the
                            // merged cache under the current name.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A LOADED reply for a name that is no longer current is ignored, and
                        // pendingLoadName is left as it was.
                        if (fileName.equals(currentFileName)) {
                            // Now finds the registered map. If the loader registered a different
                            // map under the name, the items gathered meanwhile are merged into it;
                            // if it filled the same map, switchCache skips the merge.
                            switchCache(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // Stamped so the loaded content counts as changed relative to the last
                            // save.
                            lastUpdateTime = System.currentTimeMillis();

                            // Notify outside listeners (if any)
                            broadcastLoaded(fileName);

                            pendingLoadName = "";
                        }
                    }
                }
            }
            else if ("com.rennonor.djopus.fulloffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.FILENAME");
                // Errors from merge-mode loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.rennonor.djopus.fulloffline.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.rennonor.djopus.fulloffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadName)) {
                    broadcastCancelled(fileName);
                    pendingLoadName = "";
                }
            }
            else if ("com.rennonor.djopus.fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.FILENAME");

                if (intent.getBooleanExtra("com.rennonor.djopus.fulloffline.extra.MERGE_AND_DELETE", false)) {
                    // A missing merge source is flagged, so mergeAndDelete will not ask for it
                    // again.
                    setNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply is processed when it was sent for the current cache
     * file, or when the current map already holds the URI; all other replies only reach the
     * updater hand-off in the DOWNLOADED case.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String cacheFileName = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.AUDIO_CACHE_FILENAME");
            // False for replies that carry no cache file name or belong to a cache the service has
            // switched away from.
            boolean forCurrentFile = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.rennonor.djopus.fulloffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || currentCache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.TO_PATH");
                        currentCache.setState(fromUri, CacheItem.State.DOWNLOADING);
                        // Covers a URI this instance did not queue itself, so its outcome later
                        // lowers foregroundCount, which is clamped at 0.
                        addPendingDownload(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.rennonor.djopus.fulloffline.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.rennonor.djopus.fulloffline.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.rennonor.djopus.fulloffline.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.rennonor.djopus.fulloffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.FROM_URI"); // Network resource
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || currentCache.contains(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.rennonor.djopus.fulloffline.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.rennonor.djopus.fulloffline.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.TO_PATH"); // Local file
                    // Shows only the last path segment: "/a/b/track1" gives "track1". A path with
                    // no '/' is tried with '\\', and a path with neither separator is shown whole.
                    String fileName = "";
                    if (toPath != null) {
                        fileName = toPath;
                        int index = fileName.lastIndexOf('/');
                        if (index < 0) {
                            index = fileName.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            fileName = fileName.substring(index + 1);
                        }
                    }
                    // The bar's maximum is totalBytes and its position is progressBytes, both cast
                    // to int. For example, 500000 of 2000000 bytes shows a bar one quarter full.
                    Notification notification = getNotificationBuilder().setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.rennonor.djopus.fulloffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || currentCache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.TO_PATH");
                        // Marked downloaded before the state change, so listeners told of
                        // DOWNLOADED see the flag already set.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.rennonor.djopus.fulloffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.rennonor.djopus.fulloffline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }

                        // Worked out before the removal below, because isQueued reads
                        // pendingDownloads; testing it afterwards would always give false for a
                        // URI that was queued.
                        boolean decrement = forCurrentFile || isQueued(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            foregroundCount--;
                            // When the last counted download ends, the cache is saved if changed
                            // and stopForeground(true) removes the notification.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Queue cache update
                    if (!forCurrentFile) {
                        String toPath = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.rennonor.djopus.fulloffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.rennonor.djopus.fulloffline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.rennonor.djopus.fulloffline.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.rennonor.djopus.fulloffline.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }

                }
            }
            // A cancelled download ends in the CANCELLED state. The count is lowered only for the
            // current file or a pending URI, which keeps foregroundCount matched to the requests
            // that raised it.
            if ("com.rennonor.djopus.fulloffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.FROM_URI"); // Network resource
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.State.CANCELLED);
                        if (forCurrentFile || isQueued(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.rennonor.djopus.fulloffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.FROM_URI"); // Network resource
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.State.ERROR);
                        // A message from the downloader is passed on with the URI; without one,
                        // listeners get the generic error.
                        final String msg = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            broadcastErrorMessage(fromUri, msg);
                        } else {
                            broadcastError();
                        }

                        // Same counting rule as for CANCELLED: for the current file or a pending
                        // URI, the count is lowered and it may stop the foreground state.
                        if (forCurrentFile || isQueued(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies. Each outcome lowers foregroundCount only if the key is
     * still pending, so a key already removed by FileDownloaderReceiver is not counted down a
     * second time.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.rennonor.djopus.fulloffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String toPath = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.PATH");

                    // The autoplay extras arrive here because the downloader's extras were copied
                    // into the updater request.
                    boolean autoplay = intent.getBooleanExtra("com.rennonor.djopus.fulloffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.rennonor.djopus.fulloffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    boolean decrement = isQueued(key);
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                    // A key that is not pending still gets the DOWNLOADED broadcast, just without
                    // any change to the count.
                    broadcastDownloaded(key, toPath);
                }
            }
            else if ("com.rennonor.djopus.fulloffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean decrement = isQueued(key);
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                }
            }
            else if ("com.rennonor.djopus.fulloffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean decrement = isQueued(key);
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // localBroadcastManager is set first because every receiver below is registered with it,
        // and each broadcast helper depends on it.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The static cache directory is set before any map's getDirectory or getFilePath is used.
        AudioCacheMap.setCacheDirectory(new File(getFilesDir(), "audio_cache"));
        ConnectivityChecker.init(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map left as null or EMPTY is replaced; otherwise the map built at field initialization
        // is kept and only its listener is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getMaxCacheSize(), cacheEventListener);
        }
        // The first map has no status listener until this line, so changes made to it earlier
        // would not stamp lastUpdateTime.
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered once per instance. Its null field doubles as the
        // "registered" flag that onDestroy checks.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennonor.djopus.fulloffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennonor.djopus.fulloffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A fresh save state lets the first startSaving go ahead.
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennonor.djopus.fulloffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // A fresh load state lets the first loadFile go ahead.
                pendingLoadName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennonor.djopus.fulloffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before currentCache is set to null, so no reply can reach a
        // handler that reads the cleared map.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while currentCache and currentFileName are still set, so pending changes are handed
        // to the saver.
        saveIfChanged();
        if (currentCache != null) {
            // The map stays in the static registry, so its listeners are detached from this dying
            // service; switchCache and mergeLoadedFile reattach them when the map is reused.
            currentCache.statusListener = null;
            currentCache.eventListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Gives clients in the same process direct access to this instance through LocalBinder.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again later.
        return true;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The intent and its action must be non-null; an intent without an action would throw on
        // the equals call below.
        String action = intent.getAction();
        // START and SET_ITEM only start the service and change nothing; unknown actions are
        // ignored.
        if (!action.equals("com.rennonor.djopus.fulloffline.AudioCache.action.START")) {
            if (action.equals("com.rennonor.djopus.fulloffline.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.FILENAME");
                // An empty FILENAME falls back to currentFileName; if both are empty, startSaving
                // below ignores the request.
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }

                // With ONLY_IF_CHANGED set, the save runs only when something changed after the
                // last successful save; without it, the save always runs.
                if (!intent.getBooleanExtra("com.rennonor.djopus.fulloffline.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                    saveCache(fileName);
                }
            } else if (action.equals("com.rennonor.djopus.fulloffline.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.FILENAME");
                // Same fallback as for SAVE_CACHE; loadFile ignores the request if the name is
                // still empty.
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                loadFile(fileName);
            } else if (!action.equals("com.rennonor.djopus.fulloffline.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.rennonor.djopus.fulloffline.AudioCache.action.DOWNLOAD")) {
                    String fromUri = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.rennonor.djopus.fulloffline.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.rennonor.djopus.fulloffline.extra.AUTOPLAY", false);
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.rennonor.djopus.fulloffline.extra.AUTOPLAY_INTENT");
                    // Extras that are missing become false or null, which gives a plain download
                    // without autoplay.
                    download(fromUri, overwrite, autoplay, pendingIntent);
                } else if (action.equals("com.rennonor.djopus.fulloffline.AudioCache.action.DELETE")) {
                    String fromUri = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.FROM_URI");
                    deleteDownload(fromUri);
                }
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated unless start
        // requests are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
