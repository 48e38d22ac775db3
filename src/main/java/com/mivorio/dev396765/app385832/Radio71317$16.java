/*
 * Fills the activity's track info fields from one item's metadata and shows the track info dialog
 * after removing dialog 3. The title and description always come from the item. Artist, album and
 * year come from the metadata, or are blanked when it is null, and the Shoutcast field is always
 * cleared.
 */
package com.mivorio.dev396765.app385832;

final class Radio71317$16 implements MetadataCallback {
    final /* synthetic */ Radio71317 radio;
    final /* synthetic */ AudioItem item;

    Radio71317$16(Radio71317 this$0, AudioItem audioItem) {
        this.radio = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.radio.removeDialog(3);
        Radio71317.prepareTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The views are bound after every field is set, and before showingTrackInfo is raised and
        // the dialog is refreshed.
        Radio71317.bindTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        Radio71317.refreshTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
