package com.mivorio.dev396765.app385832;

final class Radio71303$15 implements Downloader.TrackListener {
    final Radio71303 activity;
    final AudioItem mItem;

    Radio71303$15(Radio71303 activity, AudioItem item) {
        this.activity = activity;
        mItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Radio71303.access$3100(activity, mItem, trackInfo);
    }

    @Override
    public final void onTrackError(String line, int errorNo) {
        // Only error codes -3 and -1 store the offending line; other codes are ignored.
        if (errorNo == -3 || errorNo == -1) {
            activity.lastBadTrackHtml = line;
        }
    }
}
