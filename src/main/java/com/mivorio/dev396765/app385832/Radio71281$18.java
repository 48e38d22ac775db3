/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info cannot be retrieved.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71281$18 implements Runnable {
	final Radio71281 radio;

	Radio71281$18(Radio71281 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
