/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * blanking artist, album, year and the shoutcast field, then logs the AssetFileDescriptor error
 * label to analytics.
 */
package com.mivorio.dev396765.app385832;

final class Radio71274$17 implements Runnable {
	final Radio71274 radio;
	final AudioItem item;
	Radio71274$17(Radio71274 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio71274.access$5200(this.radio);
		Radio71274.access$5400(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio71274.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
