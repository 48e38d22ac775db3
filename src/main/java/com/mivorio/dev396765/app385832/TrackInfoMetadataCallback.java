/*
 * Closes the wait dialog and fills the owner's track-info fields from the item and the received
 * metadata. It then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoMetadataCallback implements MetadataCallback {
	final Radio114678 owner;
	final AudioItem item;

	TrackInfoMetadataCallback(final Radio114678 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.destroyTrackInfoWaitDialog();
		owner.trackInfoTitle = item.c;
		// Without metadata, artist, album and year are blanked so no values from an earlier track
		// remain.
		if (null != metadata) {
			owner.trackInfoArtist = metadata.c;
			owner.trackInfoAlbum = metadata.d;
			owner.trackInfoYear = metadata.e;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.d;
		owner.setTrackInfoCoverArt();
		owner.showingTrackInfo = true;
		owner.destroyTrackInfoErrorDialog();
		owner.showDialog(2);
		Analytics.b("Radio", "Show Track Info",
				"MediaMetadata");
	}

}
