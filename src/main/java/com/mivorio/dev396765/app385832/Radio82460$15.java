/*
 * Routes the result of a track-info request for one AudioItem back into Radio82460, handing the
 * info, the activity and the item to access$3100.
 */
package com.mivorio.dev396765.app385832;

final class Radio82460$15 implements TrackInfoFetcher.TrackListener
{
	final Radio82460 radio;
	final AudioItem item;

	Radio82460$15(Radio82460 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		Radio82460.access$3100(radio, item, ti);
	}

	@Override
	public final void onError(String details, int responseCode) {
		// Only codes -3 and -1 keep the error details in lastBadTrackInfoHtml; any other code is
		// ignored.
		if(responseCode == -3 ||
				responseCode == -1) {
			radio.lastBadTrackInfoHtml = details;
		}
	}
}
