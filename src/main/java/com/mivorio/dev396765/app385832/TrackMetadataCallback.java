/*
 * Metadata callback that fills Radio114680's track-info fields from the item plus any loaded
 * artist, album and year, then swaps dialog 3 for dialog 2 and logs the event.
 */
package com.mivorio.dev396765.app385832;

final class TrackMetadataCallback implements MetadataCallback {

	final Radio114680 radio;
	final AudioItem item;

	TrackMetadataCallback(final Radio114680 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		// With null metadata, artist, album and year are blanked so nothing from the previous
		// track remains.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoView();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		Analytics.logEvent(
				"Radio",
				"Show Track Info",
				"MediaMetadata");
	}
}
