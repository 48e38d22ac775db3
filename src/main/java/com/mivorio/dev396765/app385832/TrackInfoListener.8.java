/*
 * Passes downloaded track info, with its item, to the outer activity. For error codes -3 and -1 it
 * stores the returned HTML there; other codes are ignored.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoListener implements Downloader.TrackListener {
	final Radio71319 outer;
	final AudioItem item;
	
	TrackInfoListener(Radio71319 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {

		outer.onTrackInfoReceived(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			outer.lastBadHtml = html;		
			break;
		}
	}

}
