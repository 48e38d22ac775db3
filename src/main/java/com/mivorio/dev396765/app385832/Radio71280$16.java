/*
 * Fills the owner's track-info fields from a metadata result for one audio item, then shows dialog
 * 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71280$16 implements MetadataCallback {
    final Radio71280 owner;
    final AudioItem item;

    Radio71280$16(Radio71280 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        Radio71280.access$5200(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoGenre = metadata.genre;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoGenre = "";
        }
        // Details are always cleared; the description comes from the item, not from the metadata.
        this.owner.trackInfoDetails = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio71280.access$5000(this.owner);
        this.owner.trackInfoShown = true;
        Radio71280.access$5400(this.owner);
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
