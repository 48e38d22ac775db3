/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio190595$18 implements Runnable {
	final Radio190595 radio;

	Radio190595$18(Radio190595 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
