/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved, with the outer
 * Radio71266 as the context.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71266$18 implements Runnable {

	Radio71266$18(Radio71266 radio71266) {
		outer = radio71266;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
			outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

	final Radio71266 outer;
}
