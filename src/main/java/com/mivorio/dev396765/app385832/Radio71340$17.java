/*
 * Shows the track-info dialog for one audio item with only its title and description, sets artist,
 * album, year and shoutcast to empty strings, and logs an analytics event labelled for the
 * asset-file-descriptor error case.
 */
package com.mivorio.dev396765.app385832;

final class Radio71340$17
  implements Runnable
{
  private final Radio71340 radio;
  private final AudioItem item;

  Radio71340$17(Radio71340 paramRadio, AudioItem paramAudioItem)
  {
    this.radio = paramRadio;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.showTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfo();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
