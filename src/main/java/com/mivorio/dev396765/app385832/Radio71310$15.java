/*
 * Receives the result of a stream info lookup for one item: on success it asks the radio screen to
 * show that item's track info, and on error codes -3 or -1 it keeps the error text in lastBadHtml.
 */
package com.mivorio.dev396765.app385832;

final class Radio71310$15 implements ShoutcastInfoTask.LoadListener {
	final Radio71310 radio;
    final AudioItem val$item;

    Radio71310$15(Radio71310 radio, AudioItem item) {
        this.radio = radio;
        this.val$item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamInfo info) {
        this.radio.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onLoadError(String error, int progressWhereError) {
        if (progressWhereError == -3 || progressWhereError == -1) {
            this.radio.lastBadHtml = error;
        }

    }
}
