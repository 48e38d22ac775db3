/*
 * Passes StreamMetadataTask callbacks for one AudioItem to Radio190609: metadata goes to
 * access$3100 with the item, and status messages are kept in streamStatusMessage only for codes -3
 * and -1.
 */
package com.mivorio.dev396765.app385832;

/*
* Class Radio190609.15
*/

final class Radio190609$15
    implements StreamMetadataTask.Listener
{

    final Radio190609 radio;
    final AudioItem item;

    Radio190609$15(Radio190609 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    public final void onStreamMetadata(StreamMetadata streammetadata)
    {
        Radio190609.access$3100(radio, item, streammetadata);
    }

    public final void onStatus(String message, int code)
    {
        if (code == -3 || code == -1)
        {
            radio.streamStatusMessage = message;
        }
    }
}
