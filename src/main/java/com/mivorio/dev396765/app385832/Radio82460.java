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

public class Radio82460 extends MivorioActivity implements View.OnClickListener,
    TrackListAdapter.TrackClickListener,
    TrackListAdapter.ContextMenuListener {
  /**
   * Last text passed to setTrackTitle. It is kept across recreation under "StatusText", and when
   * playback stops it is compared with the no_track string to decide whether the title line should
   * be blanked.
   */
  private String statusText;
  /**
   * Static, so every instance of this screen shares one checker; isParentReachable asks it about
   * the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Assigned from the binder in onServiceConnected and set to null only in onDestroy, so after
   * onStop unbinds it still refers to the last service object. Callers test it for null, or go
   * through isPlayingPlaylist, which does.
   */
  private AudioService audioService;
  private boolean cacheBound;
  /**
   * Assigned when cacheConnection connects. When it is null, the context-menu cache actions fall
   * back to starting AudioCacheService with DOWNLOAD or DELETE action intents instead of calling
   * it directly.
   */
  private AudioCacheService cacheService;
  /**
   * This receiver and the two below are created and registered in onStart, then unregistered and
   * nulled in onStop; the null checks in onStart keep a receiver from being registered twice.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Local broadcast manager obtained in onCreate. The three receivers hear only broadcasts sent
   * through it inside this app process, not system-wide ones.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Background cache-state reconciliation task; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheTask;
  /**
   * Layout of the track-info dialog, inflated when dialog 2 is first created. onPrepareDialog
   * fills its rows, and onSaveInstanceState reads its scroll offset from it.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track-info dialog. It is captured in onSaveInstanceState and reapplied
   * through a posted scrollTo in onPrepareDialog, and each fresh lookup resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * This field and the five below hold what the track-info dialog shows. A null or empty value
   * hides that row together with its heading and divider in onPrepareDialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * Multi-line listener and bitrate summary built in showTrackInfo for live streams; the metadata
   * listener for other tracks sets it to empty.
   */
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched. It is set before showDialog(3) and parcelled into the
   * saved state, so a lookup interrupted by recreation starts again from onPrepareDialog. It is
   * cleared when the results arrive or the lookup fails.
   */
  AudioItem pendingTrackItem;
  /**
   * Running background lookup. It is cancelled when the progress dialog is cancelled or the
   * activity is destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Volatile because it is read and written across threads. isNewTrackInfo compares a track uri
   * with it, and a match skips the stream lookup so the dialog opens with empty stream info.
   */
  volatile String lastBadTrackInfoHtml;
  /**
   * Whether the track arrays must be expanded by the playlist manager. It decides between loading
   * and building in onCreate, and it gates the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When set, track 0 is played once both the service and the playlist are ready, either in
   * onServiceConnected or in refreshList, whichever comes second.
   */
  private boolean autoPlayPending;
  /**
   * Stays -1 until onCreate fills it from AppUtils. It is used to pick the app name for the
   * fallback share text.
   */
  int themeId;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item. It is null until the options menu is inflated with the refresh entry
   * kept; startRefreshing expands its action view while the playlist manager is working.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when startRefreshing runs before the menu exists, so that onCreateOptionsMenu can replay
   * it; stopRefreshing clears it.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh entry stays in the options menu. It becomes true only for expandable
   * playlists.
   */
  private boolean refreshActionNeedsUpdate;
  /**
   * True while the track-info dialog is up, cleared by its OK button or by cancelling it. It is
   * saved across recreation, and while it is set onCreate asks for a playlist load with zero
   * maximum age.
   */
  boolean showingTrackInfo;
  /**
   * Local playlist. When it isSameAs the service's playlist it may be replaced by the service's
   * own instance, after which changes to it also affect what the service plays.
   */
  private Playlist playlist;
  private TrackInfoTask imageTask;
  /**
   * Looked up lazily only when a Stopped broadcast arrives, and nulled in onStop. The progress
   * code falls back to updating the time text alone while it is null.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * This field and the next hold the sound request waiting for permission: code 1 ringtone, 2
   * notification, 3 alarm, plus the track index. -1 means none, and both are reset after every
   * outcome.
   */
  private int pendingRequestCode;
  private int pendingTrackIndex;
  /**
   * Read from PodcastPreferences each time onStart runs.
   */
  private PlayerType playerType;
  /**
   * A single reused Toast, so a new message replaces the one already showing instead of queueing
   * behind it.
   */
  private Toast toast;
  /**
   * Icon and text colour for the controls. It starts with the same value as toolbarAccentColor
   * until applyThemeColors replaces both.
   */
  private int toolbarColor;
  private int toolbarSwatchColor;
  private int toolbarAccentColor;
  /**
   * serviceBinding is set as soon as bindService is issued and serviceBound once the connection
   * arrives. onStop unbinds when either is set, so a bind that is still in flight is released as
   * well.
   */
  private boolean serviceBound;
  private boolean serviceBinding;
  /**
   * These flags decide which context-menu entries appear and which selections act; only
   * shareAllowed starts true.
   */
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareAllowed;
  private boolean shareMenuVisible;
  /**
   * Current phase of the blink toggle; the blink runnable flips it on each tick.
   */
  private boolean titleBlinkVisible;
  private BlinkTimer blinkTask;
  /**
   * Created during construction, which happens on the main thread, so the runnables posted to it
   * update views on that thread.
   */
  private final Handler handler;
  private int lastRotation;
  /**
   * Track index from the "AutoPlayTrack" launch extra, read only on first creation; -1 means none.
   * It is consumed once, by whichever of onServiceConnected or refreshList sees both the service
   * and the playlist first.
   */
  private int autoPlayTrack;
  private ServiceConnection audioConnection;
  private ServiceConnection cacheConnection;
  private Runnable progressUpdater;

  /**
   * Sets the -1 "none" defaults and builds the callbacks that need the enclosing instance: the two
   * service connections, the blink toggle and the progress poller.
   */
  public Radio82460() {
    this.themeId = -1;
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
    this.playerType = PlayerType.STREAM;
    this.toast = null;
    this.toolbarColor = -536870913;
    this.toolbarAccentColor = -536870913;
    this.serviceBound = false;
    this.serviceBinding = false;
    this.ringtoneAllowed = false;
    this.notificationAllowed = false;
    this.alarmAllowed = false;
    this.shareAllowed = true;
    this.shareMenuVisible = true;
    this.titleBlinkVisible = false;
    this.handler = new Handler();
    this.lastRotation = -1;
    this.autoPlayTrack = -1;
    this.audioConnection = new ServiceConnection() {
      // Runs once the bind completes. It takes the service from the binder, refreshes the controls
      // and reconciles playlists: if the service holds a non-empty playlist that isSameAs ours,
      // the service's instance replaces ours; if it holds none or an empty one, ours is handed
      // over. A pending autoplay index is then played, or track 0 when autoPlayPending is set, and
      // both are cleared.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
        // serviceRef.get() may yield null, which is why every later step here tests audioService
        // again.
        Radio82460.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
        Radio82460.this.serviceBound = true;
        Radio82460.this.updatePlaybackUi();
        // A paused copy of our list sets the time display blinking.
        if(Radio82460.this.audioService != null && Radio82460.this.isPlayingPlaylist() && Radio82460.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio82460.this.blinkTask != null) {
          Radio82460.this.blinkTask.start();
        }

        // A non-empty service playlist that is not the same as ours is left alone, so the service
        // keeps playing that other list.
        if(Radio82460.this.playlist != null && Radio82460.this.audioService != null) {
          Playlist servicePlaylist = Radio82460.this.audioService.getPlaylist();
          if(servicePlaylist != null && servicePlaylist.size() != 0) {
            if(Radio82460.this.playlist.isSameAs(servicePlaylist)) {
              Radio82460.this.playlist = servicePlaylist;
              // The same playerType value and setAutoStart(false) are applied every time this
              // screen hands the service a playlist, as in playTrack and onClick.
              Radio82460.this.audioService.playerType = 3;
              Radio82460.this.audioService.setAutoStart(false);
              TrackListAdapter adapter = (TrackListAdapter)Radio82460.this.recyclerView.getAdapter();
              if(adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          } else {
            Radio82460.this.audioService.setPlaylist(Radio82460.this.playlist);
            Radio82460.this.audioService.playerType = 3;
            Radio82460.this.audioService.setAutoStart(false);
          }

          // An explicit autoplay index wins over autoPlayPending. Both are cleared afterwards so
          // that a later reconnect does not replay the track.
          if(Radio82460.this.autoPlayTrack >= 0) {
            Radio82460.this.playTrack(Radio82460.this.autoPlayTrack);
            Radio82460.this.autoPlayTrack = -1;
            Radio82460.this.autoPlayPending = false;
          } else if(Radio82460.this.autoPlayPending) {
            Radio82460.this.playTrack(0);
            Radio82460.this.autoPlayPending = false;
            return;
          }

        }
      }

      // Only the flag is cleared; audioService keeps referring to the old object until onDestroy.
      @Override
      public final void onServiceDisconnected(ComponentName className) {
        Radio82460.this.serviceBound = false;
      }
    };
    this.cacheConnection = new ServiceConnection() {
      // Points the cache service at the shared "audio_cache.dat" file and passes this screen's own
      // cache file name to requestMergeAndDelete.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
        Radio82460.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
        Radio82460.this.cacheBound = true;
        Radio82460.this.cacheService.setCurrentFile("audio_cache.dat");
        Radio82460.this.cacheService.requestMergeAndDelete("Radio82460_cache.dat");
      }

      // Dropping imageTask along with the flag keeps no task tied to the lost cache connection.
      @Override
      public final void onServiceDisconnected(ComponentName className) {
        Radio82460.this.cacheBound = false;
        Radio82460.this.imageTask = null;
      }
    };
    this.blinkTask = new BlinkTimer(new Runnable() {
      // Each BlinkTimer tick toggles the time display between shown and hidden. Starting from
      // false, the first tick sets INVISIBLE and flips the flag to true, and the next tick sets
      // VISIBLE. onStop and the non-Paused states stop the timer and force the view back to
      // VISIBLE.
      @Override
      public final void run() {
        if(Radio82460.this.currentTimeView != null) {
          TextView view;
          int visibilityFlag;
          if(Radio82460.this.titleBlinkVisible) {
            view = Radio82460.this.currentTimeView;
            visibilityFlag = View.VISIBLE;
          } else {
            view = Radio82460.this.currentTimeView;
            visibilityFlag = View.INVISIBLE;
          }

          view.setVisibility(visibilityFlag);
          Radio82460.this.titleBlinkVisible = !Radio82460.this.titleBlinkVisible;
        }

      }
    });
    this.progressUpdater = new Runnable() {
      // Polls the service position and shows it in the seek bar and time text, reposting itself
      // 1000 ms later only while the service reports playing, so the loop ends on its own after a
      // pause or stop. updatePlaybackUi removes any queued copy before posting, which keeps a
      // single loop running.
      @Override
      public final void run() {
        if(Radio82460.this.audioService != null) {
          if(Radio82460.this.seekBar != null) {
            int position = Radio82460.this.audioService.getPosition();
            // A position of -1 means the service has none, so the text shows "0:00" rather than a
            // formatted time.
            if(position != -1) {
              Radio82460.this.seekBar.setProgress(position);
              Radio82460.this.setCurrentTimeText(TimeFormatter.format(position));
            } else {
              Radio82460.this.seekBar.setProgress(position);
              Radio82460.this.setCurrentTimeText("0:00");
            }

            if(Radio82460.this.audioService.isPlaying()) {
              Radio82460.this.seekBar.postDelayed(Radio82460.this.progressUpdater, 1000L);
            }
          } else {
            // Without a seek bar the repost goes through currentTimeView, which setCurrentTimeText
            // has just looked up if it was missing.
            int position = Radio82460.this.audioService.getPosition();
            if(position != -1) {
              Radio82460.this.setCurrentTimeText(TimeFormatter.format(position));
            } else {
              Radio82460.this.setCurrentTimeText("0:00");
            }

            if(Radio82460.this.audioService.isPlaying()) {
              Radio82460.this.currentTimeView.postDelayed(Radio82460.this.progressUpdater, 1000L);
            }
          }
        }

      }
    };
  }

  /**
   * Builds the share text "Title (artist, album, year)", dropping any missing part and appending
   * the item uri for remote items, then wraps the result in the listening_to string. For example,
   * title "T", artist "A", no album and year "1999" gives "T (A, 1999)". If the item is remote
   * with uri "u", the result becomes "T (A, 1999) u".
   */
  private String buildListeningText(AudioItem item) {
    String text = "";
    if(item != null) {
      String title = item.title;
      if(title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The parentheses are added only when at least one of artist, album or year is present, so
        // a bare title stays unadorned.
        if(hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if(hasArtist) {
            details = details + artist;
            if(hasAlbum) {
              details = details + ", " + album;
            }

            if(hasYear) {
              details = details + ", " + year;
            }
          } else if(!hasAlbum) {
            if(hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if(hasYear) {
              details = details + ", " + year;
            }
          }

          title = details + ")";
        }

        if(item.isRemote()) {
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          text = title;
        }
      } else {
        // Without a title the bare uri is used even for local items; a null or empty uri leaves
        // the text empty.
        String uri = item.uri;
        if(uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }

    // An empty result lets callers substitute the app-name text instead of sending an empty
    // listening_to sentence.
    return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
  }

  private boolean canWriteSettings() {
    // From API 23 the system write-settings grant must be checked at runtime; on earlier levels it
    // is granted at install, so the method returns true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite(this):true;
  }

  /**
   * Asks the playlist manager to expand the track arrays into a full playlist. A builder-made
   * playlist carrying the name, shuffle mode and owner class is published through the manager's
   * static setter, the four array resource ids and the output file go as intent extras, and the
   * refresh spinner starts. The reply arrives as PLAYLIST_EXPANDED or ERROR in
   * PlaylistManagerReceiver, which stops the spinner.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio82460_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Radio82460/radio_playlist_93";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = this.getPlaybackMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = this.getClass().getName();
    // The current playlist is published before the service is started, so it is already in place
    // when the EXPAND intent is handled.
    Radio82460_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio82460_track_files);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio82460_track_titles);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio82460_track_descriptions);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio82460_track_types);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio82460_playlist.json");
    // Asks the manager to write the expanded result to Radio82460_playlist.json, the same file
    // that loadPlaylist and savePlaylistFile use.
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.startRefreshing();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio82460_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * Named after AudioActivity rather than this class, so the shuffle and repeat modes live in a
   * named shared file. The list position, in contrast, goes through getPreferences, which is
   * private to this activity.
   */
  private SharedPreferences getAppPreferences() {
    return this.getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Picks the shuffle mode in priority order: the saved PLAYLIST_MODE preference, then the local
   * playlist's mode, then the service's, and finally SEQUENTIAL. A saved name that no ShuffleMode
   * constant matches makes valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode getPlaybackMode() {
    String savedMode = this.getAppPreferences().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if(mode == null) {
      if(this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if(this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Maps the sound type codes 1, 2 and 4 to display names for error toasts. Request code 3 (alarm)
   * reaches here as type 4 through the mapping in requestStoragePermissionFor, and any other type
   * throws.
   */
  private String getSoundTypeName(int type) {
    int nameResId;
    switch(type) {
      case 1:
        nameResId = R.string.ringtone;
        break;
      case 2:
        nameResId = R.string.notification_sound;
        break;
      case 4:
        nameResId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return this.getString(nameResId);
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony-capable. Only PHONE_TYPE_NONE blocks the
    // ringtone entry and the ringtone action.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private boolean isNewTrackInfo(String uri) {
    // A null uri counts as not new, so a stream without a uri goes straight to the empty-info
    // dialog without starting a lookup.
    return uri != null && !uri.equals(this.lastBadTrackInfoHtml);
  }

  private boolean isPlayingPlaylist() {
    // Central gate for playback UI: it is true only when the service exists and holds a playlist
    // that isSameAs the local one, so broadcasts about another screen's playback are ignored.
    return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * Asks the manager to LOAD the saved playlist file, passing maxAgeMillis as the MAX_AGE extra.
   * The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.action.LOAD", null, this, Radio82460_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio82460_playlist.json");
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(intent);
  }

  /**
   * Records the pending request, then branches on storage permission. When the permission is
   * missing, it either shows a rationale dialog (OK requests it, Cancel or back clears the pending
   * request) or requests it directly, and the result continues in onRequestPermissionsResult. When
   * the permission is already held, the sound is set immediately and the pending request is
   * cleared.
   */
  private void requestStoragePermissionFor(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int button) {
            switch(button) {
              case DialogInterface.BUTTON_NEGATIVE:
                Radio82460.this.pendingRequestCode = -1;
                Radio82460.this.pendingTrackIndex = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                // The dialog callback runs later, so it reads the stored pendingRequestCode rather
                // than the method parameter.
                ActivityCompat.requestPermissions(Radio82460.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio82460.this.pendingRequestCode);
                return;
              default:
                Radio82460.this.pendingRequestCode = -1;
                Radio82460.this.pendingTrackIndex = -1;
            }

          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio82460.this.pendingRequestCode = -1;
            Radio82460.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The sound request code doubles as the permission request code, so
      // onRequestPermissionsResult can tell which sound type was wanted.
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }

    // Request codes map to sound types 1→1 (ringtone), 2→2 (notification) and 3→4 (alarm); any
    // other code does nothing.
    switch(requestCode) {
      case 1:
        this.setAsSound(trackIndex, 1);
        break;
      case 2:
        this.setAsSound(trackIndex, 2);
        break;
      case 3:
        this.setAsSound(trackIndex, 4);
        break;
      default:
        break;
    }

    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Confirms with the user, then opens the system MANAGE_WRITE_SETTINGS screen for this package
   * with request code 50. onActivityResult re-checks canWriteSettings and resumes through
   * requestStoragePermissionFor with the stored code and index. Declining or cancelling clears the
   * pending request.
   */
  private void requestWriteSettingsFor(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int button) {
        switch(button) {
          case DialogInterface.BUTTON_NEGATIVE:
            Radio82460.this.pendingRequestCode = -1;
            Radio82460.this.pendingTrackIndex = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
            Radio82460.this.startActivityForResult(intent, 50);
            return;
          default:
            Radio82460.this.pendingRequestCode = -1;
            Radio82460.this.pendingTrackIndex = -1;
        }

      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Radio82460.this.pendingRequestCode = -1;
        Radio82460.this.pendingTrackIndex = -1;
      }
    });
  }

  private void restoreListPosition() {
    SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    if(prefs != null) {
      // The list opens at the top when no position has been saved.
      int firstPosition = prefs.getInt("listIndex", 0);
      if(this.layoutManager != null) {
        this.layoutManager.scrollToPosition(firstPosition);
      }
    }

  }

  /**
   * Publishes the current playlist through the manager's static setter and starts a SAVE to
   * Radio82460_playlist.json. The PLAYLIST_SAVED reply has no handling in PlaylistManagerReceiver.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.action.SAVE", null, this, Radio82460_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio82460_playlist.json");
    Radio82460_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  private void saveListPosition() {
    if(this.layoutManager != null) {
      // -1 means no row is fully visible, for example when one tall row fills the screen, and it
      // is stored as 0.
      int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if(firstPosition == -1) {
        firstPosition = 0;
      }

      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if(prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null) {
          editor.putInt("listIndex", firstPosition);
          if(this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the position is on disk before onPause returns.
          editor.commit();
        }

      }
    }
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the index is
   * valid, that the item exists and that it is not a live stream. Ringtones also require
   * telephony. The item, playlist folder and type then go to SetRingtoneService. For example, type
   * 1 on a device with PHONE_TYPE_NONE shows unable_to_set_ringtone_on_wifi, while type 2 on the
   * same device proceeds.
   */
  private void setAsSound(int trackIndex, int type) {
    if(isExternalStorageMounted()) {
      AudioItem item = null;
      if(this.playlist != null) {
        if(this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        }

        if(item != null) {
          if(item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
          } else if(this.hasTelephony() || type != 1) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(intent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
    }

  }

  /**
   * Finds the time view lazily; when the layout has no such view the text is silently dropped.
   */
  private void setCurrentTimeText(String displayText) {
    if(this.currentTimeView == null) {
      this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
    }

    if(this.currentTimeView != null) {
      this.currentTimeView.setText(displayText);
    }

  }

  /**
   * Applies the repeat mode to the service, the local playlist and the REPEAT_MODE preference. The
   * toast appears only for a non-empty message, which is why the options-menu items pass null for
   * a silent change.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if(this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }

    if(this.playlist != null) {
      this.playlist.repeatMode = mode;
    }

    SharedPreferences prefs = this.getAppPreferences();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if(message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * The local and service playlists are updated separately because they can be different objects.
   * Persisting PLAYLIST_MODE makes getPlaybackMode return this mode from then on.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if(this.playlist != null) {
      this.playlist.shuffleMode = mode;
    }

    Playlist audioPlaylist = null;
    if(this.audioService != null) {
      audioPlaylist = this.audioService.getPlaylist();
    }

    if(audioPlaylist != null) {
      audioPlaylist.shuffleMode = mode;
    }

    SharedPreferences prefs = this.getAppPreferences();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if(message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * Stores the text in statusText even when no title view exists, so it can still be saved and
   * compared later.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if(this.trackTitleView == null) {
      this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
    }

    if(this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }

  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener done) {
    // One listener serves both buttons and tells them apart by the button constant; the cancel
    // listener covers back presses and touches outside the dialog.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(done).create().show();
  }

  private void showToast(String message) {
    if(message != null && message.length() > 0) {
      // The toast is created once with empty text and then reused through setText.
      if(this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if(this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }

  }

  /**
   * Finishes a live-stream lookup. It clears the task state, then posts the UI work to the handler
   * because the listener may be called off the main thread. Artist, album and year are set empty
   * so their rows hide, and an analytics event is recorded with a Valid or Invalid label from
   * isNewTrackInfo.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo info) {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if(this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Radio82460.this.removeDialog(3);
          String metadata;
          // The reference comparison with StreamInfo.empty() matches the value passed when the
          // lookup was skipped, and in that case only the item title and description are shown.
          if(info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // For example, station title "S" with song title "X" becomes "S", a blank line, then
            // "X", using the platform line separator.
            if(info.getSongTitle().length() > 0) {
              Radio82460.this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
              Radio82460.this.trackInfoTitle = item.title;
            }

            // status 0 selects the offline label and any other value the online one. The remaining
            // lines give current and unique listeners, peak, maximum and bitrate.
            metadata = Radio82460.this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + newline + Radio82460.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + newline + Radio82460.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + newline + Radio82460.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + newline + Radio82460.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
          } else {
            Radio82460.this.trackInfoTitle = item.title;
            metadata = "";
          }

          Radio82460.this.trackInfoShoutcast = metadata;
          Radio82460.this.trackInfoArtist = "";
          Radio82460.this.trackInfoAlbum = "";
          Radio82460.this.trackInfoYear = "";
          Radio82460.this.trackInfoDescription = item.description;
          Radio82460.this.trackInfoScrollY = 0;
          Radio82460.this.showingTrackInfo = true;
          Radio82460.this.showDialog(2);
          boolean result = Radio82460.this.isNewTrackInfo(item.uri);
          String category = "Radio";
          String endDescription;
          if(result) {
            endDescription = "Valid 7.html";
          } else {
            endDescription = "Invalid 7.html";
          }

          Analytics.trackEvent(category, "Show Track Info", endDescription);
        }
      });
    }

  }

  /**
   * The pause button shows only while playing the service playlist that is ours; in every other
   * case play shows. For example, if the service is playing another screen's list, play stays
   * visible here.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isCurrentTrackActive = isPlaying && this.isPlayingPlaylist();
    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      if(isCurrentTrackActive) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      if(isCurrentTrackActive) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Does nothing unless the service is playing our playlist. The title is re-read only when
   * trackTitleView is null, which happens after playTrack or onStop.
   */
  private void updatePlaybackUi() {
    if(this.audioService != null && this.isPlayingPlaylist()) {
      if(this.audioService.hasTrack()) {
        if(this.trackTitleView == null) {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }

        int position = this.audioService.getPosition();
        if(position != -1) {
          this.setCurrentTimeText(TimeFormatter.format(position));
        } else {
          this.setCurrentTimeText("0:00");
        }

        if(this.audioService.isPlaying() && this.currentTimeView != null) {
          // Removing the queued poller before posting keeps a single once-a-second loop running
          // after repeated calls.
          this.currentTimeView.removeCallbacks(this.progressUpdater);
          this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
        }
      } else {
        this.setCurrentTimeText("0:00");
      }

      this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

  }

  /**
   * -1 means derive the colour from the toolbar theme's primary colour. If that theme attribute is
   * missing, the previous toolbarColor is kept. The accent falls back to the primary colour unless
   * the theme supplies a secondary one. The resulting colour then tints the play, pause and stop
   * icons and the title and time text.
   */
  private void applyThemeColors(int toolbarColor) {
    if(toolbarColor == -1) {
      int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(toolbarThemeResId != 0) {
        this.toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
      }
    } else {
      this.toolbarColor = toolbarColor;
    }

    this.toolbarAccentColor = this.toolbarColor;
    int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if(toolbarThemeResId != 0) {
      this.toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.toolbarColor);
    }

    ImageView playView = (ImageView)this.findViewById(R.id.play);
    if(playView != null) {
      playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
    if(pauseView != null) {
      pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
    if(trackTitleView != null) {
      trackTitleView.setTextColor(this.toolbarColor);
    }

    TextView timeView = (TextView)this.findViewById(R.id.time_current);
    if(timeView != null) {
      timeView.setTextColor(this.toolbarColor);
    }

    ImageView stopView = (ImageView)this.findViewById(R.id.stop);
    if(stopView != null) {
      stopView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }

  }

  /**
   * Moves the local current index first. Only when the adapter has an item at that index and the
   * service exists does it hand the playlist over and start PLAY with TRACK_INDEX; otherwise the
   * selection alone changes.
   */
  private void playTrack(int trackIndex) {
    if(this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }

    TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if(adapter != null) {
      item = (AudioItem)adapter.getItem(trackIndex);
    }

    if(item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoStart(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
      this.startService(intent);
      // Nulling the cached title view makes updatePlaybackUi re-read the now-playing text.
      this.trackTitleView = null;
      // When the service is not bound yet, the same play intent is used to bind, and
      // onServiceConnected then refreshes the UI.
      if(!this.serviceBound) {
        this.serviceBinding = true;
        this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        this.updatePlaybackUi();
      }
    }

  }

  // Remembers the request when the refresh action is not available yet.
  private void startRefreshing() {
    // When the menu already exists, expanding the refresh action view shows work in progress;
    // otherwise the flag lets onCreateOptionsMenu do it later.
    boolean pending;
    if(this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }

    this.startProgressWhenReady = pending;
  }

  private void stopRefreshing() {
    if(this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.startProgressWhenReady = false;
  }

  // Brings the newly loaded playlist in line with what the audio service is playing.
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    // If the service's playlist no longer matches the old local one, a new list that is not the
    // same as the service's ends the method without handing anything over. If it is the same, the
    // position is carried over: the service index is kept when its item equals the service's
    // current item, otherwise the current item is searched for in the new list by item and then by
    // uri. The playback state is copied, and the new list goes to the service.
    if(this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if(servicePlaylist != null) {
        Playlist.prepare();
        if(!servicePlaylist.matches(this.playlist)) {
          if(!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          int index = servicePlaylist.getCurrentIndex();
          // The index from the service playlist is trusted only if it still points at the item the
          // service is playing.
          if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if(index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }

          // -1 from both searches fails isValidIndex, so the new list keeps its own current index.
          if(newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        newPlaylist.playbackState = this.audioService.getState();
      }

      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  @Override
  public final void onTrackClick(int trackIndex) {
    // Negative indices are ignored so that a click without a valid row plays nothing.
    if(trackIndex >= 0) {
      this.playTrack(trackIndex);
      getEventName();
      this.getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio82460");
    }

  }

  /**
   * Each entry uses its group id to encode the action and its item id to carry the track number,
   * which onContextItemSelected reads back. The info entry needs an existing item, and the
   * ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int trackNumber) {
    if(this.playlist != null && this.playlist.isValidIndex(trackNumber)) {
      AudioItem item = this.playlist.getItem(trackNumber);
      if(item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if(this.ringtoneAllowed && this.hasTelephony()) {
        menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
      }

      if(this.notificationAllowed) {
        menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
      }

      if(this.alarmAllowed) {
        menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
      }

      if(this.shareAllowed) {
        menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
      }
    }

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent result) {
    // 50 is the request code used by requestWriteSettingsFor. Without the grant the pending sound
    // request is dropped; with it, the request resumes only when both the code and the index are
    // still set.
    if(requestCode == 50) {
      if(this.canWriteSettings()) {
        if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
          this.requestStoragePermissionFor(this.pendingRequestCode, this.pendingTrackIndex);
        }
      } else {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, result);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Play hands the playlist to the service and starts PLAY at the current index, or 0 when there
   * is no playlist. Prev and next go through the service while it plays our list; otherwise they
   * only move the local index and redraw the rows. Shuffle toggles between two modes, and repeat
   * cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
   */
  @Override
  public void onClick(View view) {
    if(view != null) {
      int id = view.getId();
      if(id == R.id.play) {
        if(this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
          intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
          this.startService(intent);
          getEventName();
          this.getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio82460");
        }
      } else {
        Intent intent;
        if(id == R.id.pause) {
          if(this.audioService != null) {
            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(intent);
          }
        } else if(id == R.id.stop) {
          if(this.audioService != null) {
            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(intent);
          }
        } else if(id == R.id.prev) {
          if(this.isPlayingPlaylist()) {
            intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
            this.startService(intent);
          } else if(this.playlist != null) {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else if(id == R.id.next) {
          if(this.isPlayingPlaylist()) {
            intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
            this.startService(intent);
          } else if(this.playlist != null) {
            this.playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

        } else if(id == R.id.indicator_shuffle) {
          // Any mode other than SEQUENTIAL counts as on, so the tap switches back to SEQUENTIAL.
          if(this.getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
          } else {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
          }

        } else if(id == R.id.indicator_repeat) {
          // A missing playlist counts as OFF, so the first tap selects ONE_TRACK.
          Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch(mode) {
            case OFF:
              this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }

        }
      }
    }
  }

  /**
   * The item id is the track number, and -1 goes to the base class. Group 6 starts a detail lookup
   * by setting pendingTrackItem and showing dialog 3, whose onPrepareDialog starts the task.
   * Groups 1–3 pass through write-settings and then storage permission, 4 shares, and 11–19 are
   * cache and playback actions. Groups 11, 14 and 15 also record a Play event.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackNumber = item.getItemId();
    if(trackNumber == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    if(groupId == 6) {
      if(this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem(trackNumber);
        if(audioItem != null) {
          this.pendingTrackItem = audioItem;
          this.showDialog(3);
        }
      }
      return true;
    }

    boolean trackPlayEvent = false;
    AudioItem audioItem;
    Intent intent;
    switch(groupId) {
      case 1:
        if(this.ringtoneAllowed) {
          // Write-settings is checked before storage permission; if it is missing, the storage
          // step runs later from onActivityResult.
          if(this.canWriteSettings()) {
            this.requestStoragePermissionFor(1, trackNumber);
          } else {
            this.requestWriteSettingsFor(1, trackNumber);
          }
        }
        break;
      case 2:
        if(this.notificationAllowed) {
          if(this.canWriteSettings()) {
            this.requestStoragePermissionFor(2, trackNumber);
          } else {
            this.requestWriteSettingsFor(2, trackNumber);
          }
        }
        break;
      case 3:
        if(this.alarmAllowed) {
          if(this.canWriteSettings()) {
            this.requestStoragePermissionFor(3, trackNumber);
          } else {
            this.requestWriteSettingsFor(3, trackNumber);
          }
        }
        break;
      case 4:
        if(this.shareAllowed) {
          intent = null;
          if(this.playlist != null) {
            audioItem = this.playlist.getItem(trackNumber);
            if(audioItem != null) {
              String text = this.buildListeningText(audioItem);
              if(text.length() == 0) {
                // An item with neither title nor uri is shared as "listening to" plus the app
                // name.
                text = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.themeId)});
              }

              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if(intent != null) {
            this.startActivity(intent);
          }
        }
        break;
      case 11:
        if(this.playlist != null) {
          audioItem = this.playlist.getItem(trackNumber);
          if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // The request code comes from RequestCodes.next so that this PendingIntent does not
            // collide with another one built from an equal intent, which the system would treat as
            // the same.
            int cacheIntentCode = RequestCodes.next();
            Playlist queue = this.playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackNumber);
            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            if(queue != null) {
              playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", queue.id);
            }

            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio82460_PlaylistManager.getActionPrefix());
            if(title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
            }

            Intent loadIntent = Radio82460_PlaylistManager.createLoadIntent(this, "Radio82460_playlist.json");
            // A PendingIntent for loading the saved playlist file travels inside the play intent,
            // and it gets its own fresh request code.
            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent cacheIntent = PendingIntent.getService(this, cacheIntentCode, playIntent, 0);
            if(cacheIntent != null) {
              // With the service connected, the download starts directly and carries the autoplay
              // intent; otherwise an AUTOPLAY DOWNLOAD intent carries it to the service.
              if(this.cacheService != null) {
                this.cacheService.download(audioItem.uri, false, true, cacheIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", cacheIntent);
                this.startService(downloadIntent);
              }
              trackPlayEvent = true;
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12:
        if(this.playlist != null) {
          audioItem = this.playlist.getItem(trackNumber);
          if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if(this.cacheService == null) {
              intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
              this.startService(intent);
            } else {
              this.cacheService.downloadFile(audioItem.uri);
            }
          }
        }
        break;
      case 13:
        if(this.playlist != null && this.cacheService != null) {
          audioItem = this.playlist.getItem(trackNumber);
          if(audioItem != null) {
            this.cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14:
      case 15:
        this.playTrack(trackNumber);
        trackPlayEvent = true;
        break;
      case 16:
        // Pause and stop act only when the service holds our playlist and the chosen row is its
        // current track.
        if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackNumber)) {
          this.audioService.playerType = 3;
          this.audioService.setAutoStart(false);
          intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        }
        break;
      case 17:
        if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackNumber)) {
          this.audioService.playerType = 3;
          this.audioService.setAutoStart(false);
          intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        }
        break;
      case 18:
        // Resets the cached progress of the track to 0, stopping playback first if it is the
        // current track. The rows are redrawn only when something changed; without a cache
        // service, a non-current track changes nothing.
        if(this.audioService != null && this.playlist != null) {
          boolean changed = false;
          if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackNumber)) {
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            this.audioService.stopPlayback();
            if(this.cacheService != null) {
              this.cacheService.setProgress(this.playlist.getUri(trackNumber), 0);
            }
            changed = true;
          } else if(this.cacheService != null) {
            this.cacheService.setProgress(this.playlist.getUri(trackNumber), 0);
            changed = true;
          }

          if(changed) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if(this.playlist != null) {
          audioItem = this.playlist.getItem(trackNumber);
          if(audioItem != null) {
            // With the cache service connected the file is deleted directly; otherwise a DELETE
            // intent carries the uri to it.
            if(this.cacheService == null) {
              intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
              this.startService(intent);
            } else {
              this.cacheService.deleteFile(audioItem.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    if(trackPlayEvent) {
      getEventName();
      this.getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio82460");
    }

    return true;
  }

  /**
   * The control stub is inflated before any button lookup because the buttons live in
   * radio_controls. The saved state is restored next. Then, if the playlist manager is idle, an
   * expandable playlist is loaded asynchronously and a plain one is built from resources at once;
   * if it is busy, its eventual broadcast is awaited and the spinner resumes while it expands.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Radio82460_activity_title);
    ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
    if(stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID keeps the inflated layout's own root id instead of replacing it with one from the
      // stub.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if(inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    if(this.stopButton == null) {
      this.stopButton = (ImageButton)this.findViewById(R.id.stop);
    }

    if(this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if(this.themeId == -1) {
      this.themeId = AppUtils.getThemeId(this);
    }

    boolean trackInfoPending = false;

    if(savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if(this.pendingTrackItem != null) {
        trackInfoPending = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if(this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshActionNeedsUpdate = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    if(intent != null) {
      // The autoplay index is read only on first creation, so a rotation does not start the track
      // again.
      this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }

    this.autoPlayPending = false;
    if(!Radio82460_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio82460_track_types, R.array.Radio82460_track_files);
      if(this.playlistExpandable) {
        this.refreshActionNeedsUpdate = true;
        long maxAgeMillis;
        // Zero maximum age is requested while the info dialog is showing or a lookup is pending;
        // otherwise saved files up to one day old are accepted.
        if(this.showingTrackInfo || trackInfoPending) {
          maxAgeMillis = 0L;
        } else {
          maxAgeMillis = DateUtils.DAY_IN_MILLIS;
        }

        this.loadPlaylist(maxAgeMillis);
      } else {
        // A non-expandable playlist is built directly from the four track arrays, using the saved
        // shuffle mode and repeat OFF, and shown at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio82460/radio_playlist_93";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio82460_track_files, R.array.Radio82460_track_titles, R.array.Radio82460_track_descriptions, R.array.Radio82460_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = this.getPlaybackMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = this.getClass().getName();
        this.playlist = resourceBuilder.build();
        this.refreshList();
      }
    } else {
      // After recreation these flags come from the bundle instead, so they are recomputed only on
      // a fresh start.
      if(savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio82460_track_types, R.array.Radio82460_track_files);
        this.refreshActionNeedsUpdate = this.playlistExpandable;
      }

      if(Radio82460_PlaylistManager.isExpanding(this)) {
        this.startRefreshing();
      }
    }

    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);
    Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null) {
      this.lastRotation = display.getRotation();
    }

    // -1 makes applyThemeColors derive the colours from the toolbar theme.
    this.applyThemeColors(-1);
  }

  /**
   * Managed dialogs are created once and then reused: 2 is the track-info dialog and 3 is the
   * indeterminate "getting info" progress dialog. onPrepareDialog fills or starts them each time
   * they are shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int button) {
            Radio82460.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            Radio82460.this.showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Cancelling while a lookup runs stops it and removes dialog 3, so the next
            // showDialog(3) builds a fresh dialog and onPrepareDialog starts a new lookup.
            if(Radio82460.this.trackInfoTask != null) {
              Radio82460.this.trackInfoTask.cancel(true);
              Radio82460.this.trackInfoTask = null;
              Radio82460.this.pendingTrackItem = null;
              Radio82460.this.removeDialog(3);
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
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);
  }

  @Override
  public void onDestroy() {
    // Cancelling the lookup here keeps its listener from posting dialogs to a destroyed activity.
    if(this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }

    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Items that return true are handled here; the rest fall through to the base class. Refresh
   * saves the list position and starts expansion. The shuffle items change the mode but return
   * false, so the base class also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch(item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Refresh", "Radio82460");
        Analytics.trackEvent("Radio", "Refresh", null);
        result = true;
        break;
      case R.id.repeat_mode_all:
        if(this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        } else {
          result = false;
        }
        break;
      case R.id.repeat_mode_off:
        if(this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        } else {
          result = false;
        }
        break;
      case R.id.repeat_mode_single:
        if(this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        } else {
          result = false;
        }
        break;
      case R.id.share: {
        String description = "";
        // Share text prefers the service's now-playing text, skipping the no_track placeholder,
        // and appends the uri of a remote current item. Without a service track it uses the local
        // current item, and with nothing at all it falls back to the app name.
        if(audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
            description = this.getString(R.string.listening_to, nowPlaying);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if(audioItem != null && audioItem.isRemote()) {
            if(description.length() > 0) {
              description = description + " ";
            }
            description = description + audioItem.uri;
          }
        } else if(playlist != null && playlist.getCurrentIndex() != -1) {
          description = this.buildListeningText(playlist.getCurrentItem());
        }
        if(description.length() == 0) {
          description = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, themeId)});
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", description);
        this.startActivity(intent);
        result = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = false;
        break;
      case R.id.stop:
        if(this.audioService != null) {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(stopIntent);
        }
        result = true;
        break;
      default:
        result = false;
        break;
    }

    return result || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The share item is pinned to the bar when visible, and the refresh item is kept only when
   * refreshActionNeedsUpdate is set. A spinner request made before the menu existed is replayed
   * here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if(this.shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if(this.refreshActionNeedsUpdate) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if(this.startProgressWhenReady) {
        this.startRefreshing();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onPause() {
    // Saving the list position on every pause lets restoreListPosition reopen the same row after
    // the activity is recreated.
    super.onPause();
    this.saveListPosition();
    this.retainingInstance = false;
  }

  /**
   * For dialog 2, the stored strings are copied into the rows. For dialog 3, the lookup starts by
   * item type: live streams use ShoutcastInfoTask unless the uri is not new, assets use
   * AssetInfoTask on a file descriptor, and everything else uses StreamInfoTask on the uri. A
   * missing item posts an error and records it.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if(id == 2) {
      if(this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if(titleText != null) {
          titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }

        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        // Each optional section toggles its heading, divider line and text together, so an empty
        // value leaves no orphan heading.
        if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if(artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if(artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if(artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if(artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if(artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if(artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if(albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if(albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if(albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if(albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if(albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if(albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if(yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if(yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if(yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if(yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if(yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if(yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if(shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if(shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if(shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if(shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if(shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if(shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if(descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if(descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if(descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
              // The scroll is posted because the dialog's layout is not measured yet when this
              // runs.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Radio82460.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if(descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if(descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if(descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if(id == 3) {
      final AudioItem trackItem = this.pendingTrackItem;
      if(trackItem != null) {
        if(trackItem.type.isLiveStream()) {
          if(this.isNewTrackInfo(trackItem.uri)) {
            this.pendingTrackItem = trackItem;
            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(StreamInfo info) {
                Radio82460.this.showTrackInfo(trackItem, info);
              }
            });
            this.trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{trackItem.uri});
            return;
          }

          // A uri that is not new skips the network lookup and opens the dialog with empty stream
          // info.
          this.showTrackInfo(trackItem, StreamInfo.empty());
          return;
        }

        this.pendingTrackItem = trackItem;
        TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfo(StreamInfo info) {
            // Fills the dialog from tag metadata. The item title is used when the tag has no
            // title, and the stream summary row is left empty.
            final String title = info.title, artist = info.artist, album = info.album, year = info.year;
            Radio82460.this.trackInfoTask = null;
            Radio82460.this.pendingTrackItem = null;
            Radio82460.this.removeDialog(3);
            Radio82460.this.trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
            Radio82460.this.trackInfoArtist = artist;
            Radio82460.this.trackInfoAlbum = album;
            Radio82460.this.trackInfoYear = year;
            Radio82460.this.trackInfoShoutcast = "";
            Radio82460.this.trackInfoDescription = trackItem.description;
            Radio82460.this.trackInfoScrollY = 0;
            Radio82460.this.showingTrackInfo = true;
            Radio82460.this.showDialog(2);
          }
        };
        if(trackItem.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
          this.trackInfoTask = assetTask;
          try {
            String uri = trackItem.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // For example, folder "radio" and uri "a.mp3" give "radio/a.mp3", while a null or
            // empty folder leaves "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackItem = null;
            if(this.handler != null) {
              this.handler.post(new Runnable() {
                @Override
                public final void run() {
                  Radio82460.this.removeDialog(3);
                  Toast.makeText(Radio82460.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              });
            }
            return;
          }
        }

        StreamInfoTask urlTask = new StreamInfoTask(metadataListener);
        this.trackInfoTask = urlTask;
        urlTask.execute(new String[]{trackItem.uri});
        return;
      }

      if(this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Radio82460.this.removeDialog(3);
            Toast.makeText(Radio82460.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        });
      }
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is going through a configuration change; onPause resets the flag.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * The keys match those read in onCreate. The scroll offset is read from the live view so the
   * restored dialog reopens at the same place.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }

    outState.putString("LastBad7Html", this.lastBadTrackInfoHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if(this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null) {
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
    outState.putBoolean("NeedRefreshAction", this.refreshActionNeedsUpdate);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds to AudioService with a START intent unless a bind is already done or in flight,
   * registers the three receivers for their action sets and refreshes the controls.
   * PodcastPreferences is read again on each start.
   */
  @Override
  public void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if(!this.serviceBound && !this.serviceBinding) {
      this.serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
      this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }

    if(this.audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if(this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }

    if(this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if(this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    if(this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if(this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }

    this.updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels
   * cacheTask, unbinds the service and unregisters the receivers. Cached views are cleared so the
   * next start looks them up again, and the blink is stopped with the time text left visible.
   */
  @Override
  public void onStop() {
    super.onStop();
    if(this.playlistExpandable && !Radio82460_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylistFile();
    }

    if(this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    if(this.serviceBound || this.serviceBinding) {
      this.unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }

    if(this.audioReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }

    if(this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if(this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    this.trackTitleView = null;
    this.seekBar = null;
    if(this.blinkTask != null) {
      this.blinkTask.stop();
    }
    if(this.currentTimeView != null) {
      this.currentTimeView.removeCallbacks(this.progressUpdater);
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
    this.stopRefreshing();
  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int themeColor) {
    // -1 means no swatch colour, so the controls background is left unchanged.
    if(primaryColor != -1) {
      this.toolbarSwatchColor = primaryColor;
      LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
      if(layout != null) {
        layout.setBackgroundColor(this.toolbarSwatchColor);
      }
    }

    this.applyThemeColors(themeColor);
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Grant results for codes 1–3 set the sound using the stored track index. A denial or an empty
    // result array, as when the request is interrupted, only clears the pending request.
    switch(requestCode) {
      case 1:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsSound(this.pendingTrackIndex, 1);
        }
        break;
      case 2:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsSound(this.pendingTrackIndex, 2);
        }
        break;
      case 3:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsSound(this.pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react to a restart. An EXPANDED status re-runs expansion, and a
    // SAVED status reloads with a one-day maximum age.
    if(this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio82460_PlaylistManager.getStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
        return;
      }

      if(status == PlaylistStatus.SAVED) {
        this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  /**
   * Creates the adapter the first time and otherwise swaps its playlist, then restores the scroll
   * position. Autoplay starts only when the service is stopped, or paused on a different playlist.
   * For example, a service paused on our own list keeps its position, and the pending index is
   * still cleared.
   */
  private void refreshList() {
    if(this.recyclerView == null) {
      return;
    }

    if(this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio82460));
    } else {
      TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
      if(adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    this.restoreListPosition();
    if(this.playlist != null && this.audioService != null) {
      if(this.autoPlayTrack >= 0) {
        boolean playlistIsActive = this.playlist.isSameAs(this.audioService.getPlaylist());
        // && binds tighter than ||, so this reads stopped || (paused && not our list).
        if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistIsActive) {
          this.playTrack(this.autoPlayTrack);
        }

        this.autoPlayTrack = -1;
      } else {
        if(!this.autoPlayPending) {
          return;
        }

        boolean playlistIsActive = this.playlist.isSameAs(this.audioService.getPlaylist());
        if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistIsActive) {
          this.playTrack(0);
        }
      }

      this.autoPlayPending = false;
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Both the success and the error broadcast from SetRingtoneService are matched, and neither
      // produces a reaction on screen.
      String action = intent.getAction();
      if("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
      }

    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * LOADED and EXPANDED replace the local playlist with the manager's, force repeat OFF and
     * apply the stored shuffle mode, sync with the service and redraw the list. LOADED also saves
     * and refreshes the playback controls, NOT_LOADED falls back to expansion, and an ERROR with
     * status ERROR_EXPANDING stops the spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean assignToService = true;
      if(loaded) {
        // Decided before the playlist is replaced, so the comparison uses the old local list. A
        // missing service blocks the assignment, and a service without a playlist allows it.
        if(Radio82460.this.audioService == null || Radio82460.this.audioService.getPlaylist() != null && !Radio82460.this.audioService.getPlaylist().isSameAs(Radio82460.this.playlist)) {
          assignToService = false;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio82460.this.getPlaybackMode();
        Playlist loadedPlaylist = Radio82460_PlaylistManager.getCurrentPlaylist();
        if(loadedPlaylist != null) {
          Radio82460.this.playlist = loadedPlaylist;
          Radio82460.this.playlist.repeatMode = repeatMode;
          Radio82460.this.playlist.shuffleMode = shuffleMode;
          Radio82460.this.syncWithServicePlaylist(Radio82460.this.playlist);
          Radio82460.this.refreshList();
          // The loaded list is written back right away, carrying the modes that were just applied.
          Radio82460.this.savePlaylistFile();
          if(assignToService) {
            Radio82460.this.audioService.setPlaylist(Radio82460.this.playlist);
            Radio82460.this.audioService.playerType = 3;
          }

          Radio82460.this.updatePlaybackUi();
          if(Radio82460.this.audioService != null && Radio82460.this.isPlayingPlaylist() && Radio82460.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio82460.this.blinkTask != null) {
            Radio82460.this.blinkTask.start();
          }
        }
        return;
      }

      if("com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Radio82460.this.expandPlaylist();
        return;
      }

      if("com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if(Radio82460.this.audioService == null || Radio82460.this.audioService.getPlaylist() != null && !Radio82460.this.audioService.getPlaylist().isSameAs(Radio82460.this.playlist)) {
          assignToService = false;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio82460.this.getPlaybackMode();
        Playlist expandedPlaylist = Radio82460_PlaylistManager.getCurrentPlaylist();
        if(expandedPlaylist != null) {
          Radio82460.this.playlist = expandedPlaylist;
          Radio82460.this.playlist.repeatMode = repeatMode;
          Radio82460.this.playlist.shuffleMode = shuffleMode;
          Radio82460.this.syncWithServicePlaylist(Radio82460.this.playlist);
          Radio82460.this.refreshList();
          if(assignToService) {
            Radio82460.this.audioService.setPlaylist(Radio82460.this.playlist);
            Radio82460.this.audioService.playerType = 3;
          }
        }

        Radio82460.this.stopRefreshing();
        return;
      }

      // Only ERROR broadcasts reach this branch. A status name that PlaylistStatus does not
      // contain makes valueOf throw.
      if(!"com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
        if(statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch(status) {
            case ERROR_EXPANDING:
              Radio82460.this.stopRefreshing();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Ignores every broadcast unless the service is playing our playlist. State changes update the
     * buttons, time text and blink, then redraw the rows. Position changes update the seek bar and
     * time. Text changes update the title, with a placeholder when empty, and errors show their
     * message in the title.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(Radio82460.this.isPlayingPlaylist()) {
        if("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
          intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
          switch(AudioService.PlaybackState.valueOf(stateName)) {
            case Preparing:
              if(Radio82460.this.audioService != null) {
                Radio82460.this.setTrackTitle(Radio82460.this.audioService.getNowPlayingText());
              }

              Radio82460.this.updatePlayPauseButtons(true);
              // Preparing, Playing and Stopped stop blinking and make the view visible at once;
              // only Paused starts it.
              if(Radio82460.this.blinkTask != null && Radio82460.this.currentTimeView != null) {
                Radio82460.this.blinkTask.stop();
                Radio82460.this.currentTimeView.setVisibility(View.VISIBLE);
              }

              if(Radio82460.this.seekBar != null) {
                Radio82460.this.seekBar.setProgress(0);
              }

              Radio82460.this.setCurrentTimeText("0:00");
              break;
            case Playing:
              Radio82460.this.updatePlaybackUi();
              Radio82460.this.updatePlayPauseButtons(true);
              if(Radio82460.this.blinkTask != null && Radio82460.this.currentTimeView != null) {
                Radio82460.this.blinkTask.stop();
                Radio82460.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              Radio82460.this.updatePlayPauseButtons(false);
              if(Radio82460.this.blinkTask != null) {
                Radio82460.this.blinkTask.start();
              }
              break;
            case Stopped:
              if(Radio82460.this.seekBar == null) {
                Radio82460.this.seekBar = (SeekBar)Radio82460.this.findViewById(R.id.seekbar);
              }

              if(Radio82460.this.seekBar != null) {
                Radio82460.this.seekBar.setProgress(0);
              }

              Radio82460.this.setCurrentTimeText("0:00");
              Radio82460.this.updatePlayPauseButtons(false);
              if(Radio82460.this.blinkTask != null && Radio82460.this.currentTimeView != null) {
                Radio82460.this.blinkTask.stop();
                Radio82460.this.currentTimeView.setVisibility(View.VISIBLE);
              }

              // When playback stops, the title is blanked unless it already shows the no_track
              // placeholder.
              if(Radio82460.this.statusText != null && !Radio82460.this.statusText.equals(Radio82460.this.getString(R.string.no_track))) {
                Radio82460.this.setTrackTitle("");
              }
              break;
            default:
              break;
          }

          RecyclerView.Adapter adapter = Radio82460.this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
          if(Radio82460.this.seekBar != null) {
            int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
            Radio82460.this.seekBar.setProgress(position);
            Radio82460.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
            Radio82460.this.setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no_track placeholder. Non-empty text that arrives while the
          // service is stopped and a real title is showing blanks the title instead of showing the
          // new text.
          if(nowPlaying == null || nowPlaying.length() == 0) {
            nowPlaying = Radio82460.this.getString(R.string.no_track);
          } else if(Radio82460.this.audioService != null && Radio82460.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio82460.this.statusText != null && !Radio82460.this.statusText.equals(Radio82460.this.getString(R.string.no_track))) {
            nowPlaying = "";
          }

          Radio82460.this.setTrackTitle(nowPlaying);
        } else if(!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
          if("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
              Radio82460.this.setTrackTitle(errorMessage);
            }
          }
        }

      }
    }
  }

  /**
   * Background pass that reconciles cache records with the files and with playback. Downloaded
   * flags are cleared when isStorageReadable is false or the file is gone, DOWNLOADED states are
   * confirmed or reset to NONE, and QUEUED downloads resume when connected. Stale PLAYING or
   * STREAMING marks become STOPPED, and the current track gets its live status. onPostExecute
   * redraws the list when any record changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio82460 activity;

    @Override
    protected final Object doInBackground(Object[] ignored) {
      boolean itemChanged = false;
      if(this.activity.playlist != null && this.activity.cacheService != null) {
        boolean hasWifi = NetworkState.isStorageReadable();
        boolean hasNetwork = NetworkState.isConnected();
        int count;
        if(this.activity.audioService != null) {
          boolean playlistMatches = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // When the lists differ, the comparison item is AudioItem.empty(), so isCurrentItem only
          // comes out true when the service plays our list.
          AudioItem currentItem = playlistMatches?this.activity.audioService.getCurrentItem():AudioItem.empty();
          count = this.activity.playlist.size();

          // The loop checks isCancelled on each step, so onStop's cancel ends it early.
          for(int index = 0; index < count && !this.isCancelled(); ++index) {
            AudioItem playlistItem = this.activity.playlist.getItem(index);
            if(playlistItem != null) {
              String trackUri = playlistItem.uri;
              boolean isCurrentItem = playlistItem.isSameAs(currentItem);
              if(this.activity.cacheService.isDownloaded(trackUri)) {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(trackUri);
                boolean fileExists;
                if(cacheItem.downloaded) {
                  if(this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    File file = new File(this.activity.cacheService.getFilePath(cacheItem.fileName));
                    fileExists = file.exists();
                  } else {
                    fileExists = false;
                  }

                  // For example, a record flagged downloaded whose file has been deleted is
                  // unflagged even while isStorageReadable is true.
                  if(!hasWifi || !fileExists) {
                    this.activity.cacheService.setDownloaded(trackUri, false);
                    itemChanged = true;
                  }
                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if(this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    File file = new File(this.activity.cacheService.getFilePath(cacheItem.fileName));
                    fileExists = file.exists();
                  } else {
                    fileExists = false;
                  }

                  if(hasWifi && fileExists) {
                    this.activity.cacheService.setDownloaded(trackUri, true);
                  } else {
                    this.activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                  }

                  itemChanged = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                if(hasNetwork && state == CacheItem.CacheState.QUEUED) {
                  if(playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                    this.activity.cacheService.downloadFile(playlistItem.uri);
                  }
                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistMatches || !isCurrentItem)) {
                  this.activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                  itemChanged = true;
                }
              }

              // The current track's status is set whether or not it has a cache record.
              if(playlistMatches && isCurrentItem) {
                if(this.activity.audioService.isPlaying()) {
                  if(this.activity.audioService.isStreaming()) {
                    this.activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                  } else {
                    this.activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                  }

                  itemChanged = true;
                } else if(this.activity.audioService.isPaused()) {
                  this.activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                  itemChanged = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the file checks run; no playback status is updated.
          count = this.activity.playlist.size();

          for(int index = 0; index < count && !this.isCancelled(); ++index) {
            AudioItem playlistItem = this.activity.playlist.getItem(index);
            if(playlistItem != null) {
              String trackUri = playlistItem.uri;
              if(this.activity.cacheService.isDownloaded(trackUri)) {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(trackUri);
                boolean fileExists;
                if(cacheItem.downloaded) {
                  if(this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    File file = new File(this.activity.cacheService.getFilePath(cacheItem.fileName));
                    fileExists = file.exists();
                  } else {
                    fileExists = false;
                  }

                  if(!hasWifi || !fileExists) {
                    this.activity.cacheService.setDownloaded(trackUri, false);
                    itemChanged = true;
                  }
                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if(this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    File file = new File(this.activity.cacheService.getFilePath(cacheItem.fileName));
                    fileExists = file.exists();
                  } else {
                    fileExists = false;
                  }

                  if(hasWifi && fileExists) {
                    this.activity.cacheService.setDownloaded(trackUri, true);
                  } else {
                    this.activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                  }

                  itemChanged = true;
                }
              }
            }
          }
        }
      } else if(this.activity.playlist != null) {
        AudioCacheService service = this.activity.cacheService;
      }

      return Boolean.valueOf(itemChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean itemChanged = (Boolean)result;
      // A cancelled task does not redraw, even if some records changed before the cancel.
      if(!this.isCancelled() && itemChanged.booleanValue() && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }
  }
}
