/*
 * Fills the Radio71260 track-info fields from the item and its fetched metadata, swaps dialog 3
 * for dialog 2, and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71260$16 implements MetadataCallback {
	final Radio71260 radio;
	final AudioItem item;

	Radio71260$16(Radio71260 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
		Radio71260.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// With null metadata, artist, album and year are set to empty strings, so they do not keep
		// values from an earlier track.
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
		Radio71260.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio71260.access$5400(radio);
		// The track-info fields are all written before this dialog is requested.
		radio.showDialog(2);
		Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
		return;
	}
}
