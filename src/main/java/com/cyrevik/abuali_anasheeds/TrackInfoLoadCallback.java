/*
 * Receives a track info lookup result, closes the progress dialog, ends the request, fills the
 * owner's track info fields from the result and the track, and shows the track info dialog.
 */
package com.cyrevik.abuali_anasheeds;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    TrackInfoLoadCallback(final Audio24512 _owner, final AudioItem _track) {
        owner = _owner;
        track = _track;
    } // end TrackInfoLoadCallback

    final Audio24512 owner;
    final AudioItem track;

    @Override
    public void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(Audio24512.DIALOG_GETTING_TRACK_INFO);
        owner.finishRequest();
        owner.trackInfoTitle = track.title;
        // A null info blanks artist, album and year instead of leaving the previous track's values
        // in place.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blanked whether or not info arrived, and title and description always come
        // from the track itself.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        // All fields must be set before updateTrackInfo and showDialog, or the dialog shows
        // stale text.
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio24512.DIALOG_TRACK_INFO);
    } // end onTrackInfo
} // end TrackInfoLoadCallback
