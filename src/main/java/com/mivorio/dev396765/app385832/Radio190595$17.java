/*
 * Shows track info for an item with only its title and description and empties the other fields
 * before it refreshes and shows dialog 2. It logs the case as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class Radio190595$17 implements Runnable {
	final Radio190595 radio;
	final AudioItem item;

	Radio190595$17(Radio190595 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.showTrackInfoPlayer();

		radio.stopNotifications();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoDialog();

		radio.showingTrackInfo = true;

		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
