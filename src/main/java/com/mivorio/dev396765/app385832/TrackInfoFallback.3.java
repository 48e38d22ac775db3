/*
 * Runnable that shows track info using only the item's title and description, blanking artist,
 * album, year and the shoutcast field. It then shows dialog 2 and logs an analytics event tagged
 * as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoFallback implements Runnable {
    final Radio71298 activity;
    final AudioItem item;

    TrackInfoFallback(Radio71298 parent, AudioItem audioItem) {
        activity = parent;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideTrackInfoProgressView();
        activity.showToastWithImage();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
