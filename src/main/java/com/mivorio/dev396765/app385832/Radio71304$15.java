/*
 * Listens for a ShoutcastInfoTask result for one audio item of a Radio71304. A resolved stream is
 * passed to Radio71304.access$3100 with that item, and the message of certain errors is kept in
 * lastBadHtml.
 */
package com.mivorio.dev396765.app385832;

final class Radio71304$15 implements ShoutcastInfoTask.LoadListener {
    final Radio71304 radio;
    final com.mivorio.dev396765.app385832.AudioItem item;
    
    Radio71304$15(Radio71304 radio, com.mivorio.dev396765.app385832.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(StreamInfo streamInfo) {
        Radio71304.access$3100(radio, item, streamInfo);
    }

    @Override
    public final void onPlaybackError(String message, int code) {
        // only error codes -3 and -1 are remembered
        if (code == -3 || code == -1) {
            radio.lastBadHtml = message;
        }
    }
}
