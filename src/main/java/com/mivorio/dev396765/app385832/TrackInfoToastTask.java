/*
 * Closes the owner's progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

// From Radio71326
final class TrackInfoToastTask implements Runnable {
    final Radio71326 owner;

    TrackInfoToastTask(Radio71326 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // 3: progress dialog
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
