/*
 * Callback that fills the radio's track-info fields from the item and the metadata, then replaces
 * dialog 3 with dialog 2 and records an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71287$16
    implements MetadataCallback
{

    Radio71287$16(Radio71287 radio71287, AudioItem audioitem)
    {
        radio = radio71287;
        item = audioitem;
    }

	final Radio71287 radio;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
    	radio.removeDialog(3);
    	radio.readPrefs();
        radio.trackInfoTitle = item.title;
        if (metadata != null)
        {
        	radio.trackInfoArtist = metadata.artist;
        	radio.trackInfoAlbum = metadata.album;
        	radio.trackInfoYear = metadata.year;
        } else
        {
        	// A null metadata still shows the dialog, with artist, album and year blank.
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.checkTrackInfo();
        radio.showingTrackInfo = true;
        radio.startMarquee();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
