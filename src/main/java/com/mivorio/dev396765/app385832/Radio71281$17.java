/*
 * Fallback for when no metadata can be read: it closes dialog 3, shows dialog 2 with only the
 * item's title and description, and leaves the other fields empty. Unlike the metadata callback,
 * it restores the list position before updateNowPlaying.
 */
package com.mivorio.dev396765.app385832;

final class Radio71281$17 implements Runnable {
	final Radio71281 radio;
	final AudioItem item;

	Radio71281$17(Radio71281 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.saveListPosition();
		this.radio.restoreListPosition();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoYear = "";
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateNowPlaying();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
