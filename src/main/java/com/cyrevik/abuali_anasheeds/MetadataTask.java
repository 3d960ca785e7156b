/*
 * Gives AsyncTask subclasses two shared steps. readTags pulls four tags from a prepared
 * MediaMetadataRetriever and then releases it, and deliver passes that array, in the same order,
 * to a Listener.
 */
package com.cyrevik.abuali_anasheeds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of one track's details for the track info dialog. The activity keeps the
 * running one so that it can cancel it; a cancelled task reports nothing.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives what was read from a file's tags. A tag the file does not have is null.
     */
    interface Listener {
        void onMetadataLoaded(String title, String album, String artist, String year);
    } // end Listener

    /**
     * Reads title, album, artist and year, in that order, and releases the retriever. A source
     * the retriever cannot read gives four nulls.
     */
    static String[] readTags(final MediaMetadataRetriever retriever) {
        String[] tags = new String[4];
        // A RuntimeException partway through leaves the tags read before it set and the rest null.
        try {
            tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Release is tried whether or not extraction failed; an IOException from it is printed and
        // the tags are still returned.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tags;
    } // end readTags

    /**
     * Expects an array of at least four entries, in readTags order.
     */
    static void deliver(final Listener listener, final String[] tags) {
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    } // end deliver
} // end MetadataTask
