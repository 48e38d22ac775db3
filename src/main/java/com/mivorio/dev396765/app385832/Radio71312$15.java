/*
 * Listener for one AudioItem's ShoutcastInfoTask: on success it hands the stream info to
 * Radio71312.showTrackInfo, and on error codes -3 or -1 it stores the response body in the
 * activity's lastBadHtml.
 */
package com.mivorio.dev396765.app385832;

final class Radio71312$15 implements ShoutcastInfoTask.LoadListener {
	final Radio71312 outer;
	final AudioItem item;

	Radio71312$15(Radio71312 arg0, AudioItem arg1) {
		outer = arg0;
		item = arg1;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		Radio71312.showTrackInfo(outer, item, info);
	}

	@Override
	public final void onError(String content, int code) {
		if (code == -3 || code == -1)
			outer.lastBadHtml = content;
	}
}
