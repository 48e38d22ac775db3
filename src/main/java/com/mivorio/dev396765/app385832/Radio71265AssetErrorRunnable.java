/*
 * On run, closes dialog 3, fills the owner's track-info fields with only the item's title and
 * description, clears the other fields, shows dialog 2 and logs an analytics event for the asset
 * error path.
 */
package com.mivorio.dev396765.app385832;

final class Radio71265AssetErrorRunnable implements Runnable {
    final Radio71265 owner;
    final AudioItem item;
    Radio71265AssetErrorRunnable(Radio71265 radio, AudioItem item) {
        super();
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
