/*
 * Runnable that dismisses dialog 3 on the activity and shows a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Radio71298 activity;

    TrackInfoErrorToast(Radio71298 parent) {
        activity = parent;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
