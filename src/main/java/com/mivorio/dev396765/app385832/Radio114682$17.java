/*
 * Shows dialog 2 with the track-info fields for one track, filling only its title and description
 * and clearing the other fields. An analytics event is logged with an AssetFileDescriptor error
 * label.
 */
package com.mivorio.dev396765.app385832;

final class Radio114682$17 implements Runnable {
	
	final Radio114682 this$0;
	final AudioItem track;
	
	Radio114682$17(Radio114682 this$0, AudioItem track) {
		this.this$0 = this$0;
		this.track = track;
	}
	
	@Override
	public final void run() {		
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		// Unlike the metadata path, the dialog is prepared before the fields are set, and
		// showDialog(2) follows the view update.
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle       = track.title;
		this$0.trackInfoArtist      = "";
		this$0.trackInfoAlbum       = "";
		this$0.trackInfoYear        = "";
		this$0.trackInfoShoutcast   = "";
		this$0.trackInfoDescription = track.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
