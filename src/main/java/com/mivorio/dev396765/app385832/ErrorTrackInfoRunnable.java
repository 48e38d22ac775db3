/*
 * Fills the outer activity's track-info fields with only the item's title and description,
 * blanking the rest. It then swaps the progress dialog for the track-info dialog and logs an
 * analytics event.
 */
package com.mivorio.dev396765.app385832;

final class ErrorTrackInfoRunnable implements Runnable {
	final Radio71319 outer;
	final AudioItem item;
	
	ErrorTrackInfoRunnable(Radio71319 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}

	@Override
	public final void run() {
		// dialog 3 is the progress dialog
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		// This runs before showingTrackInfo is set to true, so the refreshed controls still see
		// the flag's previous value.
		outer.updateControls();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		// dialog 2 is the track info dialog
		outer.showDialog(2);
		Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
