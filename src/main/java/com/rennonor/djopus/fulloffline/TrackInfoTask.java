package com.rennonor.djopus.fulloffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup run off the main thread. Its listener is called on the main thread, and not
 * at all once the task is cancelled.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Reads the title, album, artist and year tags of a track; "" stands for a missing tag, and for
     * all four when the track cannot be read.
     */
    abstract static class TagTask<P> extends TrackInfoTask<P, String[]> {
        private static final int[] KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_YEAR};
        private final Listener listener;

        TagTask(final Listener listener) {
            this.listener = listener;
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws Exception;

        @Override
        protected String[] doInBackground(final P... sources) {
            String[] tags = {"", "", "", ""};
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                try {
                    setDataSource(retriever, sources[0]);
                    for (int i = 0; i < KEYS.length; i++) {
                        String value = retriever.extractMetadata(KEYS[i]);
                        if (value != null) {
                            tags[i] = value;
                        }
                    }
                } finally {
                    retriever.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return tags;
        }

        @Override
        protected void onPostExecute(final String[] tags) {
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
