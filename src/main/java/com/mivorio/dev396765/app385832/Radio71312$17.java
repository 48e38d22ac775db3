/*
 * Shows dialog 2 with only the AudioItem's title and description, leaving artist, album, year and
 * the Shoutcast field empty, after removing dialog 3. It then records an analytics event marked as
 * an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class Radio71312$17 implements Runnable {
	final Radio71312 outer;
	final AudioItem item;

	Radio71312$17(Radio71312 arg0, AudioItem arg1) {
		outer = arg0;
		item = arg1;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Radio71312.clearTrackInfoState(outer);
		Radio71312.prepareTrackInfoDialog(outer);

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Radio71312.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
