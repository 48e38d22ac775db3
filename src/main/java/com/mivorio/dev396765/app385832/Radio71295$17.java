/*
 * Fallback that shows track info for one item without metadata: it sets only the title and
 * description, then resumes audio, shows dialog 2 and logs an error-path analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71295$17 implements Runnable {
	final Radio71295 radio;
	final AudioItem item;
	
	Radio71295$17(Radio71295 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.removeTimeoutHandler();
		radio.cancelNotification();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = ""; 
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resumeAudio();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
