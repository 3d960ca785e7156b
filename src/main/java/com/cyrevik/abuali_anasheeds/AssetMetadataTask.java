/*
 * Reads a bundled asset's media tags on a background thread and passes them to the listener when
 * done. doInBackground uses only the first descriptor and points a MediaMetadataRetriever at that
 * descriptor's byte range. It reads the tags through the base class and closes the descriptor.
 * onPostExecute then delivers the tags on the main thread.
 */
package com.cyrevik.abuali_anasheeds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its open descriptor, which it closes when done.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {

    AssetMetadataTask(final Listener _listener) {
        listener = _listener;
    } // end AssetMetadataTask

    final Listener listener;

    @Override
    protected String[] doInBackground(final AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor covers one region of a larger file, so the offset and length
            // must be passed along with the descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        String[] tags = readTags(retriever);
        try {
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tags;
    } // end doInBackground

    @Override
    protected void onPostExecute(final String[] tags) {
        deliver(listener, tags);
    } // end onPostExecute
} // end AssetMetadataTask
