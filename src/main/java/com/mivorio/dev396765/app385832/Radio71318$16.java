/*
 * Handles the metadata result for one audio item. It closes the progress dialog, fills the radio's
 * track-info fields from the metadata, builds and shows the track-info dialog, and logs an
 * analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71318$16 implements MetadataCallback {
    final Radio71318 radio;
    final AudioItem item;

    Radio71318$16(final Radio71318 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata metadata)
    {
        // dialog 3: progress, dialog 2: track info
        radio.removeDialog(3);
        radio.finishTrackInfoRequest();
        radio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year blank instead of null.
        if (metadata != null)
        {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // This path never has Shoutcast text.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.buildTrackInfoText();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoState();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info",
                "MediaMetadata");
    }
}
