/*
 * Runnable that shows track info for one item without any metadata: artist, album, year and
 * shoutcast are blanked, title and description come from the item, and dialog 2 replaces dialog 3.
 * Unlike the metadata path, access$5400 runs before the fields are set, and the analytics label
 * records the AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class Radio82460$17
	implements Runnable
{
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio82460.access$5200(radio);
		Radio82460.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast =  "";
		radio.trackInfoDescription = item.description;
		Radio82460.access$5000(radio);
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

 	final Radio82460 radio;
 	final AudioItem item;
	 
	 Radio82460$17(Radio82460 radio, AudioItem audioItem)
	 {
	  this.radio = radio;
	  item = audioItem;
	 }
}
