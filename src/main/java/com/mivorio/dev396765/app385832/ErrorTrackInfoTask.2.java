/*
 * Fills the radio's track-info fields from the audio item alone, clearing artist, album, year and
 * shoutcast. It then marks track info as showing, opens dialog 2 and logs an analytics event
 * labelled with the AssetFileDescriptor error case.
 */
package com.mivorio.dev396765.app385832;

final class ErrorTrackInfoTask implements Runnable {
	
	final Radio71300 radio;
	final AudioItem item;
	
	ErrorTrackInfoTask(Radio71300 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3); // Cancelling WAITING_DIALOG_ID
		Radio71300.access$5200(radio);
		Radio71300.access$5400(radio);
		radio.trackInfoTitle = item.title;					
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
		Radio71300.access$5000(radio);
		
		radio.showingTrackInfo = true;
		radio.showDialog(2); // TRACK_INFO_DIALOG_ID
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
