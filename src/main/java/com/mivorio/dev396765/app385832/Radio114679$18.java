/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio114679$18
  implements Runnable
{
  final Radio114679 radio;
  
  Radio114679$18(Radio114679 paramRadio1)
  {
    radio = paramRadio1;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
