/*
 * Receives a ShoutcastInfoTask result for one item: stream info goes with the item to
 * Radio190592.access$3100, and error codes -3 and -1 record the URI in lastBadTrackHtml; other
 * codes are ignored.
 */
package com.mivorio.dev396765.app385832;

final class Radio190592$15 implements com.mivorio.dev396765.app385832.ShoutcastInfoTask.LoadListener {
	Radio190592$15(Radio190592 this$0, AudioItem item) {
		outer = this$0;
		this.item = item;
	}

	@Override
	public final void onStreamInfoLoaded(StreamInfo result) {
		Radio190592.access$3100(outer, item, result);
	}

	@Override
	public final void onError(String uriString, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadTrackHtml = uriString;
		}
	}

	private final Radio190592 outer;
	private final AudioItem item;
}
