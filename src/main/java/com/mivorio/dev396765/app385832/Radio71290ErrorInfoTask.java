/*
 * Fills the track-info fields from the audio item alone, blanking artist, album, genre and
 * comment, then swaps dialog 3 for dialog 2 and logs the event as an error case.
 */
package com.mivorio.dev396765.app385832;

final class Radio71290ErrorInfoTask implements Runnable
{
	final Radio71290 radio;
	final AudioItem item;
	
	Radio71290ErrorInfoTask(Radio71290 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		radio.onTrackInfoRequestFinished();
		radio.updatePlayerState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoGenre = "";
		radio.trackInfoComment = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.trackInfoShown = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
