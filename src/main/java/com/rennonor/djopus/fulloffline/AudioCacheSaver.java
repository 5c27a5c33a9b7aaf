package com.rennonor.djopus.fulloffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InterruptedIOException;

/**
 * Writes the map registered under FILENAME to that file in the app's private files and replies
 * SAVED, CANCELLED (no map is registered under the name any more, or the write was interrupted)
 * or ERROR, with FILENAME. Started as a foreground service, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The low-importance "audio_cache" notification the cache services show while they work. The
     * channel is created here when AudioCacheService has not created it yet.
     */
    static Notification foregroundNotification(final Service service) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        String result;
        try {
            if (cacheMap == null) {
                result = "CANCELLED";
            } else {
                cacheMap.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            }
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.rennonor.djopus.fulloffline.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.rennonor.djopus.fulloffline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
