/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * outer Radio71313 as the Toast context.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71313$18 implements Runnable {
	final Radio71313 outer;

	Radio71313$18(final Radio71313 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
