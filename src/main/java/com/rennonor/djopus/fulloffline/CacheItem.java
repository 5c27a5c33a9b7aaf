package com.rennonor.djopus.fulloffline;

/**
 * One track's entry in an AudioCacheMap. AudioCacheMap hands out copies, so changing a field
 * here changes nothing in the map.
 */
public class CacheItem {
    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public State state = State.NONE;
    /** The file is downloaded and kept (pinned). */
    public boolean complete = false;
    /** Bytes of the track known to be downloaded. */
    public int size = 0;
    /** Name of the audio file inside the cache directory, "" when there is none. */
    public String fileName = "";

    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.complete = complete;
        item.size = size;
        item.fileName = fileName;
        return item;
    }
}
