/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

    final class TrackInfoUnavailableTask
	implements Runnable {

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }

    TrackInfoUnavailableTask(Radio190603 radio190603) {
        super();
        outer = radio190603;
    }

    final Radio190603 outer;
}
