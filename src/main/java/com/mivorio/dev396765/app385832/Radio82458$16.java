/*
 * Shows track info once metadata for the captured item arrives. Title and description come from
 * the item, while artist, album and year come from the metadata, or are empty strings when it is
 * null. Dialog 3 is removed, dialog 2 is shown, and an analytics event is logged.
 */
package com.mivorio.dev396765.app385832;

final class Radio82458$16 implements MetadataListener {
	final Radio82458 radio;
	final AudioItem item;

	Radio82458$16(final Radio82458 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata info) {
		radio.removeDialog(3); 
		radio.clearTrackInfo();
		radio.trackInfoTitle =  item.title;
		if (info != null) {
			radio.trackInfoArtist =  info.artist;
			radio.trackInfoAlbum =  info.album;
			radio.trackInfoYear =  info.year;
		} else {
			radio.trackInfoArtist =  "";
			radio.trackInfoAlbum =  "";
			radio.trackInfoYear =  "";
		}
		radio.trackInfoShoutcast =  "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
			radio.showingTrackInfo = true;
		radio.prepareTrackInfo();
		radio.showDialog(2); //TODO: constant
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");		
	}
}
