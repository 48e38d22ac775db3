/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, with the
 * activity as context.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio114542$18 implements Runnable {

	final Radio114542 radio;

	Radio114542$18(Radio114542 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
