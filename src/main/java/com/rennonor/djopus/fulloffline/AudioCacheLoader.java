/*
 * Runs on the IntentService worker thread, one request at a time, and answers every request with
 * exactly one local broadcast whose action ends in the result word.
 */
package com.rennonor.djopus.fulloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InterruptedIOException;

/**
 * Reads the cache file FILENAME from the app's private files, registers the map under that name
 * with AudioCacheService, and replies LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and
 * MERGE_AND_DELETE echoed back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.FILENAME");
        String result;
        try {
            // The name is resolved inside the app's private files directory, the same place
            // AudioCacheSaver writes to.
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                // Registration happens only after readFrom has parsed the whole file, so a parse
                // failure registers nothing and replies ERROR.
                AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(file, AudioCacheService.getMaxCacheSize()));
                result = "LOADED";
            }
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (Exception e) {
            result = "ERROR";
        }
        // For example, a successful read broadcasts
        // "com.rennonor.djopus.fulloffline.AudioCacheLoader.broadcast.LOADED".
        Intent reply = new Intent("com.rennonor.djopus.fulloffline.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.rennonor.djopus.fulloffline.extra.FILENAME", fileName);
        // Copied back unchanged, false when the request omitted it, so the receiver needs no
        // memory of what it asked for.
        reply.putExtra("com.rennonor.djopus.fulloffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.rennonor.djopus.fulloffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
