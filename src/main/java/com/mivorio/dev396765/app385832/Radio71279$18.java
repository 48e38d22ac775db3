/*
 * Runnable that removes dialog 3 from a Radio71279 screen and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71279$18
	implements Runnable
{
	final Radio71279 radio;

	Radio71279$18(Radio71279 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

}
