/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable, without ever showing
 * dialog 2.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class NullItemRunnable implements Runnable {
	final Radio190601 radio;

	NullItemRunnable(Radio190601 activity) {
		radio = activity;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
