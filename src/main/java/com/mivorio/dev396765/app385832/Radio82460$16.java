/*
 * Fills the activity's track-info fields from the item and the loaded metadata, then shows dialog
 * 2. It first removes dialog 3 and calls access$5200, and it calls access$5000 and access$5400
 * before the dialog appears. Afterward it records an analytics event labelled MediaMetadata.
 */
package com.mivorio.dev396765.app385832;

final class Radio82460$16 implements MetadataCallback
{
	final Radio82460 radio;
	final AudioItem item;

	Radio82460$16(Radio82460 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		radio.removeDialog(3);
		Radio82460.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year, so values left over from an earlier track
		// are not shown.
		if(metadata != null)
		{
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else 
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast =  "";
		radio.trackInfoDescription = item.description;
		Radio82460.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio82460.access$5400(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
