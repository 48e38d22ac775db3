/*
 * Stream-info listener that passes loaded stream info to the outer Radio190603 along with the
 * audio item.
 */
package com.mivorio.dev396765.app385832;

    final class TrackInfoStreamListener
	implements ShoutcastInfoTask.LoadListener {

    final AudioItem item;

    TrackInfoStreamListener(Radio190603 radio, AudioItem audioItem) {
        super();
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onStreamInfoLoaded(StreamInfo streamInfo) {
        outer.handleLoadedStreamInfo(item, streamInfo);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only statuses -3 and -1 keep the accompanying string in outer.lastBadHtml; other
        // statuses are ignored.
        if (   (i == -3)
            || (i == -1)) {
            outer.lastBadHtml = s;
        }
    }

    final Radio190603 outer;
}
