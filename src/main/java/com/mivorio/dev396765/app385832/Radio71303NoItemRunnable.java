/*
 * Ends a track-info request that has nothing to show: it removes dialog 3, then shows a toast with
 * the unable-to-get-track-info message.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71303NoItemRunnable implements Runnable {
    final Radio71303 activity;

    Radio71303NoItemRunnable(Radio71303 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
