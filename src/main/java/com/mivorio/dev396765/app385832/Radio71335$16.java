/*
 * Callback run when track metadata arrives: it dismisses dialog 3, fills the radio's track-info
 * fields from the captured item and the metadata, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71335$16 implements MetadataCallback
{    
  final Radio71335 radio;
  final AudioItem item;
  
  Radio71335$16(Radio71335 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata track) {

    radio.removeDialog(3);
    
    Radio71335.access$5200(radio);
    
    radio.trackInfoTitle = item.title;
    
    // Without metadata, artist, album and year are set to empty strings, so no values from an
    // earlier track remain.
    if (track != null)
    {
      radio.trackInfoArtist = track.artist;
      radio.trackInfoAlbum = track.album;
      radio.trackInfoYear = track.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio71335.access$5000(radio);
    

    radio.showingTrackInfo = true;
    Radio71335.access$5400(radio);
    radio.showDialog(2);
    
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
