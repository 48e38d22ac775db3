/*
 * Fills the owning Radio114682's track-info fields for one track and shows dialog 2. Title and
 * description come from the track, and artist, album and year come from the metadata or become
 * empty strings when it is null.
 */
package com.mivorio.dev396765.app385832;

final class Radio114682$16 implements MetadataCallback {
	
	final Radio114682 this$0;
	final AudioItem track;
	
	Radio114682$16(Radio114682 this$0, AudioItem track) {
		this.this$0 = this$0;
		this.track = track;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Reset the track information dialog details.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		
		this$0.trackInfoTitle = track.title;
		if (metadata != null) {
			this$0.trackInfoArtist 	 = metadata.artist;
			this$0.trackInfoAlbum 		 = metadata.album;
			this$0.trackInfoYear 		 = metadata.year;
		}
		else {
			this$0.trackInfoArtist 	 = "";
			this$0.trackInfoAlbum 		 = "";
			this$0.trackInfoYear 		 = "";
		}
		// The shoutcast field is always cleared, since this path has no stream data.
		this$0.trackInfoShoutcast   = "";
		this$0.trackInfoDescription = track.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;

		// The views are updated and the dialog prepared before showDialog(2), and the analytics
		// event records the MediaMetadata source.
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
