/*
 * Fallback that opens the track-info dialog with only the item's title and description, blanks
 * artist, album, year and shoutcast, and logs the analytics event as an asset file descriptor
 * error.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoFallbackRunnable
	implements Runnable
{
	private final AudioItem item;
	final Radio71333 outer;
	
	TrackInfoFallbackRunnable(Radio71333 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio71333.clearTrackInfo(outer);
		// The dialog is prepared before the fields are filled here, unlike the metadata callback,
		// which fills the fields first.
		Radio71333.prepareTrackInfoDialog(outer);
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio71333.refreshTrackInfoViews(outer);
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
