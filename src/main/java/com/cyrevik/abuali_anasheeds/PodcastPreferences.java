/*
 * Static access to the player settings, with a private constructor so that the class is never
 * instantiated.
 */
package com.cyrevik.abuali_anasheeds;

import android.content.Context;

/**
 * The player settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * STREAM, the only player type this app has.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
