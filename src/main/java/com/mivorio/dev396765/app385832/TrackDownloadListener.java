package com.mivorio.dev396765.app385832;

/**
 * Passes track info for one item to its Radio71265 owner.
 */
final class TrackDownloadListener implements Downloader.TrackListener {
    final Radio71265 owner;
    final AudioItem item;
    TrackDownloadListener(Radio71265 radio, AudioItem item) {
        super();
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Radio71265.access$3100(owner, this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml. Any other error is dropped.
        if(code == -3 || code == -1) {
            owner.lastBadHtml = html;
        }

    }
}
