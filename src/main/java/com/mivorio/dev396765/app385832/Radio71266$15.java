/*
 * Handles the result of a ShoutcastInfoTask by showing the stream details for the captured item;
 * on failure code -1 or -3 it stores the failure text in lastBadTrackHtml and ignores other codes.
 */
package com.mivorio.dev396765.app385832;

final class Radio71266$15 implements ShoutcastInfoTask.LoadListener {

	Radio71266$15(Radio71266 radio71266, AudioItem audioitem) {
		outer = radio71266;
		item = audioitem;
	}

	@Override
	public final void onDetailsReady(StreamInfo streaminfo) {
		outer.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onFailed(String s, int i) {
		if (i == -3 || i == -1)
			outer.lastBadTrackHtml = s;
	}

	final Radio71266 outer;
	final AudioItem item;
}
