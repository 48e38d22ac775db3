/*
 * Closes dialog 3 and ends retrieval, then fills the track info fields from only the item's title
 * and description, leaving artist, album, year and Shoutcast empty, shows dialog 2 and logs an
 * analytics event labelled as an error.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoFallbackRunnable implements Runnable {
	final Radio190601 radio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Radio190601 activity, final AudioItem trackItem) {
		radio = activity;
		item = trackItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.finishRetrievingTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
