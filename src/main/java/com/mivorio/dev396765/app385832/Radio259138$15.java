/*
 * Passes downloader results for one AudioItem back to the Radio259138 activity: track info is
 * shown, and the message text of some errors is kept.
 */
package com.mivorio.dev396765.app385832;

final class Radio259138$15 implements Downloader.TrackListener {
    final Radio259138 outer;
    final AudioItem item;

    Radio259138$15(Radio259138 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 store the message; other codes are ignored.
        if (i == -3 || i == -1) {
            this.outer.lastBadHtml = str;
        }
    }
}
