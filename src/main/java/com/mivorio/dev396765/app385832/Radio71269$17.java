/*
 * Shows dialog 2 for one AudioItem with only its title and description, leaving artist, album,
 * year and shoutcast blank, and logs the event as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class Radio71269$17
  implements Runnable
{
  final Radio71269 radio;
  
  final AudioItem item;
  
  Radio71269$17(Radio71269 paramRadio71269, AudioItem paramAudioItem)
  {
    this.radio = paramRadio71269;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    // Unlike Radio71269$16, prepareTrackInfoDialog runs here before the fields are filled in.
    this.radio.prepareTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
