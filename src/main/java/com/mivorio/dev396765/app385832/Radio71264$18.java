/*
 * Removes dialog 3 from the radio and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71264$18 implements Runnable {
	final Radio71264 radio;

	Radio71264$18(Radio71264 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
