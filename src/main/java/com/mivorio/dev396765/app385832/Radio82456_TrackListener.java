/*
 * Passes successful track info to the held Radio82456's showTrackInfo; on error it keeps the
 * message only for codes -3 and -1 and ignores every other code.
 */
package com.mivorio.dev396765.app385832;

final class Radio82456_TrackListener implements TrackInfoLoader.TrackListener {
    final Radio82456 this$0;
    final AudioItem item;

    Radio82456_TrackListener(Radio82456 radio82456, AudioItem audioitem) {
        this$0 = radio82456;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            this$0.lastBadTrackHtml = s;
        }
    }
}
