/*
 * Passes a finished track-info lookup for one AudioItem to its Radio71265 owner, first storing the
 * item's URI in the owner's lastBadHtml when the result is the empty StreamInfo.
 */
package com.mivorio.dev396765.app385832;

final class Radio71265StreamLoadListener implements TrackInfoTask.Listener {
    final Radio71265 owner;
    final AudioItem item;
    Radio71265StreamLoadListener(Radio71265 radio, AudioItem item) {
        super();
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamInfo trackInfo) {
        // A failed lookup keeps the stream's URL in lastBadHtml.
        if(trackInfo == StreamInfo.empty()) {
            owner.lastBadHtml = this.item.uri;
        }
        owner.showTrackInfo(this.item, trackInfo);
    }
}
