/*
 * Fallback shown when a track's details cannot be read: it closes the progress dialog, fills the
 * owner's track info fields from only the item's title and description, blanks the rest, opens the
 * track info dialog and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

// From Radio71326
final class Radio71326TrackInfoFallbackTask implements Runnable {
    final Radio71326 owner;
    final AudioItem item;

    Radio71326TrackInfoFallbackTask(Radio71326 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: progress dialog, 2: track info dialog
        owner.removeDialog(3);
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
