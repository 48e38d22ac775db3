/*
 * Callback run when metadata for an AudioItem arrives. It removes dialog 3, fills the activity's
 * track-info fields from the item and the metadata, opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71314$16 implements MetadataCallback {
    final AudioItem item;

    final Radio71314 activity;

    Radio71314$16(Radio71314 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        Radio71314.access$5200(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null metadata still shows the dialog, with artist, album and year set to empty strings
        // so values from an earlier track are not kept.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio71314.access$5000(this.activity);
        this.activity.showingTrackInfo = true;
        Radio71314.access$5400(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
