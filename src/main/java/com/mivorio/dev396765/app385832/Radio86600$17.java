/*
 * Fills the track-info fields from the captured item alone, with every metadata field blank, then
 * swaps dialog 3 for dialog 2 and logs the event under the AssetFileDescriptor error label.
 */
package com.mivorio.dev396765.app385832;

final class Radio86600$17 implements Runnable {
	final Radio86600 r8600;
	final AudioItem item0;
	
	Radio86600$17(Radio86600 r8600, AudioItem item0) {
		this.r8600 = r8600;
		this.item0 = item0;
	}

	public final void run() {
		r8600.removeDialog(3);
		Radio86600.access$5200(r8600);
		Radio86600.access$5400(r8600);
		r8600.trackInfoTitle = item0.title;
		r8600.trackInfoArtist = "";
		r8600.trackInfoAlbum = "";
		r8600.trackInfoYear = "";
		r8600.trackInfoShoutcast = "";
		r8600.trackInfoDescription = item0.description;
		Radio86600.access$5000(r8600);
		r8600.showingTrackInfo = true;
		r8600.showDialog(2);

        Analytics.trackEvent("Radio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
	}
}
