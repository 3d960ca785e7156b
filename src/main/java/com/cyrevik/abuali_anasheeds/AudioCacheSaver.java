/*
 * Runs on the IntentService worker thread. It looks up the map that AudioCacheService has
 * registered under FILENAME, persists it with writeFile, and broadcasts the result word. On every
 * start, onStartCommand first promotes the service to the foreground and then lets the base class
 * queue the intent.
 */
package com.cyrevik.abuali_anasheeds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name, then broadcasts SAVED
 * with FILENAME. ERROR reports a failed write or no registered map, CANCELLED a saver stopped
 * before it wrote.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 7001;

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile. It is
     * checked once, before writing.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so each start goes to the foreground at once, on the
     * cache service's notification channel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save).build());
        // The base class queues the intent for onHandleIntent on its worker thread and returns its
        // own start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        if (cancelled)
            result = "CANCELLED";
        else if (map == null)
            result = "ERROR";
        else {
            try {
                // writeFile holds the map's lock for the whole write, so status changes made
                // meanwhile wait rather than being half-written.
                map.writeFile(getFileStreamPath(filename));
                result = "SAVED";
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.cyrevik.abuali_anasheeds.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.abuali_anasheeds.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
