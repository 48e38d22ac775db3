/*
 * Shows the track-info dialog for an item whose asset could not be opened. It removes dialog 3,
 * fills the activity's fields with the item's title and description, empties the others, resets
 * the scroll, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71303AssetErrorRunnable implements Runnable {
    final Radio71303 activity;
    final AudioItem item;

    Radio71303AssetErrorRunnable(Radio71303 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
