/*
 * Handles track metadata by closing dialog 3, stopping the lookup and filling Radio71308's
 * track-info fields from the item and the metadata. It then resets the album art and the dialog,
 * shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71308$16 implements MetadataCallback {
	final Radio71308 radio;
	final AudioItem item;

	Radio71308$16(Radio71308 oport, AudioItem i) {
		radio = oport;
		item = i;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is the track info progress dialog
		radio.removeDialog(3);
		radio.cancelTrackInfoLookup();

		radio.trackInfoTitle = item.title;
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			// Null metadata blanks these fields, so values left from an earlier track are not
			// shown.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetAlbumArt();
		radio.showingTrackInfo = true;
		radio.resetTrackInfoDialog();
		// Dialog 2 is the track info dialog
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
