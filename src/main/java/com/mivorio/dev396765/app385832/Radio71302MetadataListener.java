package com.mivorio.dev396765.app385832;

final class Radio71302MetadataListener implements TrackInfoTask.Listener {
    final Radio71302 radio;
    final AudioItem item;

    Radio71302MetadataListener(Radio71302 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(StreamInfo mediaMetadata)
    {
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        // A failed lookup gives StreamInfo.empty(). Artist, album and year are then set to empty
        // strings, so values from an earlier track are not shown.
        if (mediaMetadata != StreamInfo.empty()) {
            radio.trackInfoArtist = mediaMetadata.artist;
            radio.trackInfoAlbum = mediaMetadata.album;
            radio.trackInfoYear = mediaMetadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.trackInfoScrollY = 0;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
