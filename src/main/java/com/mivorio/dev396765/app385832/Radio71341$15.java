/*
 * Listener that passes stream info to the activity for display. On error it keeps the response
 * html on the activity only for codes -3 and -1, and ignores every other code.
 */
package com.mivorio.dev396765.app385832;

final class Radio71341$15 implements ShoutcastInfoTask.LoadListener {
	final Radio71341 activity;
	final AudioItem audioItem;

	Radio71341$15(final Radio71341 radio71341, final AudioItem audioItem) {
		this.activity = radio71341;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.activity.showTrackInfo(this.audioItem, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		default:
			break;
		case -3:
		case -1:
			// Only these error codes keep the response
			this.activity.lastBadHtml = html;
			return;
		case 0:
		case 1:
		case 2:
			return;
		}
	}
}
