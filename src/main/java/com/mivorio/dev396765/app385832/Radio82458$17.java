/*
 * Shows track info for the captured item using only its title and description, with artist, album,
 * year and shoutcast left empty. It removes dialog 3, shows dialog 2 and logs an analytics event
 * labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class Radio82458$17 implements Runnable {
	final Radio82458 radio;
	final AudioItem item;

	Radio82458$17(final Radio82458 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3); 
		radio.clearTrackInfo();
		radio.prepareTrackInfo();
		radio.trackInfoTitle =  item.title;
		radio.trackInfoArtist =  "";
		radio.trackInfoAlbum =  "";
		radio.trackInfoYear =  "";
		radio.trackInfoShoutcast =  "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
			radio.showingTrackInfo = true;
		radio.showDialog(2); //TODO: constant
				Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");		
	}
}
