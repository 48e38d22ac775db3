/*
 * Fallback for one AudioItem when metadata is unavailable: it removes dialog 3, shows dialog 2
 * with only the item's title and description, and logs an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class Radio71297$17
implements Runnable
{

    final Radio71297 radio;

    final AudioItem item;

    Radio71297$17(Radio71297 _radio, AudioItem _item)
    {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearInfoLoadingDialog();
        // Unlike the metadata callback, this prepares the dialog before setting the fields, and
        // refreshTrackInfo then applies them.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
