package com.rennonor.djopus.fulloffline;

/**
 * Receives the tags of a track; null when none could be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
