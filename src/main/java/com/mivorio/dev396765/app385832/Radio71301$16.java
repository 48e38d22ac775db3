/*
 * Metadata callback for one item. It closes dialog 3 and resets the owner's track-info fields. It
 * fills the title and description from the item, and artist, album and year from the metadata,
 * blanking them when the metadata is null. Then it refreshes and prepares the dialog, shows dialog
 * 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

// class Radio71301.16
final class Radio71301$16 implements MetadataCallback
{
	final Radio71301 owner;
	final AudioItem item;
	
	Radio71301$16(final Radio71301 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		owner.removeDialog(3);
		Radio71301.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio71301.refreshTrackInfo(owner);
		owner.showingTrackInfo = true;
		Radio71301.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
