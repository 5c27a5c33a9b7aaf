package com.rennonor.djopus.fulloffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a packaged asset, opened with AssetManager.openFd; the descriptor is closed
 * once read.
 */
public class AssetLoadTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {
    public AssetLoadTask(final TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(final MediaMetadataRetriever retriever, final AssetFileDescriptor fd) throws Exception {
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }
}
