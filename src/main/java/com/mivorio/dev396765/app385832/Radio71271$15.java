/*
 * Downloader listener that shows received track info on the Radio71271 activity for the given
 * track, and stores the error response text for two error codes.
 */
package com.mivorio.dev396765.app385832;

final class Radio71271$15 implements Downloader.TrackListener {
  final Radio71271 radio;
  final AudioItem track;

  Radio71271$15(Radio71271 radio, AudioItem track) {
    this.radio = radio;
    this.track = track;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.radio.showTrackInfo(this.track, trackInfo);
  }
  
  @Override
  public final void onError(String response, int errorCode) {
    // keep the response only for the -3 and -1 error codes
    if (errorCode == -3 || errorCode == -1)
      this.radio.lastBadHtml = response; 
  }
}
