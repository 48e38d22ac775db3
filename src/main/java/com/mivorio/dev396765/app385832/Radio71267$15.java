/*
 * Track listener tied to one AudioItem: track info is passed with that item to
 * Radio71267.handleTrackInfo, and for response codes -3 and -1 the response text is kept in
 * lastBadHtml.
 */
package com.mivorio.dev396765.app385832;

final class Radio71267$15 implements Downloader.TrackListener {
    final /* synthetic */ Radio71267 this$0;
    final /* synthetic */ AudioItem item;

    Radio71267$15(Radio71267 this$0, AudioItem item) {
        this.this$0= this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo track) {
        this.this$0.handleTrackInfo(this.item, track);
    }

    @Override
    public final void onResponse(String responseText, int responseCode) {
        switch (responseCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = responseText;
                return;
            // Any other code leaves the previously stored lastBadHtml unchanged.
            default:
                return;
        }
    }
}
