/*
 * Fills Radio82455's track-info fields from loaded metadata for one audio item, then shows dialog
 * 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio82455$16 implements MetadataCallback {
    final AudioItem val$item;
    final Radio82455 this$0;

    Radio82455$16(Radio82455 radio, AudioItem audioitem) {
        this.this$0 = radio;
        this.val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        // Dialog 3 is removed before any field changes, and dialog 2 is shown only after
        // showingTrackInfo is set.
        this$0.removeDialog(3);
        Radio82455.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Null metadata sets artist, album and year to empty strings, so values from an earlier
        // item are not left on show.
        if (trackmetadata != null) {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio82455.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio82455.access$5400(this$0);
        this$0.showDialog(2);
        Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
