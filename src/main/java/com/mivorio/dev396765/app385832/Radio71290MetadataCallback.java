/*
 * Fills the track-info fields from the item's title and description plus the metadata's artist,
 * album and genre, then swaps dialog 3 for dialog 2 and logs the event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71290MetadataCallback implements MetadataCallback
{
	final Radio71290 radio;
	final AudioItem item;
	
	Radio71290MetadataCallback(Radio71290 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.onTrackInfoRequestFinished();
		radio.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and genre left blank.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoGenre = metadata.genre;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoGenre = "";				
		}
		radio.trackInfoComment = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.trackInfoShown = true;
		radio.updatePlayerState();
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
