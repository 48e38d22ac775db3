/*
 * Fills the track-info fields on Radio190596 for one AudioItem from the metadata result. Title and
 * description always come from the item, while artist, album and year come from the metadata. It
 * then refreshes the view, swaps dialog 3 for dialog 2 and logs the event.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoCallback
  implements MetadataCallback
{
  final AudioItem item;
  final Radio190596 radio;

  TrackInfoCallback(Radio190596 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with empty artist, album and year.
    if (metadata != null)
    {
      this.radio.trackInfoArtist = metadata.artist;
      this.radio.trackInfoAlbum = metadata.album;
      this.radio.trackInfoYear = metadata.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateNowPlaying();
    // The flag is set before updateControls, so the controls are redrawn in the track-info state.
    this.radio.showingTrackInfo = true;
    this.radio.updateControls();
    this.radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
