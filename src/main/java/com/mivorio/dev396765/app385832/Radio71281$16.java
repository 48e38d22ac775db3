/*
 * Callback that closes dialog 3, fills the screen's track-info fields from the metadata, or with
 * empty strings when it is null, and from the item's title and description, then refreshes
 * now-playing, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71281$16 implements MetadataCallback {
	final Radio71281 radio;
	final AudioItem item;

	Radio71281$16(Radio71281 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.radio.removeDialog(3);
		// The list position is saved before updateNowPlaying and restored after it.
		this.radio.saveListPosition();
		this.radio.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this.radio.trackInfoArtist = metadata.artist;
			this.radio.trackInfoAlbum = metadata.album;
			this.radio.trackInfoYear = metadata.year;
		} else {
			this.radio.trackInfoYear = "";
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateNowPlaying();
		this.radio.showingTrackInfo = true;
		this.radio.restoreListPosition();
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
