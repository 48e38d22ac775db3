/*
 * Runnable that dismisses dialog 3 on the host activity and shows a long toast saying track info
 * is unavailable.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class TrackInfoErrorToast
	implements Runnable
{
	final Radio71333 outer;
	
	TrackInfoErrorToast(Radio71333 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
