/*
 * Runnable that shows the track-info dialog for one AudioItem without metadata, using the item's
 * title and description and empty strings for artist, album, year and shoutcast. It logs a
 * separate analytics label from the metadata path.
 */
package com.mivorio.dev396765.app385832;

final class Radio71267$17 implements Runnable {
    final /* synthetic */ Radio71267 this$0;
    final /* synthetic */ AudioItem item;

    Radio71267$17(Radio71267 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.cancelGetTrackInfoTimeout();
        // This runs before the fields below are assigned, so the labels show whatever values the
        // fields held at that moment.
        this.this$0.updateTrackInfoLabels();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.hideSearchMarketLink();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
