/*
 * Fills the activity's track-info fields from the item's title and description, plus artist, album
 * and year from the metadata, or empty strings when the metadata is null. It then refreshes the
 * views, saves state, shows dialog 2 and logs a "MediaMetadata" analytics event.
 */
package com.mivorio.dev396765.app385832;

final class ShowInfoMetadataCallback implements MetadataCallback {
    final Radio114543 activity;
    final AudioItem item;

    ShowInfoMetadataCallback(Radio114543 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataReady(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // State is saved after the fields are set, so the saved copy holds the new values.
        activity.saveTrackInfoState();
        activity.showDialog(2);
        Analytics.sendEvent(
                "Radio",
                "Show Track Info",
                "MediaMetadata");
    }
}
