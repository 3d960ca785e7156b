/*
 * Records one finished download in a cache file on the worker thread. It prefers the map already
 * registered with AudioCacheService, so the change lands in the object others read through it.
 * Without one, it builds a private map from the file, or an empty map when there is no file. It
 * sets the path, the pin and DOWNLOADED, writes the file, and broadcasts the result with the
 * request's extras. onStartCommand promotes the service to the foreground on every start, before
 * the base class queues the intent.
 */
package com.cyrevik.abuali_anasheeds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded and pinned at PATH in the cache file
 * AUDIO_CACHE_FILENAME: in the map registered under that name, or else in one read from the file
 * (empty when there is none), and writes the file. SAVED, ERROR, or CANCELLED for an updater
 * stopped before it wrote, carries the request's extras, among them KEY, PATH and the AUTOPLAY
 * extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 7002;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so each start goes to the foreground at once, on the
     * cache service's notification channel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and sends no broadcast.
        if (!"com.cyrevik.abuali_anasheeds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.KEY");
        File file = getFileStreamPath(filename);
        String result;
        if (cancelled)
            result = "CANCELLED";
        else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    // A private map is written to the file but never registered here.
                    map = new AudioCacheMap(null);
                    if (file.exists())
                        map.readFile(file);
                }
                // The path and the pin are set before the status, so a status listener on a
                // registered map, told of DOWNLOADED, already finds the path on the item.
                map.setPath(key, intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.PATH"));
                map.setPinned(key, true);
                // If the item was already DOWNLOADED, no listener is told.
                map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                map.writeFile(file);
                result = "SAVED";
            }
            catch (IOException | IllegalArgumentException e) {
                // IOException comes from reading or writing the file; IllegalArgumentException
                // comes from an unknown status name in it.
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.cyrevik.abuali_anasheeds.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so the receiver can match this result to what it
        // asked for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
