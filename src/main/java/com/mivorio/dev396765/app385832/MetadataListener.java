/*
 * Callback that puts one audio item's metadata into the outer Radio190605's track fields and shows
 * dialog 2. Title and description always come from the item, and comment is always cleared.
 */
package com.mivorio.dev396765.app385832;

final class MetadataListener implements MetadataCallback {
    final AudioItem item;
    final Radio190605 outer;

    MetadataListener(Radio190605 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
    	outer.removeDialog(3);
    	outer.finishTrackInfoRequest();
    	outer.trackTitle = this.item.title;
        // A null result blanks artist, album and genre, so values from an earlier track never
        // remain on screen.
        if (metadata != null) {
            outer.trackArtist = metadata.artist;
            outer.trackAlbum = metadata.album;
            outer.trackGenre = metadata.genre;
        } else {
    	outer.trackArtist = "";
    	outer.trackAlbum = "";
    	outer.trackGenre = "";
        }

    	outer.trackComment = "";
    	outer.trackDescription = this.item.description;
    	outer.updateTrackInfoDialog();
    	outer.showingTrackInfo = true;
    	outer.prepareTrackInfoDialog();
    	outer.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info","MediaMetadata");
    }
}
