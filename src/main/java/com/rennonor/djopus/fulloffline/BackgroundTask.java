package com.rennonor.djopus.fulloffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its uri.
 */
public class BackgroundTask extends TrackInfoTask.TagTask<String> {
    public BackgroundTask(final TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(final MediaMetadataRetriever retriever, final String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
