/*
 * Fills the outer screen's track-info fields for one item from a metadata result, then shows
 * dialog 2 and logs the event. Title and description always come from the item. A null metadata
 * result leaves artist, album and year as empty strings rather than stale values, and the
 * Shoutcast field is always cleared.
 */
package com.mivorio.dev396765.app385832;

final class Radio71296$16 implements MetadataCallback {

	Radio71296$16(Radio71296 radio71296, final AudioItem audioItem) {
		this.outer = radio71296;
		this.item = audioItem;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		outer.removeDialog(3);
		Radio71296.clearTrackInfo(outer);
		
		outer.trackInfoTitle = item.title;
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
        
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The fields are prepared and the showing flag is set before the UI refresh and the
		// dialog, so both see the new values.
		Radio71296.prepareTrackInfo(outer);
		outer.showingTrackInfo = true;
		
		Radio71296.updateTrackInfoUi(outer);
		
		outer.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
    
	final Radio71296 outer;
	
    final AudioItem item;
}
