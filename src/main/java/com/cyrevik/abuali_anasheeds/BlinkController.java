/*
 * Repeats an action on a fixed half-second beat: the wrapped runnable reposts itself through one
 * Handler for as long as the running flag stays set.
 */
package com.cyrevik.abuali_anasheeds;

import android.os.Handler;

/**
 * Runs an action every intervalMillis on the thread that created it. The owner posts runnable
 * and sets running to start; it removes runnable and clears running to stop.
 */
class BlinkController {

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this object must
     * be created on a thread that has one, such as the main thread.
     */
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;
    final Runnable runnable;

    BlinkController(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // The flag is read after the action runs, so an action that clears running ends
                // the cycle without another post.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
