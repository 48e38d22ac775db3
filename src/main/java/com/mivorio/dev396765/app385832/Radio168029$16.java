/*
 * Fills Radio168029's track-info fields when metadata for one AudioItem arrives, then closes
 * dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio168029$16 implements MetadataCallback {
	final Radio168029 radio;
	final AudioItem item;

	Radio168029$16(final com.mivorio.dev396765.app385832.Radio168029 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.radio.removeDialog(3);
		Radio168029.access$5200(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// Null metadata blanks artist, album and year, so values from an earlier track do not
		// carry over; title and description always come from the item.
		if (metadata != null) {
			this.radio.trackInfoArtist = metadata.artist;
			this.radio.trackInfoAlbum = metadata.album;
			this.radio.trackInfoYear = metadata.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio168029.access$5000(this.radio);
		// The flag is set before access$5400 and showDialog run.
		this.radio.showingTrackInfo = true;
		Radio168029.access$5400(this.radio);
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
