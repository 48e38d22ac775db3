/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * in place of the track info.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio82460$18
	implements Runnable
{
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

 	final Radio82460 radio;
	
 	Radio82460$18(Radio82460 radio)
	 {
	  this.radio = radio;
	 }
}
