/*
 * MetadataCallback tied to one Radio71344 and AudioItem that removes dialog 3, fills the radio's
 * track-info fields and shows dialog 2. Title and URL always come from the item, and the comment
 * is always cleared; artist, album and genre come from the metadata. The event is logged with the
 * MediaMetadata label.
 */
package com.mivorio.dev396765.app385832;

final class Radio71344$16 implements MetadataCallback {
    final Radio71344 radio;
    final AudioItem val$item;

    Radio71344$16(Radio71344 radio, AudioItem audioItem) {
        this.radio = radio;
        this.val$item = audioItem;
    }

    @Override // com.mivorio.dev396765.app385832.MetadataCallback
    public final void onMetadata(TrackMetadata metadata) {
        this.radio.removeDialog(3);
        Radio71344.access$5200(this.radio);
        this.radio.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and genre left blank.
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoGenre = metadata.genre;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoGenre = "";
        }
        this.radio.trackInfoComment = "";
        this.radio.trackInfoUrl = this.val$item.url;
        Radio71344.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio71344.access$5400(this.radio);
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
