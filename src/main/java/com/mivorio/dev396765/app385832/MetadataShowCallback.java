/*
 * Fills the host activity's track-info fields for an item once metadata arrives, then opens the
 * track-info dialog. Title and description always come from the item; artist, album and year come
 * from the metadata, or are blanked when it is null, and the shoutcast field is always cleared.
 */
package com.mivorio.dev396765.app385832;

final class MetadataShowCallback
	implements MetadataCallback
{
	final Radio71333 outer;
	private final AudioItem item;
	
	MetadataShowCallback(Radio71333 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		outer.removeDialog(3);
		Radio71333.clearTrackInfo(outer);
		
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
		Radio71333.refreshTrackInfoViews(outer);
		
		outer.showingTrackInfo = true;
		Radio71333.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
		
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
