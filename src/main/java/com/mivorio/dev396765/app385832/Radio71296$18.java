/*
 * Dismisses dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71296$18 implements Runnable {

	Radio71296$18(Radio71296 radio71296) {
		this.outer = radio71296;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
    
	final Radio71296 outer;
}
