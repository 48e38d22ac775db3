/*
 * Fallback that shows the track-info dialog using only the item's title and description and logs
 * the event as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class Radio71260$17 implements Runnable {
	final Radio71260 radio;
	final AudioItem item;

	Radio71260$17(Radio71260 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio71260.access$5200(radio);
		Radio71260.access$5400(radio);
		radio.trackInfoTitle = item.title;
		// Every field the item cannot supply is blanked rather than left as it was for an earlier
		// track.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio71260.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		return;
	}
}
