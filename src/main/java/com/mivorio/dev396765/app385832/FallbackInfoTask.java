/*
 * Runnable that replaces dialog 3 with dialog 2 showing only the item's title and description,
 * blanking artist, album, year and shoutcast fields, then logs this fallback path.
 */
package com.mivorio.dev396765.app385832;

final class FallbackInfoTask implements Runnable {
	
	final Radio71299 owner;
	final AudioItem item;
	
	FallbackInfoTask(Radio71299 o, AudioItem i) {
		owner = o;
		item = i;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
        owner.resetTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Fields are assigned before the text is built so the built text reflects the blanked
        // values.
        owner.buildTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
