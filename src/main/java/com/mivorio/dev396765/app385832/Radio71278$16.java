/*
 * Fills a Radio71278's track info from media metadata for one track, then shows dialog 2 and logs
 * the event. The title and description always come from the track, and the shoutcast field is
 * blanked.
 */
package com.mivorio.dev396765.app385832;

final class Radio71278$16 implements MetadataCallback {
    final Radio71278 outer;
    final AudioItem track;

    Radio71278$16(Radio71278 radio, AudioItem item) {
        this.outer = radio;
        this.track = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.outer.removeDialog(3);
        Radio71278.clearTrackInfoState(this.outer);
        this.outer.trackInfoTitle = this.track.title;
        // With no metadata, artist, album and year become empty strings rather than null, so the
        // refreshed views show blanks.
        if(metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.track.description;
        // Every field is set before the views are refreshed and showDialog(2) runs, so the dialog
        // opens with this track's values.
        Radio71278.refreshTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        Radio71278.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
