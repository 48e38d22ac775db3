/*
 * Shows the track-info dialog for an AudioItem with only its title and description filled. The
 * event is logged under the AssetFileDescriptor error label.
 */
package com.mivorio.dev396765.app385832;

final class Radio71306$17
  implements Runnable
{
  final Radio71306 radio;
  final AudioItem item;

  Radio71306$17(Radio71306 paramRadio71306, AudioItem paramAudioItem)
  {
    this.radio = paramRadio71306;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio71306.access$5200(this.radio);
    Radio71306.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // Artist, album, year and Shoutcast are emptied so that none of an earlier track's values
    // appear beside this item.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio71306.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
