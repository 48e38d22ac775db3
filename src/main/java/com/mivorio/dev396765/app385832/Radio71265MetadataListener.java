/*
 * Turns the result of a metadata lookup for one item into the owner's track info dialog,
 * overwriting every field an earlier lookup may have left behind.
 */
package com.mivorio.dev396765.app385832;

/**
 * Fills the owner's track info fields for one item from media metadata, then shows dialog 2 and
 * logs the event.
 */
final class Radio71265MetadataListener implements TrackInfoTask.Listener {
    final Radio71265 owner;
    final AudioItem item;
    Radio71265MetadataListener(Radio71265 radio, AudioItem item) {
        super();
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamInfo metadata) {
        // The progress dialog is removed before the fields change and before dialog 2 is shown.
        owner.removeDialog(3);
        owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog; artist, album and year are set to empty strings so
        // none carried over from an earlier track appear.
        if(metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
