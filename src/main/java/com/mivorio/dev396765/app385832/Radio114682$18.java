/*
 * Removes dialog 3 from the owning Radio114682 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio114682$18 implements Runnable {
	
	final Radio114682 this$0;
	
	Radio114682$18(Radio114682 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
