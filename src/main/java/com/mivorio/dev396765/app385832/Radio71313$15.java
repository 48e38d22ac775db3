/*
 * Forwards loaded stream info for one item to the outer Radio71313; for errors it stores the
 * message in streamInfoError only when the status is -3 or -1, and ignores all other statuses.
 */
package com.mivorio.dev396765.app385832;

final class Radio71313$15 implements ShoutcastInfoTask.LoadListener {
	final Radio71313 outer;
	final AudioItem item;

	Radio71313$15(final Radio71313 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamInfo streamInfo) {
		this.outer.onStreamInfoLoaded(this.item, streamInfo);
	}

	@Override
	public final void onError(final String message, final int status) {
		if (status == -3 || status == -1) {
			this.outer.streamInfoError = message;
		}
	}
}
