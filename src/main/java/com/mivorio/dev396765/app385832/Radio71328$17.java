/*
 * Fallback that shows dialog 2 with only the AudioItem's title and description, after removing
 * dialog 3 and the previous track info dialog. Artist, album, year and shoutcast are cleared to
 * empty strings, and the event is logged as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class Radio71328$17 implements Runnable {
    final Radio71328 activity;
    final AudioItem audioItem;

    Radio71328$17(Radio71328 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.removeTrackInfoDialog();
        activity.refreshTrackInfo();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.fillDialogAfterRetrievingTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
