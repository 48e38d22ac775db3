/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

/*
* Class Radio190609.18
*/

final class Radio190609$18
    implements Runnable
{

    final Radio190609 radio;

    Radio190609$18(Radio190609 radio1)
    {
        radio = radio1;
    }

    public final void run()
    {
        radio.removeDialog(3);
        // A duration of 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
