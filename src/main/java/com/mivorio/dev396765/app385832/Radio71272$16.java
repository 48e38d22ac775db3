/*
 * Metadata callback for one track that fills the owner's track info fields, using empty artist,
 * album and year when no metadata arrived, then shows dialog 2 after removing dialog 3 and records
 * an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71272$16 implements MetadataCallback
{
	final Radio71272 owner;
	final AudioItem track;

	Radio71272$16(Radio71272 radio, AudioItem audioitem)
	{
		owner = radio;
		track = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		// Dialog 3 is removed and the fields are cleared before they are refilled, so no values
		// from an earlier track are left behind.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = track.title;
		if (trackmetadata != null)
		{
			owner.trackInfoArtist = trackmetadata.artist;
			owner.trackInfoAlbum = trackmetadata.album;
			owner.trackInfoYear = trackmetadata.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		// The views are refreshed and the dialog is prepared before showDialog, so the dialog
		// opens with the new values.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
