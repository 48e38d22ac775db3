/*
 * Receives the result of a track info fetch for one audio item and hands it on to Radio71315 with
 * that item; on error it keeps the response text only for codes -3 and -1.
 */
package com.mivorio.dev396765.app385832;

final class Radio71315$15 implements TrackInfoFetcher.TrackListener {
    final AudioItem val$audioItem;
    final Radio71315 this$0;

    Radio71315$15(Radio71315 radio71315, AudioItem audioItem) {
        this.this$0 = radio71315;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Radio71315.access$3100(this.this$0, this.val$audioItem, trackInfo);
    }

    @Override
    public final void onError(String response, int error) {
        if (error == -3 || error == -1) {
            this.this$0.lastBadTrackHtml = response;
        }
    }
}
