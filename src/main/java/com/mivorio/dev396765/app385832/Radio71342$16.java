/*
 * Once metadata for a track arrives, removes dialog 3, copies the track's title and description
 * and the metadata's artist, album and year into the outer object's track-info fields, then sets
 * showingTrackInfo, shows dialog 2 and records an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71342$16
  implements TrackMetadataListener
{
  final Radio71342 outer;
  final AudioItem track;

  Radio71342$16(Radio71342 outer, AudioItem track)
  {
    this.outer = outer;
    this.track = track;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.outer.removeDialog(3);
    Radio71342.access$5200(this.outer);
    this.outer.trackInfoTitle = this.track.title;
    // Without metadata, the artist, album and year are blanked so that values from an earlier
    // track don't show.
    if (metadata != null)
    {
      this.outer.trackInfoArtist = metadata.artist;
      this.outer.trackInfoAlbum = metadata.album;
      this.outer.trackInfoYear = metadata.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.track.description;
    Radio71342.access$5000(this.outer);
    this.outer.showingTrackInfo = true;
    Radio71342.access$5400(this.outer);
    this.outer.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
