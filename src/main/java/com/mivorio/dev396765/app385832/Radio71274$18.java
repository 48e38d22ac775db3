/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71274$18 implements Runnable {
	final Radio71274 radio;
	Radio71274$18(Radio71274 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
