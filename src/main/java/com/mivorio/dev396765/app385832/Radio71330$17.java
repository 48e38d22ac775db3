/*
 * Shows track info for one item with only its title and description, blanks the other fields, and
 * logs the event under an error label.
 */
package com.mivorio.dev396765.app385832;

final class Radio71330$17
  implements Runnable
{
  final Radio71330 radio;
  final AudioItem item;

  Radio71330$17(Radio71330 radio, AudioItem item)
  {
    this.radio=radio;
    this.item=item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.dismissTrackInfoProgress();
    // Unlike the metadata callback, this refresh runs before the fields are set.
    this.radio.updateTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.checkImageCache();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
