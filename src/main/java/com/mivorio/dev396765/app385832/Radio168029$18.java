/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast, using the radio as its
 * Context.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio168029$18 implements Runnable {
	final Radio168029 radio;

	Radio168029$18(final com.mivorio.dev396765.app385832.Radio168029 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
