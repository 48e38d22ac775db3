/*
 * When metadata arrives for an AudioItem, closes dialog 3 and the preloader, fills the track
 * fields from the metadata or blanks them when it is null, then shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio114679$16
  implements TrackMetadataListener
{
  final Radio114679 radio;
  final AudioItem item;
  
  Radio114679$16(Radio114679 paramRadio1, AudioItem paramAudioItem)
  {
    radio = paramRadio1;
    item = paramAudioItem;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata paramMetadata)
  {
    radio.removeDialog(3);
    radio.hidePreloader();
    radio.trackTitle = item.title;
    if (paramMetadata != null)
    {
      radio.trackArtist = paramMetadata.artist;
      radio.trackAlbum = paramMetadata.album;
      radio.trackYear = paramMetadata.year;
    }
    else
    {
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }
    // Genre is blank in both cases, and the description always comes from the item.
    radio.trackGenre = "";
    radio.trackDescription = item.description;
    radio.updateTrackInfo();
    radio.showingTrackInfo = true;
    radio.resumeMCAfterTrackInfo();
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
