/*
 * Metadata callback for one AudioItem that fills the track-info fields of Radio71305, removes
 * dialog 3 and then shows dialog 2. Title and description always come from the item, while artist,
 * album and year come from the metadata, or are blank when it is null. The Shoutcast field is
 * always cleared, and the event is logged with the MediaMetadata label.
 */
package com.mivorio.dev396765.app385832;

final class Radio71305$16 implements MetadataCallback {
    final Radio71305 radio;
    final AudioItem item;

    Radio71305$16(Radio71305 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        radio.removeDialog(3);
        Radio71305.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            radio.trackInfoArtist = trackMetadata.artist;
            radio.trackInfoAlbum = trackMetadata.album;
            radio.trackInfoYear = trackMetadata.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio71305.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio71305.access$5400(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
