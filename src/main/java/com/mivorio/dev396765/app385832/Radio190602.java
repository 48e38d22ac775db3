/*
 * Shows a fixed list of radio tracks in a RecyclerView and drives playback through a bound
 * AudioService, sending play, pause, stop, next and previous commands as startService intents and
 * redrawing from its state broadcasts. onCreate either builds the playlist straight from resource
 * arrays or asks Radio190602_PlaylistManager to load or expand it; PlaylistManagerReceiver then
 * installs the result, aligns the service's copy through syncServicePlaylist and reattaches the
 * adapter. onStart binds the service and registers three local receivers, and onStop saves,
 * unbinds and unregisters them, so serviceBound and serviceBinding decide whether a bind or unbind
 * is needed. Track context menu entries lead to ringtone assignment after a write-settings then
 * storage-permission chain, to share intents, to cache actions, and to a track-info dialog filled
 * by async info tasks.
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
 * Acts as the click listener for its own control buttons and as both track callbacks of
 * TrackListAdapter, which is why refreshAdapter passes this three times to the adapter
 * constructor.
 */
public class Radio190602 extends MivorioActivity
    implements View.OnClickListener,
    TrackListAdapter.TrackClickListener,
    TrackListAdapter.ContextMenuListener
{

  private static boolean initialized = true;
  /**
   * Static, so every instance of this activity shares one checker; it is consulted only in
   * isParentReachable.
   */
  private static ParentChecker parentChecker = new ParentChecker();
  /**
   * Filled in onCreate; all three receivers register with it in onStart and unregister in onStop,
   * so the broadcasts they handle stay inside the app process.
   */
  private LocalBroadcastManager broadcastManager;

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    // Same category string that every Analytics.trackEvent call in this class passes as its first
    // argument.
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio190602_activity_title);
  }

  /**
   * -1 means not yet resolved; onCreate fills it only while it is still -1, and the share paths
   * use it to look up the app name for the fallback text.
   */
  int themeId = -1;

  /**
   * Values 1 to 3 serve as the pending ringtone type and as the permission request code;
   * setRingtoneWithPermission and onRequestPermissionsResult map them to RingtoneManager types,
   * e.g. 2 gives TYPE_NOTIFICATION.
   */
  private static final int REQ_CODE_SET_RINGTONE = 1;
  private static final int REQ_CODE_SET_NOTIFICATION = 2;
  private static final int REQ_CODE_SET_ALARM = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult checks it to retry the
   * pending ringtone assignment, and it differs from the 1 to 3 permission codes.
   */
  private static final int REQ_CODE_WRITE_SETTINGS = 50;
  /**
   * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog (3) starts
   * the info lookup and the info dialog (2) shows its result.
   */
  static final int DLG_TRACK_INFO = 2;
  private static final int DLG_TRACKINFO_PROGRESS = 3;

  /**
   * Hold a requested ringtone assignment across permission dialogs, the settings screen and the
   * permission callback; -1 in both means nothing is pending, and every end of the chain resets
   * them.
   */
  private int pendingRingtoneType = -1;
  private int pendingRingtoneIndex = -1;

  /**
   * Refreshed from PodcastPreferences in each onStart; the service itself receives player type 3
   * at each assignment in this class.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Initial tint; applyThemeColors replaces it when an accent or a toolbar theme is found, and it
   * then colors the play, pause and stop icons and both text views.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * Set only from onToolbarSwatchReady when the swatch color is not -1.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle; saved in the bundle and reapplied in onCreate, and compared
   * with the no_track string so a stop does not blank an already empty title.
   */
  private String statusText;

  /**
   * serviceBound turns true in onServiceConnected, serviceBinding as soon as bindService is
   * called; onStart binds only when both are false, and onStop unbinds when either is true so a
   * bind still in flight is also released.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioService audioService;
  /**
   * Receives the AudioService instance once bound and reconciles the activity's playlist with the
   * one the service holds.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
      // serviceRef.get() can yield null, which is why the steps below check audioService before
      // using it.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      // Paints title, time and buttons from the service state before any playlist handover below.
      syncPlaybackUi();
      if (audioService != null) {
        // A service paused on this playlist restarts the time blinking, since the Paused broadcast
        // may have been sent while no receiver was registered.
        if (isPlaylistPlaying()) {
          if (AudioService.PlaybackState.Paused == audioService.getState()) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      }

      // If playlist exists, assign it to the audio service,
      // if it doesn't already have one with similar content.
      if (null != playlist && null != audioService) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty or missing service playlist takes ours with auto-start off, so binding alone
        // never begins playback.
        if (null == servicePlaylist || 0 == servicePlaylist.size()) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          // The audio service already has this playlist loaded; use its copy.
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoStart(false);

          // Attach the audio service playlist to the list adapter.
          TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
          if (null != adapter) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // A track index from the launching intent wins over autoPlayFirst; both are cleared so the
        // request runs at most once per connection.
        if (autoPlayTrack >= 0) // Autoplay requested
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }

    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      // Only the flag is cleared here; onStop still unbinds when serviceBinding is set.
      serviceBound = false;
    }

  };

  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private TrackInfoTask loaderTask;
  /**
   * When connected, selects the shared cache file first and then asks the service to merge and
   * delete OLD_CACHE_DAT_FILE, so the merge runs with the new current file already set.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.requestMergeAndDelete(OLD_CACHE_DAT_FILE);
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      cacheBound = false;
      // Dropping loaderTask on disconnect leaves no task that refers to the lost service.
      loaderTask = null;
    }

  };

  /**
   * Created and registered in onStart only while null, unregistered and set back to null in
   * onStop; null therefore also means not registered.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Null until built in onCreate or delivered by the playlist manager; it may be replaced by the
   * service's copy when both hold the same content, and most paths check it for null first.
   */
  private Playlist playlist;

  /**
   * Views are looked up lazily; trackTitleView and seekBar are nulled in onStop and in playTrack
   * so the next use looks them up again.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private SeekBar seekBar;

  /**
   * Each tick flips titleVisible and applies the old value, so the time text alternates visible
   * and invisible; the Paused state starts it, and every stop path forces the view back to
   * VISIBLE.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });

  /**
   * Feature switches: ringtone, notification and alarm entries are off and sharing is on; each is
   * checked both when the context menu is built and when an entry is picked.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareIconEnabled = true;
  private boolean titleVisible = false;

  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;

  private CacheSyncTask cacheTask;
  /**
   * refreshMenuItem exists only after onCreateOptionsMenu; progressWhenReady remembers a progress
   * request made before then; refreshNeeded decides whether the refresh item stays in the menu;
   * playlistExpandable selects the manager path.
   */
  private MenuItem refreshMenuItem;
  private boolean progressWhenReady;
  private boolean refreshNeeded;
  private boolean playlistExpandable;

  /**
   * True while the track-info dialog is meant to be up; cleared by its OK button or cancel, saved
   * in the bundle, and on restore it makes onCreate load the playlist with max age 0.
   */
  boolean showingTrackInfo;

  private View trackInfoView;

  /**
   * Scroll offset of the description in the info dialog; captured in onSaveInstanceState and reset
   * to 0 for each new lookup.
   */
  int trackInfoScrollY;

  /**
   * Filled by showTrackInfo and read by onPrepareDialog; a null or empty value hides that field's
   * heading, line and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose info is being looked up: set from the context menu, consumed when the progress
   * dialog is prepared, and saved as a parcelable so a recreated activity repeats the lookup.
   */
  AudioItem pendingItem;
  TrackInfoTask trackInfoTask;
  /**
   * hasNewTrackHtml treats a uri equal to this value as one already known to return no info and
   * skips the network lookup for it.
   */
  volatile String lastBadHtml;

  /**
   * Created during construction, so it posts to the main thread; task results and dialog changes
   * go through it.
   */
  private final Handler handler = new Handler();
  private boolean retained;

  /**
   * Rotation captured once in onCreate.
   */
  private int displayRotation = -1;

  private boolean autoPlayFirst;
  /**
   * Index from the launching intent, -1 when none; consumed by the first of onServiceConnected or
   * refreshAdapter that has both a playlist and a service.
   */
  private int autoPlayTrack = -1;

  /**
   * One Toast reused for every showToast call, so quick repeated mode changes replace the text
   * instead of queueing new toasts.
   */
  private Toast toast = null;

  /**
   * Null gives false; any other value is new unless equal to lastBadHtml, e.g. with lastBadHtml
   * null every non-null uri counts as new.
   */
  private boolean hasNewTrackHtml(String html) {
    return (null != html && !html.equals(lastBadHtml));
  }

  /**
   * False when the cache service is unbound or the name is null or empty; otherwise the service
   * turns the name into a path and the file is checked on disk.
   */
  private boolean cachedFileExists(String fileName) {
    return null != audioCacheService && null != fileName && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Only the MEDIA_MOUNTED state passes; read-only or removed storage fails.
   */
  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE returns false, which keeps
   * the ringtone entry out of menus on devices with no phone radio.
   */
  private boolean isPhoneCapable() {
    TelephonyManager manager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    return null == manager
        || TelephonyManager.PHONE_TYPE_NONE != manager.getPhoneType();
  }

  /**
   * Before API 23 this permission is granted at install, so older devices skip the settings
   * screen; from API 23 Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        || Settings.System.canWrite(this);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Pause shows only when the caller reports playing and the service holds this playlist;
   * otherwise play shows, so exactly one of the two buttons is visible.
   */
  private void updatePlayPauseButtons(boolean playing) {
    // If our playlist is playing or paused, update play/pause button state
    boolean showPause = false;
    if (playing) {
      if (isPlaylistPlaying()) {
        showPause = true;
      }
    }

    if (null == playButton) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (null != playButton) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }

    if (null == pauseButton) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (null != pauseButton) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Expanding the refresh action view shows its progress; before the menu exists the request is
   * stored in progressWhenReady and replayed by onCreateOptionsMenu.
   */
  private void showRefreshOption() {
    if (null != refreshMenuItem) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  /**
   * Clears progressWhenReady even with no menu, so a later menu creation does not show stale
   * progress.
   */
  private void hideRefreshOption() {
    if (null != refreshMenuItem) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Named preference file shared by the shuffle and repeat settings; currentPlaylistOrder reads
   * PLAYLIST_MODE back from it.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies the mode to both the activity's and the service's playlist (possibly the same object),
   * persists it synchronously, then toasts when a message is given; menu items pass null and so
   * stay silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
    if (null != playlist) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = (null != audioService) ? audioService.getPlaylist() : null;
    if (null != servicePlaylist) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor) {
        // Stored as the enum name so Playlist.ShuffleMode.valueOf can parse it in
        // currentPlaylistOrder.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (null != toastMsg && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * The service gets the mode through its setter rather than a field, and the activity's playlist
   * field is updated as well.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
    if (null != audioService) {
      audioService.setRepeatMode(mode);
    }
    if (null != playlist) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (null != toastMsg && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  private void showToast(String msg) {
    if (null != msg && msg.length() > 0) {
      if (null == toast) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (null != toast) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Both buttons share one listener that switches on the button id; a back press or outside tap
   * reaches the cancel listener instead.
   */
  private void showPermissionDialog(String msg,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(msg)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Step one of the ringtone chain for devices that need write-settings access: the positive
   * button opens the system screen for this package, and onActivityResult with
   * REQ_CODE_WRITE_SETTINGS retries setRingtoneWithPermission; negative or cancel clears the
   * pending request.
   */
  private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
    pendingRingtoneType = ringtoneType;
    pendingRingtoneIndex = index;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE:
                Intent intent =
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI to open the entry for one app.
                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                break;

              case Dialog.BUTTON_NEGATIVE:
              default:
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
          }
        });
  }

  /**
   * Step two: needs WRITE_EXTERNAL_STORAGE. The pending type doubles as the request code, so
   * onRequestPermissionsResult can map it back, e.g. 3 becomes TYPE_ALARM.
   */
  private void setRingtoneWithPermission(int ringtoneType, int index) {
    pendingRingtoneType = ringtoneType;
    pendingRingtoneIndex = index;

    if (PackageManager.PERMISSION_GRANTED != android.support.v4.content.ContextCompat
        .checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      // After an earlier denial a rationale dialog comes first; otherwise the system request is
      // shown at once.
      if (ActivityCompat
          .shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                  case Dialog.BUTTON_POSITIVE:
                    // Request the permission. This is the code we'll see in the
                    // callback
                    ActivityCompat
                        .requestPermissions(Radio190602.this,
                            new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            pendingRingtoneType);
                    break;

                  case Dialog.BUTTON_NEGATIVE:
                  default:
                    pendingRingtoneType = -1;
                    pendingRingtoneIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
              }
            }
        );

      } else {
        // Request the permission. This is the code we'll see in the
        // callback
        ActivityCompat
            .requestPermissions(Radio190602.this,
                new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                pendingRingtoneType);
      }
    } else {
      // Permission already held: assign immediately; a type outside 1 to 3 matches no case and
      // just clears the pending values.
      switch (pendingRingtoneType) {
        case REQ_CODE_SET_RINGTONE:
          setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case REQ_CODE_SET_NOTIFICATION:
          setRingtone(pendingRingtoneIndex,
              RingtoneManager.TYPE_NOTIFICATION);
          break;

        case REQ_CODE_SET_ALARM:
          setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRingtoneType = -1;
      pendingRingtoneIndex = -1;
    }
  }

  /**
   * Checks storage, playlist, index, stream type and, for ringtones only, phone capability,
   * showing a long toast on the first failure; when all pass, SetRingtoneService receives the
   * item, the playlist folder and the type.
   */
  private void setRingtone(int index, int ringtoneType) {
    if (isStorageMounted()) {
      AudioItem track = null;
      if (null != playlist) {
        if (playlist.isValidIndex(index)) {
          track = playlist.getItem(index);
        }

        if (null != track) {
          if (track.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    ringtoneLabel(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
          } else if (!isPhoneCapable() &&
              RingtoneManager.TYPE_RINGTONE == ringtoneType) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG)
                .show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(
                "com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", track);
            intent.putExtra(
                "com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            intent.putExtra(
                "com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              ringtoneLabel(ringtoneType)),
          Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Looks the view up on first use and ignores the call when the layout has no such view.
   */
  private void setTimeText(String text) {
    if (null == timeCurrentView) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (null != timeCurrentView) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Moves the local playlist to index, reads the track from the adapter's playlist, hands the
   * playlist to the service and sends the play action with the index; without a service or a track
   * at that index nothing is sent.
   */
  private void playTrack(int index) {
    if (null != playlist) {
      playlist.setCurrentIndex(index);
    }
    TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
    AudioItem track = (null != adapter) ? (AudioItem) adapter.getItem(index)
        : null;
    if (null != track) {
      if (null != audioService) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        Intent intent =
            new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the cached title view makes syncPlaybackUi look it up again and rewrite the
        // now-playing text, since it only sets the title while this field is null.
        trackTitleView = null;
        // If not yet bound, binding with the same intent lets onServiceConnected perform the UI
        // sync; when bound, the sync happens right away.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playerConnection,
              BIND_AUTO_CREATE);
        } else {
          syncPlaybackUi();
        }
      }
    }
  }

  private void setTrackTitle(String title) {
    statusText = title;
    if (null == trackTitleView) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (null != trackTitleView) {
      trackTitleView.setText(title);
    }
  }

  private static String eventName() {
    // Gives "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Builds an empty playlist shell (name, shuffle order from preferences, repeat OFF, owner class)
   * and hands it to the manager's static slot, then asks the manager to expand it from the four
   * resource arrays and save to PLAYLIST_JSON; progress shows until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status hides it.
   */
  private void refreshPlaylist() {
    Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio190602.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio190602_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Radio190602/radio_playlist_0";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = currentPlaylistOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();

    Radio190602_PlaylistManager.setLoadedPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio190602_track_files);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio190602_track_titles);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio190602_track_descriptions);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio190602_track_types);

    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshOption();
  }

  /**
   * Creates the adapter on first call and only swaps its playlist later, then restores the saved
   * scroll row and runs any pending autoplay.
   */
  private void refreshAdapter() {
    if (null == playlistView) {
      return;
    }
    if (null == playlistView.getAdapter()) {
      TrackListAdapter adapter = new TrackListAdapter(this, this, this,
          playlist,
          R.layout.audio_list_row_radio190602);
      playlistView.setAdapter(adapter);
    } else {
      // If playlist was re-loaded, need to re-attach.
      TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
      if (null != adapter) {
        adapter.setPlaylist(playlist);
      }
    }

    // Adjust the list we're showing to the current scroll position.
    restoreScrollPosition();

    if (null != playlist && null != audioService) {
      // Autoplay starts when the service is stopped, or paused on a different playlist; a service
      // playing anything, or paused on this playlist, is left alone. The request is consumed
      // either way.
      if (autoPlayTrack >= 0) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean match = playlist.isSameAs(servicePlaylist);
        // Start the requested track if the service is active, or paused on another playlist.
        if (audioService.isStopped()) {
          playTrack(autoPlayTrack);
        } else if (audioService.isPaused()) {
          if (!match)
            playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1; // Only do it once
        autoPlayFirst = false;
      } else if (autoPlayFirst) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean match = playlist.isSameAs(servicePlaylist);
        if (audioService.isStopped()) {
          playTrack(0);
        } else if (audioService.isPaused()) {
          if (!match)
            playTrack(0);
        }
        autoPlayFirst = false;
      }
    }

  }

  /**
   * Saved preference wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL. A
   * stored string that is not a ShuffleMode name makes valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode currentPlaylistOrder() {
    String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode mode = null != savedMode ? Playlist.ShuffleMode.valueOf(savedMode) : null;

    if (null != mode) {
      return mode;
    }

    mode = null != playlist ? playlist.shuffleMode
        : ((null != audioService) ? audioService
            .getShuffleMode()
            : Playlist.ShuffleMode.SEQUENTIAL);

    return mode;
  }

  /**
   * Asks the manager to load PLAYLIST_JSON with maxAge as MAX_AGE_MILLISECS; onCreate passes 0
   * when restoring track info and one day otherwise. The answer arrives as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio190602.PlaylistManager.action.LOAD", null,
        this, Radio190602_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Uses the activity's own preference file, so listIndex is kept apart from the audio
   * preferences; with nothing saved it scrolls to row 0.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    if (null != prefs) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (null != layoutManager) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveScrollPosition() {
    if (null != layoutManager) {
      // NO_POSITION means no row is fully visible, so row 0 is saved instead.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (null != prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        if (null != editor) {
          editor.putInt("listIndex", listIndex);
          // Player state and current index go in the same commit as the scroll row whenever a
          // playlist exists.
          if (null != playlist) {
            AudioService.PlaybackState playerState = playlist.playbackState;
            editor.putString("playerState",
                playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onToolbarSwatchReady(int color, int accent) {
    // -1 means no swatch color; the background stays as is but the accent is still applied.
    if (-1 != color) {
      toolbarColor = color;

      LinearLayout contentList = (LinearLayout) findViewById(R.id.music_controls);
      if (null != contentList) {
        contentList.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(accent);
  }

  /**
   * With accent -1 the primary color comes from the toolbar theme, and a missing theme attribute
   * (resource id 0) keeps the previous primary color; the secondary color is derived, but only the
   * primary tints the icons and texts.
   */
  private void applyThemeColors(int accent) {
    if (-1 == accent) {
      // Use the color which is used to draw toolbar icons.
      int themeResId = ThemeUtils.getThemeResId(this,
          R.attr.toolbar_theme);

      if (0 != themeResId) {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        accent = primaryColor;
      }
    } else {
      primaryColor = accent;
    }

    secondaryColor = primaryColor;

    // Derive the secondary color from the toolbar theme, if there is one.
    int themeResId = ThemeUtils.getThemeResId(this,
        R.attr.toolbar_theme);
    if (0 != themeResId) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
    }

    ImageView playView = (ImageView) findViewById(R.id.play);
    if (null != playView) {
      // SRC_IN keeps the icon's shape and replaces its colors with the tint.
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (null != pauseView) {
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (null != trackTitle) {
      trackTitle.setTextColor(primaryColor);
    }

    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (null != timeCurrent) {
      timeCurrent.setTextColor(primaryColor);
    }

    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (null != stopView) {
      stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void setContentView() {

    setContentView(R.layout.audio_main);
  }

  /**
   * Acts only while the service holds this playlist; a position of -1 shows 0:00, and a playing
   * service starts the once-per-second progress chain, removing any queued run first so repeated
   * calls keep a single chain.
   */
  private void syncPlaybackUi() {
    if (null != audioService && isPlaylistPlaying()) {
      if (audioService.hasTrack()) {
        if (null == trackTitleView) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        setTimeText(-1 != position ? TimeFormatter
            .format(position) : "0:00");

        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Updates seek bar and time text, then reposts itself after 1000 ms only while the service is
   * playing, so pause or stop ends the chain after one more tick.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (null != audioService) {
        if (null != seekBar) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // The seek bar posts the next run when present; otherwise the time view does, matching
            // the view removeCallbacks clears in onStop and syncPlaybackUi.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * True whenever the service holds a playlist with the same content as ours, whether it is
   * playing, paused or stopped.
   */
  private boolean isPlaylistPlaying() {
    return null != audioService && null != playlist
        && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Only the three RingtoneManager types used here have labels; any other value throws
   * IllegalArgumentException.
   */
  private String ringtoneLabel(int ringtoneType) {
    final int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;

      default:
        throw new IllegalArgumentException(
            "Invalid type: " + String.valueOf(ringtoneType));
    }
    return getString(resId);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the service's state, position, now-playing, track and error broadcasts, but only while
   * the service holds this playlist; broadcasts for another playlist return early.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistPlaying()) {
        return;
      }
      if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent
            .getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
        int playerType = intent
            .getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
        // The state extra must be a PlaybackState name; valueOf throws on anything else.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the new title, the pause button and a zeroed time, and ends any pause
          // blinking.
          case Preparing:
            if (null != audioService) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }

            updatePlayPauseButtons(true);
            if (null != titleBlinker && null != timeCurrentView) {
              titleBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            if (null != seekBar) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;

          case Playing:
            syncPlaybackUi();
            updatePlayPauseButtons(true);
            if (null != titleBlinker && null != timeCurrentView) {
              titleBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;

          // Stopped looks up the seek bar if needed, zeroes it, shows the play button and blanks
          // the title unless it already reads no_track.
          case Stopped:
            if (null == seekBar) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (null != seekBar)
              seekBar.setProgress(0);
            setTimeText("0:00");

            updatePlayPauseButtons(false);
            if (null != titleBlinker && null != timeCurrentView) {
              titleBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            if (null != statusText && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;

          // Paused starts the blinker; the other states stop it and force the time visible.
          case Paused:
            updatePlayPauseButtons(false);
            if (null != titleBlinker) {
              titleBlinker.start();
            }
            break;

        }
        // Every state change redraws the list so row indicators follow the service.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (null != adapter)
          adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
        if (null != seekBar) {
          int position = intent.getIntExtra(
              "com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra(
              "com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(action)) {
        String text = intent
            .getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
        if (null == text || 0 == text.length()) {
          text = getString(R.string.no_track);
        } else {
          if (null != audioService
              && AudioService.PlaybackState.Stopped == audioService
              .getState()) {
            if (null != statusText &&
                !statusText.equals(getString(R.string.no_track)))
            {
              text = "";
            }
          }
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do on a track change.
      } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
        String errorMessage = intent
            .getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
        if (null != errorMessage) {
          setTrackTitle(errorMessage);
        }
      }

    }
  }

  /**
   * File the manager loads, expands into and saves; OLD_CACHE_DAT_FILE names the file merged into
   * the shared cache when the cache service connects.
   */
  static final String PLAYLIST_JSON = "Radio190602_playlist.json";
  static final String OLD_CACHE_DAT_FILE = "Radio190602_cache.dat";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio190602_activity_title);

    // The control bar is a ViewStub filled with radio_controls; if inflation returns null the stub
    // is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (null != stub) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated root keeps the id declared in radio_controls instead of taking one
      // from the stub.
      stub.setInflatedId(View.NO_ID);

      // Inflate and get a reference to the layout
      View inflated = stub.inflate();
      if (null == inflated) {
        stub.setVisibility(View.GONE);
      }
    }

    if (null == playButton) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (null != playButton) {
      playButton.setOnClickListener(this);
    }

    if (null == pauseButton) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (null != pauseButton) {
      pauseButton.setOnClickListener(this);
    }

    if (null == stopButton) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (null != stopButton) {
      stopButton.setOnClickListener(this);
    }

    playlistView = (RecyclerView) findViewById(R.id.recycler);
    // Row count changes do not resize the list, letting the RecyclerView skip relayout of its own
    // bounds.
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (-1 == themeId) {
      themeId = AppUtils.getThemeId(this);
    }

    boolean newTrackInfo = false;
    if (null != savedInstanceState) {
      showingTrackInfo = savedInstanceState
          .getBoolean("ShowingTrackInfo");
      // Keys here must match those written in onSaveInstanceState; a saved pendingItem means a
      // lookup was in progress and will be repeated.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState
          .getParcelable("GettingTrackInfo");
      if (null != pendingItem) {
        newTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState
          .getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState
          .getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState
          .getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState
          .getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState
          .getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState
          .getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState
          .getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (null != statusText) {
        setTrackTitle(statusText);
      }

      progressWhenReady = savedInstanceState
          .getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState
          .getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState
          .getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (null != intent) {
      // The intent's autoplay index applies only on a fresh start, so recreation after rotation
      // does not restart a track.
      autoPlayTrack = null == savedInstanceState
          ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      boolean fromNotification =
          intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;
    // When the manager is idle: an expandable playlist is loaded through the manager, a plain one
    // is built from the resource arrays and shown at once. When it is busy, the result arrives
    // later by broadcast.
    if (!Radio190602_PlaylistManager
        .isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist
          .isExpandable(this, R.array.Radio190602_track_types, R.array.Radio190602_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // Max age 0 when track info is shown or pending, otherwise one day.
        loadPlaylist(newTrackInfo
            || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
      } else {
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        builder.name = "Radio190602/radio_playlist_0";
        builder = builder.fromResources(this,
            R.array.Radio190602_track_files,
            R.array.Radio190602_track_titles,
            R.array.Radio190602_track_descriptions,
            R.array.Radio190602_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshAdapter();
      }
    } else {
      // On recreation the expandable flags come from the bundle; only a fresh start recomputes
      // them, and an expansion in progress shows its progress.
      if (null == savedInstanceState) {
        refreshNeeded = playlistExpandable = Playlist
            .isExpandable(this, R.array.Radio190602_track_types, R.array.Radio190602_track_files);
      }
      if (Radio190602_PlaylistManager.isExpanding(this)) {
        showRefreshOption();
      }
    }

    // Volume keys then change the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(
        Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (null != display) {
      displayRotation = display.getRotation();
    }

    // Initial theme-based tint; onToolbarSwatchReady may recolor later with a swatch accent.
    applyThemeColors(-1);
  }

  @Override
  public void onClick(View v) {
    Intent intent;
    if (null != v) {
      switch (v.getId()) {
        case R.id.play:
          // The play button needs a bound service; it hands over the playlist and plays its
          // current index, or 0 without a playlist.
          if (null != audioService) // Don't assume the service is bound
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            int index = null != playlist ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE",
                3);
            startService(intent);

            String eventName = eventName();
            String activityTitle =
                getActivityTitleForAnalytics();
            Analytics.trackEvent(
                "Radio", "Play", "Radio190602");
          }
          break;

        case R.id.pause:
          if (null != audioService) {
            intent = new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass());

            startService(intent);
          }
          break;

        case R.id.stop:
          if (null != audioService) {
            intent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());

            startService(intent);
          }
          break;

        // With the service holding this playlist the command goes to the service; otherwise only
        // the local current index moves and the list is redrawn.
        case R.id.prev:
          if (isPlaylistPlaying()) {
            intent = new Intent(audioService.getPreviousAction(), null, this,
                audioService.getClass());
            startService(intent);
          } else if (null != playlist) {
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (null != adapter) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG)
                .show();
          }
          break;

        case R.id.next:
          if (isPlaylistPlaying()) {
            intent = new Intent(audioService.getNextAction(), null, this,
                audioService.getClass());

            startService(intent);
          } else if (null != playlist) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (null != adapter) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG)
                .show();
          }
          break;

        // Reads the order through currentPlaylistOrder, so the saved preference decides which way
        // the toggle flips.
        case R.id.indicator_shuffle:
          if (currentPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
          }
          break;

        case R.id.indicator_repeat:
          // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; with no playlist the mode counts as OFF, so
          // the first tap sets ONE_TRACK.
          switch (null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
              break;

            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
              break;

            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
              break;
          }
          break;
      }
    }
  }

  @Override
  public void onTrackClick(int index) {
    // Negative indexes, such as -1 for a row without a position, are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);

    String eventName = eventName();
    String activityTitle = getActivityTitleForAnalytics();
    Analytics.trackEvent(
        "Radio", "Play", "Radio190602");

  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET"
          .equals(action)) {
        // Nothing to do.
      } else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR"
          .equals(action)) {
        // Nothing to do.
      }
    }
  }

  // Brings the given playlist in line with the audio service's playlist and hands it to the service.
  private void syncServicePlaylist(Playlist target) {
    // Does nothing without a service or target. With no service playlist, target is handed over
    // directly; otherwise the service's current index and playback state are carried into target
    // first.
    if (null != audioService && null != target) {
      Playlist current = audioService.getPlaylist();
      if (null != current) {
        Playlist.prepare();

        // If the service playlist matches the activity's playlist, no index is carried over;
        // otherwise only a service playlist with the same content as target continues, and any
        // other makes the method return without handing target over.
        if (!current.matches(playlist)) {
          if (!current.isSameAs(target)) {
            return;
          }
          int index = current.getCurrentIndex();
          // The service's index is kept only if it still points at the item being played;
          // otherwise that item is searched in target first with indexOf and then by uri, e.g.
          // index 4 stale but the item found at 2 gives 2.
          if (-1 == index ||
              !AudioItem.areSame(
                  current.getItem(index),
                  audioService.getCurrentItem()
              )
              ) {
            AudioItem item = audioService.getCurrentItem();
            if (null != item) {
              index = target.indexOf(item);
              if (-1 == index) {
                index = target.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or past the end leaves target's own current index unchanged.
          if (target.isValidIndex(index)) {
            target.setCurrentIndex(index);
          }
        }

        // Keep the current playback state of the audio service.
        target.playbackState
            = audioService.getState();
      }

      audioService.setPlaylist(target);
      audioService.playerType = 3;
    }
  }

  /**
   * Receives the manager's results; each success replaces the playlist, resets repeat to OFF,
   * reapplies the saved shuffle order, aligns the service and reattaches the adapter.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev396765.app385832.Radio190602.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Evaluated before the playlist is replaced: true when the service has no playlist or
        // holds ours, so the new playlist is handed to it afterwards.
        boolean wasPlaying
            = (null != audioService && (null == audioService.getPlaylist() ||
            audioService.getPlaylist().isSameAs(playlist)));

        Playlist.RepeatMode order = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode mode = currentPlaylistOrder();

        Playlist loadedPlaylist = Radio190602_PlaylistManager.getLoadedPlaylist();
        if (null != loadedPlaylist) {
          playlist = loadedPlaylist;
          playlist.repeatMode = order;
          playlist.shuffleMode = mode;

          syncServicePlaylist(playlist);

          refreshAdapter();

          // A loaded playlist is written back to PLAYLIST_JSON; the expanded path skips this
          // because refreshPlaylist already asked the manager to save after expanding.
          savePlaylist();

          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          syncPlaybackUi();
          if (null != audioService) {
            if (isPlaylistPlaying()) {
              if (AudioService.PlaybackState.Paused == audioService.getState()) {
                if (titleBlinker != null) {
                  titleBlinker.start();
                }
              }
            }
          }
        }

      } else if ("com.mivorio.dev396765.app385832.Radio190602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No saved playlist could be loaded, so it is rebuilt from resources by expanding.
        refreshPlaylist();
      } else if ("com.mivorio.dev396765.app385832.Radio190602.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean wasPlaying = (null != audioService
            && (null == audioService.getPlaylist() ||
            audioService.getPlaylist().isSameAs(playlist)));

        Playlist.RepeatMode order = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode mode = currentPlaylistOrder();
        Playlist loadedPlaylist = Radio190602_PlaylistManager.getLoadedPlaylist();
        if (null != loadedPlaylist) {
          playlist = loadedPlaylist;
          playlist.repeatMode = order;
          playlist.shuffleMode = mode;

          syncServicePlaylist(playlist);

          refreshAdapter();

          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Expansion finished, so the refresh progress is hidden even when no playlist came back.
        hideRefreshOption();
      } else if ("com.mivorio.dev396765.app385832.Radio190602.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // Nothing to do.
      } else if ("com.mivorio.dev396765.app385832.Radio190602.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent
            .getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
        if (null != status) {
          PlaylistStatus playlistStatus = PlaylistStatus
              .valueOf(status);
          // Only an expansion error ends the progress display; other error statuses are ignored
          // here.
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshOption();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  @Override
  protected boolean isParentReachable() {

    // Delegates to the shared checker with the key "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item is forced into the toolbar with its icon, or removed when the icon is
    // disabled.
    if (shareIconEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (null != item) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (null != item) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item stays only for playlists that can be refreshed; a progress request recorded
    // before the menu existed is replayed now that the item is known.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshOption();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Playlist.RepeatMode order;
    Playlist.ShuffleMode mode;
    // Shuffle items leave handled false, so after changing the mode they are also passed to the
    // superclass.
    boolean handled = false;

    switch (item.getItemId()) {

      case R.id.shuffle_mode_on:
        mode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(mode, null);
        break;

      case R.id.shuffle_mode_off:
        mode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(mode, null);
        break;

      case R.id.repeat_mode_all:
        order = Playlist.RepeatMode.ALL_TRACKS;
        if (null != playlist) {
          setRepeatMode(order, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        order = Playlist.RepeatMode.ONE_TRACK;
        if (null != playlist) {
          setRepeatMode(order, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        order = Playlist.RepeatMode.OFF;
        if (null != playlist) {
          setRepeatMode(order, null);
          handled = true;
        }
        break;


      case R.id.stop:
        if (null != audioService) {
          final Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());

          startService(intent);
        }
        handled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // The scroll row is saved first so the list can return to it once the expanded playlist is
      // reattached.
      case R.id.refresh:
        saveScrollPosition();

        refreshPlaylist();

        String activityTitle = getActivityTitleForAnalytics();
        Analytics.trackEvent(
            "Radio", "Refresh", "Radio190602");
        Analytics.trackEvent("Radio",
            "Refresh", null);
        handled = true;
        break;

      case R.id.share: {
        String text = "";
        // With a service track, the share text is the now-playing title (unless it reads no_track)
        // plus the uri for remote items; otherwise the playlist's current item is described. An
        // empty result falls back to the app name.
        if (null != audioService && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          // Now playing.
          if (null != title && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            String fmt = getString(R.string.listening_to, title);
            text = fmt;
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (null != audioItem && audioItem.isRemote()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text += audioItem.uri;
          }
        } else {
          if (null != playlist && (-1 != playlist.getCurrentIndex())) {
            text = describeTrack(playlist.getCurrentItem());
          }
        }
        if (0 == text.length()) {
          text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
        }
        // Started without a chooser; the system resolves which app receives the plain text.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }

    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Example: title "Song", artist "Band", year "1999" gives "Song (Band, 1999)", followed by a
   * space and the uri when showUri is true. A track without a title uses its uri alone. A
   * non-empty result is wrapped in the listening_to string; an empty one is returned as is.
   */
  private String describeTrack(AudioItem track) {
    String info = "";
    if (null != track) {
      String title = track.title;
      if (null != title && title.length() > 0) {
        info = title;
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean haveArtist =
            (null != artist && artist.length() > 0);
        boolean haveAlbum =
            (null != album && album.length() > 0);
        boolean haveYear =
            (null != year && year.length() > 0);

        // The parenthesis holds whichever of artist, album and year are present, in that order,
        // separated by commas, e.g. only album and year give "Song (Album, 1999)".
        if (haveArtist || haveAlbum || haveYear) {
          info += " (";
          if (haveArtist) {
            info += artist;
            if (haveAlbum) {
              info += ", " + album;
            }
            if (haveYear) {
              info += ", " + year;
            }
          } else if (haveAlbum) {
            info += album;
            if (haveYear) {
              info += ", " + year;
            }
          } else if (haveYear) {
            info += year;
          }
          info += ")";
        }

        // Only titled remote tracks get the uri appended; an untitled track uses its uri whatever
        // its origin.
        if (track.isRemote()) {

          info += (info.length() > 0 ? " " : "") + track.uri;

        }
      } else {
        String uri = track.uri;
        if (null != uri && uri.length() > 0) {
          info = track.uri;
        }
      }
    }

    return info.length() > 0 ? getString(R.string.listening_to, info) : "";
  }

  /**
   * Each entry's item id carries the track index and its group id the action;
   * onContextItemSelected decodes both, so group numbers here must match its cases.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int index) {
    if (null != playlist) {
      if (playlist.isValidIndex(index)) {
        AudioItem track = playlist.getItem(index);
        if (null != track) {
          menu.setHeaderTitle(track.title);

          // group 6: track info
          menu.add(6, index, Menu.NONE,
              R.string.audio_context_menu_track_info);

        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // groups 1-4: ringtone, notification sound, alarm sound, share
        if (ringtoneEnabled && isPhoneCapable()) {
          menu.add(1, index, Menu.NONE,
              R.string.audio_context_menu_ringtone);

        }

        if (notificationEnabled) {
          menu.add(2, index, Menu.NONE,
              R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
          menu.add(3, index, Menu.NONE,
              R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
          menu.add(4, index, Menu.NONE,
              R.string.audio_context_menu_share);
        }

      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index;
    // An item id of -1 carries no track index and goes straight to the superclass.
    if (-1 != (index = item.getItemId())) {
      switch (item.getGroupId()) {

        // Remembers the track and shows the progress dialog; preparing that dialog starts the
        // lookup.
        case 6: // track info
          if (null != playlist) {
            AudioItem track = playlist.getItem(index);
            if (null != track) {
              pendingItem = track;
              showDialog(DLG_TRACKINFO_PROGRESS);
            }
          }
          break;

        // Devices that still need write-settings access go through the settings screen first; the
        // others go straight to the storage-permission step.
        case 1: // ringtone
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(REQ_CODE_SET_RINGTONE,
                  index);
            } else {
              requestWriteSettingsPermission(
                  REQ_CODE_SET_RINGTONE, index);
            }
          }
          break;

        case 2: // notification sound
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(REQ_CODE_SET_NOTIFICATION,
                  index);
            } else {
              requestWriteSettingsPermission(REQ_CODE_SET_NOTIFICATION, index);
            }
          }
          break;

        case 3: // alarm sound
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(REQ_CODE_SET_ALARM, index);
            } else {
              requestWriteSettingsPermission(REQ_CODE_SET_ALARM, index);
            }
          }
          break;

        case 4: { // share
          if (shareEnabled) {
            Intent shareIntent = null;
            AudioItem track = null;
            if (null != this.playlist) {
              track = playlist.getItem(index);
              if (null != track) {
                String info = describeTrack(track);
                String text = (info.length() == 0)
                    ? getString(R.string.listening_to, AppUtils
                    .getAppName(this, themeId)) : info;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
                )
                    .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG)
                  .show();
            }
            if (null != shareIntent) {
              startActivity(shareIntent);
            }
          }
          break;
        }

        // Builds a play intent for AudioService with index, player type 3, playlist id, manager
        // prefix, optional title and a pending intent that reloads PLAYLIST_JSON, then wraps it in
        // a PendingIntent the cache service fires after downloading; two RequestCodes.next()
        // values keep the two PendingIntents apart.
        case 11: // download and play
          if (null != playlist) {
            AudioItem track = playlist.getItem(index);
            if (null != track) {
              if (track.isDownloadable() && !track.type.isLiveStream()) {
                int requestCode = RequestCodes.next();

                Playlist currentPlaylist = playlist;
                String title = track.title;

                Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null,
                    this, AudioService.class);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                if (null != currentPlaylist) {
                  intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio190602_PlaylistManager.getPrefix());
                if (null != title && !title.isEmpty()) {
                  intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                }
                Intent loadIntent = Radio190602_PlaylistManager.createLoadIntent(
                    this, PLAYLIST_JSON);
                PendingIntent loadPendingIntent = PendingIntent.getService(
                    this, RequestCodes.next(), loadIntent, 0);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                PendingIntent pendingIntent =
                    PendingIntent.getService(this, requestCode,
                        intent, 0);
                if (null != pendingIntent) {
                  // A bound cache service is called directly; otherwise the same request goes out
                  // as a DOWNLOAD intent with AUTOPLAY true.
                  if (null != audioCacheService) {
                    audioCacheService.download(track.uri, false, true,
                        pendingIntent);
                  } else {
                    // Cache service not bound; send the request by intent.
                    Intent downloadIntent = new Intent(
                        "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(),
                        AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
                        track.uri);
                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
                        pendingIntent);
                    startService(downloadIntent);
                  }
                  eventName();
                  getActivityTitleForAnalytics();
                  Analytics.trackEvent("Radio", "Play", "Radio190602");
                } else {
                  Toast.makeText(this,
                      R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG
                  ).show();
                }
              }
            }
          }
          break;

        case 12: // download
          if (null != playlist) {
            AudioItem track = playlist.getItem(index);
            // Downloads only downloadable, non-live items, directly when the cache service is
            // bound and by intent with AUTOPLAY false otherwise.
            if (null != track && track.isDownloadable() && !track.type.isLiveStream()) {
              if (null == audioCacheService) {
                // Cache service not bound; send the request by intent.
                Intent downloadIntent = new Intent(
                    "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
                    track.uri);
                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                startService(downloadIntent);
              } else {
                audioCacheService.downloadFile(track.uri);
              }
            }
          }
          break;

        // Deletes the cached copy through the bound service, or by a DELETE intent when unbound.
        case 19: // delete
          if (null != playlist) {
            AudioItem track = playlist.getItem(index);
            if (null != track) {
              if (null != audioCacheService) {
                audioCacheService.deleteFile(track.uri);
              } else {
                // Cache service not bound; send the request by intent.
                Intent deleteIntent = new Intent(
                    "com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
                    track.uri);
                startService(deleteIntent);
              }
            }
          }
          break;

        // If the chosen row is the service's current track of this playlist, playback stops and
        // its saved progress is reset to 0; otherwise only the progress is reset, which needs a
        // bound cache service. The list is redrawn only after a change.
        case 18: // skip
          if (null != audioService && null != playlist) {
            boolean updateView = false;
            boolean match =
                playlist
                    .isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index);
            if (match) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              audioService.stopPlayback();
              if (null != audioCacheService) {
                audioCacheService
                    .setProgress(playlist.getUri(index), 0);
              }
              updateView = true;
            } else if (null != audioCacheService) {
              audioCacheService
                  .setProgress(playlist.getUri(index), 0);
              updateView = true;
            }

            if (updateView) {
              RecyclerView.Adapter adapter = playlistView
                  .getAdapter();
              if (null != adapter)
                adapter.notifyDataSetChanged();
            }
          }
          break;

        case 14:
        case 15: // play
          playTrack(index);

          String activityTitle = getActivityTitleForAnalytics();
          Analytics.trackEvent(
              "Radio", "Play", "Radio190602");
          break;

        // Pause and stop act only when the row is the current track of the playlist the service
        // holds; other rows are ignored.
        case 16: // pause
          if (null != audioService) {
            boolean match = (playlist != null &&
                playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(index));
            if (match) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);

              Intent intent = new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;

        case 17: // stop
          if (null != audioService) {
            boolean match = (playlist != null &&
                playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(index));
            if (match) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);

              Intent intent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;

        // Cancelling needs the bound cache service; there is no intent fallback here.
        case 13: // cancel download
          if (null != playlist && null != audioCacheService) {
            AudioItem track = playlist.getItem(index);
            if (null != track) {
              audioCacheService.cancelDownload(track.uri);
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }
      return true;
    } else {
      return super.onContextItemSelected(item);
    }
  }

  /**
   * Managed dialogs: the info dialog is created once with an inflated view kept in trackInfoView
   * and refilled by onPrepareDialog; cancelling the progress dialog cancels the running lookup and
   * removes the dialog so the next show builds a fresh one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DLG_TRACK_INFO:
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        trackInfoView = layoutInflater.inflate(R.layout.audio_track_info,
            null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface,
                  int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            }).create();
        break;

      case DLG_TRACKINFO_PROGRESS: {
        ProgressDialog dlg = new ProgressDialog(this);
        dialog = dlg;
        dlg.setMessage(getString(R.string.getting_track_info));
        dlg.setIndeterminate(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (null != trackInfoTask) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(DLG_TRACKINFO_PROGRESS);
            }
          }
        });
        break;
      }

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  public void onDestroy() {
    // A running lookup is cancelled so its callback does not post into a destroyed activity.
    if (null != trackInfoTask) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * For the info dialog, each field's heading, separator line and text are shown together when the
   * value is non-empty and hidden together otherwise.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DLG_TRACK_INFO) {
      if (showingTrackInfo) {
        if (null != trackInfoView) {
          TextView textView = (TextView) trackInfoView
              .findViewById(R.id.title_text);
          if (null != textView) {
            // A missing or empty title shows the track_has_no_title string instead of a blank
            // line.
            String title =
                (null != trackInfoTitle && trackInfoTitle.length() > 0)
                    ? trackInfoTitle : getString(R.string.track_has_no_title);
            textView.setText(title);
          }

          View heading, line;
          boolean exists;

          exists = null != trackInfoArtist && trackInfoArtist.length() > 0;

          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView
              .findViewById(R.id.artist_text);

          if (exists) {
            if (null != heading)
              heading.setVisibility(View.VISIBLE);
            if (null != line)
              line.setVisibility(View.VISIBLE);
            if (null != textView) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (null != heading)
              heading.setVisibility(View.GONE);
            if (null != line)
              line.setVisibility(View.GONE);
            if (null != textView)
              textView.setVisibility(View.GONE);
          }

          exists = null != trackInfoAlbum && trackInfoAlbum.length() > 0;

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);

          if (exists) {
            if (null != heading)
              heading.setVisibility(View.VISIBLE);
            if (null != line)
              line.setVisibility(View.VISIBLE);
            if (null != textView) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (null != heading)
              heading.setVisibility(View.GONE);
            if (null != line)
              line.setVisibility(View.GONE);
            if (null != textView)
              textView.setVisibility(View.GONE);
          }


          exists = null != trackInfoYear && trackInfoYear.length() > 0;

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);

          if (exists) {
            if (null != heading)
              heading.setVisibility(View.VISIBLE);
            if (null != line)
              line.setVisibility(View.VISIBLE);
            if (null != textView) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (null != heading)
              heading.setVisibility(View.GONE);
            if (null != line)
              line.setVisibility(View.GONE);
            if (null != textView)
              textView.setVisibility(View.GONE);
          }


          exists = null != trackInfoShoutcast
              && trackInfoShoutcast.length() > 0;

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView
              .findViewById(R.id.shoutcast_text);

          if (exists) {
            if (null != heading)
              heading.setVisibility(View.VISIBLE);
            if (null != line)
              line.setVisibility(View.VISIBLE);
            if (null != textView) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (null != heading)
              heading.setVisibility(View.GONE);
            if (null != line)
              line.setVisibility(View.GONE);
            if (null != textView)
              textView.setVisibility(View.GONE);
          }


          exists =
              null != trackInfoDescription
                  && trackInfoDescription.length() > 0;

          heading = trackInfoView
              .findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView
              .findViewById(R.id.description_text);

          if (exists) {
            if (null != heading)
              heading.setVisibility(View.VISIBLE);
            if (null != line)
              line.setVisibility(View.VISIBLE);
            if (null != textView) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView
                  .findViewById(R.id.scrollview);
              if (null != scrollView) {
                // Posted so the scroll runs after layout, when the description has its height and
                // the saved offset can be reached.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (null != heading)
              heading.setVisibility(View.GONE);
            if (null != line)
              line.setVisibility(View.GONE);
            if (null != textView)
              textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DLG_TRACKINFO_PROGRESS) {
      // Each time the progress dialog is shown, a lookup starts for pendingItem: live streams use
      // ShoutcastInfoTask, assets are read through their file descriptor, and other items use
      // StreamInfoTask. A null pendingItem closes the dialog with an error toast.
      if (null != pendingItem) {
        if (pendingItem.type.isLiveStream()) {
          if (hasNewTrackHtml(pendingItem.uri)) {
            final AudioItem finalItem = pendingItem;
            final TrackInfoTask.Listener listener =
                new TrackInfoTask.Listener() {
                  @Override
                  public void onTrackInfo(final StreamInfo result) {
                    showTrackInfo(finalItem, result);
                  }
                };
            pendingItem = finalItem;
            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
            trackInfoTask = task;
            task.execute(finalItem.uri);
          } else {
            // The stream page is the same as the last one that had no info.
            showTrackInfo(pendingItem, StreamInfo.empty());
          }
        } else {
          final AudioItem finalItem = pendingItem;
          final TrackInfoTask.Listener listener =
              new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(final StreamInfo result) {
                  showTrackInfo(finalItem, result);
                }
              };
          pendingItem = finalItem;
          if (finalItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;

            // The asset path is prefixed with the playlist folder unless the folder is null or
            // empty, e.g. folder "radio" and uri "a.mp3" open "radio/a.mp3".
            AssetFileDescriptor afd = null;
            try {
              String filename = finalItem.uri;

              String folder = null != playlist ? playlist.folder : null;
              if (null != folder && !"".equals(folder)) {
                filename = folder + "/" + filename;
              }
              afd = getAssets().openFd(filename);

              task.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingItem = null;
              if (null != handler) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(finalItem, null);
                  }
                });
              }
            }
          } else {
            StreamInfoTask task = new StreamInfoTask(listener);
            trackInfoTask = task;
            task.execute(finalItem.uri);
          }
        }
      } else {
        if (null != handler) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DLG_TRACKINFO_PROGRESS);
              Toast.makeText(Radio190602.this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          });
        }
        // Logged only when the progress dialog is shown with no pending item.
        Analytics.trackEvent("Radio",
            "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  /**
   * Clears the lookup state at once, then on the main thread removes the progress dialog, fills
   * the trackInfo fields and shows the info dialog.
   */
  private void showTrackInfo(final AudioItem item,
      final StreamInfo info) {
    trackInfoTask = null;
    pendingItem = null;
    if (null != handler)
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DLG_TRACKINFO_PROGRESS);

          String extendedDescription = "";
          // Compared by reference with StreamInfo.empty(), the value passed when the live-stream
          // lookup is skipped; that value and null both show only the item's title and
          // description.
          if (null != info && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // A song title from the stream is appended after a blank line, e.g. item "Station"
            // with song "Tune" gives "Station", an empty line, then "Tune".
            trackInfoTitle = (info.getSongTitle().length() > 0)
                ? item.title + newline + newline + info.getSongTitle()
                : item.title;

            // Builds five lines: online or offline (a status of 0 means offline), current and
            // unique listeners, peak, maximum and bitrate.
            extendedDescription = getString((info.status != 0)
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners
                ) + newline +
                getString(R.string.metadata_peak_listeners,
                    info.peakListeners
                ) + newline +
                getString(R.string.metadata_max_listeners,
                    info.maxListeners
                ) + newline +
                getString(R.string.metadata_bitrate,
                    info.bitrate
                );
          } else {
            trackInfoTitle = item.title;
          }

          trackInfoShoutcast = extendedDescription;

          // These are cleared so their rows are hidden; the description comes from the playlist
          // item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          trackInfoScrollY = 0;

          showingTrackInfo = true;

          showDialog(DLG_TRACK_INFO);

          Analytics.trackEvent("Radio",
              "Show Track Info", hasNewTrackHtml(item.uri)
                  ? "Valid 7.html" : "Invalid 7.html");
        }
      });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // On return from the settings screen the pending assignment is retried if access is now
    // granted, and dropped otherwise.
    if (requestCode == REQ_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
          setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneIndex);
        }
      } else {
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 are ringtone types; an empty grantResults, as when the request is
    // interrupted, assigns nothing.
    switch (requestCode) {
      case REQ_CODE_SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case REQ_CODE_SET_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case REQ_CODE_SET_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Pending values are cleared after every result, including codes passed to the superclass.
    pendingRingtoneType = -1;
    pendingRingtoneIndex = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving here keeps the scroll row when the activity is left or recreated.
    saveScrollPosition();
    retained = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // For an expandable playlist, an already expanded manager state is expanded again and a saved
    // one is reloaded with a one-day max age.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio190602_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    String action;
    Intent intent;
    // Binds with the START action and player type 3 unless a bind exists or is in flight.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      action = "com.mivorio.dev396765.app385832.audio.action.START";
      intent = new Intent(action, null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection,
          BIND_AUTO_CREATE);
    }

    // The null checks make a repeated onStart reuse registered receivers instead of registering
    // twice.
    if (null == audioServiceReceiver) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
      intentFilter
          .addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (null != audioServiceReceiver) {
        broadcastManager.registerReceiver(audioServiceReceiver,
            intentFilter);
      }
    }

    if (null == ringtoneReceiver) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (null != ringtoneReceiver) {
        broadcastManager.registerReceiver(ringtoneReceiver,
            intentFilter);
      }
    }

    if (null == playlistReceiver) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev396765.app385832.Radio190602.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction(
          "com.mivorio.dev396765.app385832.Radio190602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction(
          "com.mivorio.dev396765.app385832.Radio190602.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction(
          "com.mivorio.dev396765.app385832.Radio190602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction(
          "com.mivorio.dev396765.app385832.Radio190602.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (null != playlistReceiver) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Repaints from the service state, which may have changed while stopped.
    syncPlaybackUi();
  }

  /**
   * The playlist goes into the manager's static slot before the SAVE intent is sent, so the
   * manager finds the current object when it handles the action.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev396765.app385832.Radio190602.PlaylistManager.action.SAVE", null, this,
        Radio190602_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
    Radio190602_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Reconciles the cache service's records with the playlist off the main thread; radio must be
   * set before execute, and the result says whether any record changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio190602 radio;

    @Override
    protected final void onCancelled() {

    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean updated = false;
      if (null != radio.playlist && null != radio.audioCacheService) {
        boolean wifi = NetworkState.isStorageReadable();
        boolean network = NetworkState.isConnected();

        if (null != radio.audioService) {
          boolean match = radio.playlist.isSameAs(radio.audioService
              .getPlaylist());
          // When the service holds another playlist, currentItem is AudioItem.empty(), and
          // isCurrent is compared against that.
          AudioItem currentItem = match ? radio.audioService
              .getCurrentItem() : AudioItem.empty();
          int size = radio.playlist.size();
          int i = 0;
          // Pre-decrementing size runs the loop size times while i walks 0 to size-1, e.g. size 3
          // visits items 0, 1 and 2; cancellation ends it early.
          while (0 <= --size && !isCancelled()) {
            AudioItem item = radio.playlist.getItem(i++);
            if (null != item) {
              String fileUri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              CacheItem.CacheState state;

              if (radio.audioCacheService.isDownloaded(fileUri)) {
                CacheItem cacheItem = radio.audioCacheService
                    .getCacheItem(fileUri);

                // A downloaded flag survives only if NetworkState.isStorageReadable (held in wifi)
                // is true and the file exists; a DOWNLOADED state without the flag is set
                // downloaded or reset to NONE by the same test.
                if (cacheItem.downloaded) {
                  if (wifi
                      && radio.cachedFileExists(
                      cacheItem.fileName)) {
                    // All is well, don't change anything.
                  } else {
                    // Wifi turned off or cached file deleted externally. Reset state.
                    radio.audioCacheService.setDownloaded(fileUri, false);
                    updated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (wifi
                      && radio.cachedFileExists(
                      cacheItem.fileName)) {
                    radio.audioCacheService.setDownloaded(fileUri, true);
                  } else {
                    radio.audioCacheService.setStatus(fileUri,
                        CacheItem.CacheState.NONE
                    );
                  }
                  updated = true;
                }

                state = cacheItem.state;
                // With a connection, queued downloadable non-live items are started; a PLAYING or
                // STREAMING record on any item other than the service's current one is set to
                // STOPPED.
                if (network && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    radio.audioCacheService.downloadFile(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING) {
                  if (!match || !isCurrent) {
                    radio.audioCacheService.setStatus(fileUri,
                        CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              }
              // The service's current item gets STREAMING, PLAYING or PAUSED from the live service
              // state.
              if (match && isCurrent) {
                if (radio.audioService.isPlaying()) {
                  if (radio.audioService.isStreaming()) {
                    radio.audioCacheService.setStatus(fileUri,
                        CacheItem.CacheState.STREAMING);
                  } else {
                    radio.audioCacheService.setStatus(fileUri,
                        CacheItem.CacheState.PLAYING);
                  }
                  updated = true;
                } else if (radio.audioService.isPaused()) {
                  radio.audioCacheService.setStatus(fileUri,
                      CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        } else {
          // Without a service only the downloaded flags and files are checked; no playback states
          // are written.
          int size = radio.playlist.size();
          int i = 0;
          while (0 <= --size && !isCancelled()) {
            AudioItem item = radio.playlist.getItem(i++);
            if (null != item) {
              String fileUri = item.uri;

              if (radio.audioCacheService.isDownloaded(fileUri)) {
                CacheItem cacheItem = radio.audioCacheService
                    .getCacheItem(fileUri);

                if (cacheItem.downloaded) {
                  if (wifi
                      && radio.cachedFileExists(
                      cacheItem.fileName)) {
                    // All is well, don't change anything.
                  } else {
                    // Wifi turned off or cached file deleted externally. Reset state.
                    radio.audioCacheService.setDownloaded(fileUri, false);
                    updated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (wifi
                      && radio.cachedFileExists(
                      cacheItem.fileName)) {
                    radio.audioCacheService.setDownloaded(fileUri, true);
                  } else {
                    radio.audioCacheService.setStatus(fileUri,
                        CacheItem.CacheState.NONE
                    );
                  }
                  updated = true;
                }
              }
            }
          }
        }
      }
      return updated;
    }

    @Override
    protected final void onPostExecute(Object result) {
      boolean updated = (Boolean) result;
      // A cancelled task skips the redraw; otherwise the list is redrawn only when some record
      // changed.
      if (!isCancelled()) {
        if (updated && null != radio.playlistView) {
          RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
          if (null != adapter) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving or expanding.
    if (playlistExpandable && !Radio190602_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (null != cacheTask) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinds whether the bind completed or is still pending, then resets both flags so onStart
    // binds again.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (null != audioServiceReceiver) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (null != ringtoneReceiver) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (null != playlistReceiver) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Stops the blinker and the progress chain so no timed runs reach views while stopped.
    if (titleBlinker != null) {
      titleBlinker.stop();
    }
    if (null != timeCurrentView) {
      timeCurrentView.removeCallbacks(progressUpdater);
    }

    // Dropping the cached views makes the next onStart look them up again and rewrite the title.
    trackTitleView = null;
    seekBar = null;
    hideRefreshOption();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration-change retention; onPause sets the flag back to false.
    retained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (null != pendingItem) {
      savedInstanceState.putParcelable("GettingTrackInfo",
          pendingItem
      );
    }
    // Keys must match those read in onCreate; the dialog's current scroll offset is captured only
    // while it is showing.
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo",
        showingTrackInfo
    );

    if (showingTrackInfo && null != trackInfoView) {
      View scrollView = trackInfoView
          .findViewById(R.id.scrollview);
      if (null != scrollView) {
        trackInfoScrollY = scrollView.getScrollY();

        savedInstanceState.putInt("TrackInfoScrollY",
            trackInfoScrollY
        );
      }
    }

    savedInstanceState.putString("TrackInfoTitle",
        trackInfoTitle
    );
    savedInstanceState.putString("TrackInfoAlbum",
        trackInfoAlbum
    );
    savedInstanceState.putString("TrackInfoArtist",
        trackInfoArtist
    );
    savedInstanceState.putString("TrackInfoYear",
        trackInfoYear
    );
    savedInstanceState.putString("TrackInfoShoutcast",
        trackInfoShoutcast
    );
    savedInstanceState.putString("TrackInfoDescription",
        trackInfoDescription
    );

    savedInstanceState.putBoolean(
        "StartProgressWhenActionReady",
        progressWhenReady
    );

    savedInstanceState.putBoolean("NeedRefreshAction",
        refreshNeeded
    );
    savedInstanceState.putBoolean("PlaylistIsExpandable",
        playlistExpandable
    );

    savedInstanceState.putString("StatusText", statusText);
  }

}
