/*
 * Callback that fills the radio's track-info fields from one item and its metadata. It first
 * removes dialog 3 and the timeout handler, then resumes audio, cancels the notification and shows
 * dialog 2.
 */
package com.mivorio.dev396765.app385832;

final class Radio71295$16 implements MetadataCallback {
	final Radio71295 radio;
	final AudioItem item;
	
	Radio71295$16(Radio71295 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.removeTimeoutHandler();
		radio.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and year left empty.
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
		radio.resumeAudio();
		radio.showingTrackInfo = true;
		radio.cancelNotification();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
