/*
 * Metadata callback that closes dialog 3 and fills the owner's track info fields from the item and
 * any loaded metadata. It then builds the text, marks info as showing, resets and opens dialog 2,
 * and logs the event.
 */
package com.mivorio.dev396765.app385832;

final class MetadataLoadListener implements MetadataCallback {
	final Radio71299 owner;
	final AudioItem item;
	
	MetadataLoadListener(Radio71299 o, AudioItem i) {
		owner = o;
		item = i;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.removeDialog(3);
	    owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year left empty instead of
        // failing.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.buildTrackInfoText();
        owner.showingTrackInfo = true;

        // The reset happens after the text is built and the flag is set, just before dialog 2 is
        // shown.
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
	
}
