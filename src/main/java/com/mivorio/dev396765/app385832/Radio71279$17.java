/*
 * Runnable that shows a Radio71279 track-info dialog with only the track's title and description,
 * blanking the other fields. It clears the dialog before filling the fields and logs its own
 * analytics label.
 */
package com.mivorio.dev396765.app385832;

final class Radio71279$17
	implements Runnable
{
	final Radio71279 radio;
	final AudioItem track;

	Radio71279$17(Radio71279 radio, AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio71279.hideTrackInfo(radio);
		Radio71279.clearTrackInfoDialog(radio);
		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		Radio71279.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
