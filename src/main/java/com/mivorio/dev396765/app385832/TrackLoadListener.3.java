/*
 * Listener that passes loaded stream info to the owner's simple track info dialog. On errors it
 * stores the returned HTML in the owner only for codes -3 and -1, and ignores other codes.
 */
package com.mivorio.dev396765.app385832;

final class TrackLoadListener implements StreamInfoLoader.LoadListener {
    final Radio71299 owner;
    final AudioItem item;

    TrackLoadListener(Radio71299 o, AudioItem i) {
        owner = o;
        item = i;
    }

    @Override
	public final void onLoaded(StreamInfo streamInfo) {
        owner.showSimpleTrackInfoDialog(item, streamInfo);
    }

    @Override
	public final void onError(String trackInfoHtml, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadTrackInfoHtml = trackInfoHtml;
        }
    }

}
