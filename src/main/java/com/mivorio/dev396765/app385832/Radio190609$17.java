/*
 * Shows track info for one AudioItem with no metadata at all: dialog 3 is removed, artist, album,
 * year and Shoutcast are cleared, title and description come from the item, and dialog 2 is shown.
 * The analytics label records an AssetFileDescriptor error. Unlike the metadata callback,
 * access$5400 runs before the fields are filled.
 */
package com.mivorio.dev396765.app385832;

/*
* Class Radio190609.17
*/

final class Radio190609$17
    implements Runnable
{

    final Radio190609 radio;
    final AudioItem item;

    Radio190609$17(Radio190609 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    public final void run()
    {
        radio.removeDialog(3);
        Radio190609.access$5200(radio);
        Radio190609.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio190609.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
