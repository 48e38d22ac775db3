/*
 * Receives metadata for an item and shows the track-info dialog on Radio71270, taking title and
 * description from the item and artist, album and year from the metadata.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoReadyCallback implements MetadataCallback {

	final Radio71270 radio;

	final AudioItem item;
	
	TrackInfoReadyCallback(Radio71270 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		
        radio.removeDialog(3);
        radio.stopPositionSliderRefresh();
        radio.trackInfoTitle = item.title;
        // Null metadata falls back to empty strings, so these fields are overwritten either way
        // and never keep the previous track's values.
        if(metadata != null)
        {
            radio.trackInfoArtist = metadata.artist;
        	radio.trackInfoAlbum = metadata.album;
        	radio.trackInfoYear = metadata.year;
        } else
        {
            radio.trackInfoArtist = "";            
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.loadAlbumArtwork();
        radio.showingTrackInfo = true;
        radio.refreshPositionSlider();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");        
	}

}
