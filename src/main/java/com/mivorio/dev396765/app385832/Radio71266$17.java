/*
 * Fallback that removes dialog 3, sets only the item's title and description in the outer
 * track-info fields with the rest empty, shows dialog 2, and logs the event as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class Radio71266$17 implements Runnable {

	Radio71266$17(Radio71266 radio71266, AudioItem audioitem) {
		outer = radio71266;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio71266.resetTrackInfo(outer);
		Radio71266.refreshTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio71266.prepareTrackInfo(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Radio71266 outer;
	final AudioItem item;
}
