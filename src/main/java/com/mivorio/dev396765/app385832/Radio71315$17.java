/*
 * Shows track info without metadata: it removes dialog 3 and fills title and description from the
 * audio item, leaving artist, album, year and shoutcast blank.
 */
package com.mivorio.dev396765.app385832;

final class Radio71315$17 implements Runnable {
    final AudioItem val$audioItem;
    final Radio71315 this$0;

    Radio71315$17(Radio71315 radio71315, AudioItem audioItem) {
        this.this$0 = radio71315;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio71315.access$5200(this.this$0);
        // Unlike the metadata callback, access$5400 runs here before the fields are filled rather
        // than after showingTrackInfo is set.
        Radio71315.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Radio71315.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
