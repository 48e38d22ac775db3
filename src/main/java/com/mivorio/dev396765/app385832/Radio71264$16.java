/*
 * Fills the radio's track-info fields for one item when media metadata arrives, then shows dialog
 * 2 and logs an analytics event. Dialog 3 is removed first. Title and description always come from
 * the item, while artist, album and year come from the metadata, or become empty strings when it
 * is null. showingTrackInfo is set before access$5400 and showDialog run.
 */
package com.mivorio.dev396765.app385832;

final class Radio71264$16 implements MetadataCallback {
	final Radio71264 radio;
	final AudioItem item;

	Radio71264$16(Radio71264 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		radio.removeDialog(3);
		Radio71264.access$5200(radio);
		radio.trackTitle = item.title;
		if (trackMetadata != null) {
			radio.trackArtist = trackMetadata.artist;
			radio.trackAlbum = trackMetadata.album;
			radio.trackYear = trackMetadata.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio71264.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio71264.access$5400(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
