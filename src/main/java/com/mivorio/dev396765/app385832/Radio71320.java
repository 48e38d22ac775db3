/*
 * Drives the radio track list screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through TrackListAdapter, and controls playback through a bound AudioService, with an
 * AudioCacheService used when one is connected. The playlist comes either straight from resource
 * arrays in onCreate or from the Radio71320_PlaylistManager service, which answers LOAD, EXPAND
 * and SAVE requests with local broadcasts that PlaylistManagerReceiver handles.
 * AudioServiceReceiver turns playback broadcasts into button, title and time updates, while
 * progressUpdater and blinkHelper animate the time text. The playlist field is handed to the
 * service with setPlaylist, so both can see the same current index. onStart binds the player and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them.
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
 * Acts as the click listener for the play, pause and stop buttons and as the track list's click
 * and context-menu listener; refreshAdapter passes this object three times to the TrackListAdapter
 * constructor.
 */
public class Radio71320 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * A background pass that reconciles each playlist item's cache record with the files on disk
     * and with what AudioService reports as playing. It returns a Boolean that is true when any
     * record was changed, so onPostExecute can redraw the list. The activity field must be set
     * before execute(), because doInBackground dereferences it without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * The owning screen, whose playlist, services and recycler view the task reads from the
         * background thread and again in onPostExecute on the UI thread.
         */
        Radio71320 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Set by every setDownloaded or setStatus call below, so the list is redrawn only when
            // at least one record changed.
            boolean cacheStateChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                int i;
                // Gates every disk check below. When storage is not readable, a record flagged as
                // downloaded is cleared and a DOWNLOADED record is reset to NONE, as if its file
                // were gone.
                boolean cachingEnabled = NetworkState.isStorageReadable();
                // Queued items are handed to downloadFile only while this connectivity check was
                // true when the pass started.
                boolean mobileNetwork = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // When the shown playlist is not the service's, currentAudioItem becomes
                    // AudioItem.empty(), so no row counts as the current item in this pass.
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = playingCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The isCancelled check runs before each item, so the cancel(true) in onStop
                    // ends the pass between items rather than partway through one.
                    for (i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);
                            CacheItem.CacheState status;
                            // Only items for which the cache service's isDownloaded returns true
                            // have their record fetched and checked; other items reach only the
                            // play-state block below.
                            if (activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // A record flagged downloaded whose file can't be found is
                                    // unflagged, so the row stops offering the cached copy.
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        cacheStateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    cacheStateChanged = true;
                                }
                                // Takes the record's state as read from cacheItem. For the current
                                // item, the play-state block below replaces it with the service's
                                // live state.
                                status = cacheItem.state;
                                // A QUEUED record starts downloading only when connected and only
                                // for downloadable items that are not live streams; live streams
                                // have no finite file to store.
                                if (mobileNetwork && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrentPlaylist || !isCurrentAudioItem) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        cacheStateChanged = true;
                                    }
                                }
                            }
                            // For the current item, the record mirrors the service: playing and
                            // streaming gives STREAMING, playing from a file gives PLAYING, and
                            // paused gives PAUSED.
                            if (playingCurrentPlaylist && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Neither playing nor paused: the current item's record keeps
                                    // whatever state the steps above left, and the continue skips
                                    // the status write.
                                    continue;
                                }
                                activity.audioCacheService.setStatus(fromUri, status);
                                cacheStateChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService, only the disk reconciliation runs and no play
                    // state is written. The three setter branches mirror the ones above, and the
                    // continue statements skip items that need no change.
                    int size = activity.playlist.size();
                    for (i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                    } else {
                                        // The file is still present, so nothing changes for this
                                        // item.
                                        continue;
                                    }
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    // Neither flagged nor in DOWNLOADED state, so there is nothing
                                    // to reconcile.
                                    continue;
                                } else if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                cacheStateChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean is boxed to Boolean here and unboxed again in onPostExecute.
            return cacheStateChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheStateChanged = (Boolean) result;
            // Skips the redraw when the task was cancelled, when nothing changed, or when the list
            // view isn't built. notifyDataSetChanged redraws every row because the pass does not
            // record which positions changed.
            if (!isCancelled() && cacheStateChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts. It is registered in onStart
     * and removed in onStop, and onReceive only compares the action names without touching the
     * screen's state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. PLAYLIST_LOADED adopts and re-saves the manager's
     * playlist. PLAYLIST_NOT_LOADED starts an expansion from resources. PLAYLIST_EXPANDED adopts
     * the expanded playlist and hides the refresh spinner. An ERROR broadcast with status
     * ERROR_EXPANDING also hides the spinner, and PLAYLIST_SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist currentPlaylist;
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This local flag shares its name with the refreshAdapter() method called below.
                // It is true when the service has no playlist or is playing this screen's
                // playlist; only then is the service handed the new object.
                boolean refreshAdapter = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        refreshAdapter = true;
                    }
                }
                // Both modes are read before the playlist field is replaced. getPlaylistMode falls
                // back to the current playlist's shuffleMode when no preference is saved, so
                // reading it now takes the old playlist's value.
                Playlist.RepeatMode defaultRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode defaultShuffleMode = getPlaylistMode();
                // The manager keeps the loaded playlist in a static slot. When the slot is null,
                // the broadcast leaves the screen unchanged.
                currentPlaylist = Radio71320_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    // Runs before refreshAdapter, so the new playlist already carries the
                    // service's current index and playback state when the rows are bound.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Writes the playlist back right after loading, so the repeat and shuffle
                    // modes applied above are stored with it.
                    savePlaylist();
                    if (refreshAdapter) {
                        // audioService cannot be null here, because the flag is set only inside
                        // the audioService != null check.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    showsSeekBar();
                    showsTimeOnly();
                    updatePlaybackUi();
                    // Playing was already paused on this playlist, so the time text resumes
                    // blinking as it does after a Paused broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    usesAudioCache();
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so refreshPlaylist builds one by expanding the
                // resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean refreshAdapter = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        refreshAdapter = true;
                    }
                }
                Playlist.RepeatMode defaultRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode defaultShuffleMode = getPlaylistMode();
                currentPlaylist = Radio71320_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    // The same steps as PLAYLIST_LOADED, except that nothing is saved here;
                    // refreshPlaylist already asks the manager to save after expanding.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (refreshAdapter) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    usesAudioCache();
                }
                // Runs even when the manager's playlist is null, so the spinner started by
                // refreshPlaylist stops on every expansion result.
                hideRefreshAction();
            } else if (!"com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant of the enum. Only ERROR_EXPANDING has an effect.
                    switch (PlaylistStatus.valueOf(statusText)) {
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

    /**
     * On every broadcast it gets, calls usesAudioCache(), which returns a constant false and
     * changes no state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
        }
    }

    /**
     * Maps AudioService broadcasts onto the controls: playback state changes, position ticks,
     * now-playing text and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so this screen's controls reflect
            // only its own playlist's playback.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                // Reads the player type extra without keeping it.
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // While the next track prepares, the title shows the service's now-playing
                    // text, the pause button appears, and the time resets to 0:00 with blinking
                    // stopped.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // After a stop, the title is blanked unless it currently reads the no_track
                    // text. The play button returns, and the time resets to 0:00.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi restarts progressUpdater, which keeps the time moving once
                    // per second while playing.
                    case Playing:
                        showsSeekBar();
                        showsTimeOnly();
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    // Pausing keeps the last position on screen and makes it blink through
                    // blinkHelper.
                    case Paused:
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows show per-item play state, so every state change redraws the list. This
                // relies on recyclerView having been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing. seekBar is set only by
                // resetProgress, so without it the position is shown as text alone.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    showsTimeOnly();
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String trackTitle = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A non-empty text is blanked
                // when the service is stopped and the title already holds a real status. For
                // example, a stop followed by a late text broadcast keeps the title empty.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private static boolean firstLaunch = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    private int toolbarBackground;
    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string when a stop or a late now-playing text decides whether to blank the title.
     */
    private String statusText;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; a disconnect only
     * clears serviceBound. Every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, which ends its loop at the next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's text. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * These six strings feed the rows of the track info dialog (id 2). fillTrackInfo sets them,
     * and they are saved and restored with the instance state, so a dialog reopened after rotation
     * shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value in the saved state makes onCreate
     * treat a fetch as in progress, and it is cleared when the fetch finishes, fails or is
     * cancelled.
     */
    AudioItem trackInfoAudioItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBad7Html: a live stream's info is fetched again only for a uri that differs
     * from this value. It is written and read across threads and is saved and restored with the
     * instance state.
     */
    volatile String lastBad7Html;
    /**
     * True when the playlist comes through the playlist manager's expansion rather than straight
     * from the resource arrays. It decides whether onStop saves the playlist and whether onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the service and the playlist are ready. onCreate
     * sets it false, and refreshAdapter or onServiceConnected clear it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * applies it once the refresh item is found.
     */
    private boolean progressStartPending;
    /**
     * Keeps the refresh menu item in the options menu; when false, the item is removed.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers reset it, and
     * onCreate uses it to choose the playlist's maximum age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoTask serviceTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves it; it is used to look up the app name for share texts.
     */
    int themeId = -1;
    /**
     * A ringtone request waiting for a permission answer or for the settings screen. The code is
     * 1, 2 or 3 (ringtone, notification, alarm), the type field holds the playlist position, and
     * -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyToolbarColor, which runs in onCreate and in
     * onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    // Service
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart doesn't bind a second time before the
     * connection arrives. onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;

    /**
     * These flags gate the context menu entries and their handlers: ringtone, notification and
     * alarm are off and share is on. Each handler checks its flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * The visibility the next blink tick applies; each tick flips it.
     */
    private boolean timeBlinkState = false;
    /**
     * Created with the activity on the UI thread; task callbacks post through it so dialog and
     * toast calls run there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The track index from the AutoPlayTrack launch extra, read only on a fresh start. It is
     * played once when the service and playlist are both ready, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connects the screen to AudioService: it refreshes the controls, then reconciles the screen's
     * playlist with the service's and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef. A null result leaves audioService
            // null, and the checks below then skip the playlist steps.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            showsTimeOnly();
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already has a non-empty playlist that isSameAs this one, the
                // screen adopts the service's object. Otherwise the service is given this
                // playlist; a different non-empty service playlist is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance makes index and state changes made by
                        // the service show in the list without copying.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(usesAudioCache());
                        usesAudioCache();
                        // recyclerView is used without a null check, so this relies on onCreate
                        // having set it before the connection arrives.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(usesAudioCache());
                }
                usesAudioCache();
                // An explicit index from the launch intent wins over autoPlayPending, and both are
                // cleared so rebinding later does not restart playback.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is pointed at audio_cache.dat and asked to merge and
     * delete Radio71320_cache.dat. usesAudioCache() is then called, which returns false and
     * changes nothing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71320_cache.dat");
            usesAudioCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops serviceTask.
            serviceTask = null;
            usesAudioCache();
        }
    };

    // Makes the current time text blink while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the view between visible and invisible. stopTimeBlink forces it
            // visible, so it doesn't stay hidden when blinking stops on an odd tick.
            if (timeCurrentView != null) {
                if (timeBlinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Refreshes the time once per second while the service plays. It reposts itself on the seek
     * bar or the time view, stops reposting when playback is not running, and updatePlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the text shows 0:00; the
                    // seek bar is still handed the -1 unchanged.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio71320.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // that view.
                showsTimeOnly();
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio71320.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Fixed switches for this screen: showsSeekBar is false, showsTimeOnly and showsNowPlayingText
     * are true, and usesAudioCache is false. Most call sites discard the result; usesAudioCache's
     * value is passed to setAutoStart in onServiceConnected.
     */
    private static boolean showsSeekBar() {
        return false;
    }

    private static boolean showsTimeOnly() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean usesAudioCache() {
        return false;
    }

    /**
     * Repeat mode applied to playlists handed over by the playlist manager. It does not read the
     * REPEAT_MODE preference that setRepeatMode saves.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds the share text. Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)";
     * with only album "B" it gives "Song (B)". A link item gets its uri appended after a space.
     * With no title the uri alone is used. A non-empty result goes through the listening_to
     * format; with neither title nor uri it is empty.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists. For example, title
                // "Song" with no artist, album or year stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty in this branch, so a remote item yields the title, one space,
                // then the uri; a local item yields the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty text skips the listening_to format, so callers see "" and substitute the app
        // name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Returns false for null, so an item with no uri goes straight to the empty-info path in
     * onPrepareDialog.
     */
    private boolean isNewBad7Html(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * False while the cache service is not bound or the name is null or empty. Otherwise the name
     * is resolved through the service's getFilePath and checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A savedColor of -1 means the primary color is taken from the toolbar_theme attribute. If
     * that attribute resolves to 0, primaryColor keeps its previous value. The play, pause and
     * stop icons and the title and time texts are then tinted with it.
     */
    private void applyToolbarColor(int savedColor) {
        if (savedColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            primaryColor = savedColor;
        }
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView pbPlay = (ImageView) findViewById(R.id.play);
        if (pbPlay != null) {
            pbPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pbPause = (ImageView) findViewById(R.id.pause);
        if (pbPause != null) {
            pbPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryColor);
        }
        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument. The
        // cancel listener covers back presses and taps outside the dialog, so pending state is
        // cleared on every way out.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Runs the storage-permission step of setting a ringtone. The request is stored first, because
     * the permission answer arrives later in onRequestPermissionsResult with only the request
     * code. When the permission is already granted, the sound is set at once and the pending state
     * is cleared.
     */
    private void requestPermissionAndSet(int code, int item) {
        pendingRequestCode = code;
        pendingPermissionType = item;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains the request first.
            // OK asks again with pendingRequestCode; cancel or dismiss drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio71320.this,
                                        new String[]{
                                                "android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        code);
            }
        } else {
            // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // code sets nothing but still clears the pending state.
            switch (code) {
                case 1:
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Used when the app can't write system settings. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult resumes with the storage-permission
     * step if the app can write settings on return.
     */
    private void requestWriteSettingsAndSet(int code, int item) {
        pendingRequestCode = code;
        pendingPermissionType = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager to load Radio71320_playlist.json if it is newer than maxAge
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * onCreate and onRestart pass 1000*60*60*24 = 86,400,000 ms (one day).
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.action.LOAD",
                null, this, Radio71320_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio71320_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from an info task's listener. It clears the fetch state, then posts to the UI thread
     * to swap the progress dialog (id 3) for the info dialog (id 2), starting its text scrolled to
     * the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Radio",
                            "Show Track Info", isNewBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String metadata;
        // StreamInfo.empty() is compared by reference, so the shared empty object is treated like
        // null and shows only the item's own title and description.
        if (info != null && info != StreamInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            // A known song title is placed under the station title after two line separators; for
            // example, "Station" and song "Tune" give "Station", a blank line, then "Tune".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title
                        + lineSep + lineSep
                        + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The status line reads online when info.status is non-zero and offline when it is 0;
            // the listener counts and bitrate follow on their own lines.
            metadata = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSep
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners)
                    + lineSep
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + lineSep
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + lineSep
                    + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            metadata = "";
        }
        trackInfoShoutcast = metadata;
        // Artist, album and year are cleared, so onPrepareDialog hides those rows for radio items.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands newPlaylist to the service while keeping its place. If the service plays a different
     * playlist (isSameAs false), nothing is handed over. Otherwise the service's current index is
     * carried over, or recomputed when it no longer points at the service's current item.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The check uses the playlist field. PlaylistManagerReceiver assigns that field
                // before calling, so it is the same object as newPlaylist there.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the index is -1 or names a different item than the one playing, the
                    // playing item is looked up in newPlaylist by item and then by uri. An index
                    // that is still invalid leaves newPlaylist's own current index in place.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new playlist, so row icons match
                // what is playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsAndSet. On return, the pending
        // ringtone request moves on to the storage-permission step if the app can now write
        // settings, and is dropped otherwise.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    requestPermissionAndSet(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private SharedPreferences getPrefs() {
        // Shared preferences holding PLAYLIST_MODE and REPEAT_MODE. The scroll position is kept in
        // the activity-private getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 there is no runtime write-settings grant to check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Sets the shuffle mode on both the screen's and the service's playlists, which may be the
     * same object. It is persisted with commit(), which writes synchronously, so getPlaylistMode
     * reads it back at once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Like setPlaylistMode, but the service is told through setRepeatMode rather than by editing
     * its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused and its text replaced, so quick repeated taps update a single
            // toast instead of queueing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only while playing and only when the service plays this screen's
        // playlist; play is shown in every other case, and each button is fully removed (GONE)
        // when hidden.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist exists, the position is valid, the item is
     * not a live stream, and the device has telephony for the ringtone type. The first failing
     * check shows a long toast and returns; otherwise SetRingtoneService receives the item, the
     * playlist's folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Sets the index on the screen's playlist first, so the list marks the row even when the
     * service isn't ready. Playback starts only if the adapter has an item at that position and
     * the service reference exists.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi set the title from
            // the service's now-playing text.
            trackTitleView = null;
            // When the service is known but not bound, for example after a disconnect, the same
            // play intent is used to bind; onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view can't be found, so it still survives recreation
        // through onSaveInstanceState.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are accepted; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion from the resource arrays. An empty playlist with the folder, modes
     * and class-name id is placed in the manager's current slot, and the EXPAND request carries
     * the array resource ids and asks for a save afterwards. The spinner shown here is hidden by
     * the EXPANDED or ERROR broadcast, or by onStop.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio71320_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio71320/radio_playlist_67";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio71320_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio71320_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio71320_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio71320_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio71320_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71320_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist, so scroll state and
        // view holders are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio71320));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Auto-play needs both a playlist and the service. If either is missing, the pending flags
        // are kept for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: playback starts when the service is stopped, or when
                // it is paused on another playlist. A pause on this same playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    // With no explicit index and no pending auto-play there is nothing to start.
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A saved PLAYLIST_MODE wins, and valueOf throws if the stored name is not a ShuffleMode
        // constant. Without one, the mode falls back to the playlist's, then the service's, then
        // SEQUENTIAL.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and it is stored as
            // 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Besides the list position, the playlist's playback state name and
                        // current index are stored in the same activity-private file.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopTimeBlink() {
        // Does nothing before the time view has been looked up; otherwise it stops the timer and
        // forces the text visible.
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is set, a playlist exists and the service's playlist isSameAs
        // it; receivers and button handlers use this to ignore other playlists.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the refresh item isn't created yet, the request is remembered in progressStartPending
     * and applied by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, which RecyclerView uses for rows no longer in the adapter, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71320");
    }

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
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play restarts the service on the screen's playlist at its current index, or at 0
                // without a playlist; nothing happens until the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71320");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist. Otherwise only
                // the screen's playlist moves and the rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode and shows a toast for the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a
                // playlist it starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71320_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the playlist position set in onCreateTrackContextMenu; -1 goes to the
        // base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        // Track info opens the progress dialog (id 3), whose onPrepareDialog starts the fetch for
        // trackInfoAudioItem.
        if (group == 6) {
            // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    trackInfoAudioItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (group) {
            case 1:
                // ringtone
                if (ringtoneAllowed) {
                    // When the app can write settings, the request goes to the storage-permission
                    // step; otherwise it goes through the write-settings screen first. Ringtone,
                    // notification and alarm differ only in code and flag.
                    if (canWriteSettings()) {
                        requestPermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsAndSet(1, position);
                    }
                }
                break;
            case 2:
                // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsAndSet(2, position);
                    }
                }
                break;
            case 3:
                // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsAndSet(3, position);
                    }
                }
                break;
            case 4:
                // share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareMessage = getListeningText(audioItem);
                            // When the item yields no text, the share falls back to the
                            // listening_to format with the app's name.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // download, then play when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next keep this download's
                        // PendingIntents apart. With flags 0, an earlier PendingIntent for an
                        // equal intent would be reused with its old extras, because extras don't
                        // count when intents are compared.
                        int queueRequestCode = RequestCodes.next();
                        Playlist tempPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (tempPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio71320_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that reloads this screen's
                        // playlist file.
                        Intent loadIntent = Radio71320_PlaylistManager.createLoadIntent(this,
                                "Radio71320_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, queueRequestCode,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            // Uses the bound cache service directly; without it, the DOWNLOAD
                            // action is sent to AudioCacheService with the autoplay intent as an
                            // extra.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71320");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download without playing: the bound service queues it directly, or the
                        // DOWNLOAD action is sent with AUTOPLAY false.
                        if (audioCacheService == null) {
                            Intent queueIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            queueIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // play
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71320");
                break;
            case 16:
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // cancel
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current item of the playing playlist, playback stops first. In both
                    // branches the cached progress for that uri is reset to 0 and the rows are
                    // redrawn; with no cache service bound, a non-current row is left unchanged.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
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
            case 19:
                // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion goes to the bound cache service, or through a DELETE action
                        // sent to AudioCacheService when it isn't bound.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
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
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the radio controls, wires the buttons and list, restores saved state, then
        // builds or requests the playlist. The auto-play index is read only on a fresh start.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71320_activity_title);
        // The stub is replaced by the radio controls layout; it is hidden if nothing inflates.
        ViewStub topViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (topViewStub != null) {
            topViewStub.setLayoutResource(R.layout.radio_controls);
            topViewStub.setInflatedId(View.NO_ID);
            View topView = topViewStub.inflate();
            if (topView == null) {
                topViewStub.setVisibility(View.GONE);
            }
        }

        // get references to buttons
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

        boolean showTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a track info fetch was under way when the screen was
            // recreated; it shortens the playlist's maximum age below.
            trackInfoAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoAudioItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Reading the extra only on a fresh start keeps a rotation from starting the track
            // again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading, this screen waits for its broadcast instead of
        // starting a second load.
        if (!Radio71320_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71320_track_types,
                    R.array.Radio71320_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally the stored playlist may be up to 86,400,000 ms (one day) old. When the
                // track info dialog was open or being fetched, 0 is passed instead.
                long maxAge = !showingTrackInfo && !showTrackInfo ? 1000L * 60 * 60 * 24 : 0L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that can't be expanded is built straight from the resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio71320/radio_playlist_67";
                builder = builder.fromResources(this,
                        R.array.Radio71320_track_files,
                        R.array.Radio71320_track_titles,
                        R.array.Radio71320_track_descriptions,
                        R.array.Radio71320_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On recreation the expandable flag was already restored from the bundle, so it is
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio71320_track_types,
                        R.array.Radio71320_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner again when the manager is still expanding.
            if (Radio71320_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout footerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, footerLayout);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the primary color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its rows and scroll view.
            case 2: {
                // track info
                trackInfoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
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
            }
            case 3: {
                // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and drops the dialog, so the next
                // request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoAudioItem = null;
                            Radio71320.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon; when showShareAction is
        // false, it is removed.
        if (showShareAction) {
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

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // earlier is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout footerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, footerLayout);
    }

    @Override
    public void onDestroy() {
        // Stops a running info fetch so its listener doesn't post dialogs to a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoAudioItem = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        // Dropped so later callbacks see no service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71320");
                Analytics.trackEvent("Radio", "Refresh", null);
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.share: {
                String shareMessage = "";
                // The share text prefers the service's now-playing text and appends the current
                // item's uri for remote items. Without a track, it uses the playlist's current
                // item, and as a last resort the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    // Append the audio item link.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = getListeningText(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);

                processed = true;
                break;
            }
            // These two cases leave processed false, so the base class also receives the item.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                processed = true;
                break;
            default:
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position while the view still has it, so refreshAdapter can restore it.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Populate the dialog's fields.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackTitle = trackInfoTitle;
                    if (trackTitle == null || trackTitle.length() <= 0) {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackTitle);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog's layout has measured
                            // the text; scrolling earlier would clamp to 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            // Starts the info fetch for the progress dialog. Live streams use ShoutcastInfoTask,
            // assets use AssetInfoTask, and other items use StreamInfoTask; each result arrives in
            // showTrackInfo.
            final AudioItem item = trackInfoAudioItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched only when its uri differs from lastBad7Html;
                    // otherwise the empty info is shown at once.
                    if (isNewBad7Html(item.uri)) {
                        // Create an info task to get station info.
                        trackInfoAudioItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask infoTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    } else {
                        // Show the previous response that was "invalid".
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoAudioItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        trackInfoTask = infoTask;
                        try {
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "Radio71320/radio_playlist_67" and uri "a.mp3" give
                            // "Radio71320/radio_playlist_67/a.mp3".
                            String path = item.uri;
                            Playlist currentPlaylist = playlist;
                            if (currentPlaylist != null) {
                                String pathPrefix = currentPlaylist.folder;
                                if (pathPrefix != null && !"".equals(pathPrefix)) {
                                    path = pathPrefix + "/" + path;
                                }
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            infoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset can't be opened, the fetch state is cleared and a toast
                            // with the item's title (or "null") replaces the progress dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio71320.this.removeDialog(3);
                                        String itemTitle = item.title;
                                        String infoText = Radio71320.this.getString(R.string.get_track_info_error,
                                                itemTitle != null && itemTitle.length() > 0 ? itemTitle : "null");
                                        Radio71320.this.showToast(infoText);
                                        Analytics.trackEvent("Radio", "Show Track Info", "Error (invalid asset)");
                                    }
                                });
                            }
                        }
                    } else {
                        // Create an info task to get station info.
                        StreamInfoTask infoTask = new StreamInfoTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog is removed and
                // an error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio71320.this.removeDialog(3);
                            Radio71320.this.showToast(Radio71320.this.getString(R.string.error_track_info_on_wrong_item));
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

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match the ones passed in requestPermissionAndSet. A denial or an empty
        // result array sets nothing, and the pending request is cleared in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. After an EXPANDED status the
        // expansion runs again; after SAVED the file is reloaded with the one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio71320_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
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
        // Records that a configuration change is under way; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoAudioItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog, since trackInfoScrollY changes only here
        // and in onCreate and showTrackInfo.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start. The START action and player type 3 go with the bind, and
        // playerConnection completes the setup.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            // Each receiver is registered on the local broadcast manager only if not already
            // present; onStop unregisters and nulls them, so the next onStart registers fresh
            // ones.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls from a service reference kept from an earlier connection.
        updatePlaybackUi();
    }

    private void updatePlaybackUi() {
        // Refreshes the controls only while this screen's playlist is the one playing.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set here only after the cached view was cleared by playTrackAt or
                // onStop, so a title set by broadcasts is not overwritten on each call.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the callback first keeps a second refresh loop from starting when
                    // this runs again while playing.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After we have stored all the changes, we unbind from the
        // Player Service.
        if (playlistExpandable && !Radio71320_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the connection never arrived, since bindService was already called;
        // both flags are reset so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stops the once-a-second updates on both views they may be posted on.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped so the next start looks them up again and updatePlaybackUi
        // resets the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.action.SAVE", null, this,
                Radio71320_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio71320_playlist.json");
        // The SAVE intent carries only the file name; the manager saves the playlist placed in its
        // current slot here.
        Radio71320_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int primaryColor) {
        // A swatch of -1 leaves the controls' background as it was; the colors are recomputed in
        // both cases.
        if (swatch != -1) {
            toolbarBackground = swatch;
            LinearLayout llv = (LinearLayout) findViewById(R.id.music_controls);
            if (llv != null) {
                llv.setBackgroundColor(toolbarBackground);
            }
        }
        applyToolbarColor(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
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
        // Uses the shared static checker with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the activity_000_classes array.
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
