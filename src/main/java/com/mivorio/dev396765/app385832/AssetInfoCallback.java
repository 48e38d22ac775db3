/*
 * Handles a finished track info lookup: closes dialog 3, ends the retrieval, fills the activity's
 * track info fields from the item and the returned metadata, then shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev396765.app385832;

final class AssetInfoCallback implements TrackInfoTask.Listener {
	final Radio190601 radio;
	final AudioItem item;

	AssetInfoCallback(Radio190601 activity, final AudioItem trackItem) {
		radio = activity;
		item = trackItem;
	}

	@Override
	public final void onTrackInfo(StreamInfo metadata) {
		// Remove the 'please wait' dialog
		radio.removeDialog(3);
		radio.finishRetrievingTrackInfo();
		radio.trackInfoTitle = item.title;

		// With null metadata, artist, album and year become empty strings, replacing any earlier
		// track's values.
		if(metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// Fill in the track info dialog and show it
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
