/*
 * Runnable that closes the progress dialog, ends the request and opens the track info dialog with
 * only the track's own title and description, leaving artist, album, year and shoutcast empty.
 */
package com.cyrevik.abuali_anasheeds;

final class TrackInfoFallback implements Runnable {

    TrackInfoFallback(final Audio24512 _owner, final AudioItem _track) {
        owner = _owner;
        track = _track;
    } // end TrackInfoFallback

    final Audio24512 owner;
    final AudioItem track;

    @Override
    public void run() {
        owner.removeDialog(Audio24512.DIALOG_GETTING_TRACK_INFO);
        owner.finishRequest();
        // Unlike TrackInfoLoadCallback, the dialog is prepared before the fields are filled;
        // updateTrackInfo then applies them before it is shown.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio24512.DIALOG_TRACK_INFO);
    } // end run
} // end TrackInfoFallback
