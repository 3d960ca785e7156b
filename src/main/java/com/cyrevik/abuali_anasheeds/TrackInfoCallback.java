/*
 * A single-method interface, so a lambda can serve as the callback.
 */
package com.cyrevik.abuali_anasheeds;

/**
 * Receives a track's tags; null when none could be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
} // end TrackInfoCallback
