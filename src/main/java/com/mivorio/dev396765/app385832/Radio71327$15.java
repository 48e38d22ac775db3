/*
 * Relays a downloader's track callbacks for one audio item to the activity, passing track info on
 * together with that item.
 */
package com.mivorio.dev396765.app385832;

final class Radio71327$15 implements Downloader.TrackListener {
	final Radio71327 activity;
	final AudioItem item;

	Radio71327$15(final Radio71327 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		Radio71327.access$3100(activity, item, trackInfo);
	}

	@Override
	public final void onError(final String message, final int errorCode) {
		// Other error codes are dropped, leaving any earlier message in place.
		if (errorCode == -3 || errorCode == -1)
			activity.errorMessage = message;
	}
}
