/*
 * Closes dialog 3 and shows a long toast saying track info could not be found, using the activity
 * as the context.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71308$18 implements Runnable {
	final Radio71308 radio;

	Radio71308$18(Radio71308 oport) {
		radio = oport;
	}

	@Override
	public final void run() {
		// Dialog 3 is the track info progress dialog
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
