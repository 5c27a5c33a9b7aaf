package com.rennonor.djopus.fulloffline;

/**
 * What the screens hold of the offline cache. AudioCacheService implements it.
 */
public interface AudioCacheController {
    /**
     * Told the key and its new state whenever an item's state or downloaded flag changes.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }
}
