/*
 * Runnable that shows the track-info dialog with only the item's title and description, blanking
 * every other field, and logs an analytics event labelled as an error.
 */
package com.mivorio.dev396765.app385832;

final class Radio71287$17
    implements Runnable
{

    Radio71287$17(Radio71287 radio71287, AudioItem audioitem)
    {
        radio = radio71287;
        item = audioitem;
    }

	final Radio71287 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
    	radio.removeDialog(3);
    	radio.readPrefs();
    	// The marquee starts here before the fields are filled, unlike the metadata callback,
    	// which starts it after.
    	radio.startMarquee();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.checkTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
