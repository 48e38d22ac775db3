/*
 * Metadata callback for one AudioItem that fills the outer Radio71338's track-info fields, then
 * shows dialog 2 after removing dialog 3. The title and description always come from the item, the
 * shoutcast field is always cleared, and the event is logged with the label MediaMetadata.
 */
package com.mivorio.dev396765.app385832;

final class Radio71338$16
	implements MetadataCallback
{

	final AudioItem item;
	final Radio71338 outer;

	@Override
	public final void onMetadataReady(TrackMetadata meta)
	{
		outer.removeDialog(3);
		Radio71338.access$5200(outer);
		outer.trackInfoTitle = item.title;
		// A null meta is allowed: artist, album and year then become empty strings, not null.
		if(meta != null)
		{
			outer.trackInfoArtist = meta.artist;
			outer.trackInfoAlbum = meta.album;
			outer.trackInfoYear = meta.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio71338.access$5000(outer);
		outer.showingTrackInfo = true;
		Radio71338.access$5400(outer);
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	Radio71338$16(Radio71338 this$0, AudioItem audioitem)
	{
		super();
		outer = this$0;
		item = audioitem;
	}
}
