/*
 * Runnable that shows track info for one item using only its title and description. It blanks
 * artist, album, year and shoutcast, opens dialog 2 and logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class Radio190593$17 implements Runnable
{
	final Radio190593 this$0;

	final AudioItem val$item;

	Radio190593$17(Radio190593 radio190593, AudioItem audioitem)
	{
		this$0 = radio190593;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Radio190593.access$5200(this$0);
		Radio190593.access$5400(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio190593.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
