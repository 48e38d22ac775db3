/*
 * Fills the outer screen's track info fields once metadata arrives, then replaces dialog 3 with
 * dialog 2 and logs the event. Title and description come from the item, and artist, album and
 * year come from the result, blank when it is null; the shoutcast field is always cleared.
 */
package com.mivorio.dev396765.app385832;

final class Radio190592$16 implements com.mivorio.dev396765.app385832.MetadataCallback {
	Radio190592$16(Radio190592 this$0, AudioItem item) {
		outer = this$0;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata result) {
		outer.removeDialog(3);
		Radio190592.access$5200(outer);
		outer.trackInfoTitle = item.title;
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio190592.access$5000(outer);
		outer.showingTrackInfo = true;
		Radio190592.access$5400(outer);
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	private final Radio190592 outer;
	private final AudioItem item;
}
