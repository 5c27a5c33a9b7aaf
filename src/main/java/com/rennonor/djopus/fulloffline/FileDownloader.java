/*
 * Runs as a started service in which each start command queues a download request, cancels one, or
 * is closed at once when it has no FROM_URI. pendingCount counts the commands that are still open,
 * and finished stops the service when it reaches zero. The main thread puts requests in the queued
 * map and hands each one to a single-thread executor. On the worker, download claims the request
 * from the map under the lock before it touches the network. A cancel either removes the request
 * from the map or sets cancelRunning, which the read loop polls.
 */
package com.rennonor.djopus.fulloffline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH one request at a time, through TO_PATH + ".tmp" renamed when
 * complete. Every reply broadcast carries all the request's extras. The CANCEL action is handled
 * at once: a queued request is dropped with a CANCELLED reply, a running one stops at its next
 * read. The service stops itself when no request is left.
 */
public class FileDownloader extends Service {
    /**
     * Prefix of every request and reply extra key, as in EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.rennonor.djopus.fulloffline.extra.";
    /**
     * A reply action is this prefix plus a state name: DOWNLOADING, PROGRESS, DOWNLOADED,
     * CANCELLED or ERROR.
     */
    private static final String BROADCAST = "com.rennonor.djopus.fulloffline.FileDownloader.broadcast.";
    /**
     * PROGRESS replies go out at most once per 250 ms inside the read loop, plus one final reply.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * A single worker thread, so downloads run one after another in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards queued and runningUri, which both the main thread and the worker read and write.
     */
    private final Object lock = new Object();
    /** Requests not started yet, by FROM_URI. A newer request for a URI replaces a queued one. */
    private final Map<String, Intent> queued = new HashMap<String, Intent>();
    /**
     * FROM_URI of the download now on the worker, or null between downloads. CANCEL compares
     * against it.
     */
    private String runningUri = null;
    /**
     * Volatile so the worker's read loop sees a cancel set on the main thread.
     */
    private volatile boolean cancelRunning = false;
    /** Start commands not finished yet; main thread only. */
    private int pendingCount = 0;

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Every command is counted, including ones closed at once, so each branch below calls
        // finished exactly once.
        pendingCount++;
        final String fromUri = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        if (fromUri == null) {
            finished();
        } else if ("com.rennonor.djopus.fulloffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Intent request;
            boolean running;
            synchronized (lock) {
                request = queued.remove(fromUri);
                // Only a URI that is not in the queue can match the running download. A CANCEL for
                // a URI that is both queued and running removes the queued request and leaves the
                // running download alone.
                running = request == null && fromUri.equals(runningUri);
                if (running) {
                    cancelRunning = true;
                }
            }
            if (!running) {
                // A queued request, or one this service does not hold: either way it is over.
                broadcast("CANCELLED", request != null ? request : intent, null);
            }
            finished();
        } else {
            synchronized (lock) {
                // Replaces any queued Intent for the same URI. The earlier request's executor task
                // then finds a different Intent in the map and returns without sending a reply.
                queued.put(fromUri, intent);
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // Posted to the main thread, where pendingCount lives, once download returns,
                    // whatever the outcome.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            finished();
                        }
                    });
                }
            });
        }
        // The service is not restarted with its queue if its process is killed.
        return Service.START_NOT_STICKY;
    }

    private void finished() {
        pendingCount--;
        // For example, two queued downloads make pendingCount 2. The first completion brings it to
        // 1 and the second to 0, which stops the service.
        if (pendingCount <= 0) {
            pendingCount = 0;
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        cancelRunning = true;
        // shutdownNow drops tasks not yet started without any reply. The flag stops a running read
        // loop at its next read.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void download(final Intent request) {
        final String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        synchronized (lock) {
            // Identity comparison: if the Intent was removed or replaced while it waited, this
            // task is stale.
            if (queued.get(fromUri) != request) {
                return; // Cancelled or replaced while queued
            }
            queued.remove(fromUri);
            runningUri = fromUri;
            // Cleared on claiming a request, so a cancel aimed at an earlier download does not
            // stop this one.
            cancelRunning = false;
        }
        final String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // Bytes go to this side file, so a partial download never sits at TO_PATH.
        final File temp = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            broadcast("DOWNLOADING", request, null);
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx becomes an ERROR reply through the IOException catch below.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && refused != null) {
                // Drops parameters and case, so "Audio/MPEG; charset=x" is compared as
                // "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String type : refused) {
                    if (mimeType.equals(type.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
            }
            // -1 when the server sends no Content-Length. It is passed on unchanged as
            // TOTAL_BYTES.
            final long totalBytes = connection.getContentLength();
            temp.getAbsoluteFile().getParentFile().mkdirs();
            long progressBytes = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                long lastProgress = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read returns, so a cancel takes effect only when the next
                    // block arrives or the read fails.
                    if (cancelRunning) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first block always sends a PROGRESS reply.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        sendProgress(request, progressBytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                temp.delete();
                broadcast("CANCELLED", request, null);
            } else {
                // The final PROGRESS reply reports the full byte count even if the last throttled
                // reply was skipped.
                sendProgress(request, progressBytes, totalBytes);
                File target = new File(toPath);
                // How renameTo treats an existing destination depends on the platform, so the old
                // file is deleted first.
                if (target.exists()) {
                    target.delete();
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("Unable to rename " + temp + " to " + target);
                }
                broadcast("DOWNLOADED", request, null);
            }
        } catch (IOException e) {
            temp.delete();
            // An IOException that comes while a cancel is pending is reported as CANCELLED.
            // Otherwise ERROR carries the exception message, or the exception's text when there is
            // no message.
            broadcast(cancelRunning ? "CANCELLED" : "ERROR", request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            synchronized (lock) {
                // Cleared on every exit after the claim, so a later CANCEL for this URI is
                // answered with CANCELLED at once.
                runningUri = null;
            }
        }
    }

    private void sendProgress(final Intent request, final long progressBytes, final long totalBytes) {
        Intent intent = reply("PROGRESS", request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(final String name, final Intent request, final String errorMessage) {
        Intent intent = reply(name, request);
        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static Intent reply(final String name, final Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied into the reply, so receivers can match a reply to its
        // request by FROM_URI or by any extra they set.
        intent.putExtras(request);
        return intent;
    }
}
