/*
 * Runnable that shows the track-info dialog using only the item's title and description, with
 * artist, album, year and stream fields cleared. It then logs a "Show Track Info" analytics event
 * labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class ShowInfoFallbackTask implements Runnable {
    final Radio114543 activity;
    final AudioItem item;

    ShowInfoFallbackTask(Radio114543 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // State is saved before the new fields are set.
        activity.saveTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.sendEvent(
                "Radio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
