/*
 * Metadata callback for one AudioItem: it removes dialog 3, cancels the track-info timeout, fills
 * Radio71267's track-info fields from the item and the metadata, updates the labels, and shows
 * dialog 2. Title and description always come from the item, while artist, album and year come
 * from the metadata.
 */
package com.mivorio.dev396765.app385832;

final class Radio71267$16 implements MetadataCallback {
    final /* synthetic */ Radio71267 this$0;
    final /* synthetic */ AudioItem item;

    Radio71267$16(Radio71267 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        this.this$0.cancelGetTrackInfoTimeout();
        this.this$0.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.hideSearchMarketLink();
        this.this$0.showingTrackInfo = true;
        // Labels are refreshed after every field is set and before the dialog is shown.
        this.this$0.updateTrackInfoLabels();
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
