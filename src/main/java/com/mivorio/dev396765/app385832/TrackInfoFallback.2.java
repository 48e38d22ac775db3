/*
 * Shows the track-info dialog with only the item's title and description, blanking artist, album,
 * year and shoutcast, then logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoFallback implements Runnable {
	TrackInfoFallback (Radio71275 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		Radio71275.clearTrackInfoFields(radio);
		// Unlike MetadataCallbackListener, the dialog is prepared before the fields are filled.
		Radio71275.prepareTrackInfoDialog(radio);
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio71275.refreshTrackInfoView(radio);
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		
		Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
	private final Radio71275 radio;
	private final AudioItem item;
}
