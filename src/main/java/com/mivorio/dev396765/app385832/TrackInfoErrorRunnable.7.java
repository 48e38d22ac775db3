/*
 * Fills the owner's track-info fields from the AudioItem alone, blanking artist, album, year and
 * shoutcast. It then shows dialog 2 and logs an error analytics event. Unlike MetadataListener, it
 * refreshes before the fields are set.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoErrorRunnable implements Runnable {

	final AudioItem item;
	final Radio71307 owner;

	TrackInfoErrorRunnable(Radio71307 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
    	owner.refreshTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
