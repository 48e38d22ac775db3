/*
 * Metadata callback that fills the activity's track-info fields from the item and the metadata,
 * with artist, album and year blank when metadata is null. It then refreshes the view, removes
 * dialog 3, shows dialog 2 and records an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio190612$16 implements MetadataCallback {
    final /* synthetic */ Radio190612 radio;
    final /* synthetic */ AudioItem item;
    Radio190612$16(Radio190612 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.clearTrackDialogState();
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";

        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        // State is saved only after every field and showingTrackInfo have been set.
        radio.saveTrackInfoState();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
