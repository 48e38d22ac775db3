/*
 * Runnable that, when run, closes dialog 3 and clears the pending request on the Radio71337
 * activity. It then fills the track-info fields from the item's title and description, blanks the
 * other fields, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class AssetErrorAction implements java.lang.Runnable
{
	final Radio71337 radio;
	final AudioItem item;

	AssetErrorAction(Radio71337 act, AudioItem trackItem)
	{
		this.radio = act;
		this.item = trackItem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearPendingRequest();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
