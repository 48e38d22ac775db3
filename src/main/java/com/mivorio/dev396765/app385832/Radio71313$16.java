/*
 * Handles metadata that has arrived for an item: it closes dialog 3, stops metadata loading, fills
 * the outer track fields from the item and the metadata, then refreshes, shows dialog 2 and logs
 * an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71313$16 implements MetadataCallback {
	final Radio71313 outer;
	final AudioItem item;

	Radio71313$16(final Radio71313 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		this.outer.removeDialog(3);
		this.outer.stopMetadataLoading();
		this.outer.trackTitle = item.title;
		// Null metadata blanks artist, album and genre, so no values from a previous track remain
		// on screen.
		if (metadata != null) {
			this.outer.trackArtist = metadata.artist;
			this.outer.trackAlbum = metadata.album;
			this.outer.trackGenre = metadata.genre;
		} else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackGenre = "";
		}
		this.outer.trackDetails = "";
		this.outer.trackDescription = item.description;
		this.outer.updateTrackInfo();

		this.outer.showingTrackInfo = true;
		this.outer.refreshNowPlaying();
		this.outer.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
