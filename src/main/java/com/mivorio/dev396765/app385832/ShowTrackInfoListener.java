/*
 * Passes the result of a stream-info load for one item to the radio: success shows that item's
 * track info, while error codes -3 and -1 keep the error string in lastBadHtml and others are
 * dropped.
 */
package com.mivorio.dev396765.app385832;

final class ShowTrackInfoListener implements StreamInfoLoader.LoadListener {
    final Radio71292 radio;

    final AudioItem item;

    ShowTrackInfoListener(Radio71292 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String str, int i) {
        if ((i == -3) || (i == -1))
            radio.lastBadHtml = str;
    }
}
