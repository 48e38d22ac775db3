/*
 * Shows the same track-info dialog without metadata. Only the title and description come from the
 * item, the other fields are emptied so nothing from an earlier track remains, and the analytics
 * label records the AssetFileDescriptor error path.
 */
package com.mivorio.dev396765.app385832;

final class Radio71314$17 implements Runnable {
    final AudioItem item;

    final Radio71314 activity;

    Radio71314$17(Radio71314 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Radio71314.access$5200(this.activity);
        Radio71314.access$5400(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio71314.access$5000(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
