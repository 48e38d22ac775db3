/*
 * Fills the activity's track-info fields for one item from MediaMetadata, swaps dialog 3 for
 * dialog 2, and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio259138$16 implements MetadataCallback {
    final Radio259138 outer;
    final AudioItem item;

    Radio259138$16(Radio259138 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // Null metadata gives empty artist, album and year, so no null reaches the views bound
        // below.
        if (trackMetadata != null) {
            this.outer.trackInfoArtist = trackMetadata.artist;
            this.outer.trackInfoAlbum = trackMetadata.album;
            this.outer.trackInfoYear = trackMetadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Views are bound before the dialog is prepared and shown, so it opens with these values.
        this.outer.bindTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
