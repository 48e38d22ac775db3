/*
 * Shows track info when the lookup fails, using only the item's title and description with blank
 * artist, album, year and shoutcast fields. Unlike the metadata path it resets the dialog before
 * filling the fields, then shows dialog 2 and logs the failure source.
 */
package com.mivorio.dev396765.app385832;

final class Radio71308$17 implements Runnable {
	final Radio71308 radio;
	final AudioItem item;

	Radio71308$17(Radio71308 oport, AudioItem i) {
		radio = oport;
		item = i;
	}

	@Override
	public final void run() {
		// Dialog 3 is the track info progress dialog
		radio.removeDialog(3);
		radio.cancelTrackInfoLookup();
		radio.resetTrackInfoDialog();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetAlbumArt();
		radio.showingTrackInfo = true;
		// Dialog 2 is the track info dialog
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
