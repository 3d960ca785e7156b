/*
 * An immutable holder passed to TrackInfoCallback; each field is stored as given, null included.
 */
package com.cyrevik.abuali_anasheeds;

/**
 * The tags of one track that the info dialog shows beside its title.
 */
final class TrackInfo {

    TrackInfo(final String _artist, final String _album, final String _year) {
        artist = _artist;
        album = _album;
        year = _year;
    } // end TrackInfo

    final String artist;
    final String album;
    final String year;
} // end TrackInfo
