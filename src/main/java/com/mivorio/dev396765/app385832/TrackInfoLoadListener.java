/*
 * Passes loaded stream info on to Radio114678.showTrackInfo. On error it only records the response
 * text for codes -3 and -1.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoLoadListener implements ShoutcastInfoTask.LoadListener {
	final Radio114678 owner;
	final AudioItem item;

	TrackInfoLoadListener(final Radio114678 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		Radio114678.showTrackInfo(owner, item, info);
	}

	@Override
	public final void onError(final String response, final int responseCode) {
		if (responseCode == -3
				|| responseCode == -1) {
			owner.lastBadHtml = response;
		}
	}
}
