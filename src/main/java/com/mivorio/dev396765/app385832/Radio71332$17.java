/*
 * Shows track info for one captured item with only its title and description, clearing artist,
 * album, year and Shoutcast fields, then shows dialog 2 and logs the event with an error label.
 */
package com.mivorio.dev396765.app385832;

final class Radio71332$17 implements Runnable
{
  final Radio71332 radio;
  final AudioItem item;

  Radio71332$17(Radio71332 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.prepareTrackInfo();
    // Unlike Radio71332$16, access$5400 runs here before the track fields are assigned.
    Radio71332.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.prepareTrackOptions();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
