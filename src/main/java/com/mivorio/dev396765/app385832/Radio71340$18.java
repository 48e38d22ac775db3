/*
 * Removes a dialog and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71340$18
  implements Runnable
{
  private final Radio71340 radio;

  Radio71340$18(Radio71340 paramRadio)
  {
    this.radio = paramRadio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
