/*
 * Replaces the track-info dialogs on the owner with plain details taken from the item, with
 * artist, album, year and shoutcast fields blanked. It then shows dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev396765.app385832;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Radio114678 owner;
	final AudioItem item;

	ShowTrackInfoErrorRunnable(final Radio114678 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.destroyTrackInfoWaitDialog();
		owner.destroyTrackInfoErrorDialog();
		owner.trackInfoTitle = item.c;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.d;
		owner.setTrackInfoCoverArt();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.b("Radio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
