/*
 * Fills the activity's track-info fields from a metadata result and shows the track-info dialog.
 * The title and description always come from the item, while artist, album and year come from the
 * metadata, or are empty strings when it is null. The shoutcast field is always cleared.
 */
package com.mivorio.dev396765.app385832;

final class Radio82457$16
  implements MetadataCallback
{
  final Radio82457 activity;
  final AudioItem item;

  Radio82457$16(Radio82457 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    Radio82457.clearTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (metadata != null)
    {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The view is prepared, the showing flag is set and the view is updated from the new fields
    // before dialog 2 opens.
    Radio82457.prepareTrackInfoView(this.activity);
    this.activity.showingTrackInfo = true;
    Radio82457.updateTrackInfoView(this.activity);
    this.activity.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
