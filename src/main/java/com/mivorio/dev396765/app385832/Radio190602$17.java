/*
 * Fills the track-info fields with only the track's title and description and empty strings
 * elsewhere. It then opens dialog 2 and records an analytics event for the error case.
 */
package com.mivorio.dev396765.app385832;

/** Runnable that shows the track info without metadata after an error. */
final class Radio190602$17 implements Runnable {
	final Radio190602 radio;
	final AudioItem val$track;

	Radio190602$17(Radio190602 radio2, AudioItem audioitem) {
		radio = radio2;
		val$track = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio190602.resetTrackInfo(radio);
		// The dialog is refreshed here before the fields are set, whereas the metadata callback
		// refreshes it after updating the views.
		Radio190602.refreshTrackInfoDialog(radio);
		radio.trackInfoTitle = val$track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = val$track.description;
		Radio190602.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
