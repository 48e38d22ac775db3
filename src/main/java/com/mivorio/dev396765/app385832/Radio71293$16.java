/*
 * Handles metadata for one item by closing dialog 3, stopping the loading state and filling the
 * Radio71293 track-info fields from the item and metadata, with artist, album and year blank when
 * metadata is null. It then renders the fields, shows dialog 2 and logs a "MediaMetadata" event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71293$16 implements MetadataCallback {
Radio71293$16(final Radio71293 this$0, final AudioItem val$item) {
this.radio = this$0;
this.item = val$item;
}
final Radio71293 radio;
final AudioItem item;

@Override
public final void onMetadataLoaded(TrackMetadata metadata) {
radio.removeDialog(3);
radio.stopLoadingTrackInfo();
radio.trackInfoTitle = item.title;
if (metadata != null) {
radio.trackInfoArtist = metadata.artist;
radio.trackInfoAlbum = metadata.album;
radio.trackInfoYear = metadata.year;
} else {
radio.trackInfoArtist = "";
radio.trackInfoAlbum = "";
radio.trackInfoYear = "";
}
radio.trackInfoShoutcast = "";
radio.trackInfoDescription = item.description;
radio.renderTrackInfo();
radio.showingTrackInfo = true;
radio.updateButtons();
radio.showDialog(2);
Analytics.trackEvent("Radio", "Show Track Info",
"MediaMetadata");
}
}
