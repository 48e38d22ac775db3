/*
 * Runs a radio screen: a RecyclerView list of tracks with play, pause and stop controls, bound to
 * AudioService for playback and able to reach AudioCacheService for cached copies. The playlist is
 * either built straight from resource arrays or loaded, expanded and saved by
 * Radio71286_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into a new
 * playlist for the list and the service. onStart binds the player and registers three receivers,
 * and onStop undoes both; playerConnection then reconciles this playlist with the service's and
 * runs any pending auto-play. A long press opens a menu for track info (fetched by background
 * tasks into dialogs 3 then 2), sound settings behind two permission steps, sharing and cache
 * actions.
 */
package com.mivorio.dev396765.app385832;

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
 * The activity is its own click listener for the control buttons and the adapter's row and
 * context-menu listener, so taps on rows arrive in onTrackClick and long presses in
 * onCreateTrackContextMenu.
 */
public class Radio71286 extends MivorioActivity
  implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
  private static boolean sFirstRun = true;
  /**
   * Static, so one checker is shared by every instance; isParentReachable asks it with the
   * "material" key.
   */
  private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Set only by onToolbarSwatchReady when the swatch is not -1, and painted as the music_controls
   * background.
   */
  private int toolbarSwatchColor;
  /**
   * Set by cacheConnection and kept after a disconnect; while it is null, the cache menu actions
   * send intents to AudioCacheService instead of calling it.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private LocalBroadcastManager broadcastManager;
  /**
   * Background pass over cache states; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheTask;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Inflated once per creation of dialog 2 and read again by onPrepareDialog and by
   * onSaveInstanceState for its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog: captured from the live view on save, restored on create and
   * applied after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the texts dialog 2 shows; each one that is null or empty hides its
   * heading, rule and text in onPrepareDialog, and all are saved across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info lookup is under way; non-null means dialog 3 is running a task, and a saved
   * non-null value makes onCreate use a zero maximum age for the playlist load.
   */
  AudioItem gettingTrackInfo;
  /**
   * The running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri whose lookup is skipped: isNotLastBadHtml compares against it and a live stream with this
   * uri gets StreamInfo.empty() without a task; volatile makes a write from any thread visible to
   * the UI thread reads.
   */
  volatile String lastBadHtml;
  /**
   * Null until onCreateOptionsMenu keeps the refresh item; the refresh animation methods use it to
   * expand or collapse the action view.
   */
  private MenuItem refreshItem;
  /**
   * Records that the refresh animation was asked for before the menu existed, so
   * onCreateOptionsMenu can start it once refreshItem is set.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; set to true only together with an expandable
   * playlist.
   */
  private boolean needRefreshAction;
  /**
   * True when the track resources need expanding through the playlist manager; it decides loading
   * in onCreate, reloading in onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  /**
   * Reset to false in onCreate; when true, the first track plays once both the service and the
   * playlist are ready.
   */
  private boolean pendingAutoPlay;
  /**
   * True while dialog 2 is meant to be visible; its OK button and its cancel clear it, and
   * onCreate uses it to pick a zero maximum age for the load.
   */
  boolean showingTrackInfo;
  /**
   * The view fields are found lazily with findViewById and cached; trackTitleView and seekBar are
   * dropped in onStop and playTrack so the next use looks them up again.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private SeekBar seekBar;
  /**
   * Last text passed to setTrackTitle, kept even when the view is missing, and saved as StatusText
   * so a recreated screen shows the same line.
   */
  private String statusText;
  /**
   * -1 means not read yet; onCreate fills it from AppUtils, and the share fallbacks use it to get
   * the app name.
   */
  int themeId = -1;
  /**
   * A pending sound request and its row survive the rationale dialog, the system write-settings
   * screen and the permission callback; -1 in either means none is pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionIndex = -1;
  /**
   * Set when the player binds and nulled only in onDestroy; onServiceDisconnected clears the bound
   * flag but keeps this reference.
   */
  private AudioService audioService;
  private Playlist playlist;
  private TrackInfoTask pendingTask;
  /**
   * Overwritten in onStart from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused so a new message replaces the shown text instead of queueing another
   * toast.
   */
  private Toast toast = null;
  /**
   * Both colours are replaced by applyToolbarColor, which onCreate calls with -1 and
   * onToolbarSwatchReady calls with the swatch text colour.
   */
  private int toolbarColor = -536870913;
  private int toolbarAccentColor = -536870913;
  /**
   * serviceBound is true between connect and disconnect; bindPending is set when bindService is
   * called and cleared only in onStop. Together they stop onStart from binding twice and let
   * onStop unbind a bind still in flight.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * The three sound flags start false, so onCreateTrackContextMenu adds no ringtone, notification
   * or alarm entries and onContextItemSelected ignores those groups; share starts true.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Visibility the blinker applies next; it flips on every tick.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Created with the activity, so posted work runs on the UI thread; showTrackInfo and the lookup
   * error paths post through it.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Row to play once the service and playlist are ready, read from the AutoPlayTrack extra on a
   * fresh start only; -1 means none.
   */
  private int autoPlayTrack = -1;

  /**
   * On connect it takes the service instance, refreshes the controls and reconciles playlists: a
   * non-empty service playlist equal to this one replaces the local object, an empty or missing
   * one receives the local playlist, and a different non-empty one is left alone.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder carries a reference to the service; if it yields null, updatePlaybackUi and the
      // checks below do nothing.
      Radio71286.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      Radio71286.this.serviceBound = true;
      Radio71286.this.updatePlaybackUi();
      // Resumes the blinking time when the service is already paused on this playlist, as after a
      // rotation.
      if ((Radio71286.this.audioService != null) && (Radio71286.this.isPlayingPlaylist()) && (Radio71286.this.audioService.getState() == AudioService.PlaybackState.Paused))
        Radio71286.this.startTimeBlink();
      if ((Radio71286.this.playlist != null) && (Radio71286.this.audioService != null))
      {
        Playlist servicePlaylist = Radio71286.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Radio71286.this.playlist.isSameAs(servicePlaylist))
          {
            // Adopting the service's object means both sides share one current index and state
            // from here on.
            Radio71286.this.playlist = servicePlaylist;
            // The same player type 3 and setAutoStart(false) are set wherever this activity hands
            // its playlist to the service.
            Radio71286.this.audioService.playerType = 3;
            Radio71286.this.audioService.setAutoStart(false);
            TrackListAdapter adapter = (TrackListAdapter)Radio71286.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          Radio71286.this.audioService.setPlaylist(Radio71286.this.playlist);
          Radio71286.this.audioService.playerType = 3;
          Radio71286.this.audioService.setAutoStart(false);
        }
        // An explicit AutoPlayTrack row wins over pendingAutoPlay; the return skips the
        // first-track branch, and both markers are cleared so the play happens once.
        if (Radio71286.this.autoPlayTrack >= 0)
        {
          Radio71286.this.playTrack(Radio71286.this.autoPlayTrack);
          Radio71286.this.autoPlayTrack = -1;
          Radio71286.this.pendingAutoPlay = false;
          return;
        }
        if (Radio71286.this.pendingAutoPlay)
        {
          Radio71286.this.playTrack(0);
          Radio71286.this.pendingAutoPlay = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps pointing at the old instance until onDestroy.
      Radio71286.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // Takes the cache service from the binder and passes it two file names: the shared current
      // file and this activity's file to merge and delete.
      Radio71286.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      Radio71286.this.cacheBound = true;

      Radio71286.this.audioCacheService.setCurrentFile("audio_cache.dat");
      Radio71286.this.audioCacheService.requestMergeAndDelete("Radio71286_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Radio71286.this.cacheBound = false;
      // A disconnect also drops pendingTask.
      Radio71286.this.pendingTask = null;
    }
  };
  // Toggles the elapsed time text on and off while playback is paused.
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Does nothing until timeCurrentView has been found; each tick shows or hides it from the
      // flag, then flips the flag, so the text alternates.
      if (Radio71286.this.timeCurrentView != null)
      {
        int visibility = (Radio71286.this.titleBlinkVisible) ? View.VISIBLE : View.INVISIBLE;
        Radio71286.this.timeCurrentView.setVisibility(visibility);
        Radio71286.this.titleBlinkVisible = (!Radio71286.this.titleBlinkVisible);
      }
    }
  });
  /**
   * Polls the service position once a second while it plays; it reposts itself only while
   * isPlaying is true, so a pause or stop ends the loop. A position of -1 means none, shown as
   * 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio71286.this.audioService != null)
      {
        if (Radio71286.this.seekBar != null)
        {
          int position = Radio71286.this.audioService.getPosition();
          if (position != -1)
          {
            Radio71286.this.seekBar.setProgress(position);
            Radio71286.this.setTimeText(TimeFormatter.format(position));
          }
          else
          {
            Radio71286.this.seekBar.setProgress(position);
            Radio71286.this.setTimeText("0:00");
          }
          // With a seek bar the loop is posted on the bar, otherwise on the time view; onStop
          // removes callbacks only from the time view.
          if (Radio71286.this.audioService.isPlaying())
            Radio71286.this.seekBar.postDelayed(Radio71286.this.progressUpdater, 1000L);
        }
        else
        {
          int position = Radio71286.this.audioService.getPosition();
          if (position != -1)
            Radio71286.this.setTimeText(TimeFormatter.format(position));
          else
            Radio71286.this.setTimeText("0:00");
          if (Radio71286.this.audioService.isPlaying())
            Radio71286.this.timeCurrentView.postDelayed(Radio71286.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds share text for one item inside the listening_to string. With a title, any present
   * artist, album and year follow in parentheses, comma-separated in that order: title "Song",
   * artist "A", year "1999" gives "Song (A, 1999)". Remote items get a space and the uri appended.
   * Without a title the uri alone is used, or an empty string. An empty text or a null item gives
   * "".
   */
  private String getNowPlayingText(AudioItem item)
  {
    String uriText = "";
    if (item != null)
    {
      String title = item.title;
      String nowPlaying;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        int hasArtist;
        int hasAlbum;
        int hasYear;
        if ((artist != null) && (artist.length() > 0))
          hasArtist = 1;
        else
          hasArtist = 0;
        if ((album != null) && (album.length() > 0))
          hasAlbum = 1;
        else
          hasAlbum = 0;
        if ((year != null) && (year.length() > 0))
          hasYear = 1;
        else
          hasYear = 0;
        // A title with no artist, album or year is used unchanged, with no parentheses.
        if ((hasArtist != 0) || (hasAlbum != 0) || (hasYear != 0))
        {
          String details = title + " (";
          if (hasArtist != 0)
          {
            String parts = details + artist;
            if (hasAlbum != 0)
              parts = parts + ", " + album;
            if (hasYear != 0)
              parts = parts + ", " + year;
            details = parts;
          }
          else if (hasAlbum != 0)
          {
            String parts = details + album;
            if (hasYear != 0)
              parts = parts + ", " + year;
            details = parts;
          }
          else if (hasYear != 0)
          {
            details = details + year;
          }
          title = details + ")";
        }
        // With title "Song" and artist "A", a remote item gives "Song (A)", a space, then its uri.
        if (item.isRemote())
        {
          String withUri = title;
          if (withUri.length() > 0)
            withUri = withUri + " ";
          withUri = withUri + item.uri;
          nowPlaying = withUri;
        }
        else
        {
          nowPlaying = title;
        }
      }
      else
      {
        // Without a title only a non-empty uri is used; otherwise the text stays empty.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          uriText = item.uri;
        nowPlaying = uriText;
      }
      String text = nowPlaying;
      // An empty result is returned as "" without the listening_to wrapper, which lets the share
      // callers detect it and fall back to the app name.
      return text.length() > 0 ? getString(R.string.listening_to, new Object[] { text }) : "";
    }
    return "";
  }

  /**
   * Storage permission step for a sound request: requestCode 1, 2 or 3 names ringtone,
   * notification or alarm. The pending pair is stored first so the dialog buttons and
   * onRequestPermissionsResult can reach it; when already granted, the sound is set at once and
   * the pair cleared.
   */
  private void setSoundWithPermission(int requestCode, int trackIndex)
  {
    this.pendingPermissionRequest = requestCode;
    this.pendingPermissionIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When Android asks for a rationale, the request goes out only from the dialog's OK button,
      // using the stored code; otherwise it is requested directly, and the answer arrives in
      // onRequestPermissionsResult.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // showPermissionDialog gives both buttons this listener, so which tells them apart:
            // Cancel and any other button drop the pending request, OK asks for the permission.
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
              Radio71286.this.pendingPermissionRequest = -1;
              Radio71286.this.pendingPermissionIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Radio71286.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio71286.this.pendingPermissionRequest);
              return;
            default:
              Radio71286.this.pendingPermissionRequest = -1;
              Radio71286.this.pendingPermissionIndex = -1;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Radio71286.this.pendingPermissionRequest = -1;
            Radio71286.this.pendingPermissionIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else
    {
      // The request code maps to a ringtone type: 1 gives 1, 2 gives 2, and 3 (alarm) gives 4; the
      // same mapping is repeated in onRequestPermissionsResult.
      switch (requestCode)
      {
      case 1:
        setRingtone(trackIndex, 1);
        break;
      case 2:
        setRingtone(trackIndex, 2);
        break;
      case 3:
        setRingtone(trackIndex, 4);
        break;
      }

      this.pendingPermissionRequest = -1;
      this.pendingPermissionIndex = -1;
    }
  }

  /**
   * Starts the manager's LOAD of the saved JSON, with maxAgeMillis as the maximum age in
   * milliseconds. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    // FILENAME names the same JSON that savePlaylist and refreshPlaylist write, so a load reads
    // what the last save or expansion stored.
    Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.action.LOAD", null, this, Radio71286_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71286_playlist.json");
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the info dialog's fields from the item and optional stream data and swaps the progress
   * dialog for dialog 2. Task and item are cleared first, so a later save no longer stores
   * GettingTrackInfo and a recreated activity does not count a lookup as pending.
   */
  private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
  {
    this.trackInfoTask = null;
    this.gettingTrackInfo = null;
    // Posting through the handler runs the dialog work on the UI thread, whichever thread the task
    // callback arrives on.
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed, not just dismissed, so its next showDialog builds a
          // fresh one.
          Radio71286.this.removeDialog(3);

          String shoutcastText;
          // StreamInfo.empty() is compared by identity; it and null both give the item title alone
          // and no stream section.
          if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
          {
            String newline = System.getProperty("line.separator");
            // A song title goes below the station title after two line separators: "Station" and
            // song "X" become "Station", a blank line, then "X".
            if (streamInfo.getSongTitle().length() > 0)
              Radio71286.this.trackInfoTitle = audioItem.title + newline + newline + streamInfo.getSongTitle();
            else
              Radio71286.this.trackInfoTitle = audioItem.title;
            // A non-zero status picks the online text; the listener counts, peak, maximum and
            // bitrate follow on separate lines.
            String status = Radio71286.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastText = status + newline + Radio71286.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners) }) + newline + Radio71286.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(streamInfo.peakListeners) }) + newline + Radio71286.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(streamInfo.maxListeners) }) + newline + Radio71286.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(streamInfo.bitrate) });
          }
          else
          {
            Radio71286.this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
          }
          Radio71286.this.trackInfoShoutcast = shoutcastText;
          // Artist, album and year are blanked, so onPrepareDialog hides those three sections for
          // every lookup made here.
          Radio71286.this.trackInfoArtist = "";
          Radio71286.this.trackInfoAlbum = "";
          Radio71286.this.trackInfoYear = "";
          Radio71286.this.trackInfoDescription = audioItem.description;
          // New info starts at the top of the scroll view.
          Radio71286.this.trackInfoScrollY = 0;
          Radio71286.this.showingTrackInfo = true;
          Radio71286.this.showDialog(2);

          String label = "Valid 7.html";
          // The analytics label records whether the uri equals the skipped one.
          if (!Radio71286.this.isNotLastBadHtml(audioItem.uri))
            label = "Invalid 7.html";
          Analytics.trackEvent("Radio", "Show Track Info", label);
        }
      });
  }

  /**
   * Sets the shuffle mode on the local playlist and on the service's playlist, which may be the
   * same object, and stores its name under PLAYLIST_MODE for getPlaylistMode. commit writes
   * synchronously; the toast appears only for a non-empty message, so menu callers pass null.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null)
      this.playlist.shuffleMode = mode;
    Playlist servicePlaylist = null;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    if (servicePlaylist != null)
      servicePlaylist.shuffleMode = mode;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Like setPlaylistMode, but the service gets the mode through setRepeatMode and the name is
   * stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(mode);
    if (this.playlist != null)
      this.playlist.repeatMode = mode;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    // OK and Cancel share the one click listener; the cancel listener covers back-press or a tap
    // outside the dialog.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows pause only while playing and the service holds this playlist; in every other case play
   * is shown and pause hidden.
   */
  private void updatePlayButtons(boolean playing)
  {
    int showPause;
    if ((playing) && (isPlayingPlaylist()))
      showPause = 1;
    else
      showPause = 0;
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (showPause != 0)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (showPause != 0)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * A null uri counts as the skipped one, so the lookup for it gets StreamInfo.empty().
   */
  private boolean isNotLastBadHtml(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }

  /**
   * False while the cache service is unbound or the name is null or empty; otherwise checks the
   * file at the path the cache service gives for the name.
   */
  private boolean cachedFileExists(String fileName)
  {
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getFilePath(fileName)).exists());
  }

  /**
   * Settings step for a sound request, shown when canWriteSettings is false. OK opens the system
   * write-settings screen for this package; on return onActivityResult runs setSoundWithPermission
   * for the storage step, so a request passes write-settings, then storage, then setRingtone.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    this.pendingPermissionRequest = requestCode;
    this.pendingPermissionIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          Radio71286.this.pendingPermissionRequest = -1;
          Radio71286.this.pendingPermissionIndex = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
          // The result arrives in onActivityResult with request code 50.
          Radio71286.this.startActivityForResult(intent, 50);
          return;
        default:
          Radio71286.this.pendingPermissionRequest = -1;
          Radio71286.this.pendingPermissionIndex = -1;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Radio71286.this.pendingPermissionRequest = -1;
        Radio71286.this.pendingPermissionIndex = -1;
      }
    });
  }

  // Hands the given playlist to the audio service, keeping the service's current track selected in it.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // Index work runs only when the service's playlist neither matches the local one nor
        // misses being the same as the new one; if it is not the same as the new one, the method
        // returns and the service keeps its own playlist.
        Playlist.prepare();
        if (!servicePlaylist.matches(this.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          // The service's index is kept when it still points at the service's current item;
          // otherwise the item is looked up in the new playlist by identity, then by uri, with -1
          // when nothing is playing.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1, or one the new playlist rejects, leaves its current index as it was.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The playback state is copied so the list can mark the playing row.
        newPlaylist.playbackState = this.audioService.getState();
      }
      // Also reached when the service had no playlist, which then simply receives the new one.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * A colour of -1 takes the primary colour of the toolbar_theme attribute; if that theme is
   * absent, toolbarColor keeps its value. The accent comes from the theme's secondary colour with
   * toolbarColor as the fallback, and the main colour tints play, pause and stop and colours the
   * title and time text.
   */
  private void applyToolbarColor(int color)
  {
    if (color == -1)
    {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
        this.toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
    }
    else
    {
      this.toolbarColor = color;
    }
    this.toolbarAccentColor = this.toolbarColor;
    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0)
    {
      this.toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(this.toolbarColor);
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null)
      timeView.setTextColor(this.toolbarColor);
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null)
      stopView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * ringtoneType is the sound type: 1, 2 or 4. The checks run in order: storage mounted, playlist
   * present, index valid, not a live stream, and type 1 only with telephony. Each failure shows a
   * long toast. Any other type throws wherever getRingtoneTypeName is reached.
   */
  private void setRingtone(int trackIndex, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item = null;
        if (this.playlist.isValidIndex(trackIndex))
          item = this.playlist.getItem(trackIndex);
        if (item != null)
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
          }
          else if ((!hasTelephony()) && (ringtoneType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            // The service gets the item, the playlist folder and the type; its RINGTONE_SET and
            // ERROR broadcasts come back to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
  }

  private void setTimeText(String text)
  {
    if (this.timeCurrentView == null)
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    if (this.timeCurrentView != null)
      this.timeCurrentView.setText(text);
  }

  /**
   * Marks the row current, then, if the adapter has an item for it and the service exists, hands
   * the playlist over and sends the PLAY action with the row index. Without an item or a service
   * only the current index moves.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
      item = (AudioItem)adapter.getItem(index);
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoStart(false);

      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the title view makes updatePlaybackUi reload the title, since it sets the title
      // only when this reference is null.
      this.trackTitleView = null;
      // While unbound the same intent is also bound, and playerConnection refreshes the controls
      // on connect; when bound they are refreshed here.
      if (!this.serviceBound)
      {
        this.bindPending = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updatePlaybackUi();
      }
    }
  }

  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(title);
  }

  /**
   * Only 1, 2 and 4 have names; any other value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    switch (ringtoneType)
    {
    case 1:
      return getString(R.string.ringtone);
    case 2:
      return getString(R.string.notification_sound);
    case 4:
      return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
  }

  private static String getAnalyticsEvent()
  {
    // Lower-cases the type, giving "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Starts expansion of the track resources: a playlist with name, automatic source, stored
   * shuffle, repeat OFF and owner class goes to the manager, and the intent names the four
   * resource arrays and the JSON to save to afterwards. The manager's EXPANDED or ERROR broadcast
   * ends the refresh animation started here.
   */
  private void refreshPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71286_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Radio71286/radio_playlist_34";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();

    // The playlist travels through the manager's static setter rather than the intent;
    // savePlaylist uses the same hand-off.
    Radio71286_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71286_track_files);

    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71286_track_titles);

    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71286_track_descriptions);

    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71286_track_types);

    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71286_playlist.json");

    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * saved scroll row. Once both playlist and service exist it runs any pending auto-play and
   * clears the markers.
   */
  private void refreshAdapter()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio71286));
    }
    else
    {
      TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    restoreScrollPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on another playlist: with
        // row 2 requested and the service paused on this same playlist, nothing plays and the
        // marker is still cleared.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        // With neither marker set it returns early, so nothing is cleared.
        if (!this.pendingAutoPlay)
          return;
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(0);
      }
      this.pendingAutoPlay = false;
    }
  }

  private SharedPreferences getAudioPreferences()
  {
    // Shared by name, so shuffle and repeat choices stored here are visible to any code opening
    // the same preferences file.
    return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored name wins; without one the mode comes from the local playlist, then the service,
   * then SEQUENTIAL. An unknown stored name makes valueOf throw.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      String modeName = prefs.getString("PLAYLIST_MODE", null);
      if (modeName != null)
        mode = Playlist.ShuffleMode.valueOf(modeName);
    }
    if (mode == null)
    {
      if (this.playlist != null)
        mode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        mode = this.audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  private void restoreScrollPosition()
  {
    // Activity-private preferences; listIndex defaults to 0, the top row.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int position = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(position);
    }
  }

  /**
   * Stores the first fully visible row, using 0 when none is, plus the playlist's state name and
   * current index. Called from onPause and before a refresh.
   */
  private void saveScrollPosition()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
        position = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void stopTimeBlink()
  {
    // Also forces the text visible, so a stop between ticks cannot leave it hidden; nothing
    // happens before the time view is found.
    if ((this.titleBlinker != null) && (this.timeCurrentView != null))
    {
      this.titleBlinker.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True only when the service exists and holds a playlist the same as the local one; buttons,
   * broadcasts and prev/next all use this check.
   */
  private boolean isPlayingPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  private boolean canWriteSettings()
  {
    // Before Android 6.0 there is no runtime check, so writing settings counts as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private void resetSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    // The time text resets even without a seek bar.
    setTimeText("0:00");
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service counts as telephony; only PHONE_TYPE_NONE counts as none.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static boolean isExternalStorageMounted()
  {
    // "mounted" is the value Environment reports for readable and writable external storage.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh item's action view as a progress indicator, or, before the menu exists,
   * leaves a flag for onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    if (this.refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      this.startProgressWhenReady = false;
    }
    else
    {
      this.startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation()
  {
    if (this.refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    this.startProgressWhenReady = false;
  }

  private void startTimeBlink()
  {
    if (this.titleBlinker != null)
      this.titleBlinker.start();
  }

  /**
   * Runs only when the service holds this playlist: sets the title when the view reference is
   * null, shows the position or 0:00, and restarts the one-second updater while playing. Removing
   * the callback first keeps a single update loop.
   */
  private void updatePlaybackUi()
  {
    if ((this.audioService != null) && (isPlayingPlaylist()))
    {
      String timeText;
      if (this.audioService.hasTrack())
      {
        if (this.trackTitleView == null)
          setTrackTitle(this.audioService.getNowPlayingText());
        int position = this.audioService.getPosition();
        if (position != -1)
          timeText = TimeFormatter.format(position);
        else
          timeText = "0:00";
        setTimeText(timeText);
        if ((this.audioService.isPlaying()) && (this.timeCurrentView != null))
        {
          this.timeCurrentView.removeCallbacks(this.progressUpdater);
          this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      updatePlayButtons(this.audioService.isPlaying());
    }
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.action.SAVE", null, this, Radio71286_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71286_playlist.json");
    Radio71286_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  @Override
  public final void onTrackClick(int position)
  {
    // Negative positions are ignored.
    if (position < 0)
      return;
    playTrack(position);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio71286");
  }

  /**
   * Group ids select the action in onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3
   * alarm, 4 share; every item id is the row position so the handler can recover the row. Ringtone
   * also needs telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the row has an item.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasTelephony()))
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio71286_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentResolver.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 50 comes back from the write-settings screen; if writing is now allowed and a
    // request is pending, it goes on to the storage step, and otherwise the pending request is
    // dropped. Every result still reaches the superclass.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingPermissionRequest != -1) && (this.pendingPermissionIndex != -1))
          setSoundWithPermission(this.pendingPermissionRequest, this.pendingPermissionIndex);
      }
      else
      {
        this.pendingPermissionRequest = -1;
        this.pendingPermissionIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play sends the service the current row (0 without a playlist); pause and stop send their
   * actions. Prev and next go through the service when it holds this playlist, and otherwise only
   * move the local current row and redraw the list.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      switch (view.getId())
      {
      default:
        break;
      case R.id.play:
        {
          if (audioService != null)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            svc.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            startService(svc);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio71286");
          }
          break;
        }
      case R.id.pause:
        {
          if (audioService != null)
          {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        }
      case R.id.stop:
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.prev:
        if (isPlayingPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.next:
        if (isPlayingPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.indicator_shuffle:
        // Shuffle toggles against the stored mode, not the playlist field.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat:
        {
          // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from OFF when
          // there is no playlist.
          Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeatMode)
          {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
          }
          break;
        }
      }
    }
  }

  /**
   * The item id carries the row position and the group id the action; an id of -1 goes to the
   * superclass. Info shows progress dialog 3, whose onPrepareDialog starts the lookup; sound
   * groups pass through the write-settings step first.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);
    int groupId = item.getGroupId();
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null)
        {
          this.gettingTrackInfo = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1:
      if (this.ringtoneEnabled)
        if (canWriteSettings())
          setSoundWithPermission(1, position);
        else
          requestWriteSettingsPermission(1, position);
      break;
    case 2:
      if (this.notificationEnabled)
        if (canWriteSettings())
          setSoundWithPermission(2, position);
        else
          requestWriteSettingsPermission(2, position);
      break;
    case 3:
      if (this.alarmEnabled)
        if (canWriteSettings())
          setSoundWithPermission(3, position);
        else
          requestWriteSettingsPermission(3, position);
      break;
    case 4:
      if (this.shareEnabled)
      {
        Intent intent = null;
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null)
          {
            String text = getNowPlayingText(audioItem);
            String shareText;
            // An empty text from getNowPlayingText falls back to listening_to with the app name.
            if (text.length() == 0)
              shareText = getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.themeId) });
            else
              shareText = text;
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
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
          startActivity(intent);
      }
      break;
    case 11:
      // Download-and-play: a PendingIntent to play this row, carrying the playlist id, manager
      // prefix, title and a PendingIntent for the manager's load of the same JSON, goes to the
      // cache service. Fresh request codes from RequestCodes keep the PendingIntents distinct,
      // since Android treats equal intents with the same code as one.
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(position);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
        {
          int requestCode = RequestCodes.next();

          Playlist currentPlaylist = this.playlist;
          String track_title = audioItem.title;
          Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
          if (currentPlaylist != null)
            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
          playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71286_PlaylistManager.getPrefsName());

          if ((track_title != null) && (!track_title.isEmpty()))
            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", track_title);

          Intent loadIntent = Radio71286_PlaylistManager.createLoadIntent(this, "Radio71286_playlist.json");
          playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

          PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

          if (pendingIntent != null)
          {
            // A bound cache service is called directly; otherwise a DOWNLOAD intent with AUTOPLAY
            // set asks the service for the same download.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(downloadIntent);
            }
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio71286");
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    case 12:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(position);
        // Download only: live streams and items that are not downloadable are skipped, as with
        // download-and-play.
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
        {
          if (this.audioCacheService == null)
          {
            Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
          else
          {
            this.audioCacheService.downloadFile(audioItem.uri);
          }
        }
      }
      break;
    case 13:
      // Cancelling needs the bound cache service; without it nothing is sent.
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null)
          this.audioCacheService.cancelDownload(audioItem.uri);
      }
      break;
    case 14:
    case 15:
      playTrack(position);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio71286");
      break;
    case 16:
      if ((this.audioService != null) && (this.playlist != null))
      {
        // Pause and stop act only on the row the service is playing from this playlist; other rows
        // are ignored.
        boolean isCurrent = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
        if (isCurrent)
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoStart(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean isCurrent = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
        if (isCurrent)
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoStart(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      break;
    case 18:
      if ((this.audioService != null) && (this.playlist != null))
      {
        // Resets the saved progress to 0, stopping playback first when the row is current; the
        // list redraws only when something changed.
        boolean isCurrent = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));

        boolean updateAdapter = false;
        if (isCurrent)
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoStart(false);
          this.audioService.stopPlayback();
          if (this.audioCacheService != null)
            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
          updateAdapter = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
          updateAdapter = true;
        }
        if (updateAdapter)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    case 19:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null)
        {
          if (this.audioCacheService == null)
          {
            // Deleting falls back to a DELETE intent when the cache service is unbound.
            Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
          }
          else
          {
            this.audioCacheService.deleteFile(audioItem.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Needed before onStart registers the receivers.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio71286_activity_title);

    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null)
    {
      // The stub becomes the radio_controls layout; NO_ID leaves the inflated root's own id in
      // place.
      viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(View.NO_ID);
      View inflated = viewStub.inflate();
      if (inflated == null)
        viewStub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    if (this.stopButton == null)
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    if (this.stopButton != null)
      this.stopButton.setOnClickListener(this);

    // No null check: audio_main must contain the recycler.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.themeId == -1)
      this.themeId = AppUtils.getThemeId(this);

    boolean lookupPending = false;
    // Restores the info dialog text and refresh flags across recreation. A saved gettingTrackInfo
    // means a lookup was under way, and lookupPending records that for the maximum-age choice below.
    if (savedInstanceState != null)
    {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.gettingTrackInfo = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.gettingTrackInfo != null)
        lookupPending = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // AutoPlayTrack is honoured only on a fresh start, so a rotation does not play the track
      // again.
      this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
    this.pendingAutoPlay = false;
    // When no load is running: an expandable playlist is loaded through the manager, while any
    // other is built from the four resource arrays and shown at once.
    if (!Radio71286_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71286_track_types, R.array.Radio71286_track_files);

      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        boolean showingInfo = this.showingTrackInfo;
        // A saved JSON up to a day old (86,400,000 ms) is accepted; with an info dialog showing or
        // a lookup pending the maximum age is 0.
        long maxAge = DateUtils.DAY_IN_MILLIS;
        if ((showingInfo) || (lookupPending))
          maxAge = 0L;

        loadPlaylist(maxAge);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71286/radio_playlist_34";
        builder = builder.fromResources(this, R.array.Radio71286_track_files, R.array.Radio71286_track_titles, R.array.Radio71286_track_descriptions, R.array.Radio71286_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        this.playlist = builder.build();
        refreshAdapter();
      }
    }
    else
    {
      // A load is already under way and its broadcast reaches the receiver registered in onStart;
      // here only the flags are set on a fresh start and the animation shown during an expansion.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71286_track_types, R.array.Radio71286_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Radio71286_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    // Volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null)
      this.lastRotation = display.getRotation();
    // Theme colours apply until onToolbarSwatchReady delivers the swatch colours.
    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    default:
      dialog = super.onCreateDialog(id);
      break;
    // Dialog 2 shows track info; OK and cancel clear showingTrackInfo so a recreated activity does
    // not show it again.
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView);
      dialog = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          Radio71286.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Radio71286.this.showingTrackInfo = false;
        }
      }).create();
      break;
    // Dialog 3 is the indeterminate wait shown during a lookup; cancelling it interrupts the task,
    // clears the lookup fields and removes the dialog.
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            gettingTrackInfo = null;
            removeDialog(3);
          }
        }
      });
      break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // With sharing enabled the share item is always shown as an action with the share icon;
    // otherwise it is removed.
    if (this.showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when the playlist needs expanding, and a deferred animation
    // request starts here.
    if (this.needRefreshAction)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        startRefreshAnimation();
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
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
    // Interrupts a running lookup so its callback does not reach this activity after it is gone.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.gettingTrackInfo = null;

    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    boolean handled;
    String shareText;

    switch (itemId)
    {
    default:
      handled = false;
      break;
    // Always answers with the no_current_track toast.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // The scroll row is saved before the refresh so refreshAdapter can restore it when the
      // expanded list arrives.
      saveScrollPosition();
      refreshPlaylist();
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Refresh", "Radio71286");
      Analytics.trackEvent("Radio", "Refresh", null);
      handled = true;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    case R.id.share:
      shareText = "";
      // Share text comes from the service's now-playing text unless it is empty or equals
      // no_track, with the uri appended for remote items; else from the local current item; else
      // from the app name.
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        shareText = this.audioService.getNowPlayingText();
        if ((shareText == null) || (shareText.length() <= 0) || (shareText.equals(getString(R.string.no_track))))
          shareText = "";
        else
          shareText = getString(R.string.listening_to, new Object[] { shareText });
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (shareText.length() > 0)
            shareText = shareText + " ";
          shareText = shareText + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        shareText = getNowPlayingText(this.playlist.getCurrentItem());
      }
      if (shareText.length() == 0)
      {
        String appName = AppUtils.getAppName(this, this.themeId);
        shareText = getString(R.string.listening_to, new Object[] { appName });
      }
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    // The shuffle items return false after applying the mode, so the superclass also sees them.
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    // The repeat items are handled only when a playlist exists; otherwise they fall through to the
    // superclass.
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      else
        handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      else
        handled = false;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      else
        handled = false;
      break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Saved on every pause so the list reopens at the same row.
    saveScrollPosition();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each section (artist, album, year, stream data, description) shows heading, rule and text
      // when its string is non-empty and hides all three otherwise; a missing title uses
      // track_has_no_title.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          String title;
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
            title = this.trackInfoTitle;
          else
            title = getString(R.string.track_has_no_title);
          titleText.setText(title);
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            // The scroll is restored after layout by posting, since scrollTo before layout would
            // be clamped.
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Radio71286.this.trackInfoScrollY);
                }
              });
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // Picks the lookup task: a live stream uses ShoutcastInfoTask unless its uri is the skipped
      // one, an asset uses AssetInfoTask on its file descriptor, and any other item uses
      // StreamInfoTask. Each callback ends in showTrackInfo.
      final AudioItem audioItem = this.gettingTrackInfo;
      if (audioItem != null)
      {
        if (audioItem.type.isLiveStream())
        {
          if (isNotLastBadHtml(audioItem.uri))
          {
            this.gettingTrackInfo = audioItem;
            ShoutcastInfoTask.Listener streamInfoCallback = new ShoutcastInfoTask.Listener()
            {
              @Override
              public final void onTrackInfo(StreamInfo info)
              {
                Radio71286.this.showTrackInfo(audioItem, info);
              }
            };
            ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(streamInfoCallback);
            this.trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { audioItem.uri });
            return;
          }
          // The skipped uri gets the empty marker at once, so the info dialog opens with the title
          // alone.
          showTrackInfo(audioItem, StreamInfo.empty());
          return;
        }
        this.gettingTrackInfo = audioItem;

        TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener()
        {
          @Override
          public final void onTrackInfo(StreamInfo info)
          {
            // The info argument is not used here; these lookups always show the title and
            // description without stream data.
            Radio71286.this.showTrackInfo(audioItem, null);
          }
        };
        if (audioItem.isAsset())
        {
          AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
          this.trackInfoTask = assetInfoTask;
          try
          {
            String filepath = audioItem.uri;
            String folder = (this.playlist != null) ? this.playlist.folder : null;
            // A playlist folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty folder
            // opens the uri alone.
            String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + filepath : filepath;
            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the dialog still shows the title alone, posted to the
            // UI thread.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.gettingTrackInfo = null;
            if (this.handler != null)
            {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Radio71286.this.showTrackInfo(audioItem, null);
                }
              });
            }
            return;
          }
        }
        // Every other track is read by StreamInfoTask from its uri.
        StreamInfoTask tagInfoTask = new StreamInfoTask(trackInfoCallback);
        this.trackInfoTask = tagInfoTask;
        tagInfoTask.execute(new String[] { audioItem.uri });
        return;
      }
      // With no item the progress dialog is removed at once and the error logged.
      if (this.handler != null)
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Radio71286.this.removeDialog(3);
          }
        });
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1, 2 and 3 map to types 1, 2 and 4 using the stored row, but only when the first
    // result is granted; other codes go to the superclass. The pending pair is cleared whatever
    // the answer.
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setRingtone(this.pendingPermissionIndex, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setRingtone(this.pendingPermissionIndex, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setRingtone(this.pendingPermissionIndex, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.pendingPermissionRequest = -1;
    this.pendingPermissionIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are refreshed: status EXPANDED starts a new expansion, SAVED
    // reloads with a one-day maximum age, and any other status does nothing.
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Radio71286_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        refreshPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (this.gettingTrackInfo != null)
      outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
    outState.putString("LastBad7Html", this.lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing; otherwise the
    // key is absent and restore uses 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Refreshed on every start.
    this.playerType = PodcastPreferences.getPlayerType(this);

    // Binds with a START action and player type 3; the flags skip this when bound or already
    // binding.
    if ((!this.serviceBound) && (!this.bindPending))
    {
      this.bindPending = true;
      Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null, and onStop unregisters
    // and nulls it, so a start-stop cycle registers each one exactly once.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (null != this.audioServiceReceiver)
        broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
    }

    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (null != this.setRingtoneReceiver)
        broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
    }

    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (null != this.playlistManagerReceiver)
        broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
    }
    // Does nothing until the service connects, since it requires a bound service holding this
    // playlist.
    updatePlaybackUi();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // An expandable playlist is saved on stop unless a save is already running.
    if ((this.playlistExpandable) && (!Radio71286_PlaylistManager.isSaving(this)))
      savePlaylist();

    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    // Unbinds after a completed bind or one still in flight, then clears both flags so onStart
    // binds again.
    if ((this.serviceBound) || (this.bindPending))
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindPending = false;
    }
    if (this.audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Stops the blinker and the update loop and drops the title and seek views, so both are looked
    // up afresh on the next start.
    stopTimeBlink();
    if (this.timeCurrentView != null)
      this.timeCurrentView.removeCallbacks(this.progressUpdater);
    this.trackTitleView = null;
    this.seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // A swatch of -1 leaves the controls background unchanged; the text colour is passed on, where
    // -1 means the theme colour.
    if (swatchColor != -1)
    {
      this.toolbarSwatchColor = swatchColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(this.toolbarSwatchColor);
    }
    applyToolbarColor(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // LOADED and EXPANDED both adopt the manager's playlist with repeat forced OFF and the
      // stored shuffle mode, sync it to the service and redraw the list; NOT_LOADED starts an
      // expansion, SAVED is ignored, and ERROR stops the animation only for ERROR_EXPANDING.
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided against the old local playlist, before it is replaced: the service is updated
        // only when it exists and holds no playlist or one the same as the old one.
        if ((Radio71286.this.audioService == null) || ((Radio71286.this.audioService.getPlaylist() != null) && (!Radio71286.this.audioService.getPlaylist().isSameAs(Radio71286.this.playlist))))
          updateService = false;

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio71286.this.getPlaylistMode();

        Playlist loadedPlaylist = Radio71286_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null)
        {
          Radio71286.this.playlist = loadedPlaylist;
          Radio71286.this.playlist.repeatMode = repeatMode;
          Radio71286.this.playlist.shuffleMode = shuffleMode;
          Radio71286.this.syncServicePlaylist(Radio71286.this.playlist);
          Radio71286.this.refreshAdapter();
          // The loaded playlist is saved back at once; refreshAdapter has already run any pending
          // auto-play.
          Radio71286.this.savePlaylist();

          if (updateService)
          {
            // audioService is non-null here because updateService stays true only when it exists.
            Radio71286.this.audioService.setPlaylist(Radio71286.this.playlist);
            Radio71286.this.audioService.playerType = 3;
          }

          Radio71286.this.updatePlaybackUi();
          if ((Radio71286.this.audioService != null) && (Radio71286.this.isPlayingPlaylist()) && (Radio71286.this.audioService.getState() == AudioService.PlaybackState.Paused))
            Radio71286.this.startTimeBlink();
        }
      }
      else if ("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Radio71286.this.refreshPlaylist();
      }
      else if ("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Radio71286.this.audioService == null) || ((Radio71286.this.audioService.getPlaylist() != null) && (!Radio71286.this.audioService.getPlaylist().isSameAs(Radio71286.this.playlist))))
          updateService = false;

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio71286.this.getPlaylistMode();

        Playlist loadedPlaylist = Radio71286_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Radio71286.this.playlist = loadedPlaylist;
          Radio71286.this.playlist.repeatMode = repeatMode;
          Radio71286.this.playlist.shuffleMode = shuffleMode;
          Radio71286.this.syncServicePlaylist(Radio71286.this.playlist);
          Radio71286.this.refreshAdapter();
          if (updateService)
          {
            Radio71286.this.audioService.setPlaylist(Radio71286.this.playlist);
            Radio71286.this.audioService.playerType = 3;
          }
        }
        // The animation stops even when the manager returned no playlist.
        Radio71286.this.stopRefreshAnimation();
      }
      else if (!"com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        if ("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
          if (statusName != null)
          {
            // valueOf throws on a status name that is not a PlaylistStatus constant.
            switch (PlaylistStatus.valueOf(statusName))
            {
            case ERROR_EXPANDING:
              Radio71286.this.stopRefreshAnimation();
              break;
            default:
              break;
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service holds this playlist, so another screen's
      // playback does not change these controls.
      if (!Radio71286.this.isPlayingPlaylist())
        return;
      if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
        intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
        // The state name maps to the enum; a missing or unknown name makes valueOf throw.
        // Preparing and Playing show pause, Stopped and Paused show play, and only Paused starts
        // the blinking time.
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
        case Preparing:
          if (Radio71286.this.audioService != null)
            Radio71286.this.setTrackTitle(Radio71286.this.audioService.getNowPlayingText());
          Radio71286.this.updatePlayButtons(true);
          Radio71286.this.stopTimeBlink();
          if (Radio71286.this.seekBar != null)
            Radio71286.this.seekBar.setProgress(0);
          Radio71286.this.setTimeText("0:00");
          break;
        case Stopped:
          Radio71286.this.resetSeekBar();
          Radio71286.this.updatePlayButtons(false);
          Radio71286.this.stopTimeBlink();
          // Stopping clears the title unless it already shows no_track.
          if ((Radio71286.this.statusText != null) && (!Radio71286.this.statusText.equals(Radio71286.this.getString(R.string.no_track))))
            Radio71286.this.setTrackTitle("");
          break;
        case Playing:
          Radio71286.this.updatePlaybackUi();
          Radio71286.this.updatePlayButtons(true);
          Radio71286.this.stopTimeBlink();
          break;
        case Paused:
          Radio71286.this.updatePlayButtons(false);
          Radio71286.this.startTimeBlink();
          break;
        default:
          break;
        }
        // Every state change redraws the list so the rows can show the new state.
        RecyclerView.Adapter adapter = Radio71286.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }

      if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Radio71286.this.seekBar != null)
        {
          // A missing position counts as 0.
          int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
          Radio71286.this.seekBar.setProgress(position);
          Radio71286.this.setTimeText(TimeFormatter.format(position));
        }
        else
        {
          int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
          Radio71286.this.setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track; a real text is blanked while the service is stopped and
        // the title is not no_track.
        if ((text == null) || (text.length() == 0))
        {
          text = Radio71286.this.getString(R.string.no_track);
        }
        else if ((Radio71286.this.audioService != null) && (Radio71286.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio71286.this.statusText != null) && (!Radio71286.this.statusText.equals(Radio71286.this.getString(R.string.no_track))))
        {
          text = "";
        }
        Radio71286.this.setTrackTitle(text);
      }
      else if ((!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)))
      {
        // A service error message replaces the title; a missing message leaves it as it was.
        String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
        if (message != null)
          Radio71286.this.setTrackTitle(message);
      }
    }
  }

  // Brings the cache state of every playlist entry in line with the files on disk and the player state.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * The activity whose playlist and services the pass reads; it must be set before execute.
     */
    Radio71286 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Runs on a background thread and returns whether any cache state changed. Each downloaded
      // entry has its flag checked against the file on disk; with the player bound, queued entries
      // are re-requested and play states realigned with the service.
      Playlist currentPlaylist = this.activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (this.activity.audioCacheService != null))
      {
        boolean storageReadable = NetworkState.isStorageReadable();
        boolean connected = NetworkState.isConnected();
        if (this.activity.audioService != null)
        {
          boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // Off this playlist, the empty item stands in for the current one; isCurrent then
          // matters only together with samePlaylist.
          AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          // The loop also ends as soon as the task is cancelled.
          for (int k = 0; (k < count) && (!isCancelled()); k++)
          {
            AudioItem item = this.activity.playlist.getItem(k);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (this.activity.audioCacheService.isDownloaded(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  // A downloaded flag whose file is missing, or whose storage cannot be read, is
                  // cleared.
                  if (!((storageReadable) && (this.activity.cachedFileExists(cacheItem.fileName))))
                  {
                    this.activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A DOWNLOADED state without the flag becomes downloaded when the file exists,
                  // and NONE otherwise.
                  if ((storageReadable) && (this.activity.cachedFileExists(cacheItem.fileName)))
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  else
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are re-requested only while connected, and only when downloadable
                // and not a live stream.
                if ((connected) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                    this.activity.audioCacheService.downloadFile(item.uri);
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if ((samePlaylist) && (isCurrent))
              {
                AudioCacheService cacheService;
                CacheItem.CacheState newState;
                // The current entry takes STREAMING, PLAYING or PAUSED from the service; when it
                // is neither playing nor paused, the entry keeps its state and the loop moves on.
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    cacheService = this.activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    cacheService = this.activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused())
                    continue;
                  cacheService = this.activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                cacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the player only the downloaded-flag checks run; continue skips entries that
          // already agree, so changed is set only after an actual update.
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (this.activity.audioCacheService.isDownloaded(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  if ((storageReadable) && (this.activity.cachedFileExists(cacheItem.fileName)))
                    continue;
                  this.activity.audioCacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if ((storageReadable) && (this.activity.cachedFileExists(cacheItem.fileName)))
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  else
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService cacheService = this.activity.audioCacheService;
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // The list is redrawn only for a pass that finished uncancelled and changed something.
      if ((!isCancelled()) && (changed.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter<?> adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
