/*
 * Shows the track-info dialog for an item without any metadata: the title and description come
 * from the item and every other field is an empty string.
 */
package com.mivorio.dev396765.app385832;

final class Radio82457$17
  implements Runnable
{
  final Radio82457 activity;
  final AudioItem item;

  Radio82457$17(Radio82457 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Radio82457.clearTrackInfo(this.activity);
    // The view is updated right after clearing and before the new fields are set; only
    // prepareTrackInfoView runs after they are filled.
    Radio82457.updateTrackInfoView(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Radio82457.prepareTrackInfoView(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
