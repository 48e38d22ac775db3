/*
 * Metadata callback that fills the outer Radio190603's track info fields from the loaded metadata
 * plus the audio item's title and description, then closes dialog 3, stops timeout timers, cancels
 * any stream-info task and shows dialog 2.
 */
package com.mivorio.dev396765.app385832;

    final class TrackInfoMetadataCallback
	implements MetadataCallback {

    final AudioItem item;

    TrackInfoMetadataCallback(Radio190603 radio, AudioItem audioItem) {
        super();
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        outer.removeDialog(3);
        outer.stopMainThreadTimeoutTimers();
        outer.trackInfoTitle = item.title;
        // With no metadata, artist, album and year fall back to empty strings, so the dialog still
        // opens showing title and description.
        if (trackMetadata != null) {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.cancelStreamInfoTaskIfRunning();
        outer.showingTrackInfo = true;
        outer.cancelTrackInfoDialog();
        outer.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio190603 outer;
}
