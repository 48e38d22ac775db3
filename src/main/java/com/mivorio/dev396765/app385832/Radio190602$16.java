/*
 * Takes the metadata result for one track and fills the activity's track-info fields from it and
 * from the track's own title and description. It then refreshes the views, marks track info as
 * showing, opens dialog 2 and records a "MediaMetadata" analytics event.
 */
package com.mivorio.dev396765.app385832;

/** Metadata callback that shows the track info with the metadata found. */
final class Radio190602$16 implements MetadataCallback {
	final Radio190602 radio;
	final AudioItem val$track;

	Radio190602$16(Radio190602 radio2, AudioItem audioitem) {
		radio = radio2;
		val$track = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		radio.removeDialog(3);
		Radio190602.resetTrackInfo(radio);
		radio.trackInfoTitle = val$track.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// instead of metadata values.
		if (trackmetadata != null) {
			radio.trackInfoArtist = trackmetadata.artist;
			radio.trackInfoAlbum = trackmetadata.album;
			radio.trackInfoYear = trackmetadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = val$track.description;
		Radio190602.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio190602.refreshTrackInfoDialog(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
