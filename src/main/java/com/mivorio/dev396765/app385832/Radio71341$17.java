/*
 * Runnable that shows the track-info dialog with only the audio item's title and description,
 * blanks the other fields, and logs an event labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class Radio71341$17 implements Runnable {
	final Radio71341 activity;
	final AudioItem audioItem;

	Radio71341$17(final Radio71341 radio71341, final AudioItem audioItem) {
		this.activity = radio71341;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Do this first
		this.activity.removeDialog(3);

		this.activity.resetTrackInfo();
		// Unlike the metadata callback, this prepares the dialog before the fields are filled;
		// refreshTrackInfoViews below brings the views up to date.
		this.activity.showTrackInfoDialog();
		this.activity.trackInfoTitle = this.audioItem.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		Analytics.trackEvent("Radio",
			"Show Track Info", "Error (AssetFileDescriptor)");
	}
}
