/*
 * Closes the progress dialog and shows the unable_to_get_track_info string as a long toast on the
 * outer activity.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Radio71319 outer;
	
	UnableToGetTrackInfoRunnable(Radio71319 _outer) {
		outer = _outer;
	}

	@Override
	public final void run() {
		// dialog 3 is the progress dialog
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
