/*
 * Shows a fixed list of radio tracks, plays them through a bound AudioService and keeps the
 * on-screen controls in step with the service's local broadcasts. onCreate builds the playlist
 * straight from resource arrays, or asks the playlist manager service to load or expand it;
 * PlaylistManagerReceiver then installs the result, syncs it with the service and refreshes the
 * list. onStart binds the audio service and registers three receivers, and onStop saves the list,
 * unbinds and unregisters them, so every playback update arrives between those two calls. A
 * pending auto-play index is consumed by whichever of setupTrackList and onServiceConnected first
 * sees both a playlist and a service. Context-menu sound actions pass through the write-settings
 * screen and the storage permission before SetRingtoneService is started, and track info runs as a
 * progress dialog whose task ends by switching to an info dialog.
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
import android.graphics.Color;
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
 * Acts as the click listener for the transport buttons and as both the row-click and context-menu
 * listener of TrackListAdapter; setupTrackList hands this activity to the adapter in all three
 * roles.
 */
public class Radio71331 extends MivorioActivity
   implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * -1 means the theme has not been resolved; onCreate fills it once from AppUtils, and the
     * share fallbacks use it to look up the app name.
     */
    int themeId = -1;

    /**
     * Set by onToolbarSwatchReady whenever a primary colour other than -1 arrives, and then
     * painted as the background of the controls panel.
     */
    private int swatchColor;

    /**
     * Together with pendingItemIndex, this carries a set-sound request across the write-settings
     * screen and the storage permission dialog. -1 in either field means there is no request, and
     * every cancel, denial or completed dispatch resets both to -1.
     */
    private int pendingTrackType = -1;
    private int pendingItemIndex = -1;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so that it
     * can be saved and restored; the Stopped state and the now-playing handler compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * These three values serve both as the sound kind passed to requestSetSound and as the
     * runtime-permission request codes, which is how onRequestPermissionsResult maps a result back
     * to ringtone, notification or alarm.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;

    /**
     * Written to audioService.playerType and put into play intents each time this activity hands
     * its playlist to the service.
     */
    private static final int PLAYER_TYPE = 3;

    /**
     * A context menu item's group id selects the action and its item id carries the row index.
     * onCreateTrackContextMenu adds the ringtone, notification, alarm, share and track-info
     * groups, and onContextItemSelected dispatches on all of these constants.
     */
    private static final int GROUP_CONTEXT_MENU_RINGTONE = 1;
    private static final int GROUP_CONTEXT_MENU_NOTIFICATION = 2;
    private static final int GROUP_CONTEXT_MENU_ALARM = 3;
    private static final int GROUP_CONTEXT_MENU_SHARE = 4;
    private static final int GROUP_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int GROUP_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int GROUP_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_CONTEXT_MENU_START = 14;
    private static final int GROUP_CONTEXT_MENU_PLAY = 15;
    private static final int GROUP_CONTEXT_MENU_PAUSE = 16;
    private static final int GROUP_CONTEXT_MENU_STOP = 17;
    private static final int GROUP_CONTEXT_MENU_CLEAR_PROGRESS = 18;
    private static final int GROUP_CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Kept apart from the codes 1 to 3 because it returns through onActivityResult, where only
     * this code triggers the pending set-sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The list shown in the RecyclerView. onServiceConnected may replace it with the service's own
     * instance when the two are the same list, so that index and state changes made by either side
     * are seen by both.
     */
    private Playlist playlist;
    private boolean retainingInstance;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so that quick repeat or shuffle changes replace the text on screen
     * instead of queueing separate toasts.
     */
    private Toast toast = null;
    /**
     * Both colours are recomputed by applyToolbarTheme; toolbarColor is the tint applied to the
     * control icons and texts.
     */
    private int toolbarColor = Color.WHITE - 0x20000000;
    private int toolbarBlendColor = Color.WHITE - 0x20000000;
    /**
     * bindRequested turns true as soon as bindService is called, and serviceBound turns true only
     * once the connection arrives. onStop unbinds when either flag is set, so a bind that has not
     * connected yet is released as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Null until onServiceConnected runs and again after onDestroy, which is why nearly every use
     * checks it first; onServiceDisconnected only clears serviceBound and leaves this reference in
     * place.
     */
    private AudioService audioService;
    /**
     * Assigned only by cacheServiceConnection. While it is null, download and delete requests go
     * out as intents to AudioCacheService, and actions that need it directly, such as cancelling a
     * download, do nothing.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so that a background sync does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Held only while the refresh action is wanted. When it is still null, because the menu has
     * not been created yet, showRefreshAction records startProgressWhenReady and
     * onCreateOptionsMenu starts the progress later.
     */
    private MenuItem refreshMenuItem;

    /**
     * These flags decide both whether onCreateTrackContextMenu offers an entry and whether
     * onContextItemSelected acts on it, so a stale menu item for a disabled feature does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu altogether.
     */
    private boolean shareMenuVisible = true;

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back when the activity is
     * recreated.
     */
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    /**
     * Inflated once in onCreateDialog for the info dialog and filled in each time by
     * onPrepareDialog; onSaveInstanceState reads the scroll offset of its ScrollView from it.
     */
    private View trackInfoView;
    /**
     * The description scroll offset to restore. showTrackInfo resets it to 0 for fresh info, and a
     * recreated activity applies the saved value after layout through a posted runnable.
     */
    int trackInfoScrollY;

    /**
     * Builds the "listening to" text. Title "Song", artist "A", album empty and year "1999" give
     * "Song (A, 1999)". Title only gives "Song". A stream appends a space and its URL. With no
     * title just the URL is used, and a null track, or one with neither title nor URL, gives an
     * empty text.
     */
    private String describeNowPlaying(AudioItem track) {
       String status = "";
       if (track != null) {
          String title = track.title;
          if (title != null && title.length() > 0) {
             String artist = track.artist;
             String album = track.album;
             String year = track.year;

             boolean hasArtist = (artist != null && artist.length() > 0);
             boolean hasAlbum = (album != null && album.length() > 0);
             boolean hasYear = (year != null && year.length() > 0);

             if (hasArtist || hasAlbum || hasYear) {
                status = title + " (";
                if (hasArtist) {
                   status += artist;
                   if (hasAlbum) {
                      status += (", " + album);
                   }
                   if (hasYear) {
                      status += (", " + year);
                   }
                } else {
                   if (hasAlbum) {
                      status += album;
                      if (hasYear) {
                         status += (", " + year);
                      }
                   } else {
                      if (hasYear) {
                         status += year;
                      }
                   }
                }
                status += ")";
             } else {
                status = title;
             }

             if (track.isRemote()) {
                if (status.length() > 0) {
                   status += " ";
                }
                status += track.uri;
             }
          } else {
             String url = track.uri;
             if (url != null && url.length() > 0) {
                status = track.uri;
             }
          }
       }
       // The listening_to wrapper is applied only to a non-empty text, so callers can test for
       // length 0 and use their own fallback, as the share handlers do.
       if (status.length() > 0) {
          status = getString(R.string.listening_to, status);
       }
       return status;
    }

    /**
     * Created on the thread that constructs the activity, so runnables posted by showTrackInfo and
     * by the error paths of onPrepareDialog run on the UI thread even when the info tasks call
     * back from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * These fields hold the contents of the info dialog so that onPrepareDialog can rebuild it,
     * including after recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    /**
     * The stream URL for which onPrepareDialog skips the network fetch and shows empty info
     * instead; volatile so that a write from another thread is seen by the UI thread. In the code
     * here it is only restored from saved state.
     */
    volatile String lastBadHtml;
    /**
     * The track whose info is being fetched. It is saved across recreation, and a non-null value
     * makes onCreate treat the info dialog as showing and load the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Ids for the managed dialogs: the info dialog, and the progress dialog shown while its data
     * is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
       @Override
       public void run() {
          if (timeCurrentView != null) {
             if (blinkVisible) {
                timeCurrentView.setVisibility(View.VISIBLE);
             } else {
                timeCurrentView.setVisibility(View.INVISIBLE);
             }
             // blinkVisible starts false, so the first tick hides the time and the next one shows
             // it, alternating for as long as the blinker runs.
             blinkVisible = !blinkVisible;
          }
       }
    });
    /**
     * The visibility that the next blinker tick applies to the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * The title, time, seek bar and button views are looked up lazily. onStop and playTrack set
     * trackTitleView to null, which also makes the next updatePlaybackUi rewrite the title from
     * the service.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TrackInfoTask pendingInfoTask;
    /**
     * True when the resource arrays describe a playlist that the manager service can expand; it
     * turns on the refresh action and the load, save and restart handling.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before the menu exists, so that onCreateOptionsMenu starts
     * the progress as soon as it finds the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, the first track is played once both the playlist and the service are available;
     * onCreate sets it to false, and both consumers clear it after acting.
     */
    private boolean playFirstPending;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The AutoPlayTrack extra from the launching intent on a fresh start, -1 otherwise;
     * setupTrackList or onServiceConnected plays it once and then resets it to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Label used as the activity type in analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
       return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
       return getString(R.string.Radio71331_activity_title);
    }

    /**
     * Called by the info tasks' listener once data arrives. The task and item fields are cleared
     * at once, and the dialog work is posted to the handler. Example: a stream titled "Station"
     * whose song title is "Hit" gets the title "Station", two line separators and "Hit", plus a
     * five-line listener and bitrate block.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutCast = "";
                    // A null result, or the shared empty StreamInfo, means there is no stream
                    // metadata: only the track title is shown and the Shoutcast block stays empty,
                    // so that section of the dialog is hidden.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = track.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Any non-zero status shows the online string and 0 shows the offline
                        // string; the remaining lines are built from the listener counts and the
                        // bitrate carried by the info.
                        int status = info.status != 0
                           ? R.string.metadata_status_online
                           : R.string.metadata_status_offline;
                        shoutCast = getString(status) + separator
                           + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator
                           + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator
                           + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator
                           + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    trackInfoShoutcast = shoutCast;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for every result that comes through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // New info always opens scrolled to the top; only a recreated dialog restores
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog call for this id goes through onCreateDialog; every
                    // call then goes through onPrepareDialog, which reads the fields set above.
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the track's URL differs from
                    // lastBadHtml, and a null URL counts as not different.
                    boolean isDifferent = isDifferentFromLastBad(track.uri);
                    String label = isDifferent ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", label);
                }
            });
        }
    }

    private boolean isDifferentFromLastBad(String url) {
       return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Needs the bound cache service to turn a cache file name into a path; returns false when the
     * service is missing or the name is null or empty, and otherwise checks whether that file
     * exists.
     */
    private boolean isCachedFilePresent(String path) {
       return audioCacheService != null && path != null && path.length() > 0
          && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Applies the mode to the service and to the local playlist, stores it under REPEAT_MODE in
     * the audio preferences, and shows the toast only when its text is non-empty; the options menu
     * passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
           audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // getAudioPreferences is the named file shared with getShuffleMode, not the per-activity
        // file that holds the list position.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist, which may be the same
     * object after onServiceConnected; getShuffleMode reads back the stored PLAYLIST_MODE value
     * first on later calls.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The service's list is updated separately because it can be a different instance when the
        // service is playing another list.
        Playlist playerList = null;
        if (audioService != null) {
            playerList = audioService.getPlaylist();
        }
        if (playerList != null) {
            playerList.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Stores the pending request, asks for confirmation and opens the system write-settings screen
     * for this package. The answer returns through onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS, which then calls requestSetSound.
     */
    private void requestWriteSettingsPermission(final int trackType, final int index) {
       pendingTrackType = trackType;
       pendingItemIndex = index;

       showConfirmDialog(
          getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                // The same listener serves both buttons, so any answer other than the positive
                // button drops the pending request.
                switch (which) {
                   case DialogInterface.BUTTON_POSITIVE:
                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                      // The package URI makes the settings screen open on this app's own
                      // write-settings toggle.
                      intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                      startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                      // This will call back onActivityResult()
                      break;
                   case DialogInterface.BUTTON_NEGATIVE:
                   default:
                      pendingTrackType = -1;
                      pendingItemIndex = -1;
                      break;
                }
             }
          },
          new DialogInterface.OnCancelListener() {
             @Override
             public void onCancel(DialogInterface dialog) {
                pendingTrackType = -1;
                pendingItemIndex = -1;
             }
          });
    }

    /**
     * One click listener is attached to both OK and Cancel, and the caller tells them apart by the
     * which argument; dismissing the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
       AlertDialog dialog = new AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, onClickListener)
          .setNegativeButton(android.R.string.cancel, onClickListener)
          .setOnCancelListener(onCancelListener)
          .create();
       dialog.show();
    }

    /**
     * Hands newList to the service. If the service has a list that neither matches the current
     * playlist nor is the same as newList, it returns early and leaves the service playing its own
     * list. Otherwise it carries the service's current track and playback state over to newList
     * before handing it over. A service with no list simply receives newList.
     */
    private void syncWithServicePlaylist(Playlist newList) {
       if (audioService != null && newList != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null) {
             // Called before the two comparisons below.
             Playlist.prepare();
             if (!servicePlaylist.matches(playlist)) {
                // This early return skips the setPlaylist call at the end.
                if (!servicePlaylist.isSameAs(newList)) {
                   return;
                }
                // The service's index is trusted only when it still points at the item the service
                // reports as current; otherwise the item is looked up in newList by identity and
                // then by URI. Example: the service index is 4, but its current item sits at
                // position 2 of newList, so 2 is used.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                   AudioItem item = audioService.getCurrentItem();
                   if (item != null) {
                      index = newList.indexOf(item);
                      if (index == -1) {
                         index = newList.indexOfUri(item.uri);
                      }
                   } else {
                      index = -1;
                   }
                }
                // An index that is not valid, such as -1 when the item is not found, leaves
                // newList's current index as it was.
                if (newList.isValidIndex(index)) {
                   newList.setCurrentIndex(index);
                }
             }
             // Copies the service's playback state so that rows and saved state reflect what the
             // service is really doing.
             newList.playbackState = audioService.getState();
          }
          // The list is handed over on both paths that get here, together with this activity's
          // player type.
          audioService.setPlaylist(newList);
          audioService.playerType = PLAYER_TYPE;
       }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a selected item
     * exist, that the item is not a live stream, and that a ringtone is only set on a device with
     * a phone radio; each failure shows a long toast and stops. On success it starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream cannot become a sound file, so the toast names the requested
                    // sound kind through getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                                     getString(
                                                        R.string.unable_to_set_live_stream,
                                                        getSoundTypeName(ringtoneType)),
                                                     Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    // This check applies to ringtones only; notification and alarm sounds go ahead
                    // without a phone radio.
                    if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                       Toast toast = Toast.makeText(this,
                                                    R.string.unable_to_set_ringtone_on_wifi,
                                                    Toast.LENGTH_LONG);
                       toast.show();
                       return;
                    }
                    // The outcome comes back as local broadcasts that SetRingtoneReceiver listens
                    // for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast toast = Toast.makeText(this,
                                                 R.string.error_could_not_get_selected_item,
                                                 Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this,
                                             R.string.error_no_playlist,
                                             Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                                               getSoundTypeName(ringtoneType)),
                                         Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * The argument means "the service is playing"; the pause button is shown only when that is
     * true and this list is the active one, and otherwise the play button is shown. Example: true
     * while the service plays a different list still shows play. Exactly one of the two buttons
     * stays visible whenever both views are found.
     */
    private void updatePlayPauseButtons(boolean play) {
        if (play && isPlaylistActive()) {
            play = false;
        } else {
            play = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Translates AudioService broadcasts into title, time, seek bar, button and blinker updates;
     * every broadcast is ignored while the service's playlist is not this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           // Without this check, a service playing another screen's list would overwrite this
           // screen's controls.
           if (!isPlaylistActive()) {
              return;
           }
           // After any state change the rows are redrawn so that each one reflects the new
           // playback state.
           if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
              String extra = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
              intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
              // The extra must hold the name of a PlaybackState constant; valueOf throws for null
              // or any other text.
              AudioService.PlaybackState playStateNew = AudioService.PlaybackState.valueOf(extra);
              switch (playStateNew) {
                 // updatePlaybackUi restarts the once-a-second progress chain; the blinker is
                 // stopped and the time is forced visible because a pause may have left it hidden.
                 case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    // The same stop-and-show pair appears in the Stopped and Preparing cases, so
                    // leaving a paused state never leaves the time hidden.
                    if (titleBlinker != null && timeCurrentView != null) {
                       titleBlinker.stop();
                       timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                // The current time blinks for as long as playback stays paused.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                    break;
                // The seek bar and time are reset to zero, and the play button is shown because
                // false is passed.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null && timeCurrentView != null) {
                       titleBlinker.stop();
                       timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // A track title is blanked on stop, while the no_track text and a null status
                    // are left alone.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                       setTrackTitle("");
                    }
                    break;
                // The title is taken straight from the service, and the seek bar and time are
                // reset for the new track.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (titleBlinker != null && timeCurrentView != null) {
                       titleBlinker.stop();
                       timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                       seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                default:
                    break;
                }
                // Rows are redrawn after any state change so that each row's playing or paused
                // indicator matches the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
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
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else {
                // TRACK_CHANGED needs no action here; an ERROR broadcast with a message puts that
                // message in the title line.
                if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. Load and expand results replace the playlist and
     * sync it with the service, a failed load triggers an expansion from resources, and an
     * expansion error only stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if ("com.mivorio.dev396765.app385832.Radio71331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
             // Computed before the playlist is replaced, so it compares against the old list: the
             // service counts as free for this screen when it has no list or already holds this
             // screen's list.
             boolean isActive = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
             // Loaded lists always start with repeat off and with the stored shuffle mode,
             // whatever the saved file contained.
             Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
             Playlist.ShuffleMode shuffle = getShuffleMode();
             Playlist newList = Radio71331_PlaylistManager.getCurrentPlaylist();
             if (newList != null) {
                playlist = newList;
                playlist.repeatMode = repeat;
                playlist.shuffleMode = shuffle;
                // The order matters: syncing first carries the service's current track into the
                // new list before the adapter shows it and before it is saved.
                syncWithServicePlaylist(playlist);
                setupTrackList();
                savePlaylist();
                // When the service was free or already on this list, it switches to the new
                // instance, even where syncWithServicePlaylist returned early.
                if (isActive) {
                   audioService.setPlaylist(playlist);
                   audioService.playerType = PLAYER_TYPE;
                }
                updatePlaybackUi();
                // Starts the pause blinker in the same way onServiceConnected does.
                if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused) ) {
                   if (titleBlinker != null) {
                      titleBlinker.start();
                   }
                }
             }
          } else if ("com.mivorio.dev396765.app385832.Radio71331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
             // A saved playlist could not be used, so it is rebuilt by expanding the resource
             // arrays.
             refreshPlaylist();
          } else if ("com.mivorio.dev396765.app385832.Radio71331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
             boolean isActive = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
             Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
             Playlist.ShuffleMode shuffle = getShuffleMode();
             Playlist newList = Radio71331_PlaylistManager.getCurrentPlaylist();
             if (newList != null) {
                playlist = newList;
                playlist.repeatMode = repeat;
                playlist.shuffleMode = shuffle;
                syncWithServicePlaylist(playlist);
                setupTrackList();
                if (isActive) {
                   audioService.setPlaylist(playlist);
                   audioService.playerType = PLAYER_TYPE;
                }
             }
             // The refresh progress stops whether or not a list came back.
             hideRefreshAction();
          } else if ("com.mivorio.dev396765.app385832.Radio71331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
          } else if ("com.mivorio.dev396765.app385832.Radio71331.PlaylistManager.broadcast.ERROR".equals(action)) {
             // The status extra must name a PlaylistStatus constant, since valueOf throws for
             // other text; only an expansion error changes the UI here.
             String statusString = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
             if (statusString != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                   case ERROR_EXPANDING:
                      hideRefreshAction();
                      break;
                   default:
                      break;
                }
             }
          }
       }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
          } else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
          }
       }
    }

    /**
     * Scrolls the list to the row stored by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
       int index = 0;
       // getPreferences gives a file private to this activity class, separate from the audio
       // preferences.
       SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
       if (prefs != null) {
          index = prefs.getInt("listIndex", 0);
          if (layoutManager != null) {
             layoutManager.scrollToPosition(index);
          }
       }
    }

    /**
     * Stores the first fully visible row, along with the playlist's playback state and current
     * index, and only does so once a layout manager exists.
     */
    private void saveListPosition() {
       int index = 0;
       if (layoutManager != null) {
          // -1 comes back when no row is fully visible, for example with an empty list, and is
          // stored as 0.
          index = layoutManager.findFirstCompletelyVisibleItemPosition();
          if (index == -1) {
             index = 0;
          }
          SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
          if (prefs != null) {
             SharedPreferences.Editor editor = prefs.edit();
             if (editor != null) {
                editor.putInt("listIndex", index);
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
     * The central gate: this screen drives playback UI and service commands only while the service
     * holds this same playlist.
     */
    private boolean isPlaylistActive() {
       return (audioService != null && playlist != null &&
               playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Lower-cases the fixed label, giving "radio_event".
     */
    private static String getEventName() {
       return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts an expansion from the resource arrays. An empty automatic playlist is first placed in
     * the manager's static slot, which the PLAYLIST_EXPANDED handler reads back through
     * getCurrentPlaylist. The manager is asked to save after expanding, and the refresh progress
     * is shown until a result or an error arrives.
     */
    private void refreshPlaylist() {
       Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71331.PlaylistManager.action.EXPAND",
               null, getApplicationContext(), Radio71331_PlaylistManager.class);
       Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
       builder.name = "Radio71331/radio_playlist_74";
       builder.source = Playlist.PlaylistSource.AUTOMATIC;
       builder.shuffleMode = getShuffleMode();
       builder.repeatMode = Playlist.RepeatMode.OFF;
       builder.ownerClassName = getClass().getName();
       // Set before startService so that the manager works on this fresh list.
       Radio71331_PlaylistManager.setCurrentPlaylist(builder.build());
       intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71331_track_files);
       intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71331_track_titles);
       intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71331_track_descriptions);
       intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71331_track_types);
       intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71331_playlist.json");
       intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
       startService(intent);
       showRefreshAction();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio71331");
        }
    }

   /**
    * Sets the local current index, reads the track from the adapter at the same position, hands
    * the playlist to the service with auto-start off and sends a play intent carrying the index.
    * With no service or no track, only the local index changes.
    */
   private void playTrack(int index) {
       AudioItem track = null;
       if (playlist != null) {
          playlist.setCurrentIndex(index);
       }
       // The index is treated as an adapter position, so the adapter and the playlist must list
       // tracks in the same order.
       TrackListAdapter adapter = ((TrackListAdapter) trackList.getAdapter());
       if (adapter != null) {
          track = (AudioItem) adapter.getItem(index);
       }
       if (track != null) {
          if (audioService != null) {
              audioService.setPlaylist(playlist);
              audioService.playerType = PLAYER_TYPE;
              // Auto-start is turned off because the explicit play intent below chooses the track.
              audioService.setAutoStart(false);
              Intent intent = new Intent(audioService.getPlayAction(),
                      null, this, audioService.getClass());
              intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
              startService(intent);
              // Setting the title view to null makes the next updatePlaybackUi rewrite the title
              // from the service.
              trackTitleView = null;
              // startService alone is not enough to receive callbacks, so a bind is also requested
              // when none is held yet.
              if (!serviceBound) {
                 bindRequested = true;
                 bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                 // See the ServiceConnection's onServiceConnected() where
                 // updatePlaybackUi is called for current player update
              } else {
                 updatePlaybackUi();
              }
          }
       }
    }

    /**
     * Does nothing unless the service plays this playlist. It sets the time from the service
     * position, where -1 means unknown and shows 0:00, starts the progress chain while playing,
     * and sets the buttons.
     */
    private void updatePlaybackUi() {
       if (audioService != null && isPlaylistActive()) {
          if (audioService.hasTrack()) {
             // The title is rewritten only after the cached view was dropped, by playTrack or
             // onStop; otherwise the broadcast text already shown is kept.
             if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
             }
             int position = audioService.getPosition();
             if (position != -1) {
                setTimeText(TimeFormatter.format(position));
             } else {
                setTimeText("0:00");
             }
             if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                   // Removing the callback before posting keeps a single progress chain however
                   // often this method runs.
                   timeCurrentView.removeCallbacks(progressUpdater);
                   timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
             }
          } else {
             setTimeText("0:00");
          }
          updatePlayPauseButtons(audioService.isPlaying());
       }
    }

    /**
     * Refreshes the seek bar and time once and re-posts itself after 1000 ms while the service is
     * playing, so the chain ends by itself on pause or stop. It posts on the seek bar when there
     * is one and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
       @Override
       public void run() {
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
                // Not re-posting when playback has stopped is what ends the chain.
                if (audioService.isPlaying()) {
                   seekBar.postDelayed(progressUpdater, 1000L);
                }
             } else {
                int position = audioService.getPosition();
                if (position != -1) {
                   setTimeText(TimeFormatter.format(position));
                } else {
                   setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                   timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
             }
          }
       }
    };

    /**
     * Looks the time view up lazily and ignores the call when the layout has no such view.
     */
    private void setTimeText(String text) {
       if (timeCurrentView == null) {
          timeCurrentView = (TextView) findViewById(R.id.time_current);
       }
       if (timeCurrentView != null) {
          timeCurrentView.setText(text);
       }
    }

    @Override
    public void onBackPressed() {
       super.onBackPressed();
    }

    /**
     * Play hands this list to the service and plays its current index, or 0 when there is no
     * playlist. Pause and stop go to the service whatever list it holds. Previous and next move
     * the service when this list is active and otherwise only move the local selection. The
     * indicators toggle shuffle and cycle the repeat mode.
     */
    @Override
    public void onClick(View v) {
       if (v != null) {
          int id = v.getId();
          if (id == R.id.play) {
             if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                // Defaults to 0 without a playlist; with a playlist, whatever current index it
                // holds is sent.
                int trackIndex = 0;
                if (playlist != null) {
                   trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", PLAYER_TYPE);

                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71331");
             }
          } else if (id == R.id.pause) {
             if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                                              null, this, audioService.getClass());
                startService(intent);
             }
          } else if (id == R.id.stop) {
             if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null, this, audioService.getClass());
                startService(intent);
             }
         } else if (id == R.id.prev) {
             // When another list is playing, only the local selection moves and the rows are
             // redrawn to show it; the service is not touched.
             if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                                           null, this, audioService.getClass());
                startService(intent);
             } else {
                if (playlist != null) {
                   playlist.previous();
                   RecyclerView.Adapter adapter = trackList.getAdapter();
                   if (adapter != null) {
                      adapter.notifyDataSetChanged();
                   }
                } else {
                   Toast toast = Toast.makeText(this,
                                                R.string.error_no_playlist,
                                                Toast.LENGTH_LONG);
                   toast.show();
                }
             }
         } else if (id == R.id.next) {
             if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(),
                                           null, this, audioService.getClass());
                startService(intent);
             } else {
                if (playlist != null) {
                   playlist.next(Playlist.AdvanceMode.MANUAL);
                   RecyclerView.Adapter adapter = trackList.getAdapter();
                   if (adapter != null) {
                      adapter.notifyDataSetChanged();
                   }
                } else {
                   Toast toast = Toast.makeText(this,
                                                R.string.error_no_playlist,
                                                Toast.LENGTH_LONG);
                   toast.show();
                }
             }
         } else if (id == R.id.indicator_shuffle) {
             // Reads the mode through getShuffleMode, so a stored preference wins over the
             // playlist's own field.
             if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
             } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
             }
         } else if (id == R.id.indicator_repeat) {
             // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each new
             // mode.
             Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
             switch (mode) {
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
     * The text is stored even when the title view cannot be found, so it can still be saved and
     * restored.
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
     * Maps a RingtoneManager type to its display name, used in the failure toasts of
     * startSetRingtone.
     */
    private String getSoundTypeName(int type) {
       int titleId = 0;
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
           titleId = R.string.ringtone;
           break;
        case RingtoneManager.TYPE_NOTIFICATION:
           titleId = R.string.notification_sound;
           break;
        case RingtoneManager.TYPE_ALARM:
           titleId = R.string.alarm_sound;
           break;
        default:
           // Callers here pass only the three RingtoneManager constants.
           throw new IllegalArgumentException("Invalid type: " + type);
        }
       return getString(titleId);
    }

    /**
     * Builds the controls and the list, restores saved dialog and title state, reads the auto-play
     * extra, and then either builds the playlist at once from resources or leaves it to the
     * playlist manager. An expandable list is loaded asynchronously and finishes in
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       // Local broadcasts are used for all three receivers registered in onStart.
       broadcastManager = LocalBroadcastManager.getInstance(this);
       setToolbarTitle(R.string.Radio71331_activity_title);

       // The stub is replaced by the radio controls layout before any of the control views are
       // looked up.
       ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
       if (stub != null) {
          stub.setLayoutResource(R.layout.radio_controls);
          // With NO_ID, the inflated root keeps whatever id the controls layout gives it.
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

        // findViewById returns null if the layout lacks this id, and the calls that follow would
        // then throw, so audio_main must contain the recycler.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // resizing itself when the playlist changes.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Resolved only while still -1, so a value that is already set is kept.
        if (themeId == -1) {
           themeId = AppUtils.getThemeId(this);
        }
        boolean showingInfo = false;
        // Restores dialog contents, the last title and the refresh flags. An info fetch that was
        // in progress also counts as showing info.
        if (savedInstanceState != null) {
           showingInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
           showingTrackInfo = showingInfo;
           lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_7_HTML);
           // A saved item means a fetch was running; it is kept so that the info flow can resume.
           trackInfoItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
           if (trackInfoItem != null) {
              showingInfo = true;
           }
           trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
           trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
           trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
           trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
           trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
           trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
           trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
           // The title is put back at once instead of waiting for a service broadcast.
           statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
           if (statusText != null) {
              setTrackTitle(statusText);
           }
           startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
           needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
           playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
           // The auto-play extra is honoured only on a fresh start, so rotating the screen does
           // not replay the track.
           pendingTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
           intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // When the manager is idle, an expandable list is loaded from the saved json file and a
        // fixed list is built here directly; while the manager is loading, only the flags are set
        // and its broadcast completes the work.
        if (!Radio71331_PlaylistManager.isLoading(this)) {
           playlistExpandable = Playlist.isExpandable(this,
                   R.array.Radio71331_track_types, R.array.Radio71331_track_files);
           if (playlistExpandable) {
              needRefreshAction = true;
              // A max age of 0 is requested while the info dialog is showing or being fetched, and
              // one day otherwise.
              long maxAgeMsecs = (showingTrackInfo || showingInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
              loadPlaylist(maxAgeMsecs);
              // Execution resumes when PlaylistManagerReceiver gets
              // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
           } else {
              // The fixed list is built synchronously from the four resource arrays, with repeat
              // off and the stored shuffle mode, and shown at once.
              Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
              builder.name = "Radio71331/radio_playlist_74";
              Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio71331_track_files,
                                    R.array.Radio71331_track_titles,
                                    R.array.Radio71331_track_descriptions, R.array.Radio71331_track_types);
              resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
              resourceBuilder.shuffleMode = getShuffleMode();
              resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
              resourceBuilder.ownerClassName = getClass().getName();
              playlist = resourceBuilder.build();
              setupTrackList();
           }
        } else {
           // A restored activity keeps its saved flags, while a fresh one recomputes them from the
           // resource arrays.
           if (savedInstanceState == null) {
              playlistExpandable = Playlist.isExpandable(this,
                      R.array.Radio71331_track_types, R.array.Radio71331_track_files);
              needRefreshAction = playlistExpandable;
           }
           // Resumes the refresh progress for an expansion that is still running.
           if (Radio71331_PlaylistManager.isExpanding(this)) {
              showRefreshAction();
           }
        }
        // The hardware volume keys now adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the colour from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean isDetailActivity() {
       return false;
    }

   @Override
    protected boolean getHandleCustomWindowColor() {
       return false;
    }
    private int displayRotation = -1;

    /**
     * Setting a sound file needs mounted external storage, so startSetRingtone checks this first.
     */
    private static boolean isExternalStorageMounted() {
       return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the manager to load the saved json playlist no older than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
       Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71331.PlaylistManager.action.LOAD",
              null, this, Radio71331_PlaylistManager.class);
       intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71331_playlist.json");
       intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
       startService(intent);
    }

   /**
    * A named preferences file, separate from the per-activity file that stores the list position,
    * holds the shuffle and repeat choices.
    */
   private SharedPreferences getAudioPreferences() {
      return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
   }

    /**
     * The stored PLAYLIST_MODE wins; without one, the mode comes from the local playlist, then
     * from the service, and finally defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
       String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
       // valueOf throws if the stored text is not the name of a ShuffleMode constant.
       Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
       if (mode == null) {
          if (playlist != null) {
             mode = playlist.shuffleMode;
          } else if (audioService != null) {
             mode = audioService.getShuffleMode();
          } else {
             mode = Playlist.ShuffleMode.SEQUENTIAL;
          }
       }
       return mode;
    }

    /**
     * Tints the play, pause and stop icons and the title and time texts with one colour. -1 means
     * take the primary colour of the toolbar theme; if the theme attribute is missing, the
     * previous toolbarColor is kept.
     */
    private void applyToolbarTheme(int color) {
       int toolbarThemeId = 0;
       if (color == -1) {
          toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
          if (toolbarThemeId != 0) {
             color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
             toolbarColor = color;
          }
       } else {
          toolbarColor = color;
       }
       // The blend colour starts equal to the tint and is replaced by the theme's secondary colour
       // whenever a toolbar theme exists.
       toolbarBlendColor = toolbarColor;
       toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
       if (toolbarThemeId != 0) {
          toolbarBlendColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarColor);
       }

       ImageView buttonView = (ImageView) findViewById(R.id.play);
       if (buttonView != null) {
          buttonView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
       }
       buttonView = (ImageView) findViewById(R.id.pause);
       if (buttonView != null) {
          buttonView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
       }
       TextView titleView = (TextView) findViewById(R.id.track_title);
       if (titleView != null) {
          titleView.setTextColor(toolbarColor);
       }
       TextView currentView = (TextView) findViewById(R.id.time_current);
       if (currentView != null) {
          currentView.setTextColor(toolbarColor);
       }
       buttonView = (ImageView) findViewById(R.id.stop);
       if (buttonView != null) {
          buttonView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
       }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On connect it refreshes the UI, then either gives the service this playlist or adopts the
     * service's instance of the same list, and finally plays a pending auto-play track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
           // serviceRef.get() can return null, and each use below checks audioService first.
           audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
           serviceBound = true;
           // Runs before the playlist adoption below, so it only refreshes when the service
           // already holds this list.
           updatePlaybackUi();
           // The blinker is started after the UI refresh when the service is already paused on
           // this list, as the PLAYLIST_LOADED path also does.
           if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused) ) {
              if (titleBlinker != null) {
                 titleBlinker.start();
              }
           }
           if (playlist != null && audioService != null) {
              Playlist audioList = audioService.getPlaylist();
              // A service without a list, or with an empty one, simply takes this screen's list.
              if (audioList == null || audioList.size() == 0) {
                 audioService.setPlaylist(playlist);
                 audioService.playerType = PLAYER_TYPE;
                 audioService.setAutoStart(false);
              } else {
                 // Adopting the service's own object means index and state changes made by the
                 // service appear directly in this screen's list and adapter. A different list is
                 // left alone.
                 if (playlist.isSameAs(audioList)) {
                    playlist = audioList;
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = ((TrackListAdapter) trackList.getAdapter());
                    if (adapter != null) {
                       adapter.setPlaylist(audioList);
                    }
                 }
              }
              // Plays the pending track that setupTrackList could not play without a service.
              // Unlike setupTrackList, this path does not check whether the service is stopped or
              // paused first.
              if (pendingTrackIndex >= 0) {
                 playTrack(pendingTrackIndex);
                 pendingTrackIndex = -1;
                 playFirstPending = false;
              } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
              }
           }
       }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
           serviceBound = false;
        }
    };

   /**
    * Once the cache service connects, it selects the shared cache file and asks for this screen's
    * own cache file to be merged into it and then deleted.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder, or the cast throws.
        audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        cacheBound = true;
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.requestMergeAndDelete("Radio71331_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cacheBound = false;
        pendingInfoTask = null;
    }
};

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

    /**
     * Creates the progress dialog shown while info is fetched and the info dialog itself;
     * onPrepareDialog starts the fetch and fills the contents on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        String message = null;
        Dialog dialog = null;
        switch(id) {
        case DIALOG_GET_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            message = getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch; removing the dialog makes the next
            // request build it again through onCreateDialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Cancels the running track info task
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                   if (trackInfoTask != null) {
                      trackInfoTask.cancel(true);
                      trackInfoTask = null;
                      trackInfoItem = null;
                      removeDialog(DIALOG_GET_TRACK_INFO);
                   }
                }
            });
            break;
        case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            // The view is kept in a field because onPrepareDialog and onSaveInstanceState look up
            // its children later.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder
            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Clearing the flag stops onSaveInstanceState from saving a
                                    // scroll offset for a dialog that is no longer shown.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Shows msg through the single shared toast; null or empty text shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * After returning from the write-settings screen, the permission is checked again rather than
     * trusting the result code; if granted, the stored request goes on to requestSetSound, which
     * still has to check storage access.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
       switch (requestCode) {
       case REQUEST_CODE_WRITE_SETTINGS:
          if (canWriteSettings()) {
             // Both pending values must still be set, since a cancel in the confirm dialog resets
             // them to -1.
             if (pendingTrackType != -1 && pendingItemIndex != -1) {
                requestSetSound(pendingTrackType, pendingItemIndex);
             }
          } else {
             pendingTrackType = -1;
             pendingItemIndex = -1;
          }
          break;
       default:
          break;
       }
       super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The sound kind doubles as the request code. Without storage permission it shows a rationale
     * or requests the permission directly, and the answer comes back through
     * onRequestPermissionsResult. With permission it maps the kind to a RingtoneManager type,
     * starts the change and clears the pending request.
     */
    private void requestSetSound(int soundType, final int itemIndex) {
       pendingTrackType = soundType;
       pendingItemIndex = itemIndex;
       int checkResult = ContextCompat.checkSelfPermission(this,
                                                           Manifest.permission.WRITE_EXTERNAL_STORAGE);
       if (checkResult != PackageManager.PERMISSION_GRANTED) {
          if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
             showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                      switch (which) {
                         case DialogInterface.BUTTON_POSITIVE:
                            // pendingTrackType still holds soundType at this point unless a newer
                            // request replaced it.
                            ActivityCompat.requestPermissions(Radio71331.this,
                                                              new String[] {
                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                              },
                                                              pendingTrackType);
                            break;
                         case DialogInterface.BUTTON_NEGATIVE:
                         default:
                            pendingTrackType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingTrackType = -1;
                     pendingItemIndex = -1;
                  }
               });
          } else {
             ActivityCompat.requestPermissions(this, new String[] {
                                                       Manifest.permission.WRITE_EXTERNAL_STORAGE
                                               },
                     soundType);
          }
       } else {
          // Permission has already been granted
          int ringtoneType = -1;
          // Codes 1, 2 and 3 become ringtone, notification and alarm; any other code does nothing,
          // and the pending request is still cleared.
          switch (soundType) {
             case REQUEST_CODE_SET_RINGTONE:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                startSetRingtone(itemIndex, ringtoneType);
                break;
             case REQUEST_CODE_SET_NOTIFICATION:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                startSetRingtone(itemIndex, ringtoneType);
                break;
             case REQUEST_CODE_SET_ALARM:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                startSetRingtone(itemIndex, ringtoneType);
                break;
             // Unknown request code--should not occur. ignore
             default:
                break;
          }
          pendingTrackType = -1;
          pendingItemIndex = -1;
       }
   }

   /**
    * Below Android M the write-settings permission is granted at install, so the result is always
    * true there.
    */
   private boolean canWriteSettings() {
      boolean allowed = true;
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
         allowed = Settings.System.canWrite(this);
      }
      return allowed;
   }

   /**
    * True when no TelephonyManager is available; false only when the device reports
    * PHONE_TYPE_NONE, such as a tablet without a phone radio.
    */
   private boolean hasCellularPhone() {
      boolean allowed = true;
      TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (manager != null) {
         allowed = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
      }
      return allowed;
   }

   /**
    * Invalid indexes give an empty menu. Each added entry carries the row index as its item id,
    * which onContextItemSelected reads back.
    */
   @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
       if (playlist != null && playlist.isValidIndex(itemIndex)) {
          AudioItem item = playlist.getItem(itemIndex);
          int titleId = 0;
          // A null item gets a generic header and no track-info entry, but the enabled sound and
          // share entries are still added.
          if (item != null) {
             menu.setHeaderTitle(item.title);
             menu.add(GROUP_CONTEXT_MENU_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
          } else {
             titleId = R.string.audio_context_menu_title;
             menu.setHeaderTitle(titleId);
          }
          // A ringtone is offered only on a device with a phone radio, matching the check in
          // startSetRingtone.
          if (ringtoneEnabled && hasCellularPhone()) {
             menu.add(GROUP_CONTEXT_MENU_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
          }
          if (notificationEnabled) {
             menu.add(GROUP_CONTEXT_MENU_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
          }
          if (alarmEnabled) {
             menu.add(GROUP_CONTEXT_MENU_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
          }
          if (shareEnabled) {
             menu.add(GROUP_CONTEXT_MENU_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
          }
       }
    }

    /**
     * Dispatches on the menu group, with the item id used as the playlist index. Each known group
     * returns true even when its conditions stop it from acting; unknown groups and the index -1
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
       int itemIndex = menuItem.getItemId();
       // Position in list
       if (itemIndex != -1) {
          switch (menuItem.getGroupId()) {
          // Each sound entry first needs the write-settings permission; without it the user is
          // sent to the system screen and the request continues from onActivityResult.
          case GROUP_CONTEXT_MENU_RINGTONE:
             if (ringtoneEnabled) {
                if (canWriteSettings()) {
                   requestSetSound(REQUEST_CODE_SET_RINGTONE, itemIndex);
                } else {
                   requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, itemIndex);
                }
             }
             break;
          case GROUP_CONTEXT_MENU_NOTIFICATION:
             if (notificationEnabled) {
                if (canWriteSettings()) {
                   requestSetSound(REQUEST_CODE_SET_NOTIFICATION, itemIndex);
                } else {
                   requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, itemIndex);
                }
             }
             break;
          case GROUP_CONTEXT_MENU_ALARM:
             if (alarmEnabled) {
                if (canWriteSettings()) {
                   requestSetSound(REQUEST_CODE_SET_ALARM, itemIndex);
                } else {
                   requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, itemIndex);
                }
             }
             break;
          // Storing the item and then calling showDialog lets onPrepareDialog start the right
          // fetch for it.
          case GROUP_CONTEXT_MENU_TRACK_INFO:
              if (playlist != null) {
                  AudioItem track = playlist.getItem(itemIndex);
                  if (track != null) {
                     trackInfoItem = track;
                     showDialog(DIALOG_GET_TRACK_INFO);
                  }
              }
              break;
          // The share text is the now-playing description of that row, or a listening_to line
          // naming the app when the description is empty.
          case GROUP_CONTEXT_MENU_SHARE:
             if (shareEnabled) {
                 AudioItem track = null;
                 Intent shareIntent = null;
                 if (playlist != null) {
                     track = playlist.getItem(itemIndex);
                     if (track != null) {
                         String status = describeNowPlaying(track);
                         String text = (status.length() != 0)
                            ? status
                            : getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                         shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                         shareIntent.setType("text/plain");
                         shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                     } else {
                        Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                     Toast.LENGTH_LONG);
                        toast.show();
                     }
                 } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                                                 Toast.LENGTH_LONG);
                    toast.show();
                 }
                 if (shareIntent != null) {
                     startActivity(shareIntent);
                 }
             }
             break;
          // Start and play are handled the same way, by playing that row through playTrack.
          case GROUP_CONTEXT_MENU_START:
          case GROUP_CONTEXT_MENU_PLAY:
             playTrack(itemIndex);
             getEventName();
             getActivityTitleForAnalytics();
             Analytics.trackEvent("Radio", "Play", "Radio71331");
             break;
          // Pause and stop act only when this list is the service's list and the row is its
          // current track; other rows are ignored.
          case GROUP_CONTEXT_MENU_PAUSE:
              if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                  if (playlist.isCurrentIndex(itemIndex)) {
                     audioService.playerType = PLAYER_TYPE;
                     audioService.setAutoStart(false);
                      Intent intent = new Intent(audioService.getPauseAction(),
                                                 null, this, audioService.getClass());
                      startService(intent);
                  }
              }
              break;
          case GROUP_CONTEXT_MENU_STOP:
              if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                  if (playlist.isCurrentIndex(itemIndex)) {
                     audioService.playerType = PLAYER_TYPE;
                     audioService.setAutoStart(false);
                      Intent intent = new Intent(audioService.getStopAction(),
                                                 null, this, audioService.getClass());
                      startService(intent);
                  }
              }
              break;
          // Only downloadable, non-live items are fetched. Without a bound cache service, the
          // request goes out as a DOWNLOAD intent with autoplay off.
          case GROUP_CONTEXT_MENU_DOWNLOAD:
             if (playlist != null) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                   if (audioCacheService == null) {
                      Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                                 null, getApplicationContext(), AudioCacheService.class);
                      intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
                      intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                      startService(intent);
                   } else {
                      audioCacheService.downloadFile(item.uri);
                   }
                }
             }
             break;

          // Builds a play intent for this row and wraps it in a PendingIntent that the cache
          // service fires once the download completes. The intent carries the index, player type,
          // playlist id, manager prefix, title and a pending load of the saved playlist, so
          // playback can start even if this screen is gone.
          case GROUP_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
             if (playlist != null) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                   // Each PendingIntent gets a fresh request code, so it does not replace another
                   // pending intent to the same service.
                   int requestCode = RequestCodes.next();
                   PendingIntent autoplayIntent = null;
                   Playlist queue = playlist;
                   String trackTitle = item.title;
                   Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
                                              null, this, AudioService.class);
                   intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemIndex);
                   intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", PLAYER_TYPE);
                   if (queue != null) {
                      intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", queue.id);
                   }
                   intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71331_PlaylistManager.getPrefix());
                   if (trackTitle != null && !trackTitle.isEmpty()) {
                      intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", trackTitle);
                   }
                   // This nested pending intent lets the service reload the saved json playlist
                   // before it plays the index.
                   Intent playlistIntent = Radio71331_PlaylistManager.createLoadIntent(this, "Radio71331_playlist.json");
                   intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                   autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                   if (autoplayIntent != null) {
                      if (audioCacheService == null) {
                         Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                                 null, getApplicationContext(), AudioCacheService.class);
                         downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
                         downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                         downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", autoplayIntent);
                         startService(downloadIntent);
                      } else {
                         // The bound path hands the same autoplay intent to the cache service
                         // directly.
                         audioCacheService.download(item.uri, false, true, autoplayIntent);
                      }
                      getEventName();
                      getActivityTitleForAnalytics();
                      Analytics.trackEvent("Radio", "Play", "Radio71331");
                   } else {
                      Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                   Toast.LENGTH_LONG).show();
                   }
                }
             }
             break;
          // Deletion works with or without a bound cache service, falling back to a DELETE intent.
          case GROUP_CONTEXT_MENU_DELETE_DOWNLOAD:
             if (playlist != null) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                   if (audioCacheService == null) {
                      Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                                 null, getApplicationContext(), AudioCacheService.class);
                      intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
                      startService(intent);
                   } else {
                      audioCacheService.deleteFile(item.uri);
                   }
                }
             }
             break;
          // Cancelling needs the bound cache service; without it the entry does nothing.
          case GROUP_CONTEXT_MENU_CANCEL_DOWNLOAD:
              if (playlist != null && audioCacheService != null) {
                 AudioItem item = playlist.getItem(itemIndex);
                 if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                 }
              }
              break;
          // On the active list's current row, playback is stopped and the stored progress reset to
          // 0; on any other row, only the progress is reset, and only while the cache service is
          // bound. The rows are redrawn when either happened.
          case GROUP_CONTEXT_MENU_CLEAR_PROGRESS:
             boolean changed = false;
             if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) &&
                       playlist.isCurrentIndex(itemIndex)) {
                   audioService.playerType = PLAYER_TYPE;
                   audioService.setAutoStart(false);
                   audioService.stopPlayback();
                   if (audioCacheService != null) {
                      audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                   }
                   changed = true;
                } else if (audioCacheService != null) {
                   // Without a bound cache service, a non-current row is left unchanged.
                   audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                   changed = true;
                }
                if (changed) {
                   RecyclerView.Adapter adapter = trackList.getAdapter();
                   if (adapter != null) {
                      adapter.notifyDataSetChanged();
                   }
                }
             }
             break;
          default:
             return super.onContextItemSelected(menuItem);
          }
          return true;
       }
       return super.onContextItemSelected(menuItem);
    }

   /**
    * Reloads the content ad into the same layout whenever the base class signals a delayed ad
    * load.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Keeps the share item as an always-visible action with its icon, or removes it. The refresh
    * item is kept only while it is needed, and its progress starts at once if it was requested
    * before the menu existed.
    */
   @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if (shareMenuVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         // Picks up a showRefreshAction call that came while refreshMenuItem was still null.
         if (startProgressWhenReady) {
            showRefreshAction();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
  }

   /**
    * Stops the info fetch and the blinker and drops the service reference before the base class
    * tears down.
    */
   @Override
   public void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      if (titleBlinker != null) {
         titleBlinker.stop();
      }
      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handles refresh, share, stop, and the shuffle and repeat choices. The current-track item only
    * shows a toast saying there is no current track.
    */
   @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
         toast.show();
         handled = true;
         break;
      case R.id.refresh:
         // Saving the position first lets setupTrackList scroll back to it after the expansion
         // result arrives.
         saveListPosition();
         refreshPlaylist();
         getEventName();
         getActivityTitleForAnalytics();
         Analytics.trackEvent("Radio", "Refresh", "Radio71331");
         String screenValue = null;
         Analytics.trackEvent("Radio", "Refresh", screenValue);
         handled = true;
         break;
      // Builds the share text from the service's now-playing text when it has a track, adding the
      // URI of a remote track, or else from the list's current item. Example: now-playing "Song"
      // on a remote track at U gives the listening_to text for Song, a space and U.
      case R.id.share:
         String text = "";
         if (audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 &&
                   !nowPlaying.equals(getString(R.string.no_track))) {
               text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem track = audioService.getCurrentItem();
            if (track != null && track.isRemote()) {
               if (text.length() > 0) {
                  text += " ";
               }
               text += track.uri;
            }
         } else {
            if (playlist != null) {
               if (playlist.getCurrentIndex() != -1) {
                  text = describeNowPlaying(playlist.getCurrentItem());
               }
            }
         }
         // With nothing to describe, the text names the app instead, so the share sheet is never
         // sent empty text.
         if (text.length() == 0) {
            text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
         }

         Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
         startActivity(shareIntent);
         handled = true;
         break;
      case R.id.stop:
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(),
                                       null, this, audioService.getClass());
            startService(intent);
         }
         handled = true;
         break;
      // The shuffle choices leave handled false, so super.onOptionsItemSelected is still called
      // for them.
      case R.id.shuffle_mode_off:
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;
      case R.id.shuffle_mode_on:
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;
      // The repeat choices count as handled only when a playlist exists.
      case R.id.repeat_mode_single:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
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
      default:
         break;
      }
      return (handled || super.onOptionsItemSelected(item));
  }

    /**
     * The list position is saved on every pause, so restoreListPosition has a recent value after
     * recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the progress dialog, starts the fetch that fits the item: a Shoutcast query for live
     * streams, asset metadata for bundled files, or a stream info task for any other URI; failures
     * toast and remove the dialog. For the info dialog, shows each section only when its text is
     * non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
       String url;
       super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_GET_TRACK_INFO:
           // Captured in a final local so that the listener reports for the item that was
           // requested, even if the field changes later.
           final AudioItem trackItem = trackInfoItem;
           if (trackItem != null) {
              if (trackItem.type.isLiveStream()) {
                 url = trackItem.uri;
                 // A stream whose URL equals lastBadHtml is not queried; empty info is shown at
                 // once.
                 if (isDifferentFromLastBad(url)) {
                    trackInfoItem = trackItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                           showTrackInfo(trackItem, info);
                        }
                    };
                    ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(listener);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[] { url });
                 } else {
                    showTrackInfo(trackItem, StreamInfo.empty());
                 }
              } else {
                 trackInfoItem = trackItem;
                 TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                           showTrackInfo(trackItem, info);
                        }
                    };
                 // Asset names are resolved relative to the playlist folder. Example: folder
                 // "radio" and uri "a.mp3" open "radio/a.mp3"; an empty folder uses the uri alone.
                 if (trackItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                       String fileName = trackItem.uri;
                       String folder = playlist != null ? playlist.folder : null;
                       if (folder != null && !"".equals(folder)) {
                          fileName = folder + "/" + fileName;
                       }
                       AssetFileDescriptor afd = getAssets().openFd(fileName);
                       assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                    } catch (IOException ex) {
                       // A missing asset clears the task and item, then toasts and removes the
                       // progress dialog on the UI thread.
                       ex.printStackTrace();
                       trackInfoTask = null;
                       trackInfoItem = null;
                       if (handler != null) {
                          handler.post(new Runnable() {
                             @Override
                             public void run() {
                                Toast toast = Toast.makeText(Radio71331.this,
                                                             R.string.unable_to_get_track_info_resource_not_found,
                                                             Toast.LENGTH_LONG);
                                toast.show();
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                String label = "Error (Asset)";
                                Analytics.trackEvent("Radio", "Show Track Info", label);
                             }
                          });
                       }
                    }
                 } else {
                    // Any other URI goes to the stream info task, which reports through the same
                    // listener.
                    StreamInfoTask fileInfoTask = new StreamInfoTask(listener);
                    trackInfoTask = fileInfoTask;
                    url = trackItem.uri;
                    fileInfoTask.execute(new String[] { url });
                 }
              }
           } else {
              // No item to query: the progress dialog is removed with an error toast.
              if (handler != null) {
                 handler.post(new Runnable() {
                    @Override
                    public void run() {
                       Toast toast = null;
                       toast = Toast.makeText(Radio71331.this,
                                              R.string.unable_to_get_track_info,
                                              Toast.LENGTH_LONG);
                       toast.show();
                       removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                 });
              }
              Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
           }
           break;
        case DIALOG_TRACK_INFO:
           // The view is filled only while showingTrackInfo is true, which showTrackInfo sets and
           // the OK button or cancel clears.
           if (showingTrackInfo) {
              if (trackInfoView != null) {
                 TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                 if (titleText != null) {
                    // An empty title shows the track_has_no_title string rather than a blank line.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                       titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                       titleText.setText(trackInfoTitle);
                    }
                 }
                 View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                 View artistLine = trackInfoView.findViewById(R.id.artist_line);
                 TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                 // The artist, album, year, Shoutcast and description sections each show their
                 // heading, divider and text only when that text is non-empty, and are otherwise
                 // removed from the layout with GONE.
                 if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                     if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                     }
                     if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                     }
                     if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                     }
                 } else {
                     if (artistHeading != null) {
                       artistHeading.setVisibility(View.GONE);
                     }
                     if (artistLine != null) {
                       artistLine.setVisibility(View.GONE);
                     }
                     if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                     }
                 }
                 View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                 View albumLine = trackInfoView.findViewById(R.id.album_line);
                 TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                 if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                       albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                       albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                       albumText.setText(trackInfoAlbum);
                       albumText.setVisibility(View.VISIBLE);
                    }
                 } else {
                    if (albumHeading != null) {
                       albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                       albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                       albumText.setVisibility(View.GONE);
                    }
                 }
                 View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                 View yearLine = trackInfoView.findViewById(R.id.year_line);
                 TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                 if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                       yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                       yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                       yearText.setText(trackInfoYear);
                       yearText.setVisibility(View.VISIBLE);
                    }
                 } else {
                    if (yearHeading != null) {
                       yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                       yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                       yearText.setVisibility(View.GONE);
                    }
                 }
                 View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                 View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                 TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                 if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                       shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                       shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                       shoutcastText.setText(trackInfoShoutcast);
                       shoutcastText.setVisibility(View.VISIBLE);
                    }
                 } else {
                    if (shoutcastHeading != null) {
                       shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                       shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                       shoutcastText.setVisibility(View.GONE);
                    }
                 }
                 View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                 View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                 TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                 if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                       descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                       descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                       descriptionText.setText(trackInfoDescription);
                       descriptionText.setVisibility(View.VISIBLE);
                       // The scroll offset is applied in a posted runnable because scrolling
                       // before layout would have no effect.
                       final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                       if (scrollView != null) {
                          scrollView.post(new Runnable()
                          {
                             @Override
                             public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                             }
                          });
                       }
                    }
                 } else {
                    if (descriptionHeading != null) {
                       descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                       descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                       descriptionText.setVisibility(View.GONE);
                    }
                 }
              }
           }
           break;
        default:
            break;
        }
    }

    /**
     * The request code names the sound kind set up in requestSetSound. An empty result array, as
     * on a cancelled request, does nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
       // If request is cancelled, the result arrays are empty.
       switch (requestCode) {
       case REQUEST_CODE_SET_RINGTONE:
          // The stored item index is used, since the result callback carries no index of its own.
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
             startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
          }
          break;
       case REQUEST_CODE_SET_NOTIFICATION:
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
             startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
       case REQUEST_CODE_SET_ALARM:
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
             startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
          }
          break;
       default:
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          break;
       }
       pendingTrackType = -1;
       pendingItemIndex = -1;
    }

    /**
     * When the list is expandable, it refreshes ads and reads the manager's last status: an
     * expanded list that was never saved is expanded again, and a saved one is reloaded with a
     * one-day max age. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
       super.onRestart();
       if (playlistExpandable) {
          AdManager.refresh();
          PlaylistStatus status = Radio71331_PlaylistManager.readStatus(this);
          if (status == PlaylistStatus.EXPANDED) {
             refreshPlaylist();
          } else if (status == PlaylistStatus.SAVED) {
             loadPlaylist(DateUtils.DAY_IN_MILLIS);
          }
       }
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
     * Marks that the activity is going through a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
       // This handles configuration change
       retainingInstance = true;
       return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog contents, refresh flags and the title text that onCreate restores. The
     * scroll offset is captured only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a fetch is running, so the restore path can tell that a request is
        // still open.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(EXTRA_GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(EXTRA_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                   trackInfoScrollY = view.getScrollY();
                   savedInstanceState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type preference, binds the audio service once and registers the three local
     * receivers, each only if it is not registered yet. A bind already requested but not yet
     * connected is not repeated.
     */
    @Override
    public void onStart() {
       super.onStart();
       playerType = PodcastPreferences.getPlayerType(this);
       // Bind and start the audio service
       if (!serviceBound) {
          if (!bindRequested) {
             bindRequested = true;
             // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
             // then finishes the setup.
             Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
             intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", PLAYER_TYPE);
             bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
          }
       }
       if (audioServiceReceiver == null) {
          IntentFilter audioFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
          audioFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
          audioFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
          audioFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
          audioFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");

          // The filters add the default category as well as the action names.
          audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
          audioServiceReceiver = new AudioServiceReceiver();
          if (audioServiceReceiver != null) {
             broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
          }
       }
       if (setRingtoneReceiver == null) {
          IntentFilter audioFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
          audioFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
          audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
          setRingtoneReceiver = new SetRingtoneReceiver();
          if (setRingtoneReceiver != null) {
             broadcastManager.registerReceiver(setRingtoneReceiver, audioFilter);
          }
       }
       if (playlistManagerReceiver == null) {
          IntentFilter audioFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71331.PlaylistManager.broadcast.PLAYLIST_LOADED");
          audioFilter.addAction("com.mivorio.dev396765.app385832.Radio71331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          audioFilter.addAction("com.mivorio.dev396765.app385832.Radio71331.PlaylistManager.broadcast.PLAYLIST_SAVED");
          audioFilter.addAction("com.mivorio.dev396765.app385832.Radio71331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          audioFilter.addAction("com.mivorio.dev396765.app385832.Radio71331.PlaylistManager.broadcast.ERROR");
          audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
          playlistManagerReceiver = new PlaylistManagerReceiver();
          if (playlistManagerReceiver != null) {
             broadcastManager.registerReceiver(playlistManagerReceiver, audioFilter);
          }
       }
       // Does nothing while audioService is still null, as on the first start; onServiceConnected
       // refreshes again after binding.
       updatePlaybackUi();
    }

    /**
     * Saves an expandable list when the manager is idle, cancels the cache sync, releases the bind
     * and the receivers, stops the progress chain on both views and drops the cached views, so the
     * next start looks them up again.
     */
    @Override
    public void onStop() {
       super.onStop();
       // Skipped while the manager is saving or expanding, so its own save is not overlapped.
       if (playlistExpandable) {
          if (!Radio71331_PlaylistManager.isSavingOrExpanding(this)) {
             savePlaylist();
          }
       }
       if (cacheSyncTask != null) {
          cacheSyncTask.cancel(true);
          cacheSyncTask = null;
       }
       // Both flags are reset, so the next onStart binds again.
       if (serviceBound || bindRequested) {
          unbindService(audioServiceConnection);
          serviceBound = false;
          bindRequested = false;
       }

       if (audioServiceReceiver != null) {
          broadcastManager.unregisterReceiver(audioServiceReceiver);
          audioServiceReceiver = null;
       }
       if (setRingtoneReceiver != null) {
          broadcastManager.unregisterReceiver(setRingtoneReceiver);
          setRingtoneReceiver = null;
       }
       if (playlistManagerReceiver != null) {
          broadcastManager.unregisterReceiver(playlistManagerReceiver);
          playlistManagerReceiver = null;
       }
       // The progress chain may be posted on either view, so callbacks are removed from both.
       if (timeCurrentView != null) {
          timeCurrentView.removeCallbacks(progressUpdater);
       }
       if (seekBar != null) {
          seekBar.removeCallbacks(progressUpdater);
       }
       trackTitleView = null;
       seekBar = null;
       // The refresh progress is collapsed so that it is not left running on a screen that is no
       // longer visible.
       hideRefreshAction();
   }

   /**
    * Places the current list in the manager's static slot before starting the SAVE request for
    * Radio71331_playlist.json.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71331.PlaylistManager.action.SAVE",
              null, this, Radio71331_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71331_playlist.json");
      Radio71331_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
    }

    /**
     * A primaryColor of -1 leaves the panel background as it is; controlColor goes to
     * applyToolbarTheme, where -1 again means use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int controlColor) {
       if (primaryColor != -1) {
          swatchColor = primaryColor;
          LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
          if (panel != null) {
             panel.setBackgroundColor(swatchColor);
          }
       }
       applyToolbarTheme(controlColor);
    }

   /**
    * Asks the shared checker with the key "material".
    */
   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   /**
    * Parent class names come from the activity_000_classes resource array.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * The empty body means the superclass's version is not called when the user leaves this screen.
    */
   @Override
   protected void onUserLeaveHint() {
   }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu starts it later.
     */
    private void showRefreshAction() {
       if (refreshMenuItem != null) {
          MenuItemCompat.expandActionView(refreshMenuItem);
          startProgressWhenReady = false;
       } else {
          startProgressWhenReady = true;
       }
    }

    /**
     * Clears the deferred flag as well, so a later onCreateOptionsMenu does not start the progress
     * again.
     */
    private void hideRefreshAction() {
       if (refreshMenuItem != null) {
          MenuItemCompat.collapseActionView(refreshMenuItem);
       }
       startProgressWhenReady = false;
    }

    /**
     * Creates the adapter once, with this activity in all three listener roles and the radio row
     * layout, and afterwards only swaps its playlist. It then restores the scroll position and may
     * play a pending track.
     */
    private void setupTrackList() {
       if (trackList == null) {
          return;
       }
       if (trackList.getAdapter() == null) {
          trackList.setAdapter(new TrackListAdapter(this, this, this, playlist,
                                             R.layout.audio_list_row_radio71331));
       } else {
          TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
          if (adapter != null) {
             adapter.setPlaylist(playlist);
          }
       }
       // Runs after each playlist change, so a refresh returns to the row saved before it.
       restoreListPosition();
       // Without a service, the pending index and flag are kept for onServiceConnected.
       if (playlist != null && audioService != null) {
          if (pendingTrackIndex >= 0) {
             boolean sameList = playlist.isSameAs(audioService.getPlaylist());
             // A pending track plays only when the service is stopped, or paused on another list,
             // so a paused session of this same list is not interrupted. Example: AutoPlayTrack 2
             // while paused on this list plays nothing and still resets the index to -1.
             if (audioService.isStopped()
                || (audioService.isPaused() && !sameList)) {
                playTrack(pendingTrackIndex);
             }
             pendingTrackIndex = -1;
          } else {
             // Returning here leaves playFirstPending unchanged, and it is false on this path
             // anyway.
             if (!playFirstPending) {
                return;
             }
             boolean sameList = playlist.isSameAs(audioService.getPlaylist());
             if (audioService.isStopped()
                 || (audioService.isPaused() && !sameList)) {
                 playTrack(0);
             }
          }
          playFirstPending = false;
       }
    }

    /**
     * Brings the cache records for each playlist item in line with the files on disk and with the
     * service's current playback, on a background thread; it returns whether any record changed.
     * owner is read without a null check, so it must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio71331 owner;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
               // wifiEnabled holds the result of NetworkState.isStorageReadable; a cached file
               // counts as present only while it is true.
               boolean wifiEnabled = NetworkState.isStorageReadable();
               boolean networkEnabled = NetworkState.isConnected();
               // With a service, download flags, queued downloads and playing states are
               // reconciled; without one, only the download flags are, in the loop further down.
               if (owner.audioService != null) {
                  boolean isActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                  // When this list is not the service's list, the empty item matches no row, so no
                  // row counts as current.
                  AudioItem currentItem = isActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                  int size = owner.playlist.size();
                  for (int i = 0 ; i < size && !isCancelled(); ++i) {
                      AudioItem item = owner.playlist.getItem(i);
                      if (item != null) {
                         String itemUrl = item.uri;
                         boolean isCurrentItem = item.isSameAs(currentItem);
                         // A record marked downloaded whose file is missing or unreadable is
                         // cleared; a record in the DOWNLOADED state without the flag gets the
                         // flag set when the file is present, and is reset to NONE otherwise.
                         if (owner.audioCacheService.isDownloaded(itemUrl)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUrl);
                            if (cacheItem.downloaded) {
                               if (!(wifiEnabled && owner.isCachedFilePresent(cacheItem.fileName))) {
                                  owner.audioCacheService.setDownloaded(itemUrl, false);
                                  changed = true;
                               }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                               if (wifiEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                  owner.audioCacheService.setDownloaded(itemUrl, true);
                               } else {
                                  owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                               }
                               changed = true;
                            }
                            // The state read here comes from the record fetched before the updates
                            // above.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded only with a network connection; a
                            // PLAYING or STREAMING record on a row that is not currently playing
                            // is moved to STOPPED.
                            if (networkEnabled && state == CacheItem.CacheState.QUEUED) {
                               if (item.isDownloadable() && !item.type.isLiveStream()) {
                                  owner.audioCacheService.downloadFile(item.uri);
                               }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isActive || !isCurrentItem)) {
                               owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                               changed = true;
                            }
                         }
                         // The current row of the active list takes its status from the service:
                         // STREAMING or PLAYING while playing, PAUSED while paused. In any other
                         // state it is skipped through continue.
                         if (isActive && isCurrentItem) {
                            CacheItem.CacheState state;
                            if (owner.audioService.isPlaying()) {
                               if (owner.audioService.isStreaming()) {
                                  state = CacheItem.CacheState.STREAMING;
                               } else {
                                  state = CacheItem.CacheState.PLAYING;
                               }
                            } else {
                               if (!owner.audioService.isPaused()) {
                                  continue;
                               }
                               state = CacheItem.CacheState.PAUSED;
                            }
                            owner.audioCacheService.setStatus(itemUrl, state);
                            changed = true;
                         }
                      }
                  }
               } else {
                  // Without a service only the download flags are reconciled; the continue
                  // statements skip records that need no change, so changed stays false for them.
                  int size = owner.playlist.size();
                  for (int i = 0 ; i < size && !isCancelled(); ++i) {
                     AudioItem item = owner.playlist.getItem(i);
                     if (item != null) {
                        String itemUrl = item.uri;
                        if (owner.audioCacheService.isDownloaded(itemUrl)) {
                           CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUrl);
                           if (cacheItem.downloaded) {
                              if (wifiEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                 continue;
                              }
                              owner.audioCacheService.setDownloaded(itemUrl, false);
                           } else {
                              if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                 continue;
                              }
                              if (wifiEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                 owner.audioCacheService.setDownloaded(itemUrl, true);
                              } else {
                                 owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                              }
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and some record changed.
         */
        @Override
        protected void onPostExecute(Object value) {
           Boolean changed = (Boolean) value;
           if (!isCancelled() && changed && owner.trackList != null) {
              RecyclerView.Adapter adapter = owner.trackList.getAdapter();
              if (adapter != null) {
                 adapter.notifyDataSetChanged();
              }
           }
        }
    }
}
