/*
 * Passes track-info loader callbacks on to a Radio71270: status codes -3 and -1 store the message
 * as lastBadTrackHtml, and received info is shown for the bound item.
 */
package com.mivorio.dev396765.app385832;

final class MediaItemListener implements TrackInfoLoader.TrackListener {

	final Radio71270 radio;

	final AudioItem item;
	
	MediaItemListener(Radio71270 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStatus(String message, int code)
    {
		if(code == -3 || code == -1)
			radio.lastBadTrackHtml = message;
    }

	@Override
	public final void onTrackInfo(TrackInfo info)
    {
		radio.showTrackInfo(item, info);
    }
}
