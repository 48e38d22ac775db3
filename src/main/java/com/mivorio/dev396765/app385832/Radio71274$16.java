/*
 * Callback bound to one Radio71274 and AudioItem that fills the radio's track info fields: title
 * and description always come from the item, and only artist, album and year come from the
 * metadata.
 */
package com.mivorio.dev396765.app385832;

/**
 * Fills the track info from the metadata read for the item
 * and shows the track info dialog.
 */
final class Radio71274$16 implements MetadataCallback {
	final Radio71274 radio;
	final AudioItem item;
	Radio71274$16(Radio71274 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.radio.removeDialog(3);
		Radio71274.access$5200(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// A null metadata blanks artist, album and year rather than keeping the previous track's
		// values.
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
		Radio71274.access$5000(this.radio);
		// Here the flag is set before access$5400 runs and dialog 2 is shown, while Radio71274$17
		// calls access$5400 earlier.
		this.radio.showingTrackInfo = true;
		Radio71274.access$5400(this.radio);
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
