/*
 * Forwards fetched TrackInfo to owner.showTrackInfo with the stored item. For error codes -3 and
 * -1 it keeps the raw text in owner.lastBadHtml and ignores every other error.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoListener implements TrackInfoFetcher.TrackListener {

	final AudioItem item;
	final Radio71307 owner;
	
	TrackInfoListener(Radio71307 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo results) {
		owner.showTrackInfo(item, results);
	}

	@Override
	public final void onError(String raw_text, int error) {
		if ((error == -3) || (error == -1))  {
			owner.lastBadHtml = raw_text;
		}
	}

}
