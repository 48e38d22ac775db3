/*
 * Fills the held Radio82456's track info fields from a metadata result and the AudioItem, then
 * shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio82456_MetadataCallback implements MetadataCallback {
    final Radio82456 this$0;
    final AudioItem item;

    Radio82456_MetadataCallback(Radio82456 radio82456, AudioItem audioitem) {
        this$0 = radio82456;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        byte byte0 = 3;
        this$0.removeDialog(byte0);
        this$0.init_iids();
        this$0.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown; title and description always come from the item.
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
        this$0.trackInfoDescription = item.description;
        this$0.loadTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.enableDisableInfoButton();
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
