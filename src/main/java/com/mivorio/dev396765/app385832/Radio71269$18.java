/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string in a toast; 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71269$18
  implements Runnable
{
  final Radio71269 radio;
  
  Radio71269$18(Radio71269 paramRadio71269)
  {
    this.radio = paramRadio71269;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
