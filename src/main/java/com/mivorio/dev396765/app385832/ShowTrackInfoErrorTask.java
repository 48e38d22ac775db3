/*
 * Shows the track-info dialog for an item whose details could not be read, filling only title and
 * description and blanking the other track fields.
 */
package com.mivorio.dev396765.app385832;

final class ShowTrackInfoErrorTask implements Runnable {

	final Radio71270 radio;

	final AudioItem item;
	
	ShowTrackInfoErrorTask(Radio71270 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
        // Dialog 3 is removed and all fields are set before showDialog(2); the event label tells
        // this path apart from TrackInfoReadyCallback.
        radio.removeDialog(3);
        radio.stopPositionSliderRefresh();
        radio.refreshPositionSlider();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.loadAlbumArtwork();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");        
	}
	
}
