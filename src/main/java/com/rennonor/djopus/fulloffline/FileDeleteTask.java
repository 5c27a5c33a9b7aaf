package com.rennonor.djopus.fulloffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread. A path whose file is already gone counts as
 * deleted; the callback hears on the main thread whether every path is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onFinished(boolean isSuccess);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        if (callback != null) {
            callback.onFinished(result);
        }
    }
}
