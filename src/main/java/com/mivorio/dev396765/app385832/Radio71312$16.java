/*
 * Fills the activity's track-info fields from media metadata and opens dialog 2. It first removes
 * dialog 3 and clears the previous state. Title and description come from the AudioItem; artist,
 * album and year come from the metadata, or are empty strings when the metadata is null.
 */
package com.mivorio.dev396765.app385832;

final class Radio71312$16 implements MetadataCallback {
	final Radio71312 outer;
	final AudioItem item;

	Radio71312$16(Radio71312 arg0, AudioItem arg1) {
		outer = arg0;
		item = arg1;
	}

	@Override
	public final void onMetadata(TrackMetadata track) {
		outer.removeDialog(3);

		Radio71312.clearTrackInfoState(outer);

		outer.trackInfoTitle = item.title;

		if (track != null) {
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoYear = track.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Radio71312.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Radio71312.prepareTrackInfoDialog(outer);
		outer.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
