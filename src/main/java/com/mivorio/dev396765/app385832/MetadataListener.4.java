/*
 * Turns the metadata handed to onMetadata into the owner's track-info fields, with title and
 * description taken from the stored AudioItem. It then shows dialog 2 and logs an analytics event.
 * Null metadata leaves artist, album and year as empty strings.
 */
package com.mivorio.dev396765.app385832;

final class MetadataListener implements MetadataCallback {

	final AudioItem item;
	final Radio71307 owner;
	
	MetadataListener(Radio71307 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
        	owner.trackInfoArtist = metadata.artist;
        	owner.trackInfoAlbum = metadata.album;
        	owner.trackInfoYear = metadata.year;
        }
        else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        // Shoutcast is cleared whether or not metadata arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfo();
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
