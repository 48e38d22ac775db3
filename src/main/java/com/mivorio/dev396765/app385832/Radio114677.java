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
 * Activity for one radio playlist. It is both the click listener for the transport buttons and the
 * row click and context menu listener for its own TrackListAdapter, so all user input arrives in
 * the methods below.
 */
public class Radio114677 extends MivorioActivity implements
    View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

  /**
   * Category passed to every Analytics.trackEvent call in this class and returned as the activity
   * type; getEventName builds a lowercase event name from it.
   */
  private static final String NOTES_FOR_ANALYTICS = "Radio";
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Keys in the PREFS_NAME preferences file. The stored value is an enum name, and getPlaylistMode
   * reads the shuffle one back with valueOf.
   */
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

  /**
   * Request codes for the storage permission request. setRingtoneWhenPermitted and
   * onRequestPermissionsResult also use them to choose the RingtoneManager type, and the context
   * menu groups 1 to 3 map onto them one to one.
   */
  private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
  private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
  private static final int SET_ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;

  /**
   * Ids of the managed dialogs: onCreateDialog builds them and onPrepareDialog fills them each
   * time showDialog is called.
   */
  private static final int DIALOG_ID_TRACK_INFO = 2;
  private static final int DIALOG_ID_PROGRESS = 3;

  /**
   * Extra keys for the requests sent to the playlist manager service for load, expand and save.
   */
  private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Bundle keys written by onSaveInstanceState and read back by onCreate.
   */
  private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  private static final String KEY_NEEDS_REFRESH = "NeedRefreshAction";
  private static final String KEY_STARTING_PROGRESS = "StartProgressWhenActionReady";
  private static final String KEY_STATUS_TEXT = "StatusText";
  private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
  private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

  /**
   * Preferences file for the shuffle and repeat modes. The list scroll index is kept elsewhere,
   * through getPreferences, which is a separate per-activity file.
   */
  private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.AudioActivity";
  private static final String KEY_LIST_INDEX = "listIndex";

  /**
   * Delay between the position refreshes done by progressUpdater.
   */
  private static final int PROGRESS_DELAY_MILLISECS = 1000;

  /**
   * Request code for the system write settings screen. onActivityResult matches it to resume a
   * pending ringtone request.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  private final static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Last text passed to setTrackTitle. It is kept even when no view exists so that it can be saved
   * in the bundle, and the receivers compare it with no_track to decide whether to blank the
   * title.
   */
  private String statusText;

  private boolean playlistExpandable;
  /**
   * When set, track 0 is played once both the playlist and the service exist. The service
   * connection and refreshAdapter both clear it after acting on it.
   */
  private boolean pendingAutoPlay;
  /**
   * Set for expandable playlists. It decides whether onCreateOptionsMenu keeps the refresh item.
   */
  private boolean needsRefresh;
  private boolean retainingInstance;
  /**
   * Playlist shown in the list. When the service already holds the same list, this field is
   * pointed at the service's object, so index and state changes made by the service are visible
   * here without copying.
   */
  private Playlist playlist;
  private MenuItem refreshMenuItem;
  /**
   * True while the track info dialog is meant to be showing. The bundle keeps it across
   * recreation, and the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  /**
   * Records a spinner request made before the refresh menu item existed, so that
   * onCreateOptionsMenu can show the spinner later.
   */
  private boolean progressPending;
  /**
   * Ringtone request waiting for a permission answer; -1 in both fields means there is none. Each
   * permission path resets both fields to -1 once it has acted or been refused.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private Toast toast = null;

  /**
   * Resolved in onCreate when still -1. It is used to pick the app name for share text.
   */
  int themeId = -1;

  private int toolbarColor;
  private int toolbarTextColor = 0xDFFFFFFF;
  private int toolbarAccentColor = 0xDFFFFFFF;

  /**
   * Content view of the track info dialog, kept so that onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll offset.
   */
  private View trackInfoView;
  /**
   * Text and scroll offset for the track info dialog. These are set before showDialog and saved in
   * the bundle, so a recreated dialog shows the same content at the same place.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoShoutcast;
  String trackInfoYear;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while the progress dialog is up. It is saved in the bundle,
   * and onPrepareDialog for the progress dialog starts the fetch from it.
   */
  AudioItem pendingItem;
  /**
   * Running metadata task, kept so that the progress dialog's cancel handler and onDestroy can
   * cancel it.
   */
  TrackInfoTask infoTask;
  /**
   * Saved and restored through the bundle. isNewBadHtml compares stream uris against it, and a
   * stream equal to it skips the Shoutcast query.
   */
  volatile String lastBadHtml;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  /**
   * Receivers are non-null only while registered, from onStart until onStop, and the null checks
   * in onStart keep them from being registered twice.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Created while the activity is being constructed on the main thread, so runnables posted from
   * task callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Set when the binding connects and cleared in onDestroy. Most methods check it for null because
   * clicks and broadcasts can arrive before the connection is made.
   */
  private AudioService audioService;
  /**
   * bindRequested keeps onStart from binding again while a connection is still pending. onStop
   * unbinds when either flag is set and then clears both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Gates for the context menu entries and for their handlers in onContextItemSelected.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotification = false;
  private boolean canSetAlarm = false;
  private boolean canShare = true;
  private boolean showShareAction = true;
  /**
   * Visibility that the next blinkTask tick gives the time label; each tick flips it.
   */
  private boolean blinkOn = false;
  /**
   * Set by cacheConnection. When it is null, download and delete requests are sent as intents to
   * AudioCacheService instead of direct calls.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private AudioCache cacheStatusTask;
  private CachePrefetchTask cachePrefetchTask;
  /**
   * Track index taken from the AutoPlayTrack launch extra, -1 when there is none. It is read only
   * on a fresh start, not on recreation, and is reset to -1 once used.
   */
  private int autoPlayTrack = -1;
  private int lastRotation = -1;

  /**
   * On connect it takes the service instance from the binder's reference and refreshes the
   * controls. It then reconciles playlists: it adopts the service's object when both describe the
   * same list, or hands this list over when the service has none. Pending auto-play runs last.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name,
                                         IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updateNowPlaying();
      if ((audioService != null) && isPlayingCurrentPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        // A paused track sets the time label blinking.
        stopBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          // Adopt the service's copy of the same playlist.
          if (playlist.isSameAs(serviceList)) {
            // Sharing one object keeps the adapter, this activity and the service looking at the
            // same current index and state.
            playlist = serviceList;
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        } else {
          // The service isn't using a playlist yet.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        // An explicit launch track takes priority over pendingAutoPlay. The return skips the
        // track-0 start, and both flags are cleared so that neither runs again on a later connect.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
          return;
        }
        if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Receives the cache service from its binder, points it at its data file and asks it to merge in
   * and delete this activity's own cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name,
                                         IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.requestMergeAndDelete("Radio114677_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The status task belongs to the lost connection, so it is dropped with it.
      cacheStatusTask = null;
    }
  };

  /**
   * Each tick flips the time label between visible and invisible. stopBlinking starts this timer
   * and startBlinking stops it, so the label flashes only between those calls.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Reads the service position, shows it in the seek bar when one exists and in the time label,
   * and re-posts itself after PROGRESS_DELAY_MILLISECS only while the service is playing. The loop
   * therefore ends by itself at pause or stop. A position of -1 is shown as 0:00; for example,
   * 65000 goes through TimeFormatter.format instead.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // The runnable is posted on whichever view drives it, and onStop removes it from both
            // the seek bar and the time label.
            seekBar.postDelayed(progressUpdater, PROGRESS_DELAY_MILLISECS);
          }
          return;
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          timeCurrentView.postDelayed(progressUpdater, PROGRESS_DELAY_MILLISECS);
        }
      }
    }
  };

  /**
   * For example, the category Radio gives radio_event.
   */
  private static String getEventName() {
    return NOTES_FOR_ANALYTICS.toLowerCase() + "_event";
  }

  /**
   * Title "Song", artist "Artist", no album and year "1999" give "Song (Artist, 1999)", and
   * streams append a space and the URL. Without a title the URL alone is used, and a non-empty
   * result passes through the listening_to string.
   */
  private String describeTrack(AudioItem track) {
    String message = "";

    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Artist, album and year each join the parenthesis only when non-empty, separated by
        // commas. For example, album Best and year 1999 without an artist give Song (Best, 1999).
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        if (track.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += track.uri;
        }
        message = title;
      } else {
        String url = track.uri;
        if (url != null && url.length() > 0) {
          message = track.uri;
        }
      }
    }
    // An empty description returns an empty string, so callers can fall back to sharing the app
    // name instead.
    return message.length() > 0 ? getString(R.string.listening_to, message) : "";
  }

  /**
   * Records the request first so it can resume after a permission answer. Without storage write
   * access it asks for it, showing an explanation dialog first when the platform suggests one, and
   * returns; onRequestPermissionsResult continues from there. With access already granted, it
   * starts the ringtone service for the type the request code stands for and clears the pending
   * pair.
   */
  private void setRingtoneWhenPermitted(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    // User has allowed access rights.
                    ActivityCompat.requestPermissions(Radio114677.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  }
                  default: {
                    // User has denied access rights.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                // User has denied access rights.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
        return;
      }
      // No explanation needed, we can request the permission.
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      return;
    }
    // Any code other than the three known ones starts nothing and only clears the pending values.
    switch (requestCode) {
      case SET_RINGTONE_PERMISSION_REQUEST_CODE:
        startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
        startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE:
        startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON list, passing ageMillisecs as the
   * maximum age. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
   * answers. onCreate passes 0 when track info is being restored and one day otherwise.
   */
  private void loadPlaylist(long ageMillisecs) {
    Intent loadListIntent = new Intent("com.mivorio.dev396765.app385832.Radio114677.PlaylistManager.action.LOAD", null,
        this, Radio114677_PlaylistManager.class);
    loadListIntent.putExtra(EXTRA_FILENAME, "Radio114677_playlist.json");
    loadListIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
    startService(loadListIntent);
  }

  /**
   * Puts a playlist built from the name, id and current shuffle mode into the manager's static
   * holder, then asks the manager to fill it from the four resource arrays and save the result.
   * The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the
   * receiver.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.mivorio.dev396765.app385832.Radio114677.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(), Radio114677_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Radio114677/radio_playlist_116";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio114677_PlaylistManager.setPlaylist(builder.build());

    expandIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Radio114677_track_files);
    expandIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Radio114677_track_titles);
    expandIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio114677_track_descriptions);
    expandIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio114677_track_types);
    expandIntent.putExtra(EXTRA_FILENAME, "Radio114677_playlist.json");
    expandIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    startService(expandIntent);
    showRefreshSpinner();
  }

  /**
   * Clears the fetch state at once. Then, on the handler's thread, it closes the progress dialog,
   * builds the title and the Shoutcast status text from info, clears artist, album and year, and
   * opens the info dialog. A null or empty info shows only the item's own title and description.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo info) {

    infoTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_ID_PROGRESS);
          String shoutcastInfo = "";
          boolean hasShoutcastInfo = (info != null && info != StreamInfo.empty());
          if (hasShoutcastInfo) {
            // Two separators leave a blank line between the station title and the current song
            // title.
            String lines = System.getProperty("line.separator");
            String trackTitle = item.title;
            if (info.getSongTitle().length() > 0) {
              trackTitle += lines + lines + info.getSongTitle();
            }
            trackInfoTitle = trackTitle;

            // A non-zero status selects the online text and zero selects the offline text. The
            // listener, peak, max and bitrate lines follow, one per line.
            int resId = (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcastInfo = getString(resId) + lines +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lines +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + lines +
                getString(R.string.metadata_max_listeners, info.maxListeners) + lines +
                getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcastInfo;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_ID_TRACK_INFO);

          // The analytics label records whether the uri differs from lastBadHtml.
          String action = (isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
          Analytics.trackEvent(NOTES_FOR_ANALYTICS, "Show Track Info", action);
        }
      });
    }
  }

  // Copies the playing position of the service's playlist into the given playlist before handing it over.
  private void syncWithServicePlaylist(Playlist newList) {
    if (audioService != null && newList != null) {
      Playlist oldList = audioService.getPlaylist();
      if (oldList != null) {
        Playlist.prepare();
        // When the service list matches the shown one, no index is copied. Otherwise the index is
        // carried over only if the service list describes the same playlist as newList. If it does
        // not, the method returns without handing newList to the service at all.
        if (!oldList.matches(playlist)) {
          if (!oldList.isSameAs(newList)) {
            return;
          }
          // The service list's index is trusted only if its item there is the track the service is
          // playing. Otherwise the playing item is looked up in newList, first as an item and then
          // by uri, and the result is -1 when it is absent or nothing is playing.
          int previousIndex = oldList.getCurrentIndex();
          if (previousIndex == -1 || !AudioItem.areSame(oldList.getItem(previousIndex), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              previousIndex = newList.indexOf(item);
              if (previousIndex == -1) {
                previousIndex = newList.indexOfUri(item.uri);
              }
            } else {
              previousIndex = -1;
            }
          }
          // An index of -1 or out of range leaves newList's own current index unchanged.
          if (newList.isValidIndex(previousIndex)) {
            newList.setCurrentIndex(previousIndex);
          }
        }
        // The playback state is copied whenever the service had a list, including the case where
        // the index copy was skipped.
        newList.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newList);
      audioService.playerType = 3;
    }
  }

  /**
   * True for any non-null uri that differs from lastBadHtml; a null uri counts as not new.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * True only when the cache service is bound and the file path it gives for the name exists on
   * disk. A null or empty name gives false without asking the service.
   */
  private boolean isCachedFile(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  private SharedPreferences getAppPreferences() {
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Returns the first mode found in this order: the saved preference, the shown playlist, the
   * service, then SEQUENTIAL. A saved string that is not a ShuffleMode name makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode playlistMode = null;
    String savedMode = getAppPreferences().getString(PREF_PLAYLIST_MODE, null);
    if (savedMode != null) {
      playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      } else if (audioService != null) {
        playlistMode = audioService.getShuffleMode();
      } else {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }

  /**
   * Sets the mode on both the shown list and the service's list, because they may be separate
   * objects, then persists it so getPlaylistMode returns it first next time. commit writes
   * synchronously. The options menu passes null, so no toast appears from there.
   */
  private void savePlaylistMode(Playlist.ShuffleMode value, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = value;
    }
    Playlist listItem = (audioService != null ? audioService.getPlaylist() : null);
    if (listItem != null) {
      listItem.shuffleMode = value;
    }

    SharedPreferences sp = getAppPreferences();
    if (sp != null) {
      SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString(PREF_PLAYLIST_MODE, value.name());
        ed.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Same pattern for the repeat mode, but the service is updated through its setter rather than a
   * playlist field. Playlists arriving from the manager are set back to OFF by
   * PlaylistManagerReceiver.
   */
  private void setRepeatMode(Playlist.RepeatMode value, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(value);
    }
    if (playlist != null) {
      playlist.repeatMode = value;
    }
    SharedPreferences sp = getAppPreferences();
    if (sp != null) {
      SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString(PREF_REPEAT_MODE, value.name());
        ed.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument. Dismissing with
   * back or a touch outside goes to cancelListener instead.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Reuses a single Toast instance, so repeated toggles update one toast rather than creating a
   * new one each time. Null or empty messages show nothing.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Tests only that the service's playlist is the same list as this screen's, not whether anything
   * is playing. The receivers use it to ignore broadcasts about other lists.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null) && (playlist != null) &&
        playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before API 23 the write settings permission is granted at install time, so the answer is true.
   */
  private boolean canWriteSystemSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE gives false, which
   * blocks the ringtone entry and the ringtone request.
   */
  private boolean hasPhoneRadio() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Checks in order that external storage is mounted, that a playlist exists, that the position
   * holds an item, that the item is not a live stream, and, for ringtones, that there is a phone
   * radio. The first failure shows a long toast and stops. Otherwise the item, the playlist folder
   * and the ringtone type go to SetRingtoneService.
   */
  private void startSetRingtoneService(int position, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
          setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
          setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(setRingtoneIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Any other type throws, so callers may pass only the three RingtoneManager constants used in
   * this class.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles audio service broadcasts, but only while the service holds this screen's playlist, so
   * playback of another list never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;  // Not playing the current playlist.
      }
      if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
        String playbackStateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
        intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
        // A missing or unknown state extra makes valueOf throw, so the service must send a
        // PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            startBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            startBlinking();
            // On Stopped the title is blanked unless it already shows no_track.
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateNowPlaying();
            updatePlayPauseButtons(true);
            startBlinking();
            break;
          // Only Paused starts the blinking. Preparing, Stopped and Playing all stop it.
          case Paused:
            updatePlayPauseButtons(false);
            stopBlinking();
            break;
          default:
            break;
        }
        // Every row is redrawn so that the list reflects the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String npt = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While the service is stopped, real text is blanked unless the
        // title already reads no_track, which keeps this consistent with the Stopped case above.
        if (npt == null || npt.length() == 0) {
          npt = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
          npt = "";
        }
        setTrackTitle(npt);
      } else if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
        String errorText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTrackTitle(errorText);
        }
      }
    }
  }

  /**
   * Takes the playlist from the manager's static holder after the load or expand broadcasts. When
   * loading fails it falls back to expanding, and it hides the spinner when expansion ends or
   * fails.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev396765.app385832.Radio114677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced: true when the service is bound and either holds no
        // list or holds the same list as the old one. For example, a service playing a different
        // list gives false, and that playback is left alone.
        boolean updateService = !(audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loaded = Radio114677_PlaylistManager.getPlaylist();
        if (loaded != null) {
          playlist = loaded;
          // Loaded lists always start with repeat OFF and the current shuffle preference.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The sync runs before the adapter sees the list, so the current index already matches
          // what the service is playing.
          syncWithServicePlaylist(playlist);
          refreshAdapter();
          // Only the load path saves again; the expand request already asked the manager to save
          // its result.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();
          if ((audioService != null) && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            stopBlinking();
          }
        }
      } else if ("com.mivorio.dev396765.app385832.Radio114677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved list was found, so the list is built again from the resource arrays.
        expandPlaylist();
      } else if ("com.mivorio.dev396765.app385832.Radio114677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = !(audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loaded = Radio114677_PlaylistManager.getPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          refreshAdapter();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner is hidden even when the manager returned no playlist.
        hideRefreshSpinner();
      } else if (!"com.mivorio.dev396765.app385832.Radio114677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev396765.app385832.Radio114677.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws for a status name that is not a PlaylistStatus; only ERROR_EXPANDING
          // has an effect.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass that reconciles the cache service's record for each playlist item with the
   * files on disk and with what the audio service is playing. It returns true when any record
   * changed, so onPostExecute repaints the list only then. The loops check isCancelled between
   * items, so cancel(true) from onStop ends the pass early.
   */
  final class CachePrefetchTask extends AsyncTask<Object, Object, Object> {
    /**
     * Owning activity whose playlist and services are read on the background thread.
     * doInBackground dereferences it immediately, so it has to be set before execute.
     */
    Radio114677 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object... params) {
      boolean updated = false;

      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean allowDownloads = NetworkState.isStorageReadable();
        boolean canDownload = NetworkState.isConnected();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrentTrack = item.isSameAs(currentItem);
              if (activity.audioCacheService.isDownloaded(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.downloaded) {
                  // A record flagged as downloaded loses the flag when storage is not readable or
                  // its file no longer exists.
                  if (!(allowDownloads && activity.isCachedFile(cacheItem.fileName))) {
                    activity.audioCacheService.setDownloaded(url, false);
                    updated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (allowDownloads && activity.isCachedFile(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading only while connected, and only if they are
                // downloadable and not live streams.
                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!samePlaylist || !isCurrentTrack)) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }
              // The current track's record mirrors the service: STREAMING or PLAYING while
              // playing, PAUSED while paused. A stopped track is left unchanged through the
              // continue.
              if (samePlaylist && isCurrentTrack) {
                CacheItem.CacheState status;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    status = CacheItem.CacheState.STREAMING;
                  } else {
                    status = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  status = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setStatus(url, status);
                updated = true;
              }
            }
          }
        } else {
          // Without the audio service, only the downloaded flag and the DOWNLOADED state are
          // reconciled, using the same rules as above.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.isDownloaded(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.downloaded) {
                  if (allowDownloads && activity.isCachedFile(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (allowDownloads && activity.isCachedFile(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                updated = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return updated;
    }

    @Override
    protected final void onPostExecute(Object resultObj) {
      // doInBackground returns a boxed boolean, so this cast matches it.
      Boolean result = (Boolean) resultObj;

      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Negative positions are ignored; any other position goes straight to playTrack.
   */
  @Override
  public final void onTrackClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent(NOTES_FOR_ANALYTICS, "Play", "Radio114677");
  }

  /**
   * Each entry carries the action in its group id and the track position in its item id, which
   * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm and 4 share.
   * The ringtone entry additionally needs a phone radio.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (canSetRingtone && hasPhoneRadio()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (canSetNotification) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (canSetAlarm) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (canShare) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Play hands this screen's playlist to the service and starts it at the list's current index, or
   * at 0 when there is no list. Previous and next go through the service only while it holds this
   * list; otherwise they just move the local index and repaint the rows.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent playAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playAudioIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
          playAudioIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
          startService(playAudioIntent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent(NOTES_FOR_ANALYTICS, "Play", "Radio114677");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, so a saved
        // preference wins over the list's own field.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          savePlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          savePlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode
        // counts as OFF.
        Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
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
      }
    }
  }

  /**
   * Moves the list's index first. Then, if the adapter has an item at that position and the
   * service is present, it hands over the list and starts playback at that position. Clearing
   * trackTitleView makes updateNowPlaying fetch the now-playing text again. If the service is not
   * bound yet, the same intent is used to bind, and the connection callback refreshes the
   * controls.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter == null) ? null : (AudioItem) adapter.getItem(position);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        // Bind to the service.
        bindRequested = true;
        bindService(intent, audioConnection,
            Context.BIND_AUTO_CREATE);
        return;
      }
      updateNowPlaying();
    }
  }

  /**
   * Acts only while the service holds this list. The title is refreshed only while trackTitleView
   * is null, which is the case after onStop or playTrack. removeCallbacks before postDelayed keeps
   * a single progress loop pending.
   */
  private void updateNowPlaying() {
    if ((audioService != null) && isPlayingCurrentPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, PROGRESS_DELAY_MILLISECS);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button is shown only while this playlist is playing.
    boolean progressMode = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(progressMode ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(progressMode ? View.VISIBLE : View.GONE);
    }
  }

  private void startBlinking() {
    // Shows the label at once so a stopped blink never leaves it hidden.
    if (blinkTask != null && timeCurrentView != null) {
      blinkTask.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Starts the blink timer. It is called for the Paused state, and startBlinking ends it again.
   */
  private void stopBlinking() {
    if (blinkTask != null) {
      blinkTask.start();
    }
  }

  /**
   * The seek bar is looked up again when needed because onStop sets the field to null.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * Finds the label on first use; later calls reuse the stored view. A missing view is skipped.
   */
  private void setTimeText(String time) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  /**
   * The text is recorded in statusText even when no view is found, so it is still saved with the
   * instance state.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Puts the current list into the manager's static holder, then asks the manager to write it to
   * the JSON file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114677.PlaylistManager.action.SAVE", null,
        this, Radio114677_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, "Radio114677_playlist.json");
    Radio114677_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  /**
   * Inflates the controls stub, wires the buttons and the list, restores track info and status
   * state from the bundle, and then obtains the playlist. An expandable list is loaded through the
   * manager, or, if the manager is already busy, left to its broadcasts. A fixed list is built
   * directly from the four resource arrays.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio114677_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID keeps the inflated layout's own id instead of replacing it.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeId == -1) {
      themeId = AppUtils.getThemeId(this);
    }
    boolean trackInfoPending;
    // A pendingItem in the bundle counts as pending track info too, which makes the playlist load
    // below ask for age 0.
    if (bundle != null) {
      trackInfoPending = bundle.getBoolean(KEY_SHOWING_TRACK_INFO);
      showingTrackInfo = trackInfoPending;
      lastBadHtml = bundle.getString(KEY_LAST_BAD_HTML);
      pendingItem = (AudioItem) bundle.getParcelable(KEY_GETTING_TRACK_INFO);
      if (pendingItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = bundle.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = bundle.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = bundle.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = bundle.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = bundle.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = bundle.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = bundle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
      statusText = bundle.getString(KEY_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = bundle.getBoolean(KEY_STARTING_PROGRESS);
      needsRefresh = bundle.getBoolean(KEY_NEEDS_REFRESH);
      playlistExpandable = bundle.getBoolean(KEY_PLAYLIST_EXPANDABLE);
    } else {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // Read only on a fresh start, so that recreation after rotation does not start the track
      // again.
      autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;
    // If the manager is already loading, its broadcasts will deliver the list; here only the flags
    // and the spinner are set.
    if (!Radio114677_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio114677_track_types,
          R.array.Radio114677_track_files);
      if (playlistExpandable) {
        needsRefresh = true;
        // A saved playlist is reused for up to one day unless track info is being restored.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio114677/radio_playlist_116";
        Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio114677_track_files,
            R.array.Radio114677_track_titles,
            R.array.Radio114677_track_descriptions,
            R.array.Radio114677_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getPlaylistMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.id = getClass().getName();
        playlist = trackBuilder.build();
        refreshAdapter();
      }
    } else {
      // On a fresh start there is no bundle to restore the flags from, so they are derived from
      // the resource arrays.
      if (bundle == null) {
        needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio114677_track_types,
            R.array.Radio114677_track_files);
      }
      if (Radio114677_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      lastRotation = defaultDisplay.getRotation();
    }
    // -1 makes applyToolbarColor take the text color from the toolbar theme.
    applyToolbarColor(-1);
  }

  /**
   * showDialog calls this once per id until removeDialog discards the dialog; the content for each
   * showing is set in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_ID_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog =
            new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialogInterface, int i) {
                       // Clearing the flag stops onPrepareDialog and the saved state from treating
                       // the dialog as open.
                       showingTrackInfo = false;
                     }
                   }
                )
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialogInterface) {
                       showingTrackInfo = false;
                     }
                   }
                )
                .create();
        break;
      case DIALOG_ID_PROGRESS:
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                 @Override
                                 public final void onCancel(DialogInterface dialogInterface) {
                                   // Cancelling stops the fetch and removes the dialog, so the
                                   // next showDialog builds a fresh one and starts a new fetch.
                                   if (infoTask != null) {
                                     infoTask.cancel(true);
                                     infoTask = null;
                                     pendingItem = null;
                                     removeDialog(DIALOG_ID_PROGRESS);
                                   }
                                 }
                               }
        );
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return (dialog);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_ID_TRACK_INFO:
        // Each of artist, album, year, Shoutcast and description shows its heading, rule and text
        // only when its text is non-empty, and all three are hidden otherwise. The description
        // section also restores the scroll offset.
        if (showingTrackInfo && trackInfoView != null) {
          TextView tv;
          View headingView;
          View lineView;
          TextView sectionTextView;
          tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            // An empty or null title shows track_has_no_title instead.
            CharSequence title = (trackInfoTitle == null || trackInfoTitle.length() == 0 ?
                getString(R.string.track_has_no_title) : trackInfoTitle);
            tv.setText(title);
          }
          headingView = trackInfoView.findViewById(R.id.artist_heading);
          lineView = trackInfoView.findViewById(R.id.artist_line);
          sectionTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (sectionTextView != null) {
              sectionTextView.setText(trackInfoArtist);
              sectionTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (sectionTextView != null) {
              sectionTextView.setVisibility(View.GONE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          sectionTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (sectionTextView != null) {
              sectionTextView.setText(trackInfoAlbum);
              sectionTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (sectionTextView != null) {
              sectionTextView.setVisibility(View.GONE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          sectionTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (sectionTextView != null) {
              sectionTextView.setText(trackInfoYear);
              sectionTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (sectionTextView != null) {
              sectionTextView.setVisibility(View.GONE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          sectionTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (sectionTextView != null) {
              sectionTextView.setText(trackInfoShoutcast);
              sectionTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (sectionTextView != null) {
              sectionTextView.setVisibility(View.GONE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
              final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (sv != null) {
                // Posted so that the scroll runs after layout, restoring the offset saved in
                // onSaveInstanceState; a new fetch resets it to 0.
                sv.post(new Runnable() {
                          @Override
                          public final void run() {
                            sv.scrollTo(0, trackInfoScrollY);
                          }
                        }
                );
              }
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
        }
        break;
      case DIALOG_ID_PROGRESS:
        // Every path removes the progress dialog when it finishes, so each showDialog passes
        // through here again; this is where each fetch starts.
        final AudioItem item = pendingItem;
        if (item != null) {
          // Live streams query the Shoutcast status unless their uri equals lastBadHtml; in that
          // case the dialog opens at once with the item's own text.
          if (item.type.isLiveStream()) {
            if (isNewBadHtml(item.uri)) {
              pendingItem = item;
              TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(StreamInfo result) {
                  showTrackInfo(item, result);
                }
              };
              ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamCallback);
              infoTask = streamTask;
              streamTask.execute(new String[]{item.uri});
              return;
            }
            showTrackInfo(item, StreamInfo.empty());
            return;
          }
          pendingItem = item;
          // Non-stream tracks read their embedded metadata, assets through a file descriptor and
          // other uris through StreamInfoTask. An empty result only closes the progress dialog.
          TrackInfoTask.Listener metadataCallback = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(StreamInfo result) {
              StreamInfo metadata = result;
              infoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_ID_PROGRESS);
              // An empty result closes the progress dialog without opening the info dialog.
              if (metadata != StreamInfo.empty()) {
                trackInfoTitle = metadata.title;
                trackInfoArtist = metadata.artist;
                trackInfoAlbum = metadata.album;
                trackInfoYear = metadata.year;
                trackInfoShoutcast = "";
                trackInfoDescription = metadata.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_ID_TRACK_INFO);
              }
            }
          };
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(metadataCallback);
            infoTask = task;
            try {
              String fileName = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // A non-empty playlist folder is put in front of the name; for example, folder music
              // and uri a.mp3 open music/a.mp3.
              if (folder != null && !"".equals(folder)) {
                fileName = folder + "/" + fileName;
              }
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
              return;
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    showTrackInfo(item, null);
                  }
                });
              }
              return;
            }
          }
          StreamInfoTask task = new StreamInfoTask(metadataCallback);
          infoTask = task;
          task.execute(new String[]{item.uri});
          return;
        }
        // There is no item to look up, so the dialog is removed through the handler and the
        // failure is logged.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(DIALOG_ID_PROGRESS);
            }
          });
        }
        Analytics.trackEvent(NOTES_FOR_ANALYTICS, "Show Track Info", "Error (AudioItem null)");
        break;
      default:
        break;
    }
  }

  /**
   * Keeps the refresh item only for lists that need it and remembers that item for the spinner. A
   * spinner requested earlier through progressPending is shown now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final int menuResId = R.menu.radio_list_options_menu;

    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(menuResId, menu);

    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // Remove the menu item if sharing is not possible.
      menu.removeItem(R.id.share);
    }

    if (needsRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressPending) {
        showRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;

      menu.removeItem(R.id.refresh);
    }

    boolean handled = super.onCreateOptionsMenu(menuInflater, menu, true);

    return handled;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Expands the refresh item's action view as the spinner when the menu exists; otherwise it
   * records the request for onCreateOptionsMenu.
   */
  private void showRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  /**
   * progressPending is cleared in both cases, so a later menu creation does not bring the spinner
   * back.
   */
  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressPending = false;
  }

  /**
   * Creates the adapter on first use and otherwise swaps its list, then restores the saved scroll
   * row. Once both the list and the service exist, it runs any pending auto-play. A launch track
   * plays only if the service is stopped, or paused on a different list; a paused copy of this
   * same list is left paused. autoPlayTrack is cleared either way.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new TrackListAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_radio114677));
    } else {
      TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean copiedPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !copiedPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without a launch track, track 0 plays only when pendingAutoPlay is set, and under the
        // same stopped or paused-elsewhere rule.
        if (!pendingAutoPlay) {
          return;
        }
        boolean copiedPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !copiedPlaylist)) {
          playTrack(0);
        }
      }
      pendingAutoPlay = false;
    }
  }

  /**
   * Scrolls to the row saved by saveScrollPosition, or to row 0 when none is saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt(KEY_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Saves the first fully visible row, or 0 when no row is fully visible, together with the
   * playlist's state name and current index.
   */
  private void saveScrollPosition() {
    final LinearLayoutManager llm = layoutManager;
    if (llm != null) {
      int position = llm.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(KEY_LIST_INDEX, position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The shuffle entries leave handled false, so the superclass receives them as well. The repeat
   * entries are handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll row is saved before the list is rebuilt, so refreshAdapter restores it
        // afterwards.
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(NOTES_FOR_ANALYTICS, "Refresh", "Radio114677");
        Analytics.trackEvent(NOTES_FOR_ANALYTICS, "Refresh", null);
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.share:
        // Uses the service's now-playing text plus the uri of a remote current item when the
        // service has a track. Otherwise it describes the list's current item, and failing both it
        // shares the app name through listening_to.
        String message = "";
        if ((audioService != null) && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0) {
            if (!title.equals(getString(R.string.no_track))) {
              message = getString(R.string.listening_to, title);
            }
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += currentItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          message = describeTrack(playlist.getCurrentItem());
        }
        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        savePlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        savePlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The scroll offset is read from the live dialog and written only while it is shown; otherwise
   * the key is left out and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
    }
    outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(KEY_STARTING_PROGRESS, progressPending);
    outState.putBoolean(KEY_NEEDS_REFRESH, needsRefresh);
    outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
    outState.putString(KEY_STATUS_TEXT, statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set here when a configuration change retains state; onPause clears it again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * When returning to an expandable list, it expands again if the manager's status is EXPANDED, or
   * reloads a saved copy up to a day old if it is SAVED. Other statuses leave the list as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio114677_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The first visible row is stored on every pause, so both a refresh and a restart can scroll
    // back to it.
    saveScrollPosition();
    retainingInstance = false;
  }

  /**
   * Cancels any metadata fetch and drops the service reference before the superclass tears the
   * activity down.
   */
  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Binds once, using bindRequested to avoid a second bind while the first is pending. It then
   * registers the three local receivers if they are not registered yet and refreshes the controls
   * from a service that may already be connected.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent startIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this,
                                      AudioService.class);
      startIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
      bindService(startIntent, audioConnection,
                  Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio114677.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev396765.app385832.Radio114677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev396765.app385832.Radio114677.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev396765.app385832.Radio114677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev396765.app385832.Radio114677.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    updateNowPlaying();
  }

  /**
   * Saves an expandable list unless the manager is already saving it, cancels the cache pass,
   * unbinds, unregisters the receivers and stops both timers. The view fields are cleared so they
   * are looked up again after a restart.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio114677_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cachePrefetchTask != null) {
      cachePrefetchTask.cancel(true);
      cachePrefetchTask = null;
    }
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The blink and the progress updates restart when the service connects again.
    if (blinkTask != null) {
      blinkTask.stop();
    }
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * On return from the write settings screen, it resumes the stored ringtone request if access was
   * granted and drops it otherwise. The storage permission is still checked afterwards inside
   * setRingtoneWhenPermitted.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      if (canWriteSystemSettings()) {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          setRingtoneWhenPermitted(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The item id is the track position and the group id the action, matching
   * onCreateTrackContextMenu. An id of -1 or an unknown group goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int track = item.getItemId();
    if (track != -1) {
      int groupId = item.getGroupId();
      if (groupId == 6) {
        // Track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(track);
          if (audioItem != null) {
            pendingItem = audioItem;
            showDialog(DIALOG_ID_PROGRESS);
          }
        }
        return true;
      }
      switch (groupId) {
        case 1:
          if (canSetRingtone) {
            // Write settings access is checked first; the storage permission is then checked
            // inside setRingtoneWhenPermitted.
            if (canWriteSystemSettings()) {
              setRingtoneWhenPermitted(SET_RINGTONE_PERMISSION_REQUEST_CODE, track);
            } else {
              requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, track);
            }
          }
          break;
        case 2:
          if (canSetNotification) {
            if (canWriteSystemSettings()) {
              setRingtoneWhenPermitted(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, track);
            } else {
              requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, track);
            }
          }
          break;
        case 3:
          if (canSetAlarm) {
            if (canWriteSystemSettings()) {
              setRingtoneWhenPermitted(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, track);
            } else {
              requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, track);
            }
          }
          break;
        case 4:
          if (canShare) {
            Intent dialogIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(track);
              if (audioItem != null) {
                String message = describeTrack(audioItem);
                if (message.length() == 0) {
                  message = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                dialogIntent = new Intent(Intent.ACTION_SEND);
                dialogIntent.setType("text/plain");
                dialogIntent.putExtra(Intent.EXTRA_TEXT, message);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (dialogIntent != null) {
              startActivity(dialogIntent);
            }
          }
          break;
        case 11: {
          // Download the track and play it once it is cached.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Each PendingIntent gets its own request code, so the load and play PendingIntents
              // stay distinct and neither replaces the other.
              int requestCode = RequestCodes.next();
              Playlist itemPlaylist = playlist;
              String trackTitle = audioItem.title;
              Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
              intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", track);
              intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
              if (itemPlaylist != null) {
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", itemPlaylist.id);
              }
              intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio114677_PlaylistManager.getPrefix());
              if (trackTitle != null && !trackTitle.isEmpty()) {
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", trackTitle);
              }
              Intent loadIntent = Radio114677_PlaylistManager.load(this, "Radio114677_playlist.json");
              intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent callback = PendingIntent.getService(this, requestCode, intent, 0);
              if (callback != null) {
                // A bound cache service is called directly; otherwise the same download goes out
                // as a DOWNLOAD intent carrying the play callback.
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, true, callback);
                } else {
                  Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", callback);
                  startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(NOTES_FOR_ANALYTICS, "Play", "Radio114677");
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
        case 12: {
          // Download the track without playing it.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Without a bound cache service, the download is requested through an intent with
              // AUTOPLAY false.
              if (audioCacheService == null) {
                Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                startService(intent);
              } else {
                audioCacheService.downloadFile(audioItem.uri);
              }
            }
          }
          break;
        }
        case 13: {
          // Cancelling needs a bound cache service; without one this entry does nothing.
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        }
        case 14:
        case 15:
          playTrack(track);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent(NOTES_FOR_ANALYTICS, "Play", "Radio114677");
          break;
        case 16:
          // Pause and stop act only when the chosen row is the service's current track in this
          // same list.
          if (audioService != null && playlist != null
              && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case 17:
          if (audioService != null && playlist != null
              && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        case 18: {
          // Retry: stop the failed track and clear its saved progress.
          if ((audioService != null) && (playlist != null)) {
            boolean changed = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              audioService.stopPlayback();
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(track), 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(track), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 19: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
              // Deletes the cached file, directly when the cache service is bound and through a
              // DELETE intent otherwise.
              if (audioCacheService == null) {
                Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                startService(intent);
              } else {
                audioCacheService.deleteFile(audioItem.uri);
              }
            }
          }
          break;
        }
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }

    return super.onContextItemSelected(item);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return NOTES_FOR_ANALYTICS;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio114677_activity_title);
  }

  /**
   * A granted result starts the ringtone service with the stored track index. An empty result
   * array, which the platform gives when the request is interrupted, counts as denied. Every
   * outcome clears the pending pair, including codes handed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case SET_RINGTONE_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode,
            permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Stores the request and explains why access is needed; on OK it opens the system write settings
   * screen for this package, and onActivityResult continues from there. Declining or cancelling
   * clears the pending pair.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // User has allowed access rights.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                break;
              }
              default: {
                // User has denied access rights.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // User has denied access rights.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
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
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * A background of -1 leaves the controls' background unchanged. The foreground goes to
   * applyToolbarColor, where -1 means the color is taken from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int background, int foreground) {
    if (background != -1) {
      toolbarColor = background;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(foreground);
  }

  /**
   * Resolves a text color, either from the argument or, when the argument is -1, from the toolbar
   * theme's primary color, and tints the play, pause and stop icons and the title and time text
   * with it. When -1 is passed and the theme attribute is missing, the previous text color stays.
   * The accent color is taken from the theme's secondary color, with the text color as fallback.
   */
  private void applyToolbarColor(int color) {
    if (color == -1) {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        toolbarTextColor = color;
      }
    } else {
      toolbarTextColor = color;
    }

    toolbarAccentColor = toolbarTextColor;
    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarTextColor);
    }

    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(toolbarTextColor);
    }

    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(toolbarTextColor);
    }

    ImageView stopButton = (ImageView) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
  }
}
