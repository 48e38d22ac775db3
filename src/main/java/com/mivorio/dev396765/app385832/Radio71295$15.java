/*
 * Listener for ShoutcastInfoTask bound to one audio item: success shows that item's track info;
 * error codes -3 and -1 store the message in lastBadPage.
 */
package com.mivorio.dev396765.app385832;

final class Radio71295$15 implements ShoutcastInfoTask.LoadListener {
	final Radio71295 radio;
	final AudioItem item;
	
	Radio71295$15(Radio71295 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
    public final void onError(String message, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			radio.lastBadPage = message;
		}
	}

}
