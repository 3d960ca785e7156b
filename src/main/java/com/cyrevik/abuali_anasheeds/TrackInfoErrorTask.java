package com.cyrevik.abuali_anasheeds;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports the failure with a toast only. No info dialog opens.
 */
final class TrackInfoErrorTask implements Runnable {

    TrackInfoErrorTask(final Audio24512 _owner) {
        owner = _owner;
    } // end TrackInfoErrorTask

    final Audio24512 owner;

    @Override
    public void run() {
        owner.removeDialog(Audio24512.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    } // end run
} // end TrackInfoErrorTask
