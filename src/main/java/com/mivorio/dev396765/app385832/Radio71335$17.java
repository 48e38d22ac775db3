/*
 * Fallback that shows the track-info dialog with only the captured item's title and description,
 * blanks the artist, album, year and Shoutcast fields, and logs the event as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class Radio71335$17 implements Runnable
{    
  final Radio71335 radio;
  final AudioItem item;
  
  Radio71335$17(Radio71335 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    
    Radio71335.access$5200(radio);
    
    // Unlike the metadata callback, this calls access$5400 before the fields are filled.
    Radio71335.access$5400(radio);
    

    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio71335.access$5000(radio);
    
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
