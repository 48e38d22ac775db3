/*
 * Listener given to ShoutcastInfoTask for one AudioItem: it passes the track info to
 * Radio71259.showTrackInfo together with that item, and for error code -3 or -1 it keeps the
 * message string in lastBadHtml, while other codes are ignored.
 */
package com.mivorio.dev396765.app385832;

final class Radio71259$15 implements ShoutcastInfoTask.LoadListener {
    final com.mivorio.dev396765.app385832.Radio71259 radio;
    final com.mivorio.dev396765.app385832.AudioItem item;

    Radio71259$15(com.mivorio.dev396765.app385832.Radio71259 radio, com.mivorio.dev396765.app385832.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamInfo layer) {
        radio.showTrackInfo(item, layer);
    }

    @Override
    public final void onPlayerError(String s, int code) {
        if (code == -3 || code == -1) {
            radio.lastBadHtml = s;
        }
    }
}
