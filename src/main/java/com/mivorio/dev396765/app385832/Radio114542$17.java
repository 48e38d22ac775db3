/*
 * Fallback that removes dialog 3, then shows dialog 2 with the item's title and description and
 * blank artist, album, year and shoutcast fields, and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio114542$17 implements Runnable {

	final AudioItem item;
	final Radio114542 radio;

	Radio114542$17(Radio114542 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoView();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
