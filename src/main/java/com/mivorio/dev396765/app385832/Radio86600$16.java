/*
 * A metadata callback that fills the Radio86600 track-info fields from the captured item and the
 * returned metadata, then shows dialog 2 in place of dialog 3 and logs the event with the label
 * MediaMetadata.
 */
package com.mivorio.dev396765.app385832;

final class Radio86600$16 implements MetadataCallback {
	final Radio86600 r8600;
	final AudioItem item0;
	
	Radio86600$16(Radio86600 r8600, AudioItem item0) {
		this.r8600 = r8600;
		this.item0 = item0;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		r8600.removeDialog(3);
		Radio86600.access$5200(r8600);
		r8600.trackInfoTitle = item0.title;
		if (metadata != null) {
			r8600.trackInfoArtist = metadata.artist;
			r8600.trackInfoAlbum = metadata.album;
			r8600.trackInfoYear = metadata.year;
		} else {
			r8600.trackInfoArtist = "";
			r8600.trackInfoAlbum = "";
			r8600.trackInfoYear = "";
		}
		r8600.trackInfoShoutcast = "";
		r8600.trackInfoDescription = item0.description;
		Radio86600.access$5000(r8600);
		r8600.showingTrackInfo = true;
		Radio86600.access$5400(r8600);
		r8600.showDialog(2);

        Analytics.trackEvent("Radio",
        		"Show Track Info",
        		"MediaMetadata");
	}
}
