/*
 * Relays track lookups for one AudioItem from a Downloader to the Radio71328 activity: track info
 * goes to showTrackInfo, and the page from errors with reason -3 or -1 is kept in
 * lastBadTrackHtml.
 */
package com.mivorio.dev396765.app385832;

final class Radio71328$15 implements Downloader.TrackListener {
    final Radio71328 activity;
    final AudioItem audioItem;

    Radio71328$15(Radio71328 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.showTrackInfo(audioItem, trackInfo);
    }

    @Override
    public final void onError(String trackHtml, int reason) {
        // Remember the page for these error reasons
        if (reason == -3 || reason == -1) {
            activity.lastBadTrackHtml = trackHtml;
        }
    }
}
