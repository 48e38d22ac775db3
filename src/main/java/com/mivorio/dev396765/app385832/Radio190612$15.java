/*
 * Track listener bound to an activity and one audio item: it passes track info to the activity to
 * display, and on errors coded -3 or -1 stores the HTML in lastBadHtml.
 */
package com.mivorio.dev396765.app385832;

final class Radio190612$15 implements Downloader.TrackListener {
    final /* synthetic */ Radio190612 radio;
    final /* synthetic */ AudioItem item;
    Radio190612$15(Radio190612 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int bytes) {
        if (bytes != -3 && bytes != -1) {
            return;
        }

        radio.lastBadHtml = html;
    }
}
