package com.mivorio.dev396765.app385832;

/**
 * Shows the track info dialog for an item once its metadata has been
 * read. Without metadata the artist, album and year are left empty.
 */
final class Radio114542$16 implements MetadataCallback {

	final AudioItem item;
	final Radio114542 radio;

	Radio114542$16(Radio114542 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		// Removes dialog 3 and clears fields left from an earlier item before the new values are
		// set.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			radio.trackInfoArtist = trackMetadata.artist;
			radio.trackInfoAlbum = trackMetadata.album;
			radio.trackInfoYear = trackMetadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// This path never has Shoutcast data, so that field is always blank here.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoView();
		// The flag and the prepared dialog must be in place before showDialog(2) is called.
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
