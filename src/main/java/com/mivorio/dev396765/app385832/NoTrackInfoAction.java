/*
 * Runnable that removes dialog 3 from the given Radio71337 activity and shows a long toast saying
 * track info could not be obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class NoTrackInfoAction implements java.lang.Runnable
{
	final Radio71337 radio;

	NoTrackInfoAction(Radio71337 act)
	{
		this.radio = act;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
