/*
 * Shows track info when no metadata could be read: removes dialog 3, fills only the title and
 * description from the track, blanks the other fields, shows dialog 2 and records an analytics
 * event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71342$17
  implements Runnable
{
  final Radio71342 outer;
  final AudioItem track;

  Radio71342$17(Radio71342 outer, AudioItem track)
  {
    this.outer = outer;
    this.track = track;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Radio71342.access$5200(this.outer);
    Radio71342.access$5400(this.outer);
    this.outer.trackInfoTitle = this.track.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.track.description;
    Radio71342.access$5000(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
    // A label different from the metadata path keeps the two outcomes apart in analytics.
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
