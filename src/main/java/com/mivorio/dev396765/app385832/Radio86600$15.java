/*
 * A TrackLoader listener tied to one Radio86600 and one AudioItem: it keeps the returned html for
 * two result codes and passes track info on together with the item.
 */
package com.mivorio.dev396765.app385832;

final class Radio86600$15 implements TrackLoader.TrackListener {
	final Radio86600 r8600;
	final AudioItem item0;
	
	Radio86600$15(Radio86600 r8600, AudioItem item0) {
		this.r8600 = r8600;
		this.item0 = item0;
	}
	
	@Override
	public final void onResult(String html0, int resultCode0) {
		// Only codes -3 and -1 store the html; every other code is ignored.
		if (resultCode0 == -3
				|| resultCode0 == -1) {
			r8600.lastBadTrackHtml = html0;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo0) {
		// Passes along the item captured when the listener was made.
		Radio86600.access$3100(r8600, item0, trackInfo0);
	}
}
