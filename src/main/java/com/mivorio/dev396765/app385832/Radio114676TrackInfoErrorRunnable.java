/*
 * Opens the track-info dialog for one AudioItem when no metadata is available. It shows only the
 * item's title and description, clears every other field to an empty string, and logs the error
 * case to analytics.
 */
package com.mivorio.dev396765.app385832;

final class Radio114676TrackInfoErrorRunnable implements Runnable {

    final Radio114676 activity;
    final AudioItem item;

    Radio114676TrackInfoErrorRunnable(Radio114676 radio114676, AudioItem audioitem) {
        super();
        activity = radio114676;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideMetadataProgress();
        // The scroll position is reset and the fields are cleared before refreshTrackInfoViews, so
        // no values from the previously shown track remain.
        activity.resetTrackInfoScroll();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
