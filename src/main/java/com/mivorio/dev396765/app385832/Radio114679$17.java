/*
 * Fallback that shows track info with only the item's title and description, blanks the other
 * fields, then shows dialog 2 and logs the event under an error label.
 */
package com.mivorio.dev396765.app385832;

final class Radio114679$17
  implements Runnable
{
  final Radio114679 radio;
  final AudioItem item;
  
  Radio114679$17(Radio114679 paramRadio1, AudioItem paramAudioItem)
  {
    radio = paramRadio1;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.hidePreloader();
    radio.resumeMCAfterTrackInfo();
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackGenre = "";
    radio.trackDescription = item.description;
    radio.updateTrackInfo();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
