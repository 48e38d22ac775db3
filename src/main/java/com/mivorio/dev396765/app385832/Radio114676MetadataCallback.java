/*
 * Receives the result of a metadata lookup for one AudioItem and fills the activity's track-info
 * fields from the item's title and description and from the metadata. It then refreshes the views,
 * removes dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio114676MetadataCallback implements MetadataCallback {

    final Radio114676 activity;
    final AudioItem item;

    Radio114676MetadataCallback(Radio114676 activity, AudioItem outerItem) {
        super();
        this.activity = activity;
        item = outerItem;
    }

    @Override
    public final void onMetadata(TrackMetadata modelMetadata) {
        activity.removeDialog(3);
        activity.hideMetadataProgress();
        activity.trackInfoTitle = item.title;
        // A null result still opens the track-info dialog, with artist, album and year set to
        // empty strings instead of left at their previous values.
        if (modelMetadata != null) {
            activity.trackInfoArtist = modelMetadata.artist;
            activity.trackInfoAlbum = modelMetadata.album;
            activity.trackInfoYear = modelMetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoScroll();
        activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
