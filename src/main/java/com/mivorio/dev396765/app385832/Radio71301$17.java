/*
 * Fallback used when track info cannot come from metadata. It closes dialog 3 and shows dialog 2
 * with only the item's title and description, leaving artist, album, year and shoutcast fields
 * blank. It then logs an analytics event. prepareTrackInfoDialog runs before the fields are filled
 * here.
 */
package com.mivorio.dev396765.app385832;

// class Radio71301.17
final class Radio71301$17 implements Runnable
{
	final Radio71301 owner;
	final AudioItem item;
	
	Radio71301$17(final Radio71301 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Radio71301.resetTrackInfo(owner);
		Radio71301.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio71301.refreshTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
