/*
 * Fallback that shows track info with only the title and description from the AudioItem and empty
 * artist, album, year and Shoutcast fields, then shows dialog 2 and logs it as "Error
 * (AssetFileDescriptor)".
 */
package com.mivorio.dev396765.app385832;

final class Radio71316$17
    implements Runnable
{

    Radio71316$17(Radio71316 radio71316, AudioItem audioitem)
    {
        radio = radio71316;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio71316.access$5200(radio);
        // Both access calls run before the fields are filled.
        Radio71316.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio71316.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio71316 radio;
    final AudioItem item;
}
