/*
 * Removes dialog 3 and shows the unable-to-get-track-info message as a toast with duration 1,
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio190592$18 implements java.lang.Runnable {
	Radio190592$18(Radio190592 this$0) {
		outer = this$0;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	private final Radio190592 outer;
}
