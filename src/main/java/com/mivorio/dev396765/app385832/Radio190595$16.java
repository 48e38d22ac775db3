/*
 * Takes the fetched metadata for an audio item, closes dialog 3, fills the activity's track info
 * fields and shows dialog 2. All fields are set before updateTrackInfoDialog runs, so the dialog
 * reads complete values.
 */
package com.mivorio.dev396765.app385832;

final class Radio190595$16 implements MetadataCallback {
	final Radio190595 radio;
	final AudioItem item;

	Radio190595$16(Radio190595 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);

		radio.showTrackInfoPlayer();

		radio.trackInfoTitle = item.title;
		// When metadata is null, artist, album and year are set to empty, so values from an
		// earlier track do not remain.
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

		radio.updateTrackInfoDialog();

		radio.showingTrackInfo = true;

		radio.stopNotifications();

		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
