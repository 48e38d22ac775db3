/*
 * Fills a Radio71279 screen's track-info fields from one track's metadata, then shows dialog 2 and
 * logs an analytics event. Dialog 3 is removed and shown track info is hidden first. Title and
 * description always come from the track, and null metadata leaves artist, album and year blank.
 */
package com.mivorio.dev396765.app385832;

final class Radio71279$16 implements MetadataCallback
{
	final Radio71279 radio;
	final AudioItem track;

	Radio71279$16(Radio71279 radio, AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		radio.removeDialog(3);
		Radio71279.hideTrackInfo(radio);
		radio.trackInfoTitle = track.title;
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
		radio.trackInfoDescription = track.description;
		Radio71279.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio71279.clearTrackInfoDialog(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
