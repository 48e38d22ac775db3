/*
 * Fills the outer Radio71266's track-info fields and swaps dialog 3 for dialog 2 when metadata
 * arrives, then logs an analytics event. Title and description always come from the item. Artist,
 * album and year come from the metadata, or are empty when it is null, and the Shoutcast field is
 * always cleared.
 */
package com.mivorio.dev396765.app385832;

final class Radio71266$16 implements MetadataCallback {

	Radio71266$16(Radio71266 radio71266, AudioItem audioitem) {
		outer = radio71266;
		item = audioitem;
	}

    @Override
    public final void onMetadataReady(TrackMetadata metadata) {
        outer.removeDialog(3);
        Radio71266.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio71266.prepareTrackInfo(outer);
        outer.showingTrackInfo = true;
        Radio71266.refreshTrackInfo(outer);
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

	final Radio71266 outer;
	final AudioItem item;
}
