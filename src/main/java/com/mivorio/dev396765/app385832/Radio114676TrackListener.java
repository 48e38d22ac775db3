/*
 * Listens for a download result for one AudioItem and passes any parsed track info to the
 * activity's showTrackInfo.
 */
package com.mivorio.dev396765.app385832;

final class Radio114676TrackListener implements Downloader.TrackListener {

    final Radio114676 activity;
    final AudioItem item;

    Radio114676TrackListener(Radio114676 activity, AudioItem outerItem) {
        super();
        this.activity = activity;
        item = outerItem;
    }

    @Override
    public final void onResult(String s, int statusCode) {
        // Only status codes -3 and -1 keep the raw response text in lastBadHtml; any other code
        // leaves it unchanged.
        if (statusCode == -3 || statusCode == -1) {
            activity.lastBadHtml = s;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.showTrackInfo(item, trackinfo);
    }
}
