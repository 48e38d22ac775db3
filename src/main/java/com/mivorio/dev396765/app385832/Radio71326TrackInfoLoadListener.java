package com.mivorio.dev396765.app385832;

// From Radio71326
final class Radio71326TrackInfoLoadListener implements TrackInfoTask.Listener {
    final Radio71326 owner;
    final AudioItem item;

    Radio71326TrackInfoLoadListener(Radio71326 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final StreamInfo info) {
        // A lookup that found nothing records the URL, so the next request for it skips the lookup.
        if (info == StreamInfo.empty()) {
            owner.lastBadHtml = item.uri;
        }
        owner.showTrackInfo(item, info);
    }
}
