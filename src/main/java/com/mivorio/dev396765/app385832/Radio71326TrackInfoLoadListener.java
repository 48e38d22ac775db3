package com.mivorio.dev396765.app385832;

// From Radio71326
final class TrackInfoLoadListener implements LoadListener {
    final Radio71326 owner;
    final AudioItem item;

    TrackInfoLoadListener(Radio71326 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String url, final int response) {
        // Only response codes -3 and -1 record the URL; all other error codes are ignored.
        if ((response == -3) || (response == -1)) {
            owner.lastBadHtml = url;
        }
    }
}
