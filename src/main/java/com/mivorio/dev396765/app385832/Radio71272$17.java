/*
 * Runnable for one track that shows the track info dialog with only the track's title and
 * description, leaving every metadata field empty, and logs the analytics event for the error
 * case.
 */
package com.mivorio.dev396765.app385832;

final class Radio71272$17
	implements Runnable
{

	final Radio71272 owner;
	final AudioItem track;

	Radio71272$17(Radio71272 radio, AudioItem audioitem)
	{
		owner = radio;
		track = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Unlike the metadata callback, this prepares the dialog before the fields are set;
		// refreshTrackInfoViews then pushes the new values into the views.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
