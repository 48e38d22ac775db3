/*
 * Metadata callback for one item: it removes dialog 3, fills the Radio190593 track-info fields
 * from the item and the metadata, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio190593$16 implements MetadataCallback
{
	final Radio190593 this$0;

	final AudioItem val$item;

	Radio190593$16(Radio190593 radio190593, AudioItem audioitem)
	{
		this$0 = radio190593;
		val$item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		this$0.removeDialog(3);
		Radio190593.access$5200(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (trackmetadata != null)
		{
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
		}
		else
		{
			// Null metadata sets artist, album and year to empty strings, so no values from an
			// earlier item carry over.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio190593.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio190593.access$5400(this$0);
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
