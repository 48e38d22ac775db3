/*
 * Receives optional TrackMetadata for an AudioItem and shows it in the Radio71273 track-info
 * dialog. A null result still opens the dialog, with title and description from the item and
 * artist, album and year blanked, as ErrorInfoRunnable does.
 */
package com.mivorio.dev396765.app385832;

final class MetadataInfoCallback implements MetadataCallback {

    final Radio71273 radio;
    final AudioItem item;
    
    MetadataInfoCallback(Radio71273 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata meta) {
        radio.removeDialog(3);
        Radio71273.clearTrackInfo(radio);
        radio.trackTitle = item.title;
        // Only artist, album and year come from the metadata; the shoutcast field is cleared
        // either way.
        if (meta != null) {
            radio.trackArtist = meta.artist;
            radio.trackAlbum = meta.album;
            radio.trackYear = meta.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio71273.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the fields and views are updated, whereas
        // ErrorInfoRunnable calls it before setting them.
        Radio71273.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info",
                "MediaMetadata");
    }

}
