/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71335$18 implements Runnable
{   
  final Radio71335 radio;
  
  Radio71335$18(Radio71335 radio)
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
