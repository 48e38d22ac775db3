/*
 * Runs a radio track list screen: a Playlist is built from resource arrays or loaded and expanded
 * through Radio71315_PlaylistManager, shown in a RecyclerView, and played by a bound AudioService
 * that receives play, pause, stop, next and previous as start-service intents. onStart binds the
 * service and registers three local receivers, and onStop undoes both, so service-driven updates
 * arrive only between those calls. Service broadcasts drive the title, time, seek bar, paused
 * blink and play/pause buttons, while manager broadcasts swap in new playlists and sync them with
 * the service. Context menu entries encode the action in the group id and the track index in the
 * item id.
 */
package com.mivorio.dev396765.app385832;

import android.Manifest.permission;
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
 * Acts as the click listener for the play, pause and stop buttons, and as the adapter's track
 * click and context menu listener; refreshPlaylistView passes this activity to TrackListAdapter
 * three times to fill those roles.
 */
public class Radio71315 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes the track info dialog
     * contents, the pending track item, the status title and the refresh flags under these names,
     * and onCreate reads them back when the activity is recreated.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_STATUS_MESSAGE = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Name of the private preferences file returned by getPlayerPreferences, which holds only the
     * shuffle and repeat modes; the list position, current track and player state go to the
     * activity's own getPreferences file instead.
     */
    private static final String SHARED_PREF_NAME = "com.mivorio.dev396765.app385832.AudioActivity";
    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog. The track info dialog
     * shows the collected metadata, and preparing the get-track-info progress dialog is what
     * starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Intent extras: the autoplay track index is read from the launch intent in onCreate, and the
     * track index extra goes on every play intent sent to the audio service.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev396765.app385832.extra.TRACK_INDEX";
    /**
     * Preference keys. The first three are written by saveListPosition, of which
     * restoreListPosition reads back only the list index; the two mode keys are written by
     * setShuffleMode and setRepeatMode.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * File the playlist manager loads from, saves to and expands into for this screen; the same
     * name also goes into the load PendingIntent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio71315_playlist.json";

    /**
     * Shared by every instance and created once in the static block; isParentReachable asks it
     * whether the parent activity can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker;

    private static boolean autoStartEnabled = true;

    static {
        parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Stays -1 until onCreate resolves it through AppUtils; the share fallbacks pass it to
     * AppUtils.getAppName.
     */
    int themeId = -1;
    /**
     * Background colour from the toolbar swatch, applied to the music controls bar in
     * onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * Content view of the track info dialog, replaced each time onCreateDialog builds that dialog;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheUpdateTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Whether the resource track list needs expanding through the playlist manager. When true, the
     * playlist is loaded asynchronously, saved on stop and reloaded on restart; when false,
     * onCreate builds it directly from resources.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Refresh action item kept by onCreateOptionsMenu only when refreshActionNeeded is set. While
     * it is null, startRefreshAnimation records the request in startProgressWhenReady instead of
     * animating.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the menu existed. onCreateOptionsMenu
     * starts the animation once the item is available, and the flag survives recreation through
     * the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean refreshActionNeeded;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Auto-play requests, each consumed at most once, by whichever of onServiceConnected and
     * refreshPlaylistView runs with both a playlist and a service. autoPlayTrack is -1 when no
     * specific track was asked for, and autoPlayPending means play from index 0.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so it can
     * still be saved, restored and compared with the no_track text.
     */
    private String statusText;
    private Playlist playlist;
    private boolean ringtoneEnabled = false;
    private SeekBar seekBar;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private int displayRotation = -1;
    /**
     * Main-thread handler created with the activity. showTrackInfo is called from the info task's
     * listener and the asset error path also runs outside the dialog code, so both post their
     * dialog changes through this handler.
     */
    private final Handler handler = new Handler();
    /**
     * Bound-service callbacks for AudioService. On connect, the service is taken from the binder,
     * the screen is refreshed, and this screen's playlist is reconciled with whatever the service
     * already holds before any pending auto-play starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName entry, final IBinder service) {
            // The cast requires the binder to be a ServiceBinder. serviceRef.get() supplies the
            // AudioService instance, and the calls that follow check audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs first so that the title, time text and button states match the service before
            // the playlist handover below.
            updateNowPlaying();

            // A service paused on this playlist makes the time text blink, the same signal the
            // Paused state broadcast gives.
            if (audioService != null &&
                    isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean equal = false;
                // An empty or missing service playlist is replaced with ours. When the service has
                // one with matching contents, this activity adopts the service's instance, so the
                // list sees the current index and playback state the service is using. A different
                // playlist is left in the service untouched.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    equal = playlist.isSameAs(currentPlaylist);
                    if (equal) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // A specific track from the launch intent takes priority over the generic pending
                // flag, which plays index 0. Unlike refreshPlaylistView, this path plays without
                // checking whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName entry) {
            serviceBound = false;
        }
    };
    /**
     * Cache service callbacks. On connect, the current cache file name is set and the
     * activity-specific cache file is handed over with requestMergeAndDelete; on disconnect, the
     * flag and pendingLoader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName entry, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio71315_cache.dat");
        }

        public void onServiceDisconnected(ComponentName entry) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Blink step for the paused state: each tick applies the current flag and then flips it.
     * Starting from false, the first tick hides the time, the second shows it, the third hides it
     * again, and so on.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Progress loop. It reads the service position, shows it on the seek bar and the time text,
     * and reposts itself 1000 ms later only while the service is playing, so it ends by itself
     * after a pause or stop. A position of -1 shows 0:00. onStop removes the loop from both views
     * it may be posted on.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar, only the time text is updated, and the loop is posted on
                    // the time view instead.
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private boolean cacheServiceBound;
    private int secondaryColor = -536870913;
    /**
     * Pending ringtone request: the target type (1 ringtone, 2 notification, 3 alarm, matching the
     * context menu groups) and the track index. Both stay set across the permission prompt or the
     * write-settings screen, and are reset to -1 once the request is resolved, declined or
     * cancelled.
     */
    private int pendingStorageRequest = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound is set by the connection callback, while bindRequested is set as soon as
     * bindService is called. Because of this, onStart does not bind twice before the callback
     * arrives, and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * One toast is kept so that showToast replaces the text of the previous toast rather than
     * creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Resolved accent colour used to tint the controls; applyToolbarColors overwrites it.
     */
    private int accentColor = -536870913;
    /**
     * Gates for the share action item and the share context menu entry.
     */
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Visibility the next blink tick will apply; see blinkTask.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Contents of the track info dialog. showTrackInfo writes them, onPrepareDialog reads them,
     * and they are carried across recreation through the instance-state bundle. showingTrackInfo
     * is cleared when the dialog is dismissed with OK or cancelled.
     */
    boolean showingTrackInfo;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;
    /**
     * A live stream whose URI equals this value skips the Shoutcast lookup and gets empty stream
     * info. The value is restored from the bundle and compared in isNewTrackHtml.
     */
    volatile String lastBadTrackHtml;
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched. It is saved as a parcelable so that, after recreation,
     * onCreate knows a fetch was in progress. showTrackInfo, the progress dialog's cancel handler
     * and onDestroy clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoLoader;
    private TrackInfoTask pendingLoader;
    private AudioCacheService cacheService;
    private AudioService audioService;


    /**
     * Builds the share text for an item: the title, then any of artist, album and year in
     * parentheses, then the URI for remote items, all wrapped in the listening_to string. For
     * title Song, artist A, no album and year 1999, the inner text is Song (A, 1999). A null item,
     * or one with neither title nor URI, yields an empty string so callers can use their own
     * fallback.
     */
    private String buildTrackLabel(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with a comma and space in the order artist, album, year, and
                // the parentheses appear only when at least one part is non-empty; album Best
                // alone gives Song (Best).
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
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
                // The title is non-empty in this branch, so a remote URI is always preceded by a
                // space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                message = title;
            } else {
                // Without a title, the raw URI is used on its own, with no parenthesised details.
                String streamUrl = item.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    message = item.uri;
                }
            }
        }
        // A non-empty result is passed through the listening_to format; with no title or URI the
        // result stays empty.
        if (message.length() > 0) {
            message = getString(R.string.listening_to, message);
        }
        return message;
    }

    /**
     * Sets a ringtone-type sound once WRITE_EXTERNAL_STORAGE is held. The type and index are
     * stored first so the rationale dialog and onRequestPermissionsResult can finish the job
     * later. The permission request uses the type itself as the request code, which is how
     * onRequestPermissionsResult tells ringtone, notification and alarm apart.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingStorageRequest = type;
        pendingRingtoneType = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Types 1, 2 and 3 map to the ringtone, notification and alarm RingtoneManager types.
            // Any other type sets nothing, and the pending values are cleared either way.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingStorageRequest = -1;
            pendingRingtoneType = -1;
        } else {
            // When the platform asks for a rationale, the user confirms first. OK requests the
            // permission with the stored type as the request code; Cancel, any other button, or
            // dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio71315.this,
                                                new String[]{permission.WRITE_EXTERNAL_STORAGE},
                                                pendingStorageRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingStorageRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingStorageRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the permission is requested directly, again with the
                // type as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }

    }

    /**
     * Asks the user to allow system setting changes before a ringtone can be set. OK opens the
     * manage-write-settings screen for this package with request code 50. onActivityResult checks
     * that code and retries through setRingtoneWithPermission with the stored type and index.
     * Declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingStorageRequest = type;
        pendingRingtoneType = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingStorageRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingStorageRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Shows an OK/Cancel dialog whose two buttons share one click listener, so the listener must
     * switch on the button id. Cancelling with back or an outside touch goes to the separate
     * cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types chosen in setRingtoneWithPermission. A grant
        // sets the sound for the stored track index; a denial, or an empty result array from a
        // cancelled request, does nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after every result, including codes passed to the
        // superclass.
        pendingStorageRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the argument as
     * the maximum age in milliseconds. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver start an
     * expansion. onCreate passes one day, or 0 while track info is shown or being fetched;
     * onRestart passes one day.
     */
    private void loadPlaylistWithMaxAge(long minExpandedDate) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev396765.app385832.Radio71315.PlaylistManager.action.LOAD", null, this,
                Radio71315_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", minExpandedDate);
        startService(loadIntent);
    }

    /**
     * Completion path of every metadata fetch. The loader and pending item are cleared at once, so
     * a later save no longer records a fetch in progress. The dialog work is posted to the main
     * handler, where the progress dialog is removed, the text fields are filled and the track info
     * dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String metaData;
                    // With real stream info, the song title follows the item title after a blank
                    // line: Station and Tune give Station, an empty line, then Tune. The details
                    // become five lines: online or offline (a non-zero status means online),
                    // current and unique listeners, peak listeners, maximum listeners, and
                    // bitrate.
                    if (info != null && info != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            metaData = item.title + separator + separator + info.getSongTitle();
                        } else {
                            metaData = item.title;
                        }
                        trackInfoTitle = metaData;
                        metaData = getString(
                                info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator +
                                getString(
                                        R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                separator +
                                getString(
                                        R.string.metadata_peak_listeners, info.peakListeners) +
                                separator +
                                getString(
                                        R.string.metadata_max_listeners, info.maxListeners) +
                                separator +
                                getString(
                                        R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // No stream info: the title only, with an empty details text, which makes
                        // onPrepareDialog hide that section.
                        trackInfoTitle = item.title;
                        metaData = "";
                    }
                    trackInfoShoutcast = metaData;
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // rows. The description comes from the item, and the scroll offset starts at
                    // the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The event label records whether the URI differed from lastBadTrackHtml.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A background of -1 leaves the controls colour unchanged. The accent colour, -1 included,
     * goes to applyToolbarColors, which treats -1 as a request to take the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlBar = ((LinearLayout) findViewById(R.id.music_controls));
            if (controlBar != null) {
                controlBar.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * Applies a shuffle mode in three places: the local playlist, the service's playlist when
     * bound, and the player preferences that getPlaylistMode reads first. commit writes
     * synchronously, so the next toggle in onClick sees the new value. A null or empty message,
     * which the options menu passes, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String onMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences radioPrefs = getPlayerPreferences();
        if (radioPrefs != null) {
            SharedPreferences.Editor edit = radioPrefs.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                edit.commit();
            }
        }
        if (onMessage != null && onMessage.length() > 0) {
            showToast(onMessage);
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the preferences. The repeat
     * toggle in onClick reads playlist.repeatMode, so without a playlist it always starts from
     * OFF, and playlists built or received by this class are set to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String onMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences radioPrefs = getPlayerPreferences();
        if (radioPrefs != null) {
            SharedPreferences.Editor edit = radioPrefs.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }
        if (onMessage != null && onMessage.length() > 0) {
            showToast(onMessage);
        }
    }

    /**
     * The pause button shows only while playing and while the service holds this playlist; in
     * every other case the play button shows. Each button is looked up again whenever its cached
     * reference is null.
     */
    private void updateControlVisibility(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only for a non-null string that differs from lastBadTrackHtml. A null URI therefore
     * counts as not new and takes the empty-info path.
     */
    private boolean isNewTrackHtml(String html) {
        return html != null && !html.equals(lastBadTrackHtml);
    }

    /**
     * Null and empty messages are ignored; one Toast is created on first use and reused
     * afterwards.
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
     * Resolves the accent colour and tints the controls. A value of -1 means take the primary
     * colour of the toolbar theme; if no toolbar theme attribute exists, the previously stored
     * accent stays. secondaryColor is then derived from the accent through the theme, or equals
     * the accent when there is no toolbar theme.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                accentColor = ThemeUtils.getPrimaryColor(themedContext);
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        secondaryColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(themedContext, this.accentColor);
        }
        // The parameter is reset to the field so that the tints below use the resolved accent,
        // even when the theme lookup above did not run.
        accentColor = this.accentColor;
        // Play, pause, stop and the title and time texts are all tinted with the accent colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index with an item, a
     * non-live item, and, for the ringtone type, a phone radio. Each failure shows a long toast
     * naming the problem. On success, SetRingtoneService receives the item, the playlist folder
     * and the type, and answers with RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        boolean telephonyNotAvailable = !isTelephonyAvailable();
                        if (telephonyNotAvailable && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
                            ).show();
                            return;
                        }
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    } else {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager constants, which are the only values callers in this
                        // class pass.
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view on first use; if no such view exists, the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Plays a track through the service. The index moves the local cursor, and the item is looked
     * up through the adapter, so nothing is sent without an adapter, an item or a service. The
     * playlist is handed to the service, a play intent carries the index, and trackTitleView is
     * cleared so updateNowPlaying fetches the new title. When the activity is not yet bound, the
     * same intent is used to bind, and the connection callback refreshes the screen.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(serviceIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so the value still gets saved.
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
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resIndex;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resIndex = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resIndex = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resIndex = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resIndex);
    }

    /**
     * Always returns radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71315_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Starts a fresh expansion from the resource arrays. An empty playlist shell named for this
     * screen, with shuffle from preferences, repeat OFF and this class as owner, is registered as
     * the manager's current playlist. The EXPAND intent then carries the resource ids of the four
     * track arrays, the file name and a save-after-expanding flag. The refresh animation runs
     * until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status does.
     */
    private void startPlaylistExpand() {
        Intent loadIntent = new Intent(
                "com.mivorio.dev396765.app385832.Radio71315.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio71315_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.name = "Radio71315/radio_playlist_62";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        playlistBuilder.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.repeatMode = repeatMode;
        String className = getClass().getName();
        playlistBuilder.ownerClassName = className;
        Playlist firstPendingPlaylist = playlistBuilder.build();
        Radio71315_PlaylistManager.setCurrentPlaylist(firstPendingPlaylist);
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71315_track_files);
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71315_track_titles);
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71315_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71315_track_types);
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and afterwards only
     * swapping its playlist, then restores the saved scroll position. When a playlist and a
     * service both exist, it also settles any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            TrackListAdapter trackListAdapter = new TrackListAdapter(
                    Radio71315.this, Radio71315.this, Radio71315.this, playlist,
                    R.layout.audio_list_row_radio71315);
            recyclerView.setAdapter(trackListAdapter);
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto-play starts only if the service is stopped, or paused on a different playlist. A
        // service that is playing anything, or paused on this same playlist, is left alone. The
        // request is still consumed: autoPlayTrack goes back to -1 and autoPlayPending to false.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistCurrent = playlist.isSameAs(audioService.getPlaylist());
                boolean shouldStartPlaying = audioService.isStopped();
                if (!shouldStartPlaying) {
                    if (audioService.isPaused()) {
                        if (!playlistCurrent) {
                            shouldStartPlaying = true;
                        }
                    }
                }

                if (shouldStartPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistCurrent = playlist.isSameAs(audioService.getPlaylist());
                boolean shouldStartPlaying = audioService.isStopped();
                if (!shouldStartPlaying) {
                    if (audioService.isPaused()) {
                        if (!playlistCurrent) {
                            shouldStartPlaying = true;
                        }
                    }
                }

                if (shouldStartPlaying) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode precedence: the stored preference name, then the local playlist's mode, then
     * the service's, then SEQUENTIAL. With nothing stored and neither a playlist nor a service,
     * the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getPlayerPreferences().getString(PREF_PLAYLIST_MODE, null);
        Playlist.ShuffleMode result = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Scrolls to the stored first-visible index, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible, together with
     * the playlist's playback state name and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(PREF_LIST_INDEX, position);
                    if (playlist != null) {
                        String playerState = playlist.playbackState.name();
                        edit.putString(PREF_PLAYER_STATE, playerState);
                        edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same as ours by isSameAs, whatever its playback
     * state; paused and stopped count too.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M, apps need no separate permission to write system settings, so the answer
     * is true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held and a request is pending, the
     * ringtone flow continues with the storage permission check; otherwise the pending request is
     * dropped. Every result is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingStorageRequest != -1 && pendingRingtoneType != -1) {
                        setRingtoneWithPermission(pendingStorageRequest, pendingRingtoneType);
                    }
                } else {
                    pendingStorageRequest = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * A missing TelephonyManager counts as available; only a reported phone type of NONE counts as
     * no telephony.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar clicks. Play hands the playlist to the service and plays its current
     * index, or index 0 without a playlist; pause and stop need only the service. Previous and
     * next go to the service when it holds this playlist; otherwise they move the local cursor and
     * redraw the list. Shuffle toggles the stored mode, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        int colorResource = R.id.play;

        if (id == colorResource) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, Radio71315.this,
                        audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(
                        "Radio", "Play", "Radio71315");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent newIntent = new Intent(
                        audioService.getPauseAction(), null, Radio71315.this,
                        audioService.getClass());
                startService(newIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, Radio71315.this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent prevIntent = new Intent(
                        audioService.getPreviousAction(), null, Radio71315.this,
                        audioService.getClass());
                startService(prevIntent);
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
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(), null, Radio71315.this,
                        audioService.getClass());
                startService(nextIntent);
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
            Playlist.ShuffleMode mode = getPlaylistMode();
            // The next mode is decided from getPlaylistMode, so a stored preference takes priority
            // over the playlist's own field.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the screen and decides how the playlist arrives. The controls stub is inflated, the
     * buttons and the list are wired, the saved dialog and refresh state is restored, and
     * auto-play is read from the launch intent. If the playlist manager is already busy, its
     * broadcast will bring the playlist; an expandable list is loaded from its file; otherwise the
     * playlist is built from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71315_activity_title);
        int buttonsId = R.id.music_controls;
        ViewStub controlsStub = (ViewStub) findViewById(buttonsId);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id of the inflated layout's root instead of replacing it.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsBar = controlsStub.inflate();
            if (controlsBar == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Precondition: the audio_main layout contains R.id.recycler, since the list is configured
        // here directly.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // true while the track info dialog is shown or being loaded
        boolean trackInfoRequested = false;
        if (savedInstanceState != null) {
            String sharedPrefName = STATE_SHOWING_TRACK_INFO;
            trackInfoRequested = savedInstanceState.getBoolean(sharedPrefName);
            showingTrackInfo = trackInfoRequested;
            sharedPrefName = STATE_LAST_BAD_7_HTML;
            lastBadTrackHtml = savedInstanceState.getString(sharedPrefName);
            sharedPrefName = STATE_GETTING_TRACK_INFO;
            // A saved pending item means a metadata fetch was in progress. trackInfoRequested then
            // becomes true, which makes the load below ask for a maximum age of 0.
            pendingTrackItem = savedInstanceState.getParcelable(sharedPrefName);
            if (pendingTrackItem != null) {
                trackInfoRequested = true;
            }
            sharedPrefName = STATE_TRACK_INFO_TITLE;
            trackInfoTitle = savedInstanceState.getString(sharedPrefName);
            sharedPrefName = STATE_TRACK_INFO_ALBUM;
            trackInfoAlbum = savedInstanceState.getString(sharedPrefName);
            sharedPrefName = STATE_TRACK_INFO_ARTIST;
            trackInfoArtist = savedInstanceState.getString(sharedPrefName);
            sharedPrefName = STATE_TRACK_INFO_YEAR;
            trackInfoYear = savedInstanceState.getString(sharedPrefName);
            sharedPrefName = STATE_TRACK_INFO_SHOUTCAST;
            trackInfoShoutcast = savedInstanceState.getString(sharedPrefName);
            sharedPrefName = STATE_TRACK_INFO_DESCRIPTION;
            trackInfoDescription = savedInstanceState.getString(sharedPrefName);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

            sharedPrefName = STATE_STATUS_MESSAGE;
            statusText = savedInstanceState.getString(sharedPrefName);
            // Re-applies the saved title so the title view shows it before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            sharedPrefName = STATE_START_PROGRESS_WHEN_ACTION_READY;
            startProgressWhenReady = savedInstanceState.getBoolean(sharedPrefName);
            sharedPrefName = STATE_NEED_REFRESH_ACTION;
            refreshActionNeeded = savedInstanceState.getBoolean(sharedPrefName);
            sharedPrefName = STATE_PLAYLIST_IS_EXPANDABLE;
            playlistExpandable = savedInstanceState.getBoolean(sharedPrefName);
        }

        Intent thisIntent = getIntent();
        if (thisIntent != null) {
            // Auto-play is honoured only on a fresh start; after recreation the saved state takes
            // over, and the same track is not replayed.
            autoPlayTrack = savedInstanceState == null ? thisIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) : -1;
            thisIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // The generic pending flag starts false here.
        autoPlayPending = false;

        // While the manager is loading or expanding, no new request is sent, because the running
        // one will broadcast its result. On a fresh start, expandability is still computed so the
        // refresh action is offered, and a running expansion shows the refresh animation.
        boolean isExpanding = Radio71315_PlaylistManager.isLoadingOrExpanding(this);
        if (isExpanding) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio71315_track_types,
                        R.array.Radio71315_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            boolean expanding = Radio71315_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio71315_track_types,
                    R.array.Radio71315_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // A saved playlist up to one day old is accepted; 0 is passed instead while track
                // info is shown or being fetched.
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // shuffle from preferences and repeat OFF, and shown immediately.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio71315/radio_playlist_62";
                playlistBuilder = playlistBuilder.fromResources(
                        this,
                        R.array.Radio71315_track_files,
                        R.array.Radio71315_track_titles,
                        R.array.Radio71315_track_descriptions,
                        R.array.Radio71315_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                playlistBuilder.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.repeatMode = repeatMode;
                String className = getClass().getName();
                playlistBuilder.ownerClassName = className;
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is kept in displayRotation.
            displayRotation = display.getRotation();
        }
        // Passing -1 makes applyToolbarColors take the theme's toolbar colour until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two dialogs. The track info dialog inflates a fresh content view, and OK or
     * cancel clears showingTrackInfo so a later save no longer reopens it. The progress dialog's
     * cancel, when a fetch is running, stops it and removes the dialog, so the next showDialog
     * builds and prepares a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        String message;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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

    /**
     * The share item becomes an always-visible action with its icon when enabled, and is removed
     * otherwise. The refresh item is kept only when refreshActionNeeded is set, and an animation
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareIconEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        // Finishes through the superclass's three-argument overload with the same inflater and
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels a running fetch, forgets the pending item, stops the blink timer and drops the
     * service reference before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds a track's context menu. The group id of each entry names the action and the item id
     * carries the track index, the pair that onContextItemSelected decodes: 6 info, 1 ringtone, 2
     * notification sound, 3 alarm, 4 share. Nothing is added for an invalid index, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isTelephonyAvailable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches context menu choices by group id, using the item id as the track index. An item
     * id of -1, or an unknown group, goes to the superclass. Every handled group returns true,
     * even when its feature flag turned the action off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        String playerEvent = "Play";
        Intent intent = null;
        switch (menuItem.getGroupId()) {
            case 1:
                // Ringtone-type actions first need permission to write system settings. With it,
                // the storage check follows; without it, the settings screen is requested.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String message = buildTrackLabel(selectedItem);
                            // An item that yields no label falls back to listening_to with the app
                            // name.
                            if (message.length() == 0) {
                                int defaultMessageId = R.string.listening_to;
                                String appName = AppUtils.getAppName(this, themeId);
                                message = getString(defaultMessageId, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // The fetch itself starts in onPrepareDialog for the progress dialog,
                        // which reads pendingTrackItem.
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Download-and-play. Two PendingIntents are prepared: one that loads this playlist
            // file, and one that plays this index with that load intent attached. The download
            // then starts with the play intent as its autoplay target. Live streams and items that
            // are not downloadable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each of the two PendingIntents gets its own request code from
                        // RequestCodes.next.
                        int nextRequestCode = RequestCodes.next();
                        Playlist nextPlaylist = playlist;
                        String nextTitle = selectedItem.title;
                        Intent nextIntent = new Intent(
                                "com.mivorio.dev396765.app385832.audio.action.PLAY", null, Radio71315.this,
                                AudioService.class);
                        nextIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        nextIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (nextPlaylist != null) {
                            nextIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", nextPlaylist.id);
                        }
                        String addPrefix = Radio71315_PlaylistManager.getActionPrefix();
                        nextIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", addPrefix);
                        if (nextTitle != null && !nextTitle.isEmpty()) {
                            nextIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", nextTitle);
                        }
                        Intent loadIntent = Radio71315_PlaylistManager.createLoadIntent(Radio71315.this, PLAYLIST_FILENAME);
                        int intentRequestCode = RequestCodes.next();
                        PendingIntent pendingIntent = PendingIntent.getService(
                                Radio71315.this, intentRequestCode, loadIntent, 0);
                        nextIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                        PendingIntent pendingNext = PendingIntent.getService(
                                Radio71315.this, nextRequestCode, nextIntent, 0);
                        if (pendingNext != null) {
                            String fileUrl;
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action is sent to AudioCacheService with autoplay set and the play
                            // PendingIntent attached.
                            if (cacheService != null) {
                                fileUrl = selectedItem.uri;
                                cacheService.download(fileUrl, false, true, pendingNext);
                            } else {
                                intent = new Intent(
                                        "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                fileUrl = selectedItem.uri;
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", fileUrl);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingNext);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent(
                                    "Radio", playerEvent, "Radio71315");
                        } else {
                            Toast.makeText(
                                    Radio71315.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same choice between the bound service and an intent, with
            // autoplay false.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            String fileUrl = selectedItem.uri;
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", fileUrl);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            String fileUrl = selectedItem.uri;
                            cacheService.downloadFile(fileUrl);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it, nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        String fileUrl = selectedItem.uri;
                        cacheService.cancelDownload(fileUrl);
                    }
                }
                break;
            // Both groups play the chosen track and log a Play event.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(
                        "Radio", playerEvent, "Radio71315");
                break;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track.
            case 16: // pause track
                boolean performAction = false;
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(currentPlaylist) &&
                            playlist.isCurrentIndex(position)) {
                        performAction = true;
                    }
                }
                if (performAction) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(
                            audioService.getPauseAction(), null, Radio71315.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop playing
                performAction = false;
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(currentPlaylist) &&
                            playlist.isCurrentIndex(position)) {
                        performAction = true;
                    }
                }
                if (performAction) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(
                            audioService.getStopAction(), null, Radio71315.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets a track's stored progress to 0. If the track is current in the service's
            // playlist, playback is stopped first; any other track is reset only when the cache
            // service is bound. The list redraws when playback was stopped or the progress was
            // reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean cachePositionUpdated = false;
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(currentPlaylist) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        cachePositionUpdated = true;
                    } else {
                        if (cacheService != null) {
                            String folderId = playlist.getUri(position);
                            cachePositionUpdated = true;
                            cacheService.setProgress(folderId, 0);
                        }
                    }
                    if (cachePositionUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound service or a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            String fileUrl = selectedItem.uri;
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", fileUrl);
                            startService(intent);
                        } else {
                            String fileUrl = selectedItem.uri;
                            cacheService.deleteFile(fileUrl);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and starts an expansion. Share
     * builds a message from what the service is playing, or from the playlist's current item,
     * falling back to the app name. The repeat items need a playlist. The shuffle items leave
     * dealtWith false, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean dealtWith = false;
        Playlist.ShuffleMode mode;
        String shareSubject = "";
        int defaultMessageId;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(
                        "Radio", "Refresh", "Radio71315");
                Analytics.trackEvent("Radio", "Refresh", null);
                dealtWith = true;
                break;
            case R.id.share:
                String message;
                if (audioService != null && audioService.hasTrack()) {
                    String itemTitle = audioService.getNowPlayingText();

                    // The service's now-playing text is used unless it is empty or the no_track
                    // placeholder. A remote current item adds its URI after a space, so text T and
                    // URI U give listening_to(T), a space, then U.
                    if (itemTitle != null && itemTitle.length() > 0 &&
                            !itemTitle.equals(getString(R.string.no_track))) {
                        shareSubject = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareSubject.length() > 0) {
                            shareSubject += " ";
                        }
                        shareSubject += currentItem.uri;
                    }
                    message = shareSubject;
                } else {
                    // Without a service track, the playlist's current item is labelled, when there
                    // is one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareSubject = buildTrackLabel(playlist.getCurrentItem());
                    }
                    message = shareSubject;
                }
                if (message.length() == 0) {
                    defaultMessageId = R.string.listening_to;
                    String appName = AppUtils.getAppName(this, themeId);
                    message = getString(defaultMessageId, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                dealtWith = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                dealtWith = true;
                break;
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                // no action for this
                dealtWith = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    dealtWith = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    dealtWith = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    dealtWith = true;
                }
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            default:
                break;
        }
        if (!dealtWith) {
            dealtWith = super.onOptionsItemSelected(item);
        }
        return dealtWith;
    }

    /**
     * The scroll position, playback state and current index are saved each time the activity
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs just before they show. For track info, each section (artist, album, year,
     * stream details, description) shows its heading, line and text views only when its text is
     * non-empty, and the title falls back to track_has_no_title. For the progress dialog, it
     * starts the metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View artistHeadingView;
        View artistLineView;
        View artistTextView;
        View albumHeadingView;
        String albumText;
        View albumLineView;
        View albumTextView;
        View yearHeadingView;
        String yearText;
        View yearLineView;
        View yearTextView;
        View shoutcastHeadingView;
        String shoutcastTextValue;
        View shoutcastLineView;
        View shoutcastTextView;
        View descriptionHeadingView;
        String descriptionText;
        View descriptionLineView;
        View descriptionTextView;
        String dialogTitle;
        int titleTextViewId;
        View titleTextView;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs only while the dialog is meant to be visible and its view exists; otherwise
                // the old contents stay.
                if (showingTrackInfo && trackInfoView != null) {
                    titleTextViewId = R.id.title_text;
                    titleTextView = trackInfoView.findViewById(titleTextViewId);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            dialogTitle = trackInfoTitle;
                        } else {
                            dialogTitle = getString(R.string.track_has_no_title);
                        }
                        TextView tv = (TextView) titleTextView;
                        tv.setText(dialogTitle);
                    }

                    artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            TextView tv = (TextView) artistTextView;
                            tv.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    albumLineView = trackInfoView.findViewById(R.id.album_line);
                    albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            TextView tv = (TextView) albumTextView;
                            albumText = trackInfoAlbum;
                            tv.setText(albumText);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    yearLineView = trackInfoView.findViewById(R.id.year_line);
                    yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            TextView tv = (TextView) yearTextView;
                            yearText = trackInfoYear;
                            tv.setText(yearText);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            TextView tv = (TextView) shoutcastTextView;
                            shoutcastTextValue = trackInfoShoutcast;
                            tv.setText(shoutcastTextValue);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            TextView tv = (TextView) descriptionTextView;
                            descriptionText = trackInfoDescription;
                            tv.setText(descriptionText);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description is laid
                                // out, restoring the offset saved by onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams use ShoutcastInfoTask unless their URI matches lastBadTrackHtml.
                    // Other items read an asset descriptor or use StreamInfoTask, and every path
                    // ends in showTrackInfo.
                    if (item.type.isLiveStream()) {
                        String trackUrl = item.uri;
                        boolean newTrackHtml = isNewTrackHtml(trackUrl);
                        if (newTrackHtml) {
                            pendingTrackItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            // The URI is the task's only argument, and keeping the task in
                            // trackInfoLoader lets the progress dialog's cancel stop it.
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
                            trackInfoLoader = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        boolean isAsset = item.isAsset();
                        if (isAsset) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoLoader = assetTask;
                            try {
                                String filename = item.uri;
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder radio with URI a.mp3 opens radio/a.mp3.
                                String dirName = playlist != null ? playlist.folder : null;
                                if (dirName != null && !"".equals(dirName)) {
                                    filename = dirName + "/" + filename;
                                }
                                AssetFileDescriptor assetDescr = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{assetDescr});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            int errorMessageId = R.string.error_unable_to_get_track_info;
                                            Toast toast = Toast.makeText(
                                                    Radio71315.this,
                                                    errorMessageId,
                                                    Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoLoader = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * After returning from the background, an expandable list is refreshed. An EXPANDED status
     * starts another expansion, a SAVED status reloads the file accepting data up to one day old,
     * and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71315_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog and refresh state that onCreate reads back. The scroll offset is taken
     * from the live dialog only while it is showing; otherwise no offset is written, and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadTrackHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo &&
                trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_MESSAGE, statusText);
    }

    /**
     * Binds the audio service unless a binding is already in place or pending, registers the three
     * local receivers (each only if not already present), and refreshes the now-playing area;
     * onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent execIntent = new Intent(
                    "com.mivorio.dev396765.app385832.audio.action.START", null, this,
                    AudioService.class);
            execIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            // The bind intent uses the START action with player type 3, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            bindService(execIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Receivers go through LocalBroadcastManager, so only broadcasts sent locally
                // within this process reach them.
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter loadIntentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app385832.Radio71315.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadIntentFilter.addAction("com.mivorio.dev396765.app385832.Radio71315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            loadIntentFilter.addAction("com.mivorio.dev396765.app385832.Radio71315.PlaylistManager.broadcast.PLAYLIST_SAVED");
            loadIntentFilter.addAction("com.mivorio.dev396765.app385832.Radio71315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            loadIntentFilter.addAction("com.mivorio.dev396765.app385832.Radio71315.PlaylistManager.broadcast.ERROR");
            loadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, loadIntentFilter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The cache task is cancelled, the service is unbound when bound or requested, and
     * the receivers are unregistered. The progress loop is removed from both views it may be
     * posted on, the cached title and seek bar views are dropped, and the refresh animation stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio71315_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Clearing the title view makes the next updateNowPlaying fetch the title again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Reachability is delegated to the shared checker with the string material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Publishes the playlist to the manager's static current-playlist slot before asking it to
     * save, since the SAVE intent carries only the file name. The resulting PLAYLIST_SAVED
     * broadcast is ignored.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev396765.app385832.Radio71315.PlaylistManager.action.SAVE", null, this,
                Radio71315_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio71315_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Carries the service's current track position and state over to a freshly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Runs only when both a service and a new playlist exist. If the service has no playlist,
        // the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from the playlist field, which callers have
                // already set to newPlaylist, the new list must have the same contents; otherwise
                // the method returns and the service keeps its own list. The service's current
                // track is then located: the old index if its item is still the service's current
                // item, or else a search of the new list by item and then by URI. A valid index
                // becomes the new current index.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = oldPlaylist.getCurrentIndex();
                    if (playlistIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            playlistIndex = newPlaylist.indexOf(trackItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The service's playback state is copied whenever the service had a playlist,
                // including the matching case that skips the index search.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        String playerEvent = "Play";
        Analytics.trackEvent(
                "Radio", playerEvent, "Radio71315");
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it remembers the
     * request so onCreateOptionsMenu can start the animation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, time and buttons, but only while the service holds this playlist. The
     * title is fetched only when trackTitleView is null, as after playTrack or onStop, so later
     * title changes come through NOW_PLAYING_TEXT_CHANGED. While playing, the progress loop is
     * removed before being reposted, so repeated calls keep a single loop running.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistPlaying()) {
            String title;
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    title = TimeFormatter.format(currentPos);
                } else {
                    title = "0:00";
                }
                setTimeText(title);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        long delay = 1000L;
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, delay);
                    }
                }
            } else {
                title = "0:00";
                setTimeText(title);
            }
            boolean playing = audioService.isPlaying();
            updateControlVisibility(playing);
        }
    }

    /**
     * Reacts to the audio service's local broadcasts, ignoring all of them unless the service
     * holds this playlist. State changes update the seek bar, time, buttons, blink and title, then
     * redraw the list; position, now-playing text and error broadcasts each update single widgets.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistPlaying = isPlaylistPlaying();
            if (!playlistPlaying) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String extra = "com.mivorio.dev396765.app385832.extra.STATE";
                String stateStr = intent.getStringExtra(extra);
                extra = "com.mivorio.dev396765.app385832.extra.PLAYER_TYPE";
                intent.getIntExtra(extra, 0);
                // valueOf needs the STATE extra to be an exact PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        boolean visible = false;
                        updateControlVisibility(visible);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player clears a real title, but leaves a null or no_track
                        // title as it is.
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        visible = false;
                        updateControlVisibility(visible);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        visible = true;
                        updateControlVisibility(visible);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing shows the pause button with the service's title and a zeroed
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        visible = true;
                        updateControlVisibility(visible);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                String extra = "com.mivorio.dev396765.app385832.extra.SEEK_POSITION";
                int seekPos = intent.getIntExtra(extra, 0);
                if (seekBar != null) {
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked only when the service is
                // stopped and the current title is already a real one, so a stopped player does
                // not bring a title back; in every other case the text is shown.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else {
                    if (audioService == null ||
                            audioService.getState() != AudioService.PlaybackState.Stopped ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                    } else {
                        playingText = "";
                    }
                }
                setTrackTitle(playingText);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk for every playlist item on a
     * background thread. It returns true when any record changed, so onPostExecute can redraw the
     * list. With a service, it also starts queued downloads while connected, marks stale PLAYING
     * or STREAMING entries as STOPPED, and sets the current item's state from the player; without
     * one, only the file checks run. Cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio71315 activity;

        protected final void onCancelled() {
        }

        protected final Object doInBackground(Object[] args) {
            boolean hadChanges = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = NetworkState.isStorageReadable();
                boolean autoDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (currentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int max = activity.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String inputUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(inputUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(inputUrl);
                                // The record is marked downloaded, but the file is gone or storage
                                // is unreadable, so it is reset to not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean hasLocalFile = false;
                                    if (cacheEnabled && activity.cacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(fileName));
                                            hasLocalFile = file.exists();
                                        }
                                    }
                                    if (!hasLocalFile) {
                                        activity.cacheService.setDownloaded(inputUrl, false);
                                        hadChanges = true;
                                    }
                                } else {
                                    // The state says DOWNLOADED without the downloaded flag. The
                                    // flag is set when the file exists; otherwise the state
                                    // returns to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasLocalFile = false;
                                        if (cacheEnabled && activity.cacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getFilePath(fileName));
                                                hasLocalFile = file.exists();
                                            }
                                        }
                                        if (hasLocalFile) {
                                            activity.cacheService.setDownloaded(inputUrl, true);
                                        } else {
                                            activity.cacheService.setStatus(inputUrl, CacheItem.CacheState.NONE);
                                        }
                                        hadChanges = true;
                                    }

                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with a network connection,
                                // and only if they are downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // start download
                                    if (!item.isDownloadable() || item.type.isLiveStream()) {
                                    } else {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item of this playlist is stale and becomes STOPPED.
                                    if (!currentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(inputUrl, CacheItem.CacheState.STOPPED);
                                        hadChanges = true;
                                    }
                                }
                            }
                            // The current item's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other player states leave it
                            // unchanged.
                            if (currentPlaylist && isCurrentItem) {
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null) {
                                    activity.cacheService.setStatus(inputUrl, state);
                                    hadChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    int max = activity.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String inputUrl = item.uri;
                            if (activity.cacheService.isDownloaded(inputUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(inputUrl);
                                if (cacheItem.downloaded) {
                                    boolean hasLocalFile = false;
                                    if (cacheEnabled && activity.cacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(fileName));
                                            hasLocalFile = file.exists();
                                        }
                                    }
                                    // Consistent entries continue without counting as a change;
                                    // every other downloaded entry that reaches the end of the
                                    // loop body counts as one.
                                    if (hasLocalFile) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(inputUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean hasLocalFile = false;
                                    if (cacheEnabled && activity.cacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(fileName));
                                            hasLocalFile = file.exists();
                                        }
                                    }
                                    if (hasLocalFile) {
                                        activity.cacheService.setDownloaded(inputUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(inputUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                hadChanges = true;
                            }
                        }
                    }
                }
            }
            return hadChanges;
        }

        /**
         * Redraws only when the task was not cancelled, something changed, and the list still
         * exists.
         */
        protected final void onPostExecute(Object result) {
            boolean res = ((Boolean) result).booleanValue();
            if (!isCancelled() && res && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both swap in the manager's playlist
     * with repeat OFF and the stored shuffle mode, sync it with the service and redraw; LOADED
     * also saves it and refreshes the now-playing area, while EXPANDED stops the refresh
     * animation. NOT_LOADED starts an expansion, SAVED is ignored, and an ERROR with status
     * ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap. It is true when the service has no playlist, or holds
                // one equal to the old local playlist, so that the service follows the new one.
                boolean stillPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null ||
                            currentPlaylist.isSameAs(playlist)) {
                        stillPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio71315_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // stillPlaying can be true only when audioService was non-null above.
                    if (stillPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A service paused on this playlist restarts the blinking time, as happens
                    // after connecting.
                    if (audioService != null &&
                            isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev396765.app385832.Radio71315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev396765.app385832.Radio71315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean stillPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null ||
                            currentPlaylist.isSameAs(playlist)) {
                        stillPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio71315_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (stillPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when the manager had no playlist to give.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app385832.Radio71315.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf requires the STATUS extra to name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
