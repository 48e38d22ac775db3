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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio71286 extends MivorioActivity
  implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
  private static boolean sFirstRun = true;
  private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private int toolbarSwatchColor;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheTask;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem gettingTrackInfo;
  TrackInfoTask2 trackInfoTask;
  volatile String lastBadHtml;
  private MenuItem refreshItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  private boolean retainingInstance;
  private boolean pendingAutoPlay;
  boolean showingTrackInfo;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private SeekBar seekBar;
  private String statusText;
  int themeColor = -1;
  private int pendingPermissionRequest = -1;
  private int pendingPermissionIndex = -1;
  private AudioService audioService;
  private Playlist playlist;
  private TrackInfoTask2 pendingTask;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int toolbarColor = -536870913;
  private int toolbarAccentColor = -536870913;
  private boolean serviceBound = false;
  private boolean bindPending = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  private boolean titleBlinkVisible = false;
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  private int autoPlayTrack = -1;

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      Radio71286.this.audioService = (AudioService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get();
      Radio71286.this.serviceBound = true;
      Radio71286.this.updatePlaybackUi();
      // A service that was already paused when the bind completed starts the blink here. The
      // receiver only starts it when a Paused state change arrives.
      if ((Radio71286.this.audioService != null) && (Radio71286.this.isPlayingPlaylist()) && (Radio71286.this.audioService.getState() == AudioService.PlaybackState.Paused))
        Radio71286.this.startTimeBlink();
      if ((Radio71286.this.playlist != null) && (Radio71286.this.audioService != null))
      {
        Playlist localPlaylist = Radio71286.this.audioService.getPlaylist();
        // A non-empty service playlist is adopted only when it is the same as ours, so the list
        // shows the service's own index and state. A different playlist already in the service is
        // left untouched. A null or empty service playlist gets ours.
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (Radio71286.this.playlist.isSameAs(localPlaylist))
          {
            Radio71286.this.playlist = localPlaylist;
            // Player type 3 is the same value sent as PLAYER_TYPE in onStart and in the play
            // intents; keep them in step.
            Radio71286.this.audioService.playerType = 3;
            Radio71286.this.audioService.setAutoStart(false);
            TrackListAdapter localTrackListAdapter = (TrackListAdapter)Radio71286.this.recyclerView.getAdapter();
            if (localTrackListAdapter != null)
              localTrackListAdapter.setPlaylist(localPlaylist);
          }
        }
        else
        {
          Radio71286.this.audioService.setPlaylist(Radio71286.this.playlist);
          Radio71286.this.audioService.playerType = 3;
          Radio71286.this.audioService.setAutoStart(false);
        }
        // An AutoPlayTrack index from the launching intent wins over pendingAutoPlay and clears
        // both, so one launch plays at most once. None of this runs while playlist is still null;
        // refreshAdapter repeats the check once the playlist arrives.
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
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      Radio71286.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      Radio71286.this.audioCacheService = (AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get();
      Radio71286.this.cacheBound = true;

      // The shared cache file is set before asking for the activity's own cache file to be merged
      // into it and deleted.
      Radio71286.this.audioCacheService.setCurrentFile("audio_cache.dat");
      Radio71286.this.audioCacheService.requestMergeAndDelete("Radio71286_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      Radio71286.this.cacheBound = false;
      Radio71286.this.pendingTask = null;
    }
  };
  // Toggles the elapsed time text on and off while playback is paused.
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio71286.this.timeCurrentView != null)
      {
        // INVISIBLE (4) rather than GONE keeps the text's space, so the surrounding layout doesn't
        // move on each blink.
        int i = (Radio71286.this.titleBlinkVisible) ? 0 : 4;
        Radio71286.this.timeCurrentView.setVisibility(i);
        Radio71286.this.titleBlinkVisible = (!Radio71286.this.titleBlinkVisible);
      }
    }
  });
  /**
   * Reposts itself every 1000 ms only while the service reports playing, so a pause or stop ends
   * the loop. A position of -1 shows 0:00. It posts on the seek bar when there is one, and
   * otherwise on the time view.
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
          int i = Radio71286.this.audioService.getPosition();
          if (i != -1)
          {
            Radio71286.this.seekBar.setProgress(i);
            Radio71286.this.setTimeText(TimeFormatter.format(i));
          }
          else
          {
            Radio71286.this.seekBar.setProgress(i);
            Radio71286.this.setTimeText("0:00");
          }
          if (Radio71286.this.audioService.isPlaying())
            Radio71286.this.seekBar.postDelayed(Radio71286.this.progressUpdater, 1000L);
        }
        else
        {
          int i = Radio71286.this.audioService.getPosition();
          if (i != -1)
            Radio71286.this.setTimeText(TimeFormatter.format(i));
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
  private String getNowPlayingText(AudioItem paramAudioItem)
  {
    String str1 = "";
    if (paramAudioItem != null)
    {
      String str2 = paramAudioItem.title;
      String localObject;
      if ((str2 != null) && (str2.length() > 0))
      {
        String str3 = paramAudioItem.artist;
        String str4 = paramAudioItem.album;
        String str5 = paramAudioItem.year;
        int j;
        int k;
        int m;
        if ((str3 != null) && (str3.length() > 0))
          j = 1;
        else
          j = 0;
        if ((str4 != null) && (str4.length() > 0))
          k = 1;
        else
          k = 0;
        if ((str5 != null) && (str5.length() > 0))
          m = 1;
        else
          m = 0;
        if ((j != 0) || (k != 0) || (m != 0))
        {
          String str6 = str2 + " (";
          if (j != 0)
          {
            String str12 = str6 + str3;
            if (k != 0)
              str12 = str12 + ", " + str4;
            if (m != 0)
              str12 = str12 + ", " + str5;
            str6 = str12;
          }
          else if (k != 0)
          {
            String str7 = str6 + str4;
            if (m != 0)
              str7 = str7 + ", " + str5;
            str6 = str7;
          }
          else if (m != 0)
          {
            str6 = str6 + str5;
          }
          str2 = str6 + ")";
        }
        if (paramAudioItem.isRemote())
        {
          String str8 = str2;
          if (str8.length() > 0)
            str8 = str8 + " ";
          str8 = str8 + paramAudioItem.uri;
          localObject = str8;
        }
        else
        {
          localObject = str2;
        }
      }
      else
      {
        String str9 = paramAudioItem.uri;
        if ((str9 != null) && (str9.length() > 0))
          str1 = paramAudioItem.uri;
        localObject = str1;
      }
      String str10 = localObject;
      return str10.length() > 0 ? getString(R.string.listening_to, new Object[] { str10 }) : "";
    }
    return "";
  }

  /**
   * Storage step of setting a ringtone, notification or alarm sound. It makes sure external
   * storage can be written, then calls setRingtone. Request codes 1, 2 and 3 map to sound types 1,
   * 2 and 4, so request 3 sets type 4, the alarm. The pending pair is stored before any dialog or
   * system prompt so the result callbacks can finish the job. Every exit that doesn't reach
   * setRingtone resets both values to -1.
   */
  private void setSoundWithPermission(int paramInt1, int paramInt2)
  {
    this.pendingPermissionRequest = paramInt1;
    this.pendingPermissionIndex = paramInt2;
    // Any result other than 0 (PERMISSION_GRANTED) means storage isn't granted yet.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // A rationale dialog appears only when the system asks for one. Otherwise the request goes
      // out straight away with the sound request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            switch (paramAnonymousInt)
            {
            // -2 is the negative button and -1 the positive one. Only the positive button goes on
            // to the system prompt, and it keeps the pending values for the result callback.
            case -2:
              Radio71286.this.pendingPermissionRequest = -1;
              Radio71286.this.pendingPermissionIndex = -1;
              return;
            case -1:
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
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            Radio71286.this.pendingPermissionRequest = -1;
            Radio71286.this.pendingPermissionIndex = -1;
          }
        });
      }
      else
      {
        // The request code is the sound request (1 to 3), which onRequestPermissionsResult maps
        // back to a sound type.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      }
    }
    else
    {
      switch (paramInt1)
      {
      case 1:
        setRingtone(paramInt2, 1);
        break;
      case 2:
        setRingtone(paramInt2, 2);
        break;
      case 3:
        setRingtone(paramInt2, 4);
        break;
      }

      this.pendingPermissionRequest = -1;
      this.pendingPermissionIndex = -1;
    }
  }

  /**
   * Starts the manager's LOAD of the saved JSON, with paramLong as the maximum age in
   * milliseconds. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
   */
  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.action.LOAD", null, this, Radio71286_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71286_playlist.json");
    localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  /**
   * Finishes a track info lookup. The task and pending item are cleared first, so cancelling the
   * progress dialog later doesn't act on a finished lookup. Then, on the handler, the progress
   * dialog (3) is swapped for the info dialog (2). Artist, album and year are blanked, so
   * onPrepareDialog hides those sections.
   */
  private void showTrackInfo(final AudioItem paramAudioItem, final StreamInfo paramStreamInfo)
  {
    this.trackInfoTask = null;
    this.gettingTrackInfo = null;
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Radio71286.this.removeDialog(3);

          String str2;
          // StreamInfo.none() is compared by identity. Both it and null leave only the title, with
          // no stream block.
          if ((paramStreamInfo != null) && (paramStreamInfo != StreamInfo.empty()))
          {
            String str4 = System.getProperty("line.separator");
            if (paramStreamInfo.getSongTitle().length() > 0)
              Radio71286.this.trackInfoTitle = paramAudioItem.title + str4 + str4 + paramStreamInfo.getSongTitle();
            else
              Radio71286.this.trackInfoTitle = paramAudioItem.title;
            // A non-zero status counts as online.
            String str5 = Radio71286.this.getString(paramStreamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            str2 = str5 + str4 + Radio71286.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramStreamInfo.currentListeners), Integer.valueOf(paramStreamInfo.uniqueListeners) }) + str4 + Radio71286.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramStreamInfo.peakListeners) }) + str4 + Radio71286.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramStreamInfo.maxListeners) }) + str4 + Radio71286.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramStreamInfo.bitrate) });
          }
          else
          {
            Radio71286.this.trackInfoTitle = paramAudioItem.title;
            str2 = "";
          }
          Radio71286.this.trackInfoShoutcast = str2;
          Radio71286.this.trackInfoArtist = "";
          Radio71286.this.trackInfoAlbum = "";
          Radio71286.this.trackInfoYear = "";
          Radio71286.this.trackInfoDescription = paramAudioItem.description;
          // Each new lookup starts the description at the top; only a restored dialog scrolls to a
          // saved offset.
          Radio71286.this.trackInfoScrollY = 0;
          Radio71286.this.showingTrackInfo = true;
          Radio71286.this.showDialog(2);

          // The analytics label switches to "Invalid 7.html" when the uri is null or equals
          // lastBadHtml.
          String str1 = "Valid 7.html";
          if (!Radio71286.this.isNotLastBadHtml(paramAudioItem.uri))
            str1 = "Invalid 7.html";
          Analytics.trackEvent("Radio", "Show Track Info", str1);
        }
      });
  }

  /**
   * Applies the shuffle mode to our playlist and to the service's playlist, which may be a
   * different object. It then stores the mode under PLAYLIST_MODE with a synchronous commit. A
   * null or empty message shows no toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.playlist != null)
      this.playlist.shuffleMode = paramShuffleMode;
    Playlist localPlaylist = null;
    if (this.audioService != null)
      localPlaylist = this.audioService.getPlaylist();
    if (localPlaylist != null)
      localPlaylist.shuffleMode = paramShuffleMode;
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * Repeat mode goes through the service setter and is stored under REPEAT_MODE in the same
   * preferences file.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(paramRepeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = paramRepeatMode;
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  private void showPermissionDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  /**
   * Pause shows only when the flag is set and the service is on this playlist; otherwise play
   * shows. A button that isn't found is skipped.
   */
  private void updatePlayButtons(boolean paramBoolean)
  {
    int i;
    if ((paramBoolean) && (isPlayingPlaylist()))
      i = 1;
    else
      i = 0;
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (i != 0)
        this.playButton.setVisibility(8);
      else
        this.playButton.setVisibility(0);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (i != 0)
        this.pauseButton.setVisibility(0);
      else
        this.pauseButton.setVisibility(8);
    }
  }

  /**
   * A null uri counts as matching, so it never gets a stream query.
   */
  private boolean isNotLastBadHtml(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }

  /**
   * Returns false without a bound cache service or a non-empty name.
   */
  private boolean cachedFileExists(String paramString)
  {
    return (this.audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.audioCacheService.getFilePath(paramString)).exists());
  }

  /**
   * First step when WRITE_SETTINGS isn't granted: it explains the need, then opens the system
   * screen for this package. onActivityResult rechecks the permission and, if it is granted,
   * continues with setSoundWithPermission using the stored pair.
   */
  private void requestWriteSettingsPermission(int paramInt1, int paramInt2)
  {
    this.pendingPermissionRequest = paramInt1;
    this.pendingPermissionIndex = paramInt2;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        switch (paramAnonymousInt)
        {
        case -2:
          Radio71286.this.pendingPermissionRequest = -1;
          Radio71286.this.pendingPermissionIndex = -1;
          return;
        case -1:
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
          // The result arrives in onActivityResult with request code 50.
          Radio71286.this.startActivityForResult(localIntent, 50);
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
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        Radio71286.this.pendingPermissionRequest = -1;
        Radio71286.this.pendingPermissionIndex = -1;
      }
    });
  }

  // Hands the given playlist to the audio service, keeping the service's current track selected in it.
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    // Hands the given playlist to a bound service. The service's current track stays selected in
    // it, unless the service holds some other playlist.
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.prepare();
        // An equal playlist needs no index adjustment. A service on a playlist that isn't the same
        // as the incoming one is left entirely alone.
        if (!localPlaylist.matches(this.playlist))
        {
          if (!localPlaylist.isSameAs(paramPlaylist))
            return;
          int i = localPlaylist.getCurrentIndex();
          // The service's own index is reused only while it still points at the item the service
          // is playing. Otherwise the item is looked up in the new list, first as an item and then
          // by uri, giving -1 when absent or when the service has no current item.
          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1)
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
            }
            else
            {
              i = -1;
            }
          }
          // An invalid index such as -1 leaves the new playlist's current index as it was.
          if (paramPlaylist.isValidIndex(i))
            paramPlaylist.setCurrentIndex(i);
        }
        // The new playlist takes the service's playback state, so saved state and rows match what
        // is playing.
        paramPlaylist.playbackState = this.audioService.getState();
      }
      // This is also reached when the service had no playlist at all, which hands this one over.
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * One Toast is reused, so a new message replaces the text. Null or empty text shows nothing.
   */
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", 0);
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  /**
   * -1 takes the theme's toolbar control color; if the theme attribute resolves to 0, the previous
   * value stays. The accent is the theme's secondary color for that base, or the base itself
   * without a toolbar theme.
   */
  private void applyToolbarColor(int paramInt)
  {
    if (paramInt == -1)
    {
      int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (j != 0)
        this.toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, j));
    }
    else
    {
      this.toolbarColor = paramInt;
    }
    this.toolbarAccentColor = this.toolbarColor;
    int i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (i != 0)
    {
      int k = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, i), this.toolbarColor);
      this.toolbarAccentColor = k;
    }
    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null)
      localImageView1.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
    if (localImageView2 != null)
      localImageView2.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null)
      localTextView1.setTextColor(this.toolbarColor);
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null)
      localTextView2.setTextColor(this.toolbarColor);
    ImageView localImageView3 = (ImageView)findViewById(R.id.stop);
    if (localImageView3 != null)
      localImageView3.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * paramInt2 is the sound type: 1, 2 or 4. The checks run in order: storage mounted, playlist
   * present, index valid, not a live stream, and type 1 only with telephony. Each failure shows a
   * long toast. Any other type throws wherever getRingtoneTypeName is reached.
   */
  private void setRingtone(int paramInt1, int paramInt2)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem = null;
        if (this.playlist.isValidIndex(paramInt1))
          localAudioItem = this.playlist.getItem(paramInt1);
        if (localAudioItem != null)
          if (localAudioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(paramInt2) }), 1).show();
          }
          else if ((!hasTelephony()) && (paramInt2 == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
          }
          else
          {
            Intent localIntent = new Intent(this, SetRingtoneService.class);
            localIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", localAudioItem);
            localIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            localIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", paramInt2);
            startService(localIntent);
          }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(paramInt2) }), 1).show();
  }

  private void setTimeText(String paramString)
  {
    if (this.timeCurrentView == null)
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    if (this.timeCurrentView != null)
      this.timeCurrentView.setText(paramString);
  }

  /**
   * The index is an adapter position. It is set on our playlist first, and the item is read from
   * the adapter. Nothing plays without a bound service. The play intent is started as well as
   * bound, so playback survives the unbind in onStop.
   */
  private void playTrack(int paramInt)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(paramInt);
    TrackListAdapter localTrackListAdapter = (TrackListAdapter)this.recyclerView.getAdapter();
    AudioItem localAudioItem = null;
    if (localTrackListAdapter != null)
      localAudioItem = (AudioItem)localTrackListAdapter.getItem(paramInt);
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoStart(false);

      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // Dropping the cached view makes the next updatePlaybackUi write the new track's title.
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.bindPending = true;
        bindService(localIntent, this.playerConnection, 1);
      }
      else
      {
        updatePlaybackUi();
      }
    }
  }

  private void setTrackTitle(String paramString)
  {
    this.statusText = paramString;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(paramString);
  }

  private String getRingtoneTypeName(int paramInt)
  {
    switch (paramInt)
    {
    case 1:
      return getString(R.string.ringtone);
    case 2:
      return getString(R.string.notification_sound);
    case 4:
      return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + paramInt);
  }

  private static String getAnalyticsEvent()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Rebuilds the playlist through the manager's EXPAND action. The template passed through
   * setCurrentPlaylist carries only name, source and modes. The four array ids and the file name
   * go as extras, with SAVE_AFTER_EXPANDING set. Name and settings match the playlist built in
   * onCreate; change them together.
   */
  private void refreshPlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71286_PlaylistManager.class);

    Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
    localPlaylistBuilder.name = "Radio71286/radio_playlist_34";
    localPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    localPlaylistBuilder.shuffleMode = getPlaylistMode();
    localPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    localPlaylistBuilder.ownerClassName = getClass().getName();

    Radio71286_PlaylistManager.setCurrentPlaylist(localPlaylistBuilder.build());
    localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71286_track_files);

    localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71286_track_titles);

    localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71286_track_descriptions);

    localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71286_track_types);

    localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71286_playlist.json");

    localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(localIntent);
    // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
    startRefreshAnimation();
  }

  /**
   * The first call creates the adapter; later calls swap its playlist so the RecyclerView keeps
   * the same adapter. The saved list position is restored on each call.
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
      TrackListAdapter localTrackListAdapter = (TrackListAdapter)this.recyclerView.getAdapter();
      if (localTrackListAdapter != null)
        localTrackListAdapter.setPlaylist(this.playlist);
    }
    restoreScrollPosition();
    // Without both a bound service and a playlist, the autoplay flags wait for onServiceConnected.
    if ((this.playlist != null) && (this.audioService != null))
    {
      // Autoplay only starts when the service is stopped, or when it is paused on another
      // playlist; a paused track of this playlist is left for the user to resume. autoPlayTrack is
      // cleared even when nothing started, so an intent's request applies once.
      if (this.autoPlayTrack >= 0)
      {
        boolean bool = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool)))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.pendingAutoPlay)
          return;
        boolean bool = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool)))
          playTrack(0);
      }
      this.pendingAutoPlay = false;
    }
  }

  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", 0);
  }

  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode localShuffleMode = null;
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      String str = localSharedPreferences.getString("PLAYLIST_MODE", null);
      if (str != null)
        localShuffleMode = Playlist.ShuffleMode.valueOf(str);
    }
    if (localShuffleMode == null)
    {
      if (this.playlist != null)
        localShuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        localShuffleMode = this.audioService.getShuffleMode();
      else
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }

  /**
   * Reads the row saved by saveScrollPosition, defaulting to 0.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(i);
    }
  }

  /**
   * Stores the first fully visible row, plus the playlist's state and current index, in this
   * activity's preferences. When no row is fully visible, -1 becomes 0. commit() writes
   * synchronously.
   */
  private void saveScrollPosition()
  {
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1)
        i = 0;
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playbackState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  /**
   * Forces the time back to VISIBLE, since stopping may catch the blink in its hidden phase.
   */
  private void stopTimeBlink()
  {
    if ((this.titleBlinker != null) && (this.timeCurrentView != null))
    {
      this.titleBlinker.stop();
      this.timeCurrentView.setVisibility(0);
    }
  }

  /**
   * True only when a bound service holds a playlist that isSameAs ours. Most UI updates and all
   * service broadcasts are gated on it.
   */
  private boolean isPlayingPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * Settings.System.canWrite exists from API 23. Earlier versions have no runtime grant, so the
   * method returns true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23)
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
    setTimeText("0:00");
  }

  /**
   * A null TelephonyManager counts as telephony; phone type 0 (PHONE_TYPE_NONE) does not.
   */
  private boolean hasTelephony()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }

  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Before the menu exists, startProgressWhenReady defers the start until onCreateOptionsMenu
   * finds the refresh item.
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
   * Acts only while the service plays this playlist. The title is written only when trackTitleView
   * is null, which happens on first use after onStop or playTrack drops it. While playing, it
   * starts the one-second progress loop.
   */
  private void updatePlaybackUi()
  {
    if ((this.audioService != null) && (isPlayingPlaylist()))
    {
      String str;
      if (this.audioService.hasTrack())
      {
        if (this.trackTitleView == null)
          setTrackTitle(this.audioService.getNowPlayingText());
        int i = this.audioService.getPosition();
        if (i != -1)
          str = TimeFormatter.format(i);
        else
          str = "0:00";
        setTimeText(str);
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
      boolean bool = this.audioService.isPlaying();
      updatePlayButtons(bool);
    }
  }

  /**
   * Our playlist is handed to the manager before SAVE starts.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.action.SAVE", null, this, Radio71286_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71286_playlist.json");
    Radio71286_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  /**
   * Negative positions are ignored.
   */
  @Override
  public final void onTrackClick(int paramInt)
  {
    if (paramInt < 0)
      return;
    playTrack(paramInt);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio71286");
  }

  /**
   * Menu item ids carry the playlist index and group ids carry the action: 6 info, 1 ringtone, 2
   * notification, 3 alarm, 4 share. onContextItemSelected relies on this pairing. The ringtone
   * entry also needs telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasTelephony()))
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationEnabled)
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmEnabled)
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareEnabled)
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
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
  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    // The result code from the write-settings screen isn't used; canWriteSettings is checked again
    // instead. On success the stored pair moves on to the storage permission step; otherwise the
    // pair is dropped.
    if (paramInt1 == 50)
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
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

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
            // Resumes at the playlist's current index, or 0 when there is no playlist.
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
        // When the service plays this playlist it moves the track itself. Otherwise only our
        // cursor moves and the rows redraw, with nothing played.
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

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the playlist index; -1 isn't a track and goes to the superclass.
    int i = item.getItemId();
    if (i == -1)
      return super.onContextItemSelected(item);
    int groupId = item.getGroupId();
    // Opening dialog 3 triggers the lookup for gettingTrackInfo in onPrepareDialog.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem3 = this.playlist.getItem(i);
        if (localAudioItem3 != null)
        {
          this.gettingTrackInfo = localAudioItem3;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Without WRITE_SETTINGS the flow passes through the system settings screen first, then the
    // storage permission, then setRingtone.
    case 1:
      if (this.ringtoneEnabled)
        if (canWriteSettings())
          setSoundWithPermission(1, i);
        else
          requestWriteSettingsPermission(1, i);
      break;
    case 2:
      if (this.notificationEnabled)
        if (canWriteSettings())
          setSoundWithPermission(2, i);
        else
          requestWriteSettingsPermission(2, i);
      break;
    case 3:
      if (this.alarmEnabled)
        if (canWriteSettings())
          setSoundWithPermission(3, i);
        else
          requestWriteSettingsPermission(3, i);
      break;
    case 4:
      if (this.shareEnabled)
      {
        Intent localIntent = null;
        if (this.playlist != null)
        {
          AudioItem localAudioItem = this.playlist.getItem(i);
          if (localAudioItem != null)
          {
            // An empty item text falls back to the app name inside listening_to.
            String str1 = getNowPlayingText(localAudioItem);
            String str2;
            if (str1.length() == 0)
              str2 = getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.themeColor) });
            else
              str2 = str1;
            localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", str2);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }

        if (localIntent != null)
          startActivity(localIntent);
      }
      break;
    case 11:
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
        {
          // Each PendingIntent gets its own request code. Extras are not compared when matching
          // PendingIntents, so with a reused code and the same action and class, a later
          // TRACK_INDEX would not replace an earlier one under flags 0.
          int i2 = RequestCodes.next();

          Playlist localPlaylist = this.playlist;
          String track_title = localAudioItem.title;
          // The PLAY intent carries the index, player type 3, the playlist id and the manager's
          // prefs name. It also carries a PendingIntent for the manager's load intent on the saved
          // JSON, and the title only when it is non-empty.
          Intent localIntent1 = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
          localIntent1.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", i);
          localIntent1.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
          if (localPlaylist != null)
            localIntent1.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", localPlaylist.id);
          localIntent1.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71286_PlaylistManager.getPrefsName());

          if ((track_title != null) && (!track_title.isEmpty()))
            localIntent1.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", track_title);

          Intent i3 = Radio71286_PlaylistManager.createLoadIntent(this, "Radio71286_playlist.json");
          localIntent1.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), i3, 0));

          PendingIntent localPendingIntent = PendingIntent.getService(this, i2, localIntent1, 0);

          if (localPendingIntent != null)
          {
            // A bound cache service is called directly. Otherwise the same download goes out as a
            // DOWNLOAD intent with AUTOPLAY set and the play PendingIntent attached.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(localAudioItem.uri, false, true, localPendingIntent);
            }
            else
            {
              Intent localIntent2 = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent2.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", localAudioItem.uri);
              localIntent2.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
              localIntent2.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", localPendingIntent);
              startService(localIntent2);
            }
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio71286");
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
          }
        }
      }
      break;
    case 12:
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        // Starts a download without autoplay, only for downloadable items that aren't live.
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
        {
          if (this.audioCacheService == null)
          {
            Intent localIntent2 = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent2.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", localAudioItem.uri);
            localIntent2.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
            startService(localIntent2);
          }
          else
          {
            this.audioCacheService.downloadFile(localAudioItem.uri);
          }
        }
      }
      break;
    case 13:
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if (localAudioItem != null)
          this.audioCacheService.cancelDownload(localAudioItem.uri);
      }
      break;
    case 14:
    case 15:
      playTrack(i);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio71286");
      break;
    case 16:
      if ((this.audioService != null) && (this.playlist != null))
      {
        // Pause applies only when this playlist is in the service and the clicked row is its
        // current track.
        boolean bool3 = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i));
        if (bool3)
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoStart(false);
          Intent localIntent5 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(localIntent5);
        }
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean bool2 = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i));
        if (bool2)
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoStart(false);
          Intent localIntent4 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(localIntent4);
        }
      }
      break;
    case 18:
      if ((this.audioService != null) && (this.playlist != null))
      {
        // Resets saved progress for the row. For the current track the player position is reset
        // too; otherwise only the cache's progress entry is reset, which needs a bound cache
        // service.
        boolean bool1 = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i));

        boolean updateAdapter = false;
        if (bool1)
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoStart(false);
          this.audioService.stopPlayback();
          if (this.audioCacheService != null)
            this.audioCacheService.setProgress2(this.playlist.getUri(i), 0);
          updateAdapter = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setProgress2(this.playlist.getUri(i), 0);
          updateAdapter = true;
        }
        if (updateAdapter)
        {
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
      }
      break;
    case 19:
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if (localAudioItem != null)
        {
          if (this.audioCacheService == null)
          {
            Intent localIntent3 = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            localIntent3.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", localAudioItem.uri);
            startService(localIntent3);
          }
          else
          {
            this.audioCacheService.deleteFile(localAudioItem.uri);
          }
        }
      }
      break;
    // Unknown groups go to the superclass; handled groups return true.
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);

    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio71286_activity_title);

    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.radio_controls);
      // -1 (View.NO_ID) leaves the inflated root with the id from its own layout instead of one
      // assigned by the stub.
      localViewStub.setInflatedId(-1);
      View localView = localViewStub.inflate();
      if (localView == null)
        localViewStub.setVisibility(8);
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

    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.themeColor == -1)
      this.themeColor = AppUtils.getThemeId(this);

    boolean bool1 = false;
    // Restores the info dialog text and refresh flags across recreation. A saved gettingTrackInfo
    // means a lookup was under way, and bool1 records that for the maximum-age choice below.
    if (paramBundle != null)
    {
      this.showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.gettingTrackInfo = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (this.gettingTrackInfo != null)
        bool1 = true;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      this.autoPlayTrack = paramBundle == null ? localIntent.getIntExtra("AutoPlayTrack", -1) : -1;
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.pendingAutoPlay = false;
    // When the manager is already loading, nothing new is started. The result arrives through
    // PlaylistManagerReceiver once onStart registers it.
    if (!Radio71286_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71286_track_types, R.array.Radio71286_track_files);

      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        boolean bool2 = this.showingTrackInfo;
        // 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86400000. It drops to 0 while the track
        // info dialog or a lookup is being restored.
        long l1 = 86400000L;
        if ((bool2) || (bool1))
          l1 = 0L;

        loadPlaylist(l1);
      }
      else
      {
        // Non-expandable lists are built directly from the four resource arrays, so the list fills
        // without the manager.
        Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
        localPlaylistBuilder.name = "Radio71286/radio_playlist_34";
        localPlaylistBuilder = localPlaylistBuilder.fromResources(this, R.array.Radio71286_track_files, R.array.Radio71286_track_titles, R.array.Radio71286_track_descriptions, R.array.Radio71286_track_types);
        localPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistBuilder.shuffleMode = getPlaylistMode();
        localPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        localPlaylistBuilder.ownerClassName = getClass().getName();
        this.playlist = localPlaylistBuilder.build();
        refreshAdapter();
      }
    }
    else
    {
      // Only a fresh start recomputes expandability here; after recreation the saved values stand.
      if (paramBundle == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71286_track_types, R.array.Radio71286_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Radio71286_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
    setVolumeControlStream(3);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager localWindowManager = (WindowManager)getSystemService("window");
    Display localDisplay = localWindowManager.getDefaultDisplay();
    if (localDisplay != null)
      this.lastRotation = localDisplay.getRotation();
    // -1 selects theme colors until onToolbarSwatchReady supplies others.
    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog dialog = null;
    switch (paramInt)
    {
    default:
      dialog = super.onCreateDialog(paramInt);
      break;
    // Dialog 2 shows track info. Both ways of closing it clear showingTrackInfo, so it isn't
    // restored after recreation.
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      android.support.v7.app.AlertDialog.Builder localA = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView);
      dialog = localA.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface vd, int paramAnonymousInt)
        {
          Radio71286.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface vi)
        {
          Radio71286.this.showingTrackInfo = false;
        }
      }).create();
      break;
    // Dialog 3 is the progress shown during a lookup. Cancelling it cancels the task and removes
    // the dialog, so the next showDialog(3) builds a fresh one.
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
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    int i = R.menu.radio_list_options_menu;
    localMenuInflater.inflate(i, paramMenu);

    if (this.showShareAction)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh item exists only when needRefreshAction is set. A refresh started before the
    // menu existed begins spinning here.
    if (this.needRefreshAction)
    {
      this.refreshItem = paramMenu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        startRefreshAnimation();
    }
    else
    {
      this.refreshItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels an unfinished track info lookup and forgets its item.
   */
  @Override
  public void onDestroy()
  {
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
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    boolean bool;
    String str;

    switch (i)
    {
    default:
      bool = false;
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      bool = true;
      break;
    case R.id.refresh:
      saveScrollPosition();
      refreshPlaylist();
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Refresh", "Radio71286");
      Analytics.trackEvent("Radio", "Refresh", null);
      bool = true;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      bool = true;
      break;
    case R.id.share:
      str = "";
      // Service text is used only with a current track and when it isn't the no_track text, and
      // remote items get their uri appended. Without a service track, the playlist's current item
      // is described. An empty result falls back to the app name.
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        str = this.audioService.getNowPlayingText();
        if ((str == null) || (str.length() <= 0) || (str.equals(getString(R.string.no_track))))
          str = "";
        else
          str = getString(R.string.listening_to, new Object[] { str });
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isRemote()))
        {
          if (str.length() > 0)
            str = str + " ";
          str = str + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        str = getNowPlayingText(this.playlist.getCurrentItem());
      }
      if (str.length() == 0)
      {
        String str2 = AppUtils.getAppName(this, this.themeColor);
        str = getString(R.string.listening_to, new Object[] { str2 });
      }
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", str);
      startActivity(localIntent);
      bool = true;
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      bool = false;
      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      bool = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        bool = true;
      }
      else
        bool = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        bool = true;
      }
      else
        bool = false;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        bool = true;
      }
      else
        bool = false;
      break;
    }

    // Items returning false, such as the shuffle ones, are also passed to the superclass.
    return bool || super.onOptionsItemSelected(paramMenuItem);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    saveScrollPosition();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    // Each section (artist, album, year, stream, description) shows only when its text is
    // non-empty. Otherwise it is set to GONE (8), so empty headings take no space.
    if (paramInt == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView localTextView1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (localTextView1 != null)
        {
          String str6;
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
            str6 = this.trackInfoTitle;
          else
            str6 = getString(R.string.track_has_no_title);
          localTextView1.setText(str6);
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(0);
          if (artistLine != null)
            artistLine.setVisibility(0);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(0);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(8);
          if (artistLine != null)
            artistLine.setVisibility(8);
          if (artistText != null)
            artistText.setVisibility(8);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(0);
          if (albumLine != null)
            albumLine.setVisibility(0);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(0);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(8);
          if (albumLine != null)
            albumLine.setVisibility(8);
          if (albumText != null)
            albumText.setVisibility(8);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(0);
          if (yearLine != null)
            yearLine.setVisibility(0);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(0);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(8);
          if (yearLine != null)
            yearLine.setVisibility(8);
          if (yearText != null)
            yearText.setVisibility(8);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(0);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(0);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(8);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(8);
          if (shoutcastText != null)
            shoutcastText.setVisibility(8);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(0);
          if (descriptionLine != null)
            descriptionLine.setVisibility(0);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(0);
            // The scroll is posted so it runs after the description is laid out. Before layout the
            // ScrollView can't reach the saved offset.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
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
            descriptionHeading.setVisibility(8);
          if (descriptionLine != null)
            descriptionLine.setVisibility(8);
          if (descriptionText != null)
            descriptionText.setVisibility(8);
        }
      }
    }
    else if (paramInt == 3)
    {
      // onPrepareDialog runs on every showDialog(3), including the re-show after recreation. That
      // makes this the place where the lookup starts, using gettingTrackInfo as restored from the
      // bundle.
      final AudioItem audioItem = this.gettingTrackInfo;
      if (audioItem != null)
      {
        // Live streams get a stream info query unless the uri equals lastBadHtml or is null. In
        // that case the dialog opens at once with no stream data.
        if (audioItem.type.isLiveStream())
        {
          if (isNotLastBadHtml(audioItem.uri))
          {
            this.gettingTrackInfo = audioItem;
            StreamInfoTask2.Listener streamInfoCallback = new StreamInfoTask2.Listener()
            {
              @Override
              public final void onTrackInfo(StreamInfo paramAnonymousStreamInfo)
              {
                Radio71286.this.showTrackInfo(audioItem, paramAnonymousStreamInfo);
              }
            };
            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamInfoCallback);
            this.trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { audioItem.uri });
            return;
          }
          showTrackInfo(audioItem, StreamInfo.empty());
          return;
        }
        this.gettingTrackInfo = audioItem;

        TrackInfoTask2.Listener trackInfoCallback = new TrackInfoTask2.Listener()
        {
          @Override
          public final void onTrackInfo(StreamInfo paramAnonymousStreamInfo)
          {
            Radio71286.this.showTrackInfo(audioItem, null);
          }
        };
        // Asset tracks open under the playlist folder: folder "audio" and uri "a.mp3" open
        // "audio/a.mp3". A null or empty folder uses the uri alone.
        if (audioItem.isAsset())
        {
          AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
          this.trackInfoTask = assetInfoTask;
          try
          {
            String filepath = audioItem.uri;
            String folder = (this.playlist != null) ? this.playlist.folder : null;
            String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + filepath : filepath;
            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // If the asset can't be opened, the dialog still shows, with only the title and
            // description.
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
      // With no item, the progress dialog is removed from a posted runnable, after this prepare
      // call has returned.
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
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    return super.onPrepareOptionsMenu(paramMenu);
  }

  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    // An empty results array, as when the prompt is interrupted, counts as denied. Request 3 maps
    // to sound type 4.
    switch (paramInt)
    {
    case 1:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setRingtone(this.pendingPermissionIndex, 1);
      break;
    case 2:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setRingtone(this.pendingPermissionIndex, 2);
      break;
    case 3:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setRingtone(this.pendingPermissionIndex, 4);
      break;
    default:
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
    }
    // The pending pair is cleared on every path, including requests handled by the superclass.
    this.pendingPermissionRequest = -1;
    this.pendingPermissionIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are checked. A finished expansion runs again, and a saved playlist
    // is reloaded with the 24-hour maximum age.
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
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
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
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);

    if (this.gettingTrackInfo != null)
      paramBundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
    paramBundle.putString("LastBad7Html", this.lastBadHtml);

    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The offset is read from the live view only while the info dialog is showing.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);

    paramBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);

    // bindPending blocks a second bind while one is in flight. Flag 1 is BIND_AUTO_CREATE, so
    // binding creates the service if needed.
    if ((!this.serviceBound) && (!this.bindPending))
    {
      this.bindPending = true;
      Intent localIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
      bindService(localIntent, this.playerConnection, 1);
    }

    // Receivers are registered here and unregistered in onStop, so broadcasts only reach a started
    // screen. A null field means the receiver isn't registered.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (null != this.audioServiceReceiver)
        broadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter1);
    }

    if (this.setRingtoneReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
      localIntentFilter1.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (null != this.setRingtoneReceiver)
        broadcastManager.registerReceiver(this.setRingtoneReceiver, localIntentFilter1);
    }

    if (this.playlistManagerReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter1.addAction("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter1.addAction("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter1.addAction("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter1.addAction("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (null != this.playlistManagerReceiver)
        broadcastManager.registerReceiver(this.playlistManagerReceiver, localIntentFilter1);
    }
    // Refreshes the controls in case the service is already bound and playing.
    updatePlaybackUi();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // Expandable playlists are saved on every stop unless a save is already running.
    if ((this.playlistExpandable) && (!Radio71286_PlaylistManager.isSaving(this)))
      savePlaylist();

    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    // Unbinding doesn't end playback that was started with startService.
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
    stopTimeBlink();
    if (this.timeCurrentView != null)
      this.timeCurrentView.removeCallbacks(this.progressUpdater);
    // The view caches are dropped, so the next start looks them up again and updatePlaybackUi
    // rewrites the title.
    this.trackTitleView = null;
    this.seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // -1 means no swatch color, and the controls background stays as it is. The second color goes
    // to applyToolbarColor, where -1 again selects theme colors.
    if (paramInt1 != -1)
    {
      this.toolbarSwatchColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.toolbarSwatchColor);
    }
    applyToolbarColor(paramInt2);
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
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(str))
        "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(str);
    }
  }

  /**
   * Applies results from Radio71286_PlaylistManager. LOADED and EXPANDED replace our playlist with
   * the manager's current one, force repeat OFF and the stored shuffle mode, then sync the service
   * and the list. LOADED also saves the playlist back, and EXPANDED stops the spinner. NOT_LOADED
   * falls back to expanding from resources. SAVED is ignored, and ERROR only stops the spinner for
   * ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      boolean bool1 = true;
      if ("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1))
      {
        // This is decided before our playlist is replaced. The service gets the new list only if
        // it has none or already holds the same playlist as ours, so a service on a different
        // playlist keeps it.
        if ((Radio71286.this.audioService == null) || ((Radio71286.this.audioService.getPlaylist() != null) && (!Radio71286.this.audioService.getPlaylist().isSameAs(Radio71286.this.playlist))))
          bool1 = false;

        Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode localShuffleMode = Radio71286.this.getPlaylistMode();

        Playlist localPlaylist2 = Radio71286_PlaylistManager.getCurrentPlaylist();

        if (localPlaylist2 != null)
        {
          Radio71286.this.playlist = localPlaylist2;
          Radio71286.this.playlist.repeatMode = localRepeatMode;
          Radio71286.this.playlist.shuffleMode = localShuffleMode;
          Radio71286.this.syncServicePlaylist(Radio71286.this.playlist);
          Radio71286.this.refreshAdapter();
          Radio71286.this.savePlaylist();

          if (bool1)
          {
            Radio71286.this.audioService.setPlaylist(Radio71286.this.playlist);
            Radio71286.this.audioService.playerType = 3;
          }

          Radio71286.this.updatePlaybackUi();
          if ((Radio71286.this.audioService != null) && (Radio71286.this.isPlayingPlaylist()) && (Radio71286.this.audioService.getState() == AudioService.PlaybackState.Paused))
            Radio71286.this.startTimeBlink();
        }
      }
      else if ("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1))
      {
        Radio71286.this.refreshPlaylist();
      }
      else if ("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1))
      {
        if ((Radio71286.this.audioService == null) || ((Radio71286.this.audioService.getPlaylist() != null) && (!Radio71286.this.audioService.getPlaylist().isSameAs(Radio71286.this.playlist))))
          bool1 = false;

        Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode localShuffleMode = Radio71286.this.getPlaylistMode();

        Playlist localPlaylist2 = Radio71286_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist2 != null)
        {
          Radio71286.this.playlist = localPlaylist2;
          Radio71286.this.playlist.repeatMode = localRepeatMode;
          Radio71286.this.playlist.shuffleMode = localShuffleMode;
          Radio71286.this.syncServicePlaylist(Radio71286.this.playlist);
          Radio71286.this.refreshAdapter();
          if (bool1)
          {
            Radio71286.this.audioService.setPlaylist(Radio71286.this.playlist);
            Radio71286.this.audioService.playerType = 3;
          }
        }
        Radio71286.this.stopRefreshAnimation();
      }
      else if (!"com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1))
      {
        if ("com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.ERROR".equals(str1))
        {
          String str2 = paramIntent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
          if (str2 != null)
          {
            // valueOf throws for a status name the enum doesn't have.
            PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str2);
            switch (localPlaylistStatus)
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
    public void onReceive(Context paramContext, Intent paramIntent)
    {
    }
  }

  /**
   * Every broadcast is ignored unless the service is playing this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      if (!Radio71286.this.isPlayingPlaylist())
        return;
      if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(str1))
      {
        String str6 = paramIntent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
        paramIntent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
        // valueOf throws for a null or unknown state name.
        AudioService.PlaybackState localPlaybackState = AudioService.PlaybackState.valueOf(str6);
        switch (localPlaybackState)
        {
        // Preparing already shows the pause button and resets the position to 0:00.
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
          // The title is cleared only when it doesn't already show the no_track text.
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
        RecyclerView.Adapter localAdapter = Radio71286.this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        return;
      }

      if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(str1))
      {
        if (Radio71286.this.seekBar != null)
        {
          int j = paramIntent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
          Radio71286.this.seekBar.setProgress(j);
          String str4 = TimeFormatter.format(j);
          Radio71286.this.setTimeText(str4);
        }
        else
        {
          int j = paramIntent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
          String str4 = TimeFormatter.format(j);
          Radio71286.this.setTimeText(str4);
        }
      }
      else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1))
      {
        String str2 = paramIntent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. While stopped, new text is blanked if a real title is
        // showing, matching the Stopped branch.
        if ((str2 == null) || (str2.length() == 0))
        {
          str2 = Radio71286.this.getString(R.string.no_track);
        }
        else if ((Radio71286.this.audioService != null) && (Radio71286.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio71286.this.statusText != null) && (!Radio71286.this.statusText.equals(Radio71286.this.getString(R.string.no_track))))
        {
          str2 = "";
        }
        Radio71286.this.setTrackTitle(str2);
      }
      else if ((!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(str1)) && ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(str1)))
      {
        // Only ERROR updates the title in this chain; TRACK_CHANGED is ignored, and a null message
        // leaves the title as it is.
        String str2 = paramIntent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
        if (str2 != null)
          Radio71286.this.setTrackTitle(str2);
      }
    }
  }

  // Brings the cache state of every playlist entry in line with the files on disk and the player state.
  final class CacheSyncTask extends AsyncTask
  {
    Radio71286 activity;

    /**
     * Runs off the main thread and reads the activity's playlist and services directly. It returns
     * true when any cache entry changed, and onPostExecute turns that into a single redraw.
     * Without a playlist and a bound cache service it returns false and changes nothing. Each item
     * checks isCancelled, so the cancel in onStop ends the loop early.
     */
    @Override
    protected final Object doInBackground(Object[] paramArrayOfParams)
    {
      Playlist localPlaylist = this.activity.playlist;
      boolean bool1 = false;
      if ((localPlaylist != null) && (this.activity.audioCacheService != null))
      {
        boolean bool2 = NetworkState.isStorageReadable();
        boolean bool3 = NetworkState.isConnected();
        if (this.activity.audioService != null)
        {
          boolean bool4 = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // When another playlist is playing, entries are compared against AudioItem.empty()
          // rather than the service's current item.
          AudioItem localObject1 = bool4 ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int i = this.activity.playlist.size();
          bool1 = false;
          for (int k = 0; (k < i) && (!isCancelled()); k++)
          {
            AudioItem localAudioItem = this.activity.playlist.getItem(k);
            if (localAudioItem != null)
            {
              String str1 = localAudioItem.uri;
              boolean bool5 = localAudioItem.isSameAs(localObject1);
              if (this.activity.audioCacheService.isDownloaded(str1))
              {
                CacheItem localCacheItem = this.activity.audioCacheService.getCacheItem(str1);
                // A downloaded flag is cleared when the cache can't be used or the file is gone. A
                // DOWNLOADED state without the flag gets the flag if the file exists, and is
                // otherwise reset to NONE.
                if (localCacheItem.downloaded)
                {
                  if (!((bool2) && (this.activity.cachedFileExists(localCacheItem.fileName))))
                  {
                    this.activity.audioCacheService.setDownloaded(str1, false);
                    bool1 = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((bool2) && (this.activity.cachedFileExists(localCacheItem.fileName)))
                    this.activity.audioCacheService.setDownloaded(str1, true);
                  else
                    this.activity.audioCacheService.setStatus(str1, CacheItem.CacheState.NONE);
                  bool1 = true;
                }
                CacheItem.CacheState localCacheState1 = localCacheItem.state;
                // QUEUED entries are restarted only when downloads are allowed and the item is
                // downloadable and not live. A PLAYING or STREAMING mark on anything but the
                // service's current item of this playlist becomes STOPPED.
                if ((bool3) && (localCacheState1 == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
                    this.activity.audioCacheService.downloadFile(localAudioItem.uri);
                }
                else if (((localCacheState1 == CacheItem.CacheState.PLAYING) || (localCacheState1 == CacheItem.CacheState.STREAMING)) && ((!bool4) || (!bool5)))
                {
                  this.activity.audioCacheService.setStatus(str1, CacheItem.CacheState.STOPPED);
                  bool1 = true;
                }
              }
              // The current item is marked STREAMING, PLAYING or PAUSED from the service. In any
              // other service state it is left unchanged.
              if ((bool4) && (bool5))
              {
                AudioCacheService localAudioCacheService;
                CacheItem.CacheState localCacheState3;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    localAudioCacheService = this.activity.audioCacheService;
                    localCacheState3 = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    localAudioCacheService = this.activity.audioCacheService;
                    localCacheState3 = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused())
                    continue;
                  localAudioCacheService = this.activity.audioCacheService;
                  localCacheState3 = CacheItem.CacheState.PAUSED;
                }
                localAudioCacheService.setStatus(str1, localCacheState3);
                bool1 = true;
              }
            }
          }
        }
        else
        {
          // Without a player service only the file checks run, and play states stay as they are.
          int j = this.activity.playlist.size();
          bool1 = false;
          for (int i = 0; (i < j) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem2 = this.activity.playlist.getItem(i);
            if (localAudioItem2 != null)
            {
              String str6 = localAudioItem2.uri;
              if (this.activity.audioCacheService.isDownloaded(str6))
              {
                CacheItem localCacheItem2 = this.activity.audioCacheService.getCacheItem(str6);
                if (localCacheItem2.downloaded)
                {
                  if ((bool2) && (this.activity.cachedFileExists(localCacheItem2.fileName)))
                    continue;
                  this.activity.audioCacheService.setDownloaded(str6, false);
                }
                else
                {
                  if (localCacheItem2.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if ((bool2) && (this.activity.cachedFileExists(localCacheItem2.fileName)))
                    this.activity.audioCacheService.setDownloaded(str6, true);
                  else
                    this.activity.audioCacheService.setStatus(str6, CacheItem.CacheState.NONE);
                }
                bool1 = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService localAudioCacheService = this.activity.audioCacheService;
      }
      return Boolean.valueOf(bool1);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      // A cancelled task or a run with no changes doesn't redraw.
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter<?> localAdapter = this.activity.recyclerView.getAdapter();
        if (localAdapter != null)
        {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
