/*
 * Shows the track info dialog after removing dialog 3, with only the item's title and description
 * and every other field blank, and logs it as an AssetFileDescriptor error. Unlike the metadata
 * callback, it calls access$5400 before the fields are filled.
 */
package com.mivorio.dev396765.app385832;

final class Radio190592$17 implements java.lang.Runnable {
	Radio190592$17(Radio190592 this$0, AudioItem item) {
		outer = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio190592.access$5200(outer);
		Radio190592.access$5400(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio190592.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	private final Radio190592 outer;
	private final AudioItem item;
}
