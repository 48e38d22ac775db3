/*
 * Relays a ShoutcastInfoTask result for one track to its Radio71278: loaded stream info goes to
 * showTrackInfo, and error codes -3 and -1 keep the response in lastBadHtml.
 */
package com.mivorio.dev396765.app385832;

final class Radio71278$15 implements ShoutcastInfoTask.LoadListener {
    final Radio71278 outer;
    final AudioItem track;

    Radio71278$15(Radio71278 radio, AudioItem item) {
        this.outer = radio;
        this.track = item;
    }

    @Override
    public final void onError(String response, int code) {
        if(code == -3 || code == -1) {
            this.outer.lastBadHtml = response;
        }

    }

    @Override
    public final void onLoaded(StreamInfo info) {
        this.outer.showTrackInfo(this.track, info);
    }
}
