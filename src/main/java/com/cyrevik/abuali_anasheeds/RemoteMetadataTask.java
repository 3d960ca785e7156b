/*
 * Opens a remote file on the task's background thread with MediaMetadataRetriever, reads its tags
 * through the base class's readTags, and hands them to the listener on the main thread through
 * deliver. Only the first URL passed to execute is read.
 */
package com.cyrevik.abuali_anasheeds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL.
 */
final class RemoteMetadataTask extends MetadataTask<String, String[]> {

    RemoteMetadataTask(final Listener _listener) {
        listener = _listener;
    } // end RemoteMetadataTask

    final Listener listener;

    @Override
    protected String[] doInBackground(final String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form reads a network URL; the plain form takes only local paths.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // A failed setDataSource is only logged, and readTags still runs on the unopened
            // retriever.
            e.printStackTrace();
        }
        return readTags(retriever);
    } // end doInBackground

    @Override
    protected void onPostExecute(final String[] tags) {
        deliver(listener, tags);
    } // end onPostExecute
} // end RemoteMetadataTask
