/*
 * Runnable for one AudioItem that fills the same trackInfo fields as the metadata callback, but
 * only the title and description come from the item and every other field is left blank. It then
 * opens dialog 2 and logs an event labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class Radio71329$17
  implements Runnable
{
  final Radio71329 radio;
  final AudioItem item;

  Radio71329$17(Radio71329 paramRadio71329, AudioItem paramAudioItem)
  {
    this.radio = paramRadio71329;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio71329.access$5200(this.radio);
    // Unlike the metadata callback, access$5400 runs here before the fields are assigned.
    Radio71329.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio71329.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
