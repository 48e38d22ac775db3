/*
 * Fills the radio screen's track-info fields when a metadata load completes, then shows dialog 2
 * and logs an analytics event tagged MediaMetadata. Title and description always come from the
 * item, and the shoutcast field is always cleared.
 */
package com.mivorio.dev396765.app385832;

final class MetadataLoadListener implements MetadataCallback {
	/* Shows the track info dialog once metadata has been read */

	final AudioItem item;

	MetadataLoadListener(Radio71309 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio71309 radio;
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
        radio.removeDialog(3);
        Radio71309.resetTrackInfoDisplay(radio);
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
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
        Radio71309.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio71309.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
