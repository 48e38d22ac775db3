package com.mivorio.dev396765.app385832;

final class Radio71303StreamInfoListener implements TrackInfoTask.Listener {
    final Radio71303 activity;
    final AudioItem mItem;

    Radio71303StreamInfoListener(Radio71303 activity, AudioItem item) {
        this.activity = activity;
        mItem = item;
    }

    @Override
    public final void onTrackInfo(StreamInfo trackInfo) {
        // A failed lookup (StreamInfo.empty()) stores the stream's URL as the last bad one.
        if (trackInfo == StreamInfo.empty()) {
            activity.lastBadTrackHtml = mItem.uri;
        }
        activity.showTrackInfo(mItem, trackInfo);
    }
}
