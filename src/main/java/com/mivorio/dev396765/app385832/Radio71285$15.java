/*
 * Listener tied to a Radio71285 and an AudioItem: loaded track info goes with the item to
 * Radio71285.access$3100, and for error codes -3 or -1 the url is kept in lastBadTrackInfoHtml.
 */
package com.mivorio.dev396765.app385832;

import com.mivorio.dev396765.app385832.Downloader.TrackListener;

final class Radio71285$15 implements TrackListener {
    final Radio71285 radio;
    final AudioItem item;

    Radio71285$15(Radio71285 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        Radio71285.access$3100(radio, item, trackInfo);
    }

    @Override
    public final void onTrackInfoError(String url, int error) {
        // Any other error code leaves lastBadTrackInfoHtml unchanged.
        if (error == -3 || error == -1) {
            radio.lastBadTrackInfoHtml = url;
        }
    }
}
