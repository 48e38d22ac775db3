/*
 * Fallback logged as an AssetFileDescriptor error: removes dialog 3, fills the radio's track
 * fields from the item's title and description, with blank artist, album, year and Shoutcast text,
 * then shows dialog 2. Unlike the metadata path, access$5400 runs before the fields are set.
 */
package com.mivorio.dev396765.app385832;

final class Radio71264$17 implements Runnable {
	final Radio71264 radio;
	final AudioItem item;

	Radio71264$17(Radio71264 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio71264.access$5200(radio);
		Radio71264.access$5400(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio71264.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
