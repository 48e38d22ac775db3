/*
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71306$18
  implements Runnable
{
  final Radio71306 radio;

  Radio71306$18(Radio71306 paramRadio71306)
  {
    this.radio = paramRadio71306;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
