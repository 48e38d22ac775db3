/*
 * Callback that fills the activity's track-info fields from the audio item and the received
 * metadata, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71341$16 implements MetadataCallback {
	final Radio71341 activity;
	final AudioItem audioItem;

	Radio71341$16(final Radio71341 radio71341, final AudioItem audioItem) {
		this.activity = radio71341;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		// Do this first
		this.activity.removeDialog(3);

		this.activity.resetTrackInfo();
		this.activity.trackInfoTitle = this.audioItem.title;

		// When metadata is null, artist, album and year are set to empty strings rather than null,
		// so the views always get text.
		if (trackMetadata != null) {
			this.activity.trackInfoArtist = trackMetadata.artist;
			this.activity.trackInfoAlbum = trackMetadata.album;
			this.activity.trackInfoYear = trackMetadata.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;

		// The views are refreshed before the flag is set and the dialog is shown, so the dialog
		// opens with the new values.
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;

		this.activity.showTrackInfoDialog();
		this.activity.showDialog(2);

		Analytics.trackEvent("Radio",
			"Show Track Info", "MediaMetadata");
	}
}
