/*
 * Runnable that fills Radio114680's track-info fields with only the item's title and description,
 * blanking the rest, then swaps dialog 3 for dialog 2 and logs an analytics event marking the
 * error path.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio114680 radio;
	final AudioItem item;

	TrackInfoErrorRunnable(final Radio114680 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoView();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent(
				"Radio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
