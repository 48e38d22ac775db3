/*
 * Removes dialog 3 and shows a long toast, with the radio as context, saying the track info could
 * not be fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio82458$18 implements Runnable {
	final Radio82458 radio;

	Radio82458$18(final Radio82458 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3); 
		Toast.makeText(
				radio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
