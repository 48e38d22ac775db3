/*
 * Fallback for one AudioItem when metadata cannot be read. It removes dialog 3, fills the outer
 * track-info fields with the item's title and description and empty artist, album, year and
 * shoutcast values, and shows dialog 2. The event is logged with the label Error
 * (AssetFileDescriptor).
 */
package com.mivorio.dev396765.app385832;

final class Radio71338$17
	implements Runnable
{

	final AudioItem item;
	final Radio71338 outer;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Radio71338.access$5200(outer);
		// Unlike the metadata callback, access$5400 runs here before the fields are filled.
		Radio71338.access$5400(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio71338.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Radio71338$17(Radio71338 this$0, AudioItem audioitem)
	{
		super();
		outer = this$0;
		item = audioitem;
	}
}
