/*
 * Handles arrival of track metadata: closes dialog 3, refills the radio screen's track-info fields
 * from the item and the metadata, refreshes the view, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class MetadataCallbackListener implements MetadataCallback {
	MetadataCallbackListener(Radio71275 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataReceived(TrackMetadata metadata) {
		radio.removeDialog(3);
		
		Radio71275.clearTrackInfoFields(radio);
		
		radio.trackInfoTitle = item.title;
		
		// Null metadata still shows the dialog, with only title and description filled and artist,
		// album and year blank.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio71275.refreshTrackInfoView(radio);
		
		radio.showingTrackInfo = true;
		
		Radio71275.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
		
		Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
	}
	
	private final Radio71275 radio;
	private final AudioItem item;
}
