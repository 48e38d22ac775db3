/*
 * Fallback for one audio item when its track info cannot be read: shows dialog 2 with only the
 * item's title and description, and logs an error event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71280$17 implements Runnable {
    final Radio71280 owner;
    final AudioItem item;

    Radio71280$17(Radio71280 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio71280.access$5200(this.owner);
        Radio71280.access$5400(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, genre and details are reset to empty strings so nothing from a previously
        // shown track remains.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoDetails = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio71280.access$5000(this.owner);
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
