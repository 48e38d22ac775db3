/*
 * Shows a list of radio tracks and lets the user play, pause, stop and skip them, toggle shuffle
 * and repeat, share what is playing, set a track as ringtone, notification or alarm sound, cache
 * tracks and view track info. Playback and caching run in AudioService and AudioCacheService,
 * which the activity binds through two ServiceConnections and also drives with start intents. The
 * playlist is either built at once from resource arrays or loaded and expanded by the
 * Radio71292_PlaylistManager service, which answers through local broadcasts. The activity's
 * playlist, the bound service references and the service's own queue are kept in step, and most UI
 * updates first check that the service is playing this activity's queue. onCreate sets up views
 * and starts loading, onStart binds and registers receivers, the service connection and
 * refreshList then run any pending auto play, and onStop saves, unbinds and unregisters again.
 */
package com.mivorio.dev396765.app385832;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click and context-menu callbacks of TrackListAdapter, so the adapter created in
 * refreshList sends row taps to onTrackClick and long-press menus to onCreateTrackContextMenu,
 * while the play, pause and stop buttons reach onClick.
 */
public class Radio71292 extends MivorioActivity
    implements View.OnClickListener, TrackListAdapter.TrackClickListener,
               TrackListAdapter.ContextMenuListener
{
  /**
   * Static, so one value is shared by every instance of the activity in the process rather than
   * being reset on each recreation.
   */
  static private boolean autoPlayEnabled = true;

  // Brings the cache state of every playlist item in line with the files on
  // disk and with the state of the audio service.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * The activity whose playlist, audioService and cacheService the task reads and updates; it
     * has to be set before execute, because doInBackground dereferences it without a null check.
     */
    Radio71292 activity;

    @Override
    protected final Object doInBackground(Object params[])
    {
      boolean cacheChanged = false;

      do
      {
        // Without both a playlist and a bound cache service nothing can be compared, so the task
        // finishes with false and the list is left as it is.
        if (activity.playlist == null || activity.cacheService == null) break;
        // wifiOk gates the check of files on disk and mobileOk gates the start of queued
        // downloads; both are read once per run, so a change during the loop is only seen by the
        // next run.
        boolean wifiOk = NetworkState.isStorageReadable();
        boolean mobileOk = NetworkState.isConnected();
        // With the audio service bound the loop also brings PLAYING, STREAMING and PAUSED states
        // in line with the service; the else branch further down only checks downloaded files.
        if (activity.audioService != null)
        {
          // The service's current item is only used when the service holds the same queue;
          // otherwise AudioItem.empty() is compared, so sameTrack comes out false for every item
          // and no item is marked as playing.
          boolean sameQueue = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = sameQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int n = activity.playlist.size();
          // isCancelled is checked on each pass, so the cancel(true) issued in onStop ends a long
          // scan between two items instead of after the whole playlist.
          for (int i = 0; i < n && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String fname = item.uri;
              boolean sameTrack = item.isSameAs(currentItem);
              // Only items for which cacheService.isDownloaded is true are checked against the
              // disk here; all other items skip straight to the play-state update at the end of
              // the loop body.
              if (activity.cacheService.isDownloaded(fname))
              {
                CacheItem cache_item = activity.cacheService.getCacheItem(fname);
                // A downloaded entry keeps its flag only while wifiOk is true and its cached file
                // exists; for example, an item whose file was deleted from storage is set to not
                // downloaded and cacheChanged becomes true.
                if (cache_item.downloaded)
                {
                  boolean localOk = false;
                  if (wifiOk && (activity.cacheService != null) &&
                      cache_item.fileName != null && cache_item.fileName.length() > 0)
                  {
                    String path = activity.cacheService.getFilePath(cache_item.fileName);
                    if ((new File(path)).exists())
                    {
                      localOk = true;
                    }
                  }
                  if (!localOk)
                  {
                    activity.cacheService.setDownloaded(fname, false);
                    cacheChanged = true;
                  }
                }
                else
                {
                  // An entry whose flag says not downloaded but whose state is DOWNLOADED is
                  // resolved one way or the other: the flag is set when the file is found,
                  // otherwise the state falls back to NONE; both paths count as a change.
                  if (cache_item.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    boolean localOk = false;
                    if (wifiOk && (activity.cacheService != null) &&
                        cache_item.fileName != null && cache_item.fileName.length() > 0)
                    {
                      String path = activity.cacheService.getFilePath(cache_item.fileName);
                      if ((new File(path)).exists())
                      {
                        localOk = true;
                      }
                    }
                    if (localOk)
                    {
                      activity.cacheService.setDownloaded(fname, true);
                    }
                    else
                    {
                      activity.cacheService.setStatus(fname, CacheItem.CacheState.NONE);
                    }
                    cacheChanged = true;
                  }
                }

                // A QUEUED item is handed to the downloader only when mobileOk is true and the
                // item is downloadable and not a live stream; otherwise the queued state is left
                // for a later run.
                CacheItem.CacheState state = cache_item.state;
                if (mobileOk && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    activity.cacheService.downloadFile(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                         (!sameQueue || !sameTrack))
                {
                  activity.cacheService.setStatus(fname, CacheItem.CacheState.STOPPED);
                  cacheChanged = true;
                }
              }
              // The single item that matches the service's current track takes its state from the
              // service: STREAMING or PLAYING while playing, PAUSED while paused; a stopped
              // service leaves the state untouched here.
              if (sameQueue && sameTrack)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setStatus(fname, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    activity.cacheService.setStatus(fname, CacheItem.CacheState.PLAYING);
                  }
                  cacheChanged = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setStatus(fname, CacheItem.CacheState.PAUSED);
                  cacheChanged = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the audio service only the disk check runs, with the same two cases as above;
          // play states are left as they are because there is nothing to compare them with.
          int n = activity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String fname = item.uri;
              if (activity.cacheService.isDownloaded(fname))
              {
                CacheItem cache_item = activity.cacheService.getCacheItem(fname);
                if (cache_item.downloaded)
                {
                  boolean localOk = false;
                  if (wifiOk && (activity.cacheService != null) &&
                      cache_item.fileName != null && cache_item.fileName.length() > 0)
                  {
                    String path = activity.cacheService.getFilePath(cache_item.fileName);
                    if ((new File(path)).exists())
                    {
                      localOk = true;
                    }
                  }
                  if (!localOk)
                  {
                    activity.cacheService.setDownloaded(fname, false);
                    cacheChanged = true;
                  }
                }
                else
                {
                  if (cache_item.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    boolean localOk = false;
                    if (wifiOk && (activity.cacheService != null) &&
                        cache_item.fileName != null && cache_item.fileName.length() > 0)
                    {
                      String path = activity.cacheService.getFilePath(cache_item.fileName);
                      if ((new File(path)).exists())
                      {
                        localOk = true;
                      }
                    }
                    if (localOk)
                    {
                      activity.cacheService.setDownloaded(fname, true);
                    }
                    else
                    {
                      activity.cacheService.setStatus(fname, CacheItem.CacheState.NONE);
                    }

                    cacheChanged = true;
                  }
                }
              }
            }
          }
        }
      } while (false);

      return cacheChanged;
    }

    /**
     * Nothing has to be undone on cancel; onPostExecute is not reached, so the list is simply not
     * redrawn.
     */
    @Override
    protected final void onCancelled()
    {
    }

    // UI update
    @Override
    protected final void onPostExecute(Object result)
    {
      // Every path of doInBackground returns a boxed boolean, so the cast and the unboxing in the
      // test below do not meet null.
      Boolean trackInfoChanged = (Boolean)result;
      if (!isCancelled() && trackInfoChanged)
      {
        // Only the adapter is notified; the rows redraw themselves from the states now held by the
        // cache service.
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }


  /**
   * One checker shared by all instances; isParentReachable asks it with the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker =
      new MivorioActivity.ParentChecker();
  private int toolbarSwatchColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Contents of the track info dialog (id 2): filled by showTrackInfo, read by onPrepareDialog,
   * and written to and read back from the saved instance state so the dialog survives recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; set before dialog 3 is shown, saved as GettingTrackInfo
   * across recreation, and cleared when the info arrives or the wait is cancelled.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running info fetch; cancelled when the wait dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with item uris in isNewBadHtml and saved as LastBad7Html; volatile makes a write from
   * another thread visible to the UI thread that reads it.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist comes through the playlist manager service rather than being built
   * directly from resources; onStop then saves it and onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a request to show the refresh indicator made before the options menu existed;
   * onCreateOptionsMenu replays it once refreshMenuItem has been found.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; set for expandable playlists and restored from the
   * saved state.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is meant to be visible; onPrepareDialog fills it only then,
   * and the OK button or cancel clears it.
   */
  boolean showingTrackInfo;
  /**
   * The playlist shown in the list; replaced by the service's playlist when both hold the same
   * tracks, or by a playlist loaded or expanded by the manager.
   */
  private Playlist playlist;
  private TrackInfoTask infoFetchTask;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means the theme has not been looked up yet; onCreate resolves it once.
   */
  int themeId = -1;
  /**
   * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
   * answer; -1 means nothing is pending. The type doubles as the permission request code.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionTrack = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int primaryColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;
  /**
   * bindRequested stops onStart from binding a second time while a bind is under way; onStop
   * unbinds if either flag is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareActionVisible = true;  // True if share option should be visible
  private boolean timeTextVisible = false;    // Toggled by the blink timer
  private final Handler handler = new Handler();
  /**
   * Read once in onCreate from the default display.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1; consumed once by
   * onServiceConnected or refreshList, whichever first has both a playlist and the service.
   */
  private int autoPlayTrack = -1;

  /**
   * The connection may arrive before or after the playlist has loaded, so this callback and
   * refreshList both try to line up the queue and run the pending auto play; whichever runs second
   * finds the request already cleared.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder holds a reference to the service whose get() may return null, which is why each
      // later step checks audioService again.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;

      updatePlaybackUi();
      if (audioService != null && isQueueActive() &&
          audioService.getState() == AudioService.PlaybackState.Paused)
      {
        // A paused service playing this queue makes the time text blink as soon as the connection
        // is made.
        stopTimeBlink();
      }

      // When the service already holds a non-empty queue with the same tracks, the activity adopts
      // the service's playlist object so both share the current index and state; a null or empty
      // service queue is given this playlist instead, and a different non-empty queue is left
      // alone.
      if (playlist != null && audioService != null)
      {
        Playlist svc_playlist = audioService.getPlaylist();
        if (svc_playlist != null && svc_playlist.size() != 0)
        {
          // Only if queue and playlist include same tracks.
          if (playlist.isSameAs(svc_playlist))
          {
            playlist = svc_playlist;
            // The same player type value 3 is set, together with auto start off, wherever this
            // activity hands its playlist to the service.
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(svc_playlist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }

        // A track named by the launching intent wins over the generic start of track 0; the return
        // skips the autoPlayPending branch after both requests have been cleared.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  /**
   * Keeps cacheService set while the cache service is bound; CacheSyncTask and the caching
   * context-menu actions use it when present and fall back to start intents when it is null.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className,
                                         IBinder service)
    {
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      // The service is given the shared cache file first, and requestMergeAndDelete is then called
      // with this activity's own cache file name, in that order.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.requestMergeAndDelete("Radio71292_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // On disconnect the cache reference itself is kept, but cacheBound and infoFetchTask are
      // reset.
      infoFetchTask = null;
    }
  };

  // Toggles the visibility of the time text.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
      @Override
      public final void run()
      {
        if (timeCurrentView != null)
        {
          timeCurrentView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
          timeTextVisible = !timeTextVisible;
        }
      }
    });

  // Updates seek bar and time text once a second while playing.
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          // getPosition returns -1 when there is no position; the bar is then set to -1 as well
          // while the text falls back to 0:00.
          int pos = audioService.getPosition();
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            setTimeText(TimeFormatter.format(pos));
          }
          else
          {
            seekBar.setProgress(pos);
            setTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            // The runnable reposts itself only while the service is playing, so pausing or
            // stopping ends the loop after one more tick; updatePlaybackUi starts it again.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          // Without a seek bar only the time text is updated and the next tick is posted on the
          // time view instead.
          int pos = audioService.getPosition();
          if (pos != -1)
          {
            setTimeText(TimeFormatter.format(pos));
          }
          else
          {
            setTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  //// Convenience Methods /////////////////////////////////////////////////////

  private Playlist.ShuffleMode getShuffleMode()
  {
    // The saved preference wins over everything else; it is stored by setShuffleMode as an enum
    // name, so valueOf turns it back, and a stored name that is no longer a constant would throw
    // IllegalArgumentException.
    String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    
    // Without a saved mode the playlist's own mode is used, then the service's, and SEQUENTIAL
    // when neither exists.
    if (mode == null)
    {
      if ((playlist != null))
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    
    return mode;
  }

  // Return a printable name of the requested ringtone type.
  private String getRingtoneTypeName(int type)
  {
    int resId = -1;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE:
      resId = R.string.ringtone;
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      resId = R.string.notification_sound;
      break;

    case RingtoneManager.TYPE_ALARM:
      resId = R.string.alarm_sound;
      break;
    }

    // Any type other than the three RingtoneManager constants leaves resId at -1 and throws;
    // callers only pass those three.
    if (resId < 0)
    {
      throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    return getString(resId);
  }

  // Fill the track info fields (stream info can be empty) and show the dialog.
  private void showTrackInfo(final AudioItem info, final StreamInfo stream)
  {
    // Task and pending item are cleared at once, before the post, so a cancel of the wait dialog
    // arriving in between finds no task to cancel.
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null)
    {
      // The work is posted to the handler, created with the activity on the UI thread, so the
      // views and dialogs are touched there whichever thread delivered the result.
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The wait dialog (id 3) is discarded before the info dialog (id 2) is shown, so the
          // next info request builds a fresh wait dialog.
          removeDialog(3);
          // A null or empty StreamInfo keeps just the item title and clears the stream section;
          // otherwise a non-empty song title is added after a blank line, giving for example the
          // station title, two line separators, then the song.
          if (stream == null || stream == StreamInfo.empty())
          {
            trackInfoTitle = info.title;
            trackInfoShoutcast = "";
          }
          else
          {
            String newline = System.getProperty("line.separator");
            if (stream.getSongTitle().length() > 0)
            {
              trackInfoTitle = info.title + newline + newline + stream.getSongTitle();
            }
            else
            {
              trackInfoTitle = info.title;
            }
            // The stream section has five lines: online or offline (any nonzero status counts as
            // online), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            StringBuilder sb = new StringBuilder();
            sb.append(getString((stream.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
            sb.append(getString(R.string.metadata_current_listeners, stream.currentListeners,
                                stream.uniqueListeners)).append(newline);
            sb.append(getString(R.string.metadata_peak_listeners, stream.peakListeners)).append(newline);
            sb.append(getString(R.string.metadata_max_listeners, stream.maxListeners)).append(newline);
            sb.append(getString(R.string.metadata_bitrate, stream.bitrate));
            trackInfoShoutcast = sb.toString();
          }
          // Artist, album and year are always blanked here, so onPrepareDialog hides those rows
          // for every info shown through this method.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = info.description;
          // A new info dialog starts at the top; only a recreated dialog scrolls back to a saved
          // offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // The analytics label depends on whether the item's uri differs from lastBadHtml.
          Analytics.trackEvent("Radio", "Show Track Info",
                                        isNewBadHtml(info.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  // True if the page differs from the last bad one.
  private boolean isNewBadHtml(String html)
  {
    // Null input gives false; while lastBadHtml is null any non-null string gives true.
    return (html != null) && !html.equals(lastBadHtml);
  }

  // Show a message dialog with two buttons sharing one listener.
  private void showChoiceDialog(String message, 
                                DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel_listener)
  {
    // Both buttons share one listener, which tells them apart by the button id it receives; the
    // cancel listener covers the back key or a touch outside the dialog.
    new AlertDialog.Builder(this).
      setMessage(message).
      setPositiveButton(android.R.string.ok, listener).
      setNegativeButton(android.R.string.cancel, listener).
      setOnCancelListener(cancel_listener).
      create().
      show();
  }

  // Set play and pause button visibility. We show the pause button only when
  // the audio service is playing a track from this playlist. Otherwise we show
  // the play button.
  private void updatePlayPauseButtons(boolean playing)
  {
    final boolean show_pause_button = playing && isQueueActive();

    // Views are looked up on first use and kept; a view missing from the layout is skipped rather
    // than failing.
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (show_pause_button)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (show_pause_button)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Update shuffle mode in current playlist, AudioService playlist (if any),
  // and in preferences.
  private void setShuffleMode(Playlist.ShuffleMode shuffle, String toast_text)
  {
    // The mode is written to the activity's playlist and to the service's queue, which can be two
    // different objects when the service plays another queue.
    if (playlist != null)
    {
      playlist.shuffleMode = shuffle;
    }

    Playlist audio_queue = null;
    if (audioService != null)
    {
      audio_queue = audioService.getPlaylist();
    }
    if (audio_queue != null)
    {
      audio_queue.shuffleMode = shuffle;
    }

    SharedPreferences prefs = getAudioPreferences();
    SharedPreferences.Editor editor = null;
    if (prefs != null)
    {
      editor = prefs.edit();
    }
    if (editor != null)
    {
      // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode reads back ahead of the
      // playlist's own mode; commit writes before returning.
      editor.putString("PLAYLIST_MODE", shuffle.name());
      editor.commit();
    }

    if (toast_text != null && toast_text.length() > 0)
    {
      showToast(toast_text);
    }
  }

  // Update repeat mode in AudioService, current playlist, and in preferences.
  private void setRepeatMode(Playlist.RepeatMode repeat, String toast_text)
  {
    // The service gets the mode through setRepeatMode, the activity's playlist by a direct field
    // write.
    if (audioService != null)
    {
      audioService.setRepeatMode(repeat);
    }

    if (playlist != null)
    {
      playlist.repeatMode = repeat;
    }

    SharedPreferences prefs = getAudioPreferences();
    SharedPreferences.Editor editor = null;
    if (prefs != null)
    {
      editor = prefs.edit();
    }
    if (editor != null)
    {
      // Saved under REPEAT_MODE; a playlist loaded or expanded by the manager still starts with
      // repeat OFF, because PlaylistManagerReceiver sets that explicitly.
      editor.putString("REPEAT_MODE", repeat.name());
      editor.commit();
    }

    if (toast_text != null && toast_text.length() > 0)
    {
      showToast(toast_text);
    }
  }

  /**
   * One Toast object is reused, so a quick second message replaces the text of the first instead
   * of waiting in line behind it.
   */
  private void showToast(String text)
  {
    if (text != null && text.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  // Ask for storage permission if needed, then set the track as ringtone,
  // notification sound or alarm (menu group 1, 2 or 3).
  private void requestRingtonePermissionAndSet(int type, int index)
  {
    // The pending pair is stored first because the answer can arrive later in
    // onRequestPermissionsResult or a dialog callback, which read the track from
    // pendingPermissionTrack.
    pendingPermissionRequest = type;
    pendingPermissionTrack = index;

    // Without WRITE_EXTERNAL_STORAGE either a rationale dialog comes first, when the system asks
    // for one, or the request goes out directly; in both cases the ringtone type is the request
    // code, so onRequestPermissionsResult can switch on it.
    if (ContextCompat.checkSelfPermission(this,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showChoiceDialog(getString(R.string.file_save_permission_request),
                         new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int id)
            {
              switch (id)
              {
              case Dialog.BUTTON_POSITIVE:
                // The request code comes from the field, which still holds this call's type unless
                // another request replaced it while the dialog was open.
                ActivityCompat.requestPermissions(Radio71292.this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  pendingPermissionRequest);
                break;

              case Dialog.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
                break;
              }
            }
          },
                         new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              pendingPermissionRequest = -1;
              pendingPermissionTrack = -1;
            }
          });
        return;
      }

      ActivityCompat.requestPermissions(this, 
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        type);
      return;
    }

    // With the permission already granted the type maps 1 to ringtone, 2 to notification and 3 to
    // alarm; any other value sets nothing but still clears the pending pair.
    switch (type)
    {
    case 1:
      setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
      break;

    case 2:
      setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
      break;

    case 3:
      setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
      break;
    }

    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
  }

  // Ask the playlist manager to load the saved playlist. If maxage is not
  // zero, it limits the age of the saved playlist.
  private void loadPlaylistService(long maxage)
  {
    // The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
    // PlaylistManagerReceiver; onCreate passes one day or 0 as maxage, onRestart one day.
    Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71292.PlaylistManager.action.LOAD", null,
                          this, Radio71292_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71292_playlist.json");
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
    startService(intent);
  }

  // Ask the playlist manager to build the playlist from the resources.
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71292.PlaylistManager.action.EXPAND", null,
                          getApplicationContext(), Radio71292_PlaylistManager.class);
    // A playlist shell with name, modes and owner class is handed over through the static
    // setLastPlaylist before the service starts, while the intent carries only the four resource
    // array ids.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Radio71292/radio_playlist_39";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio71292_PlaylistManager.setLastPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
               R.array.Radio71292_track_files);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
               R.array.Radio71292_track_titles);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
               R.array.Radio71292_track_descriptions);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
               R.array.Radio71292_track_types);
    // The service saves to the same JSON file that loadPlaylistService reads, so the next load can
    // skip expanding.
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71292_playlist.json");
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The indicator stays up until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
    // hides it, or onStop does.
    showRefreshIndicator();
  }

  // Ask the playlist manager to save the current playlist.
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71292.PlaylistManager.action.SAVE", null,
                          this, Radio71292_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71292_playlist.json");
    // The playlist travels through the static setLastPlaylist, not the intent, so it is set before
    // startService for the service to find it.
    Radio71292_PlaylistManager.setLastPlaylist(playlist);
    startService(intent);
  }

  // Show the playlist in the list and start any pending auto play.
  private void refreshList()
  {
    if (recyclerView == null)
    {
      return;
    }

    // The adapter is created once, with this activity as its click and menu listener, and
    // afterwards only given the new playlist.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                                                   R.layout.audio_list_row_radio71292));
    }
    else
    {
      TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    // Scrolls back to the position saved by saveListPosition, or to the top when nothing was
    // saved.
    restoreListPosition();

    // Auto play needs both the playlist and the service; without the service the request waits for
    // onServiceConnected. It starts only when the service is stopped, or paused on another queue,
    // so a track already playing or paused from this queue is not restarted.
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean same_queue = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same_queue)
        {
          playTrack(autoPlayTrack);
        }
        // The autoPlayTrack request is used up even when the service state prevents playing it.
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoPlayPending)
        {
          return;
        }
        boolean same_queue = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same_queue)
        {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  // Produce description of the given audio item
  private String buildNowPlayingText(AudioItem item)
  {
    // Examples: title Song with artist A and year 1999 gives "Song (A, 1999)"; title Song with
    // only album B gives "Song (B)"; a remote item adds its uri after a space; an untitled item
    // shows its uri alone; the result is wrapped in the listening_to string.
    String txt = "";

    if (item != null)
    {
      final String title = item.title;
      if (title != null && title.length() > 0)
      {
        txt = title;

        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;
        final boolean art = (artist != null && artist.length() > 0);
        final boolean alb = (album != null && album.length() > 0);
        final boolean yr = (year != null && year.length() > 0);

        if (art || alb || yr)
        {
          txt += " (";
          if (art)
          {
            txt += artist;
            if (alb)
            {
              txt += ", " + album;
            }
            if (yr)
            {
              txt += ", " + year;
            }
          }
          else if (alb)
          {
            txt += album;
            if (yr)
            {
              txt += ", " + year;
            }
          }
          else  // Only year
          {
            txt += year;
          }
          txt += ")";
        }
        if (item.isRemote())
        {
          if (txt.length() > 0)
          {
            txt += " ";
          }
          txt += item.uri;
        }
      }
      // Untitled stream
      else
      {
        final String url = item.uri;
        if (url != null && url.length() > 0)
        {
          txt = item.uri;
        }
      }
    }

    // txt.length() can be 0, and then "" is returned
    return txt.length() > 0 ? getString(R.string.listening_to, txt) : "";
  }

  // Show that playlist creation is in progress.
  private void showRefreshIndicator()
  {
    // When the menu does not exist yet, the request is kept in startProgressWhenReady and replayed
    // by onCreateOptionsMenu.
    boolean waiting_for_menu = true;
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      waiting_for_menu = false;
    }
    startProgressWhenReady = waiting_for_menu;
  }

  // Show that playlist creation has finished.
  private void hideRefreshIndicator()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Clearing the flag also cancels a request that was still waiting for the menu.
    startProgressWhenReady = false;
  }

  // Show time and track text if the current playlist is playing
  private void updatePlaybackUi()
  {
    // Does nothing unless the service is playing this activity's queue, so another queue's
    // playback never changes these controls.
    if (audioService != null && isQueueActive())
    {
      if (audioService.hasTrack())
      {
        // The title is fetched only while the title view has not been looked up, as happens after
        // playTrack or onStop set trackTitleView to null, or on first use.
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getTitle());
        }
        int pos = audioService.getPosition();
        if (pos != -1)
        {
          setTimeText(TimeFormatter.format(pos));
        }
        else
        {
          setTimeText("0:00");
        }

        if (audioService.isPlaying() && timeCurrentView != null)
        {
          // Removing before posting keeps a single progress loop even when this method runs
          // several times in a row.
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
      else
      {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  // Stop the blinking and make the time text visible.
  private void showTimeText()
  {
    if (blinkTimer != null && timeCurrentView != null)
    {
      blinkTimer.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  // Blink the time text while paused.
  private void stopTimeBlink()
  {
    if (blinkTimer != null)
    {
      blinkTimer.start();
    }
  }

  private void resetProgress()
  {
    if (seekBar == null)
    {
      // The seek bar is looked up on demand because onStop clears the reference.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  // True if the audio service is using the playlist of this activity.
  private boolean isQueueActive()
  {
    return audioService != null && playlist != null &&
        playlist.isSameAs(audioService.getPlaylist());
  }

  // Writing system settings needs a special permission from Android 6 on.
  private boolean canWriteSettings()
  {
    boolean allow_write = true;
    // Below Android 6 (API 23) it returns true with no check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      allow_write = Settings.System.canWrite(this);
    }
    return allow_write;
  }

  private void requestWriteSettingsPermission(final int type, final int index)
  {
    // The pair is stored because the answer returns through onActivityResult with request code 50,
    // which calls requestRingtonePermissionAndSet again once settings can be written.
    pendingPermissionRequest = type;
    pendingPermissionTrack = index;

    showChoiceDialog(getString(R.string.write_settings_permission_request),
                     new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int id)
        {
          switch (id)
          {
          case Dialog.BUTTON_POSITIVE:
            {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package URI opens this app's own entry on the write settings screen.
              intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
              startActivityForResult(intent, 50);
            }
            break;

          case Dialog.BUTTON_NEGATIVE:
          default:
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
            break;
          }
        }
      },
                     new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          pendingPermissionRequest = -1;
          pendingPermissionTrack = -1;
        }
      });
  }

  // True if we have telephony and can set ringtones
  private boolean isPhoneAvailable()
  {
    boolean avail = true;

    TelephonyManager tel_manager =
      (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE makes the result false.
    if (tel_manager != null)
    {
      final int phone_type = tel_manager.getPhoneType();
      if (phone_type == TelephonyManager.PHONE_TYPE_NONE)
      {
        avail = false;
      }
    }

    return avail;
  }

  // Return true if it looks like external storage is mounted.
  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  // Set ringtone, notification sound (message tone), or alarm sound to the
  // selection for the indicated track.
  private void setRingtoneOfType(int index, int type)
  {
    // Checks run in order: storage mounted, playlist present, valid index, not a live stream and,
    // for TYPE_RINGTONE only, a phone; each failure shows a long toast and stops.
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(index))
        {
          item = playlist.getItem(index);
        }
        if (item != null)
        {
          // Check for conditions we can't support.
          Context ctx = this;
          if (item.type.isLiveStream())
          {
            Toast.makeText(ctx, 
                           getString(R.string.unable_to_set_live_stream,
                                     getRingtoneTypeName(type)),
                                     Toast.LENGTH_LONG).show();
            return;
          }
          else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(ctx, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
            return;
          }

          // Item, playlist folder and type go to SetRingtoneService; SetRingtoneReceiver is
          // registered for its RINGTONE_SET and ERROR broadcasts.
          Intent intent = new Intent(ctx, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, 
                     getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                     Toast.LENGTH_LONG).show();
    }
  }

  private void setTrackTitle(String text)
  {
    // statusText keeps the text even when the view is missing, so it goes into the saved state and
    // restores the title in onCreate.
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  private void setTimeText(String elapsed)
  {
    if (timeCurrentView == null)
    {
      // Looked up on demand because onStop's cleanup and other callers may find it unset.
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null)
    {
      timeCurrentView.setText(elapsed);
    }
  }

  private void playTrack(int track_index)
  {
    if (playlist != null)
    {
      // The playlist's index is set first, so the adapter and later saves see the chosen track.
      playlist.setCurrentIndex(track_index);
    }

    AudioItem item = null;
    // The item comes from the adapter, so an index the adapter has no item for plays nothing;
    // recyclerView is set in onCreate and used without a null check.
    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
    if (adapter != null)
    {
      item = (AudioItem)adapter.getItem(track_index);
    }

    if (item != null && audioService != null)
    {
      // push new list to audio service and play track
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      // The same intent starts playback of the given index and, when the service is not bound yet,
      // is reused for bindService so that onServiceConnected refreshes the UI.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", track_index);
      startService(intent);

      // Clearing the reference makes updatePlaybackUi fetch the new title from the service.
      trackTitleView = null;
      // If service is not bound already, the UI is updated after binding.
      if (!serviceBound)
      {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  // Event name for analytics
  private static String getAnalyticsEventName()
  {
    // Lower-cases the fixed "Radio" and appends "_event", giving "radio_event".
    return ("Radio").toLowerCase() + "_event";
  }

  // Push the playlist from the playlist manager to the audio service, keeping
  // the current track of the service's queue where possible.
  private void setPlaylistFromManager(Playlist play_list)
  {
    // Without a service or a new playlist nothing changes; a service with no queue is just given
    // the new playlist.
    if (audioService != null && play_list != null)
    {
      Playlist svc_playlist = audioService.getPlaylist();
      if (svc_playlist != null)
      {
        Playlist.prepare();

        // When the service queue differs from the activity's current playlist, the new playlist
        // has to hold the same tracks as the service queue, or the method returns without pushing
        // anything.
        if (!svc_playlist.matches(playlist))
        {
          if (!svc_playlist.isSameAs(play_list))
          {
            return;
          }

          // The service queue's index is trusted only while it still points at the service's
          // current item; otherwise the item is looked up in the new playlist by item and then by
          // uri. An index of -1 or one out of range leaves the new playlist's index alone.
          int current_index = svc_playlist.getCurrentIndex();
          if (current_index == -1 ||
              !AudioItem.areSame(svc_playlist.getItem(current_index), audioService.getCurrentItem()))
          {
            AudioItem current_audio_track = audioService.getCurrentItem();
            if (current_audio_track != null)
            {
              current_index = play_list.indexOf(current_audio_track);
              if (current_index == -1)
              {
                current_index = play_list.indexOfUri(current_audio_track.uri);
              }
            }
            else
            {
              current_index = -1;
            }
          }

          if (play_list.isValidIndex(current_index))
          {
            play_list.setCurrentIndex(current_index);
          }
        }
        // Copy service state.
        play_list.playbackState = audioService.getState();
      }
      audioService.setPlaylist(play_list);
      audioService.playerType = 3;
    }
  }

  //// Preferences //////////////////////////////////////////////////////////////

  private SharedPreferences getAudioPreferences()
  {
    // The file that holds PLAYLIST_MODE and REPEAT_MODE; the list position goes to getPreferences
    // instead.
    return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity",
                                MODE_PRIVATE);
  }

  // Save current list position, player state and current track index.
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      // NO_POSITION, when no row is fully visible, is saved as 0; nothing is saved before the
      // layout manager exists.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION)
      {
        position = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (playlist != null)
          {
            // Player state and current track are written only when there is a playlist, as the
            // enum name and index.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  // Scroll the list to the saved position.
  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      // A default of 0 scrolls to the top when nothing was saved.
      int position = prefs.getInt("listIndex", 0);

      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  //// Analytics /////////////////////////////////////////////////////////////////////

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio71292_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  //// Overridable UI Creation Options ////////////////////////////////////////

  @Override
  protected void setContentView()
  {
    // audio_main holds the music_controls stub that onCreate fills with radio_controls.
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared static checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  //// Lifecycle Hooks ///////////////////////////////////////////////////////////////

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 comes from requestWriteSettingsPermission. The result code is not used:
    // canWriteSettings is asked directly, and if writing is now allowed and a pair is pending, the
    // storage step runs next; otherwise the pair is dropped.
    if (requestCode == 50) // Write settings permission screen
    {
      if (canWriteSettings())
      {
        if (pendingPermissionRequest != -1 &&
            pendingPermissionTrack != -1)
        {
          requestRingtonePermissionAndSet(pendingPermissionRequest, pendingPermissionTrack);
        }
      }
      else
      {
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      switch (v.getId())
      {
      // Play pushes the playlist and starts its current index, or track 0 when there is no
      // playlist.
      case R.id.play:
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null,
                                     this, audioService.getClass());
          int track = 0;
          if (playlist != null)
          {
            track = playlist.getCurrentIndex();
          }
          intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", track);
          intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio71292");
        }
        break;

      case R.id.pause:
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case R.id.stop:
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      case R.id.prev:
        // Previous and next go to the service only while it plays this queue; otherwise they just
        // move the playlist's current index and redraw the list.
        if (isQueueActive())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else
        {
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.next:
        if (isQueueActive())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else
        {
          if (playlist != null)
          {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      // Shuffle toggles between SEQUENTIAL and SHUFFLE only; any other mode switches to
      // SEQUENTIAL.
      case R.id.indicator_shuffle:
        // Toggle shuffle mode
        Playlist.ShuffleMode shuffle = getShuffleMode();
        if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                         getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                         getString(R.string.audio_shuffle_is_off));
        }
        break;

      case R.id.indicator_repeat:
        // Toggle repeat mode
        Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

        switch (repeat)
        {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
          return;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
          break;

        default:
          break;
        }

        break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id carries the track position set by onCreateTrackContextMenu and the group id
    // picks the action; an item id of -1 goes to the superclass.
    int item_id = item.getItemId();
    if (item_id == -1)
    {
      return super.onContextItemSelected(item);
    }

    int parent_id = item.getGroupId();
    // Stores the track and shows the wait dialog; onPrepareDialog for id 3 then starts the fetch
    // that matches the track type.
    if (parent_id == 6) // Track info
    {
      if (playlist != null)
      {
        AudioItem track = playlist.getItem(item_id);
        if (track != null)
        {
          pendingTrackInfoItem = track;
          showDialog(3);
        }
      }
      return true;
    }

    boolean track_played = false;
    switch (parent_id)
    {
    // Ringtone, notification and alarm each need their allowed flag; with write-settings
    // permission the storage step runs at once, otherwise the settings screen is asked for first.
    case 1: // Ringtone
      if (ringtoneAllowed)
      {
        if (canWriteSettings())
        {
          requestRingtonePermissionAndSet(1, item_id);
        }
        else
        {
          requestWriteSettingsPermission(1, item_id);
        }
      }
      break;

    case 2: // Notification sound (message tone)
      if (notificationAllowed)
      {
        if (canWriteSettings())
        {
          requestRingtonePermissionAndSet(2, item_id);
        }
        else
        {
          requestWriteSettingsPermission(2, item_id);
        }
      }
      break;

    case 3: // Alarm
      if (alarmAllowed)
      {
        if (canWriteSettings())
        {
          requestRingtonePermissionAndSet(3, item_id);
        }
        else
        {
          requestWriteSettingsPermission(3, item_id);
        }
      }
      break;

    case 4: // Share
      if (shareAllowed)
      {
        Intent intent = null;
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(item_id);
          if (audioItem != null)
          {
            String now_playing = buildNowPlayingText(audioItem);
            // An item with neither title nor uri falls back to listening to the app name.
            if (now_playing.length() == 0)
            {
              now_playing =
                  getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, now_playing);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (intent != null)
        {
          startActivity(intent);
        }
      }
      break;

    // Downloads the track and plays it when the download completes. The play intent names the
    // track, player type, playlist id and manager prefix, and carries a PendingIntent that reloads
    // the playlist file first. Both PendingIntents take fresh request codes from
    // RequestCodes.next, so they do not match older ones that share a request code.
    case 11: // Cache an individual track and play it when done
      if (playlist != null)
      {
        AudioItem track = playlist.getItem(item_id);
        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
        {
          int play_request_code = RequestCodes.next();
          String title = track.title;

          Intent play_intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
                                          null, this, AudioService.class);
          play_intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", item_id);
          play_intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
          if (playlist != null)
          {
            play_intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
          }
          play_intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                               Radio71292_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty())
          {
            play_intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
          }

          // Loads the playlist before the track is played.
          Intent load_intent =
              Radio71292_PlaylistManager.createLoadIntent(this, "Radio71292_playlist.json");
          play_intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                               PendingIntent.getService(this, RequestCodes.next(), load_intent, 0));

          PendingIntent pending_play =
              PendingIntent.getService(this, play_request_code, play_intent, 0);

          if (pending_play != null)
          {
            // With the cache service bound it is called directly; otherwise a DOWNLOAD intent with
            // AUTOPLAY true starts it.
            if (cacheService != null)
            {
              cacheService.download(track.uri, false, true, pending_play);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                                         getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
              intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pending_play);
              startService(intent);
            }
            // Marks the action for the Play analytics event sent after the switch.
            track_played = true;
          }
          else
          {
            Toast.makeText(this,
                           R.string.error_unable_to_start_audio_service,
                           Toast.LENGTH_LONG).show();
          }
        }
      }
      break;

    case 12: // Queue track for caching
      if (playlist != null)
      {
        AudioItem track = playlist.getItem(item_id);
        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
        {
          // Without the bound service a DOWNLOAD intent with AUTOPLAY false only queues the
          // download.
          if (cacheService == null)
          {
            Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                                       getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
            startService(intent);
          }
          else
          {
            cacheService.downloadFile(track.uri);
          }
        }
      }
      break;

    case 13: // Stop caching track
      // Cancelling needs the bound service; without it nothing is done.
      if (playlist != null && cacheService != null)
      {
        AudioItem track = playlist.getItem(item_id);
        if (track != null)
        {
          cacheService.cancelDownload(track.uri);
        }
      }
      break;

    case 14: // Play from local
    case 15: // Play from stream
      // Local and stream play share one path, since the service decides the source for the track.
      playTrack(item_id);
      track_played = true;
      break;

    case 16: // Pause playback
      // Pause and stop act only when the chosen row is the current track of the queue the service
      // is playing.
      if (audioService != null && playlist != null &&
          playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item_id))
      {
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
      }
      break;

    case 17: // Stop playback
      if (audioService != null && playlist != null &&
          playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item_id))
      {
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
      }
      break;

    case 18: // Clear (stop playback, reset progress)
      if (audioService != null && playlist != null)
      {
        boolean notify = false;
        // For the service's current track playback stops and the saved progress goes to 0; for any
        // other track only the progress is reset, which needs the cache service. The list is
        // redrawn only when something changed.
        if (playlist.isSameAs(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(item_id))
        {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          audioService.stopPlayback();
          if (cacheService != null)
          {
            cacheService.setProgress(playlist.getUri(item_id), 0);
          }
          notify = true;
        }
        else if (cacheService != null)
        {
          cacheService.setProgress(playlist.getUri(item_id), 0);
          notify = true;
        }
        if (notify)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;

    case 19: // Remove track from cache
      if (playlist != null)
      {
        AudioItem track = playlist.getItem(item_id);
        if (track != null)
        {
          // Without the bound service a DELETE intent starts it to remove the file.
          if (cacheService == null)
          {
            Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null,
                                       getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
            startService(intent);
          }
          else
          {
            cacheService.deleteFile(track.uri);
          }
        }
      }
      break;

    default:
      // Groups not handled here, and not consumed, go to the superclass; handled ones return true.
      return super.onContextItemSelected(item);
    }

    if (track_played)
    {
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio71292");
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Set before any receiver is registered in onStart, which uses it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio71292_activity_title);

    // Inflate the music controls into the stub of the layout.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID leaves the inflated root with the id it has in radio_controls instead of replacing
      // it.
      stub.setInflatedId(View.NO_ID);
      View inflated_view = stub.inflate();
      if (inflated_view == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null)
    {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Fixed size because adapter updates do not change the size of the list itself.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeId == -1)
    {
      themeId = AppUtils.getThemeId(this);
    }

    boolean fetching_track_info = false;
    // fetching_track_info is true when the info dialog was showing or a fetch was pending; in that
    // case the load below accepts a saved playlist of any age.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      fetching_track_info = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null)
      {
        fetching_track_info = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    if (intent != null)
    {
      // AutoPlayTrack is honoured only on a fresh start, not on recreation, so a rotation does not
      // start the track again.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // If there is no status, we are building a new playlist.
    if (!Radio71292_PlaylistManager.isLoadingOrExpanding(this))
    {
      // With no load or expand under way, an expandable playlist is loaded from the saved JSON and
      // arrives later in PlaylistManagerReceiver; a non-expandable one is built at once from the
      // four resource arrays and shown immediately.
      playlistExpandable = Playlist.isExpandable(this,
                                                 R.array.Radio71292_track_types,
                                                 R.array.Radio71292_track_files);

      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Any saved playlist will do while track info is being shown.
        long maxage = !showingTrackInfo && !fetching_track_info ? DateUtils.DAY_IN_MILLIS : 0L;
        loadPlaylistService(maxage);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71292/radio_playlist_39";
        Playlist.PlaylistBuilder resources_builder = builder
          .fromResources(this, R.array.Radio71292_track_files,
                         R.array.Radio71292_track_titles,
                         R.array.Radio71292_track_descriptions,
                         R.array.Radio71292_track_types);
        resources_builder.source = Playlist.PlaylistSource.AUTOMATIC;
        resources_builder.shuffleMode = getShuffleMode();
        resources_builder.repeatMode = Playlist.RepeatMode.OFF;
        resources_builder.ownerClassName = getClass().getName();
        playlist = resources_builder.build();
        refreshList();
      }
    }
    else
    {
      // While the manager is busy, its broadcast will deliver the playlist; a fresh start only has
      // to work out the flags, which a recreation restores from the bundle.
      if (savedInstanceState == null)
      {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
                                                                       R.array.Radio71292_track_types, 
                                                                       R.array.Radio71292_track_files);
      }

      // If the playlist manager is still expanding, show the progress again.
      if (Radio71292_PlaylistManager.isExpanding(this))
      {
        showRefreshIndicator();
      }
    }

    // Volume keys then change the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies one.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    // Managed dialogs: each id is built once here, then refreshed by onPrepareDialog on every
    // showDialog, until removeDialog discards it.
    switch (id)
    {
    case 2: // Track info
      LayoutInflater inflater = LayoutInflater.from(this);
      // The view is kept in trackInfoView for onPrepareDialog and for saving the scroll offset.
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

      dialog = 
          new AlertDialog.Builder(this).
            setTitle(R.string.track_info_dialog_title).
            setView(trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
          }).
            setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          }).create();
      break;

    case 3: // Waiting for track info
      ProgressDialog progress = new ProgressDialog(this);
      dialog = progress;

      String message = getString(R.string.getting_track_info);
      progress.setMessage(message);
      progress.setIndeterminate(true);
      // Cancelling the wait cancels the task with interruption and removes the dialog, so the next
      // request builds a new one; with no task running the dialog just closes.
      progress.setOnCancelListener
        (new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
      break;

    default:
      dialog = super.onCreateDialog(id);
      break;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item is forced into the toolbar with its icon; when sharing is hidden it is
    // removed from the menu.
    if (shareActionVisible)
    {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null)
      {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null)
        {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // refreshMenuItem is captured here, and an indicator request made before the menu existed is
    // shown now.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
      {
        showRefreshIndicator();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // A running info fetch is cancelled so it cannot deliver to a destroyed activity.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  // Handle item selection
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    int itemId = item.getItemId();

    switch (itemId)
    {
    case R.id.goto_current_track:
      // Only shows the no_current_track message.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;

    case R.id.refresh:
      // The list position is saved before the playlist is rebuilt, so refreshList can scroll back
      // to it.
      saveListPosition();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Refresh", "Radio71292");
      Analytics.trackEvent("Radio", "Refresh", null);
      handled = true;
      break;

    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeat, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        setRepeatMode(repeat, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeat, null);
        handled = true;
      }
      break;

    case R.id.share:
      {
        String now_playing = "";
        // The text comes from the service's track title, skipped when it equals the no_track text,
        // plus the uri of a remote current item; otherwise from the playlist's last current item;
        // and finally from the app name.
        if (audioService != null && audioService.hasTrack())
        {
          String title = audioService.getTitle();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track)))
          {
            now_playing =
                getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote())
          {
            if (now_playing.length() > 0)
            {
              now_playing += " ";
            }
            now_playing += currentItem.uri;
          }
        }
        // Fall back on last-playing track, if any, on this playlist.
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          now_playing = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (now_playing.length() == 0)
        {
          now_playing =
              getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, now_playing);
        startActivity(intent);

        handled = true;
      }
      break;

    case R.id.shuffle_mode_off:
      {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffle, null);
      }
      break;

    case R.id.shuffle_mode_on:
      {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffle, null);
      }
      break;

    // The menu stop item sends the same stop action as the stop button.
    case R.id.stop:
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;

    default:
      handled = false;
      break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // Saved on every pause, so the list returns to the same place when the activity is rebuilt.
    saveListPosition();

    configChanging = false;
  }

  // Fill the dialog with current data
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // For id 2 each section (artist, album, year, stream, description) is shown with its heading
    // and divider only when its text is non-empty; otherwise all three views are hidden. The title
    // falls back to track_has_no_title.
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
    case 2: // Track info
      do
      {
        // Nothing is filled unless the info is meant to be visible and the view exists.
        if (!showingTrackInfo) break;
        if (trackInfoView == null) break;
        TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (title != null)
        {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          {
            title.setText(trackInfoTitle);
          }
          else
          {
            title.setText(getString(R.string.track_has_no_title));
          }
        }

        View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
        View artist_line = trackInfoView.findViewById(R.id.artist_line);
        TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artist_heading != null)
          {
            artist_heading.setVisibility(View.VISIBLE);
          }
          if (artist_line != null)
          {
            artist_line.setVisibility(View.VISIBLE);
          }
          if (artist != null)
          {
            artist.setText(trackInfoArtist);
            artist.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artist_heading != null)
          {
            artist_heading.setVisibility(View.GONE);
          }
          if (artist_line != null)
          {
            artist_line.setVisibility(View.GONE);
          }
          if (artist != null)
          {
            artist.setVisibility(View.GONE);
          }
        }

        View album_heading = trackInfoView.findViewById(R.id.album_heading);
        View album_line = trackInfoView.findViewById(R.id.album_line);
        TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (album_heading != null)
          {
            album_heading.setVisibility(View.VISIBLE);
          }
          if (album_line != null)
          {
            album_line.setVisibility(View.VISIBLE);
          }
          if (album != null)
          {
            album.setText(trackInfoAlbum);
            album.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (album_heading != null)
          {
            album_heading.setVisibility(View.GONE);
          }
          if (album_line != null)
          {
            album_line.setVisibility(View.GONE);
          }
          if (album != null)
          {
            album.setVisibility(View.GONE);
          }
        }

        View year_heading = trackInfoView.findViewById(R.id.year_heading);
        View year_line = trackInfoView.findViewById(R.id.year_line);
        TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (year_heading != null)
          {
            year_heading.setVisibility(View.VISIBLE);
          }
          if (year_line != null)
          {
            year_line.setVisibility(View.VISIBLE);
          }
          if (year != null)
          {
            year.setText(trackInfoYear);
            year.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (year_heading != null)
          {
            year_heading.setVisibility(View.GONE);
          }
          if (year_line != null)
          {
            year_line.setVisibility(View.GONE);
          }
          if (year != null)
          {
            year.setVisibility(View.GONE);
          }
        }

        View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcast_heading != null)
          {
            shoutcast_heading.setVisibility(View.VISIBLE);
          }
          if (shoutcast_line != null)
          {
            shoutcast_line.setVisibility(View.VISIBLE);
          }
          if (shoutcast != null)
          {
            shoutcast.setText(trackInfoShoutcast);
            shoutcast.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcast_heading != null)
          {
            shoutcast_heading.setVisibility(View.GONE);
          }
          if (shoutcast_line != null)
          {
            shoutcast_line.setVisibility(View.GONE);
          }
          if (shoutcast != null)
          {
            shoutcast.setVisibility(View.GONE);
          }
        }

        View description_heading = trackInfoView.findViewById(R.id.description_heading);
        View description_line = trackInfoView.findViewById(R.id.description_line);
        final TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (description_heading != null)
          {
            description_heading.setVisibility(View.VISIBLE);
          }
          if (description_line != null)
          {
            description_line.setVisibility(View.VISIBLE);
          }
          if (description != null)
          {
            description.setText(trackInfoDescription);
            description.setVisibility(View.VISIBLE);

            // The scroll is posted so that it runs after layout, when the restored
            // trackInfoScrollY can actually be reached.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
            }
          }
        }
        else
        {
          if (description_heading != null)
          {
            description_heading.setVisibility(View.GONE);
          }
          if (description_line != null)
          {
            description_line.setVisibility(View.GONE);
          }
          if (description != null)
          {
            description.setVisibility(View.GONE);
          }
        }
      } while (false);
      break;

    case 3: // Waiting for track info
      {
        // Starts the fetch that fills dialog 2: live streams use ShoutcastInfoTask unless the uri
        // equals lastBadHtml, asset items use AssetInfoTask, and all others StreamInfoTask; each
        // listener calls showTrackInfo, which replaces this wait dialog.
        final AudioItem info = this.pendingTrackInfoItem;
        if (info != null)
        {
          if (info.type.isLiveStream())
          {
            if (isNewBadHtml(info.uri))
            {
              pendingTrackInfoItem = info;
              ShoutcastInfoTask streamStatusTask =
                  new ShoutcastInfoTask(new TrackInfoTask.Listener()
              {
                @Override
                public final void onTrackInfo(StreamInfo stream)
                {
                  showTrackInfo(info, stream);
                }
              });
              trackInfoTask = streamStatusTask;
              streamStatusTask.execute(new String[]{info.uri});
              return;
            }
            // A live stream whose uri equals lastBadHtml is shown at once without stream data.
            showTrackInfo(info, StreamInfo.empty());
            return;
          }

          pendingTrackInfoItem = info;
          TrackInfoTask.Listener info_listener =
              new TrackInfoTask.Listener()
            {
              @Override
              public final void onTrackInfo(StreamInfo stream)
              {
                showTrackInfo(info, stream);
              }
            };

          if (info.isAsset())
          {
            AssetInfoTask asset_info_task = new AssetInfoTask(info_listener);
            trackInfoTask = asset_info_task;
            try
            {
              String fname = info.uri;
              String folder = playlist != null ? playlist.folder : null;
              // For example folder music and uri a.mp3 give music/a.mp3; a null or empty folder
              // uses the uri alone.
              String path = folder != null && !"".equals(folder) ? folder + "/" + fname : fname;
              asset_info_task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              return;
            }
            catch (IOException e)
            {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    showTrackInfo(info, StreamInfo.empty());
                  }
                });
              }
              return;
            }
          }

          StreamInfoTask stream_info_task = new StreamInfoTask(info_listener);
          trackInfoTask = stream_info_task;
          stream_info_task.execute(new String[]{info.uri});
          return;
        }

        // Without an item the wait dialog is removed once this method has returned, and the
        // failure is recorded in analytics.
        if (handler != null)
        {
          handler.post(new Runnable()
          {
            @Override
            public final void run()
            {
              removeDialog(3);
            }
          });
        }
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
      }
      break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults)
  {
    // Request codes 1 to 3 are the ringtone types used by requestRingtonePermissionAndSet; a grant
    // sets the pending track for that type.
    switch (requestCode)
    {
    case 1: // Ringtone
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case 2: // Notification sound
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case 3: // Alarm
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    // The pending pair is cleared in every case, including a denial and codes passed to the
    // superclass.
    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are refreshed: an EXPANDED status expands again, SAVED reloads a
    // file at most a day old, other statuses do nothing.
    if (playlistExpandable)
    {
      AdManager.refresh();

      PlaylistStatus status = Radio71292_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        loadPlaylistService(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set while the activity is being kept for a configuration change; onPause resets it.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // Stored only while a fetch is pending; onCreate treats its presence as a fetch to resume.
    if (pendingTrackInfoItem != null)
    {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the dialog view only while info is showing; otherwise it is
    // not written and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      final View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null)
      {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // Read again on every start, so a changed preference applies after returning to the screen.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds once with the START action and player type 3; the ServiceConnection callback does the
    // rest.
    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null,
                                 this, AudioService.class);

      intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null, so a second onStart does not
    // register it twice; onStop unregisters and clears all three.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71292.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev396765.app385832.Radio71292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev396765.app385832.Radio71292.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev396765.app385832.Radio71292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev396765.app385832.Radio71292.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Refreshes the controls at once in case the service is already bound from earlier.
    updatePlaybackUi();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving or expanding it.
    if (playlistExpandable && !Radio71292_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

    // The cache sync is cancelled so it stops touching the activity after it is hidden.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || bindRequested)
    {
      // unbindService runs even if only a bind was requested; both flags are reset so the next
      // onStart binds again.
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Progress and blinking stop, and the title and seek bar references are dropped so they are
    // looked up again after a restart.
    showTimeText();
    if (timeCurrentView != null)
    {
      timeCurrentView.removeCallbacks(progressUpdater);
    }

    trackTitleView = null;
    seekBar = null;
    hideRefreshIndicator();
  }

  // Use the swatch color if calculated, otherwise keep the theme background.
  @Override
  protected void onToolbarSwatchReady(int swatch_color, int text_color)
  {
    // -1 means no swatch: the controls keep their background, but the text color is still applied.
    if (swatch_color != -1)
    {
      toolbarSwatchColor = swatch_color;

      LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
      if (playerControls != null)
      {
        playerControls.setBackgroundColor(toolbarSwatchColor);
      }
    }

    applyThemeColors(text_color);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  private void applyThemeColors(int text_color)
  {
    // With -1 the primary color comes from the toolbar theme; if the theme attribute resolves to 0
    // the previous primaryColor stays.
    if (text_color == -1)
    {
      int popup_resource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (popup_resource != 0)
      {
        text_color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, popup_resource));
        primaryColor = text_color;
      }
    }
    else
    {
      primaryColor = text_color;
    }
    // The secondary color starts as the primary one and is derived from it when the toolbar theme
    // exists.
    secondaryColor = primaryColor;
    {
      int popup_resource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (popup_resource != 0)
      {
        secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, popup_resource),
                                                          primaryColor);
      }
    }

    // Play, pause and stop icons are tinted with SRC_IN, and the title and time texts take the
    // primary color.
    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null)
    {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null)
    {
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView track_title = (TextView)findViewById(R.id.track_title);
    if (track_title != null)
    {
      track_title.setTextColor(primaryColor);
    }

    TextView time_current = (TextView)findViewById(R.id.time_current);
    if (time_current != null)
    {
      time_current.setTextColor(primaryColor);
    }

    ImageView stop = (ImageView)findViewById(R.id.stop);
    if (stop != null)
    {
      stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  public void onTrackClick(int position)
  {
    // Negative positions, such as a row no longer bound to the adapter, are ignored.
    if (position < 0)
    {
      return;
    }

    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio71292");
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    // Nothing is added without a playlist or for an invalid position.
    if (playlist == null) return;

    if (!playlist.isValidIndex(position)) return;

    AudioItem item = playlist.getItem(position);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      // Group ids name the action and the item id carries the row position, which
      // onContextItemSelected reads back; the info entry appears only when the item exists.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry also needs a phone, matching the check in setRingtoneOfType.
    if (ringtoneAllowed && isPhoneAvailable())
    {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed)
    {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed)
    {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed)
    {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  // Updates the UI in response to audio service state changes.
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // If current queue is not active, ignore notifications.
      if (!isQueueActive())
      {
        return;
      }

      if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action))
      {
        // The state extra is an enum name; valueOf throws if it is missing or unknown.
        String state_str = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
        intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

        switch (AudioService.PlaybackState.valueOf(state_str))
        {
        // Preparing shows the new title, shows pause and resets the time to 0:00.
        case Preparing:
          if (audioService != null)
          {
            setTrackTitle(audioService.getTitle());
          }
          updatePlayPauseButtons(true);
          showTimeText();
          if (seekBar != null)
          {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          break;

        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          showTimeText();
          // On stop the title is cleared, unless it already shows the no_track text.
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle("");
          }
          break;

        case Playing:
          updatePlaybackUi();
          updatePlayPauseButtons(true);
          showTimeText();
          break;

        case Paused:
          updatePlayPauseButtons(false);
          // A pause makes the time text blink until playing resumes or the activity stops.
          stopTimeBlink();
          break;

        default:
          break;
        }

        // The list is redrawn after every state change so the row indicators follow.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing position extra counts as 0.
          int pos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);

          setTimeText(TimeFormatter.format(pos));
        }
        else
        {
          int pos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(pos));
        }
      }
      else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String txt = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. When the service is stopped and the title shows something
        // other than no_track, the new text is replaced by an empty one, so a stopped player shows
        // a blank title.
        if (!(txt != null && txt.length() != 0))
        {
          txt = getString(R.string.no_track);
        }
        else if (audioService != null)
        {
          if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
              !(statusText == null || statusText.equals(getString(R.string.no_track))))
          {
            txt = "";
          }
        }
        setTrackTitle(txt);
      }
      else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action))
      {
        String msg = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
        if (msg != null)
        {
          // The service's error message replaces the track title; a missing message changes
          // nothing.
          setTrackTitle(msg);
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev396765.app385832.Radio71292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist is replaced: true when the service is bound and has no queue
        // or the same tracks as the old playlist; false without a service.
        boolean is_current_stream = true;
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
        {
          is_current_stream = false;
        }
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffle = getShuffleMode();

        Playlist loaded_playlist = Radio71292_PlaylistManager.getLastPlaylist();
        if (loaded_playlist != null)
        {
          // The loaded playlist replaces the current one with repeat reset to OFF and shuffle from
          // getShuffleMode, is lined up with the service queue, shown and saved again.
          playlist = loaded_playlist;

          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;

          setPlaylistFromManager(playlist);

          refreshList();
          savePlaylist();
          if (is_current_stream)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();

          // Blinking resumes if the service is paused on this queue.
          if (audioService != null && isQueueActive() &&
              audioService.getState() == AudioService.PlaybackState.Paused)
          {
            stopTimeBlink();
          }
        }
      }
      else if ("com.mivorio.dev396765.app385832.Radio71292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved playlist, so it is built again from the resource arrays.
        expandPlaylist();
      }
      else if ("com.mivorio.dev396765.app385832.Radio71292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handling as a load, except that the playlist is not saved here, since the manager
        // already saves after expanding, and the indicator is hidden even when no playlist
        // arrived.
        boolean is_current_stream = true;
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
        {
          is_current_stream = false;
        }
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffle = getShuffleMode();

        Playlist loaded_playlist = Radio71292_PlaylistManager.getLastPlaylist();
        if (loaded_playlist != null)
        {
          playlist = loaded_playlist;

          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;

          setPlaylistFromManager(playlist);
          refreshList();
          if (is_current_stream)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshIndicator();
      }
      else if ("com.mivorio.dev396765.app385832.Radio71292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev396765.app385832.Radio71292.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status_str = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
        if (status_str != null)
        {
          // The status extra is an enum name; only ERROR_EXPANDING hides the indicator, other
          // statuses are ignored.
          PlaylistStatus status = PlaylistStatus.valueOf(status_str);
          switch (status)
          {
          case ERROR_EXPANDING:
            hideRefreshIndicator();
            break;

          default:
            break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Registered in onStart for RINGTONE_SET and ERROR; neither branch changes the UI.
      if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
}
