/*
 * Listens for track results for one audio item, passing track info to the Radio190594 instance
 * with updateTrackInfo and keeping the message of any error with code -3 or -1 in its lastBadHtml
 * field.
 */
package com.mivorio.dev396765.app385832;

final class Radio190594$15 implements Downloader.TrackListener {
    final Radio190594 radio;
    final AudioItem item;

    Radio190594$15(Radio190594 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.updateTrackInfo(item, info);
    }

    @Override
    public final void onError (String error, int code) {
        if (code == -3 || code == -1) {
            radio.lastBadHtml = error;
        }
    }
}
