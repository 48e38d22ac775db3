/*
 * Listens for one track-info request: a result goes with the item to Radio71288.access$3100, and
 * on an error the HTML is kept in radio.lastBadHtml only for status -3 or -1.
 */
package com.mivorio.dev396765.app385832;

final class Radio71288$15 implements TrackInfoFetcher.TrackListener {
    final Radio71288 radio;
    final AudioItem item;

    Radio71288$15(Radio71288 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	Radio71288.access$3100(radio, item, trackInfo);
    }

    @Override
    public final void onError(String html, int status) {
        if (status == -3
                || status == -1) {
            radio.lastBadHtml = html;
        }
    }
}
