package com.rennonor.djopus.fulloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InterruptedIOException;

/**
 * SET_DOWNLOADED records a download finished for a cache file that is not the current one: the
 * map registered under AUDIO_CACHE_FILENAME, else the file itself (or a new map when there is no
 * file), gets KEY marked downloaded as PATH's file name and is saved to that file. The reply,
 * SAVED, CANCELLED (PATH is gone) or ERROR, carries all the request's extras. Started as a
 * foreground service, so it enters the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (!"com.rennonor.djopus.fulloffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String cacheFileName = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.KEY");
        final File downloaded = new File(intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.PATH"));
        String result;
        try {
            File cacheFile = getFileStreamPath(cacheFileName);
            AudioCacheMap cacheMap = AudioCacheService.getCache(cacheFileName);
            if (cacheMap == null) {
                cacheMap = cacheFile.exists() ? AudioCacheMap.readFrom(cacheFile, AudioCacheService.getMaxCacheSize())
                        : new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            }
            if (!downloaded.exists()) {
                result = "CANCELLED";
            } else {
                cacheMap.setFileName(key, downloaded.getName());
                cacheMap.setDownloaded(key, true);
                cacheMap.setSizeAndState(key, (int) downloaded.length(), CacheItem.State.DOWNLOADED);
                cacheMap.writeTo(cacheFile);
                result = "SAVED";
            }
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.rennonor.djopus.fulloffline.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
