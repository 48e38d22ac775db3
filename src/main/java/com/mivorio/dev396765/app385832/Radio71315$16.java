/*
 * Fills the activity's track-info fields once metadata for an audio item arrives, after removing
 * dialog 3, then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev396765.app385832;

final class Radio71315$16 implements MetadataCallback {
    final AudioItem val$audioItem;
    final Radio71315 this$0;

    Radio71315$16(Radio71315 radio71315, AudioItem audioItem) {
        this.this$0 = radio71315;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        Radio71315.access$5200(this.this$0);
        // Title and description always come from the audio item, while artist, album and year come
        // from the metadata.
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Radio71315.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio71315.access$5400(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
