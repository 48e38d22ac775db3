package com.mivorio.dev396765.app385832;

/**
 * Fills the owner's track info fields for one item from media metadata, then shows dialog 2 and
 * logs the event.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
    final Radio71265 owner;
    final AudioItem item;
    TrackInfoMetadataCallback(Radio71265 radio, AudioItem item) {
        super();
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        Radio71265.access$5200(owner);
        owner.trackInfoTitle = this.item.title;
        if(metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Radio71265.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio71265.access$5400(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
