/*
 * Shows the track-info dialog for an item when no metadata is available. It dismisses dialog 3,
 * resets and prepares the display, and fills title and description from the item with the other
 * fields blank. It then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoFallbackRunnable implements Runnable {
	/* Shows the track info dialog without any metadata */

	final AudioItem item;

	TrackInfoFallbackRunnable(Radio71309 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio71309 radio;
	
	@Override
	public final void run() {
        radio.removeDialog(3);

        Radio71309.resetTrackInfoDisplay(radio);
        Radio71309.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio71309.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info",
        		"Error (AssetFileDescriptor)");
	}

}
