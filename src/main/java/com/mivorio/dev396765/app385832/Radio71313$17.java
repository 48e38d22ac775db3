/*
 * Shows track info for an item without metadata: it closes dialog 3, stops metadata loading,
 * blanks artist, album and genre, and shows dialog 2. Unlike the metadata callback, it calls
 * refreshNowPlaying before the track fields and showingTrackInfo are set, and it logs an error
 * label.
 */
package com.mivorio.dev396765.app385832;

final class Radio71313$17 implements Runnable {
	final Radio71313 outer;
	final AudioItem item;

	Radio71313$17(final Radio71313 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.stopMetadataLoading();
		this.outer.refreshNowPlaying();
		this.outer.trackTitle = item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackGenre = "";
		this.outer.trackDetails = "";
		this.outer.trackDescription = item.description;
		this.outer.updateTrackInfo();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
