/*
 * Receives the result of a Shoutcast info lookup for one audio item. Stream info is passed to the
 * activity for display, and the returned HTML is kept on the activity for error codes -3 and -1.
 */
package com.mivorio.dev396765.app385832;

final class Radio71317$15 implements ShoutcastInfoTask.LoadListener {
    final /* synthetic */ Radio71317 radio;
    final /* synthetic */ AudioItem item;

    Radio71317$15(Radio71317 this$0, AudioItem audioItem) {
        this.radio = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String parsedHtml, int errCode) {
        // Any other error code leaves lastBadTrackInfoHtml as it was.
        if (errCode == -3) {
            this.radio.lastBadTrackInfoHtml = parsedHtml;
        } else if (errCode == -1) {
            this.radio.lastBadTrackInfoHtml = parsedHtml;
        }
    }
}
