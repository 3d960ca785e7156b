/*
 * Runs on the IntentService worker thread. It reads the named cache file into a fresh map and
 * registers that map with AudioCacheService unless the loader was stopped in the meantime. It
 * reports the outcome as a local broadcast whose action ends in the result word.
 */
package com.cyrevik.abuali_anasheeds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads FILENAME from the app's files into a new map and registers it under that name, then
 * broadcasts LOADED. FILE_NOT_FOUND and ERROR report a missing or unreadable file, CANCELLED a
 * load the loader was stopped during; no map is registered then. Each broadcast echoes FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile. It is
     * checked only after the read, so a stop during reading still finishes the read but skips
     * registration.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FILENAME");
        String result;
        try {
            // A fresh map with no event listener. Registration happens only after the whole file
            // has been read, so a failed read leaves any earlier registration under this name as
            // it was.
            AudioCacheMap map = new AudioCacheMap(null);
            map.readFile(getFileStreamPath(filename));
            if (cancelled)
                result = "CANCELLED";
            else {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.cyrevik.abuali_anasheeds.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.abuali_anasheeds.extra.FILENAME", filename);
        // The flag is not used here; it is copied from the request, defaulting to false, so that
        // the receiver gets it back.
        broadcast.putExtra("com.cyrevik.abuali_anasheeds.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.cyrevik.abuali_anasheeds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
