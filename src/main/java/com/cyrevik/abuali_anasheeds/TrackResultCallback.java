package com.cyrevik.abuali_anasheeds;

import com.cyrevik.abuali_anasheeds.MetadataFetcher.ResultCallback;

/**
 * Passes one track's metadata lookup result back to the owning activity.
 */
final class TrackResultCallback implements ResultCallback {

    final Audio24512 owner;

    TrackResultCallback(final Audio24512 _owner, final AudioItem _track) {
        owner = _owner;
        track = _track;
    } // end TrackResultCallback

    final AudioItem track;

    @Override
    public void onResult(final TrackResult result) {
        owner.handleTrackResult(track, result);
    } // end onResult

    @Override
    public void onError(final String result, final int error) {
        // Only an HTTP error status or a page that is no status line keeps the raw response text
        // in lastBadHtml. Every error then ends the request as a stream with no status.
        switch (error) {
            case MetadataFetcher.ERROR_HTTP_STATUS:
            case MetadataFetcher.ERROR_NOT_STATUS:
                owner.lastBadHtml = result;
                break;
            default:
                break;
        } // end switch
        owner.handleTrackResult(track, TrackResult.empty());
    } // end onError
} // end TrackResultCallback
