/*
 * Forwards fetched stream info for an item to the activity's showTrackInfo and keeps the HTML of
 * some errors.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoListener
	implements StreamInfoFetcher.TrackListener
{
	final Radio71333 outer;
	private final AudioItem item;
	
	TrackInfoListener(Radio71333 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(TrackInfo info) {
		Radio71333.showTrackInfo(outer, item, info);
	}
	
	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 store the HTML in lastInvalidHtml; any other code is ignored and no
		// dialog or toast follows.
		switch (code) {
			case -3:
			case -1:
				outer.lastInvalidHtml = html;
				break;
		}
	}
}
