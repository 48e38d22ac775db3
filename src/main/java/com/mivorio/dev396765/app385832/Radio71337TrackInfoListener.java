/*
 * Called when track info arrives: it closes dialog 3 and clears the pending request. It then fills
 * the activity's track-info fields from the item's title and description and takes artist, album
 * and year from the metadata, blank when it is null. Finally it prepares and shows dialog 2 and
 * logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71337TrackInfoListener implements TrackInfoTask.Listener
{
	final Radio71337 radio;
	final AudioItem item;

	Radio71337TrackInfoListener(Radio71337 act, AudioItem trackItem)
	{
		this.radio = act;
		this.item = trackItem;
	}

	@Override
	public final void onTrackInfo(StreamInfo metadata)
	{	
		radio.removeDialog(3);
		radio.clearPendingRequest();
		radio.trackInfoTitle = item.title;
		if (metadata != null)
		{
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";		
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
