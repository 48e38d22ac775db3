/*
 * Runs a radio track-list screen. It shows one playlist's tracks in a RecyclerView, drives
 * playback through a bound AudioService and follows download state through a bound
 * AudioCacheService. The playlist comes from resource arrays or, when Playlist.isExpandable says
 * so, from Radio71344_PlaylistManager, which returns the result through its static
 * current-playlist slot and local broadcasts. onStart binds the player service and registers the
 * three local receivers; onStop saves, unbinds and unregisters them, so service updates reach the
 * UI only between those calls. Buttons, the options menu and a per-track context menu turn user
 * actions into service intents, sound-setting requests with permission prompts, share intents and
 * a track-info fetch shown in managed dialogs 3 and 2.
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
 * Acts as the click listener that onCreate sets on the play, pause and stop buttons. It is also
 * the track-click and context-menu listener that refreshList hands to TrackListAdapter through its
 * three this arguments.
 */
public class Radio71344 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every branch below needs the service to hold this screen's playlist, so broadcasts
            // about any other playlist are dropped before the action is read.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // STATE_CHANGED carries the state as an enum name, and valueOf maps it back; a
                // null or unknown name makes valueOf throw here.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is being prepared: the title comes from the service, the
                    // controls show as active, and the seek bar and clock return to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        // Stopped clears the title, except when it already shows the no_track
                        // text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes title, clock and controls through updateNowPlaying, which
                    // also restarts the one-second progressUpdater.
                    case Playing:
                        isSeekable();
                        isTimeShown();
                        updateNowPlaying();
                        updateControls(true);
                        stopBlinking();
                        break;
                    // Paused swaps to the play button and starts blinking the clock through
                    // blinkTimer until a later state calls stopBlinking.
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change ends by redrawing all rows of the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // POSITION_CHANGED carries the position in milliseconds. With a seek bar, both the bar
            // and the clock move; without one, only the clock text changes.
            if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                    return;
                }
                isTimeShown();
                int seekPos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPos));
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingShown();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track string. Non-empty text is blanked
                // while the service is stopped, unless the title already shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR is acted on here, because TRACK_CHANGED fails the first test. An error
            // broadcast replaces the title with its message when one is present.
            if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean is_playing_current;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist plist;
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // is_playing_current is computed against the old playlist before it is replaced.
                // The service therefore keeps following this screen if it was playing the previous
                // copy or had no playlist at all.
                is_playing_current = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF on each load, while shuffle comes from the saved
                // preference through getShuffleMode.
                repeatMode = getRepeatModeDefault();
                shuffleMode = getShuffleMode();
                // The manager hands its result over through its static current playlist; a null
                // there leaves the screen unchanged.
                plist = Radio71344_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistInActivity(playlist);
                    refreshList();
                    // A freshly loaded playlist is written straight back through the manager's
                    // SAVE action.
                    savePlaylist();
                    if (is_playing_current) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekable();
                    isTimeShown();
                    updateNowPlaying();
                    // Restarts the clock blink when the service was already paused on this
                    // playlist.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the playlist is rebuilt from its resource
                // arrays through the EXPAND action.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED repeats the LOADED steps except the save, because expandPlaylist
                // already asks the manager to save after expanding. It then collapses the refresh
                // progress view.
                is_playing_current = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatModeDefault();
                shuffleMode = getShuffleMode();
                plist = Radio71344_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistInActivity(playlist);
                    refreshList();
                    if (is_playing_current) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                stopProgress();
            } else if (!"com.mivorio.dev396765.app385832.Radio71344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // SAVED is ignored. For ERROR, only the ERROR_EXPANDING status matters, and it
                // ends the progress indicator that expandPlaylist started.
                if ("com.mivorio.dev396765.app385832.Radio71344.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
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

    /**
     * Walks the playlist off the main thread and brings each cached track's download flag and
     * cache state in line with the files on disk and the service's playback. It returns whether
     * anything changed. onPostExecute redraws the list only when that result is true and the task
     * was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground and onPostExecute reach the
         * playlist, the services and the list only through it.
         */
        Radio71344 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needs_save = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // allow_wifi gates every file-existence check and allow_cell gates starting queued
                // downloads; both are read once per run.
                boolean allow_wifi = NetworkState.isStorageReadable();
                boolean allow_cell = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean is_playing_current = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, nowPlaying is AudioItem.empty() and
                    // is_playing_current is false, so the current-track branch at the end of the
                    // loop never runs.
                    AudioItem nowPlaying = is_playing_current ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int num_tracks = activity.playlist.size();
                    for (int track = 0; track < num_tracks && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String uri = item.uri;
                            boolean is_current_track = item.isSameAs(nowPlaying);
                            // Only items the cache service reports as downloaded are reconciled.
                            // For example, a flagged item whose file is gone has its flag cleared.
                            // An unflagged item in state DOWNLOADED is flagged again if its file
                            // exists, or reset to NONE if not.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(allow_wifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needs_save = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allow_wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needs_save = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED item starts downloading only when allow_cell holds and
                                // the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING mark left on any track other than the service's
                                // current one becomes STOPPED.
                                if (allow_cell && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!is_playing_current || !is_current_track)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needs_save = true;
                                }
                            }
                            // The current track's cache state mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A service that is
                            // neither leaves the state untouched through continue.
                            if (is_playing_current && is_current_track) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, state);
                                needs_save = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the download flags are reconciled, using the
                    // same file checks as above; playback states are not touched.
                    int num_tracks = activity.playlist.size();
                    for (int track = 0; track < num_tracks && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (allow_wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allow_wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needs_save = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // Boxed so that onPostExecute can cast the Object result back to Boolean.
            return Boolean.valueOf(needs_save);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object needs_save) {
            Boolean needs_save_bool = (Boolean) needs_save;
            // The redraw is skipped once the task is cancelled, which onStop does before dropping
            // its reference.
            if (!isCancelled() && needs_save_bool.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the material parent can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in onSaveInstanceState and shown again by
     * onCreate after recreation, and the receivers compare it with no_track.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop; onPostExecute skips its redraw once cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of track-info dialog 2, including its scroll offset. setTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog reads
     * them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. onSaveInstanceState
     * saves it, and onCreate then treats the track info as pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Compared with stream URIs by isNewBadHtml; a live stream whose URI equals it skips the
     * Shoutcast fetch. It is restored from the saved state under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through Radio71344_PlaylistManager. It gates the save in onStop
     * and the re-sync in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or onServiceConnected to start track 0 once both playlist and service
     * exist; onCreate sets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action view used as a progress spinner. It is null until onCreateOptionsMenu finds
     * it, or after that method removes the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a startProgress call made before the menu existed, so onCreateOptionsMenu can
     * expand the action view later.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; onCreate sets it whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is shown; its OK button and cancel clear it. While it is set, onCreate
     * loads the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoTask cacheStatusUpdater;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate reads it from AppUtils; it supplies the app name in share text.
     */
    int themeId = -1;
    /**
     * Permission-flow state, where -1 means nothing is pending. pendingRequestCode holds the menu
     * group (1 ringtone, 2 notification, 3 alarm) and pendingRingtoneType holds the track
     * position, as setSoundWithPermission stores them.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new notice replaces the text of the previous one instead of
     * stacking another toast.
     */
    private Toast toast = null;
    /**
     * Starting tint until applyThemeColor sets it from the toolbar theme or a toolbar swatch;
     * secondaryColor is derived from it there.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set when the connection arrives and serviceBinding marks a bind in flight.
     * onStart binds only when neither is set, and onStop unbinds when either is.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick; true means the next tick makes the clock visible.
     */
    private boolean blinkVisible = false;
    /**
     * Tied to the looper of the thread that created the activity, where posted dialog and toast
     * runnables then run.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * Track to start once playlist and service are ready, taken from the launch intent's
     * AutoPlayTrack extra on a fresh start. -1 means none, and it is reset after use.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef, and the cast expects it to be an
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isTimeShown();
            updateNowPlaying();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty copy of this playlist, that instance
            // replaces the local one, so both share the current index and state. If the service
            // holds nothing, the local playlist is handed to it. A non-empty, different playlist
            // keeps playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                // An explicit track from the launch intent wins over autoPlayFirst. Both are
                // consumed, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Points the cache service at the shared audio_cache.dat and passes the
            // screen-specific Radio71344_cache.dat to requestMergeAndDelete.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71344_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops cacheStatusUpdater.
            cacheServiceBound = false;
            cacheStatusUpdater = null;
            isCacheEnabled();
        }
    };
    /**
     * Ticked by BlinkTimer while paused, toggling the clock between visible and invisible.
     * stopBlinking and onStop end it with the clock visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position and reposts itself one second later only while playing, so it
     * stops on its own after a pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int posMsecs = audioService.getPosition();
                    if (posMsecs != -1) {
                        seekBar.setProgress(posMsecs);
                        setTimeText(TimeFormatter.format(posMsecs));
                    } else {
                        seekBar.setProgress(posMsecs);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the clock changes, and the repost goes through
                // timeCurrentView.
                isTimeShown();
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(this, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71344_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored; any other position starts that track and logs a Play
        // event.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71344");
    }

    /**
     * Each entry uses the track position as its item id, which onContextItemSelected reads back,
     * and the group id picks the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a missing item gets the generic
                // header instead.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony, and hasTelephony counts a device without a
            // TelephonyManager as having it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the system write-settings screen opened by
        // requestWriteSettingsPermission. If access is now granted and a request is pending, it
        // resumes; if access is still missing, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView == null) {
            return;
        }
        int resId = clickedView.getId();
        // Play hands this playlist to the service with player type 3 and starts it at the
        // playlist's current index, or at 0 without a playlist.
        if (resId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71344");
            }
        } else if (resId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (resId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (resId == R.id.prev) {
            // With the service on this playlist, prev and next go to the service. Otherwise only
            // the local cursor moves and the rows are redrawn; with no playlist, a toast is shown.
            if (isCurrentPlaylistPlaying()) {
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
        } else if (resId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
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
        } else if (resId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
            // getShuffleMode resolves.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (resId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it
            // behaves as if the mode were OFF.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id the action. An id of -1 and
        // unknown groups go to the superclass; every listed group returns true even when its
        // guards skip the action.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a system sound. With write-settings access, the storage-permission
            // step runs now; otherwise the user is first sent to grant write-settings, and the
            // flow resumes in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                        break;
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                        break;
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                        break;
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                        break;
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                        break;
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                        break;
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Sharing builds the text with getNowListeningText, falls back to listening_to
                    // with the app name, and sends it as a plain-text SEND intent. A missing
                    // playlist or item gives a toast instead.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowListening = getNowListeningText(audioItem);
                            if (nowListening.length() == 0) {
                                nowListening = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowListening);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            // Track info stores the item and shows progress dialog 3; onPrepareDialog starts the
            // fetch, and showTrackInfo later swaps in dialog 2.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                        break;
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Download-then-play applies only to downloadable items that are not live
                    // streams. The play intent carries the track index, player type 3, playlist
                    // id, manager prefix, title and a nested PendingIntent that reloads
                    // Radio71344_playlist.json.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so it does not match, and thereby reuse, an earlier one with an equal
                        // intent.
                        int requestCode = RequestCodes.next();
                        Playlist downloadPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playWhenDownloaded = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        playWhenDownloaded.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                        playWhenDownloaded.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (downloadPlaylist != null) {
                            playWhenDownloaded.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", downloadPlaylist.id);
                        }
                        playWhenDownloaded.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71344_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playWhenDownloaded.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }
                        Intent loadPlaylist = Radio71344_PlaylistManager.createLoadIntent(this, "Radio71344_playlist.json");
                        playWhenDownloaded.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playWhenDownloaded, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the request goes through it directly.
                            // Otherwise the DOWNLOAD action starts the service with the URI,
                            // autoplay true and the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71344");
                            break;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
                break;
            // Plain download: the same item guards, with autoplay false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        break;
                    }
                }
                break;
            // Groups 14 and 15 both start the chosen track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71344");
                break;
            // Pause and stop apply only when the chosen row is the service's current track on this
            // playlist, and autostart is turned off first.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets a track's saved progress to 0. If it is the current track, playback is
            // stopped first. The progress reset needs the cache service, and rows are redrawn when
            // a stop or reset happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            // Deletion goes to the bound cache service or, without it, through the DELETE action.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                            break;
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            break;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls and list, restores saved UI state, and then gets the playlist. It comes
     * from the manager when the manager is idle and the playlist is expandable, or from resources
     * when the playlist is not expandable. When the manager is already busy, the screen waits for
     * its broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoPending;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71344_activity_title);
        // The music_controls stub is inflated with radio_controls; setInflatedId(NO_ID) leaves the
        // inflated root with its own id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not yet cached; updateControls uses the same lazy lookup.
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
        if (savedInstanceState != null) {
            // trackInfoPending becomes true when dialog 2 was showing or a fetch was under way;
            // either case makes loadPlaylist below ask for a zero max age.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh start, so recreation does not
            // restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // While the manager is idle, an expandable playlist is loaded asynchronously with a
        // one-day max age, or zero when track info is showing or pending.
        if (!Radio71344_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71344_track_types, R.array.Radio71344_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with repeat OFF and the resolved shuffle mode, and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio71344/radio_playlist_87";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Radio71344_track_files, R.array.Radio71344_track_titles, R.array.Radio71344_track_descriptions, R.array.Radio71344_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already loading or expanding. On a fresh start the flags are
            // recomputed here; after recreation the saved state already holds them. The spinner
            // resumes if an expand is running.
            if (savedInstanceState == null) {
                boolean has_playlist_backup = Playlist.isExpandable(this, R.array.Radio71344_track_types, R.array.Radio71344_track_files);
                playlistExpandable = has_playlist_backup;
                needRefreshAction = has_playlist_backup;
            }
            if (Radio71344_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take the tint from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows fetched track info in an audio_track_info view, which is kept in
        // trackInfoView for onPrepareDialog. Dialog 3 is an indeterminate progress dialog shown
        // during the fetch.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running task and clears the pending item.
                        // removeDialog then discards the dialog, so the next request builds a new
                        // one.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            Radio71344.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item is forced into the toolbar with its icon; otherwise it
        // is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is set, and a progress request made
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops any info fetch still running and drops the pending item and the service reference
        // before the superclass tears down.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh stores the scroll position first, then rebuilds the playlist through the
                // manager with the spinner shown.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71344");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            // Repeat choices need a playlist; without one they are reported unhandled and reach
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.share:
                String trackExtra = "";
                // Share prefers the service's now-playing text, plus the URI of a remote current
                // item. Without a track it uses the playlist's current item, and an empty result
                // becomes listening_to with the app name. Example: text Song with a remote URI
                // gives listening_to(Song), a space, then the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackExtra = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (trackExtra.length() > 0) {
                            trackExtra = trackExtra + " ";
                        }
                        trackExtra = trackExtra + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackExtra = getNowListeningText(playlist.getCurrentItem());
                }
                String text = trackExtra;
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                break;
            // Shuffle items change the mode but still report unhandled, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first fully visible row and the playback state each time the screen leaves the
        // foreground.
        saveListPosition();
        retainedForConfig = false;
    }

    /**
     * Runs before a managed dialog is shown. For 2 it fills the info view from the trackInfo
     * fields; for 3 it starts the fetch whose listener ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless dialog 2 is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each field hides its heading, separator and text when empty. setTrackInfo always
                // blanks artist, album and year, so after a fetch only title, stream stats and
                // description show.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post, so it runs after the new
                        // text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                return;
            }
            return;
        }
        if (id == 3) {
            final AudioItem audioItem = trackInfoItem;
            // With no pending item, an error toast is posted and an error event logged instead of
            // fetching.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(Radio71344.this, R.string.error_getting_metadata, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            } else if (audioItem.type.isLiveStream()) {
                // A live stream whose URI differs from lastBadHtml is queried with
                // ShoutcastInfoTask. A matching URI shows the dialog at once with empty stream
                // info.
                if (isNewBadHtml(audioItem.uri)) {
                    trackInfoItem = audioItem;
                    ShoutcastInfoTask loader = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(StreamInfo info) {
                            showTrackInfo(audioItem, info);
                        }
                    });
                    trackInfoLoader = loader;
                    loader.execute(new String[]{audioItem.uri});
                    return;
                }
                showTrackInfo(audioItem, StreamInfo.empty());
            } else {
                // trackInfoItem stays set while the task runs, so onSaveInstanceState can save the
                // pending fetch.
                trackInfoItem = audioItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(StreamInfo info) {
                        showTrackInfo(audioItem, info);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask loader = new AssetInfoTask(listener);
                    trackInfoLoader = loader;
                    try {
                        String fileName = audioItem.uri;
                        // Assets are opened inside the playlist's folder: folder radio with uri
                        // a.mp3 gives radio/a.mp3, and with no folder the bare name is used.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(fileName);
                        loader.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException e) {
                        // On a failed open, the pending fetch is cleared so it is not saved and
                        // retried, the progress dialog is removed and a short toast is shown.
                        e.printStackTrace();
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio71344.this.removeDialog(3);
                                    Toast.makeText(Radio71344.this, R.string.error_getting_metadata, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } else {
                    // Any other item is read as a stream from its URI.
                    StreamInfoTask loader = new StreamInfoTask(listener);
                    trackInfoLoader = loader;
                    loader.execute(new String[]{audioItem.uri});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithPermission's storage request and map to sound types
        // 1, 2 and 4 (ringtone, notification, alarm); pendingRingtoneType holds the track
        // position. The pending state is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to the screen re-syncs an expandable playlist: EXPANDED expands again, SAVED
        // reloads the file with a one-day max age, and other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71344_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the fetch, dialog and refresh state and the title, so onCreate can rebuild the
        // same screen. The dialog's scroll offset is read from the view only while the dialog is
        // showing.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action with player type 3; playerConnection finishes the setup
        // when the service connects.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start. The null checks pair with onStop, which
        // unregisters and nulls them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71344.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71344.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71344.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes title, clock and controls from whatever service reference is held; without one
        // nothing changes.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only while the manager is neither saving nor expanding, so this
        // save does not start during another save or an expand.
        if (playlistExpandable && !Radio71344_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cached views are dropped so the next use looks them up again. The blink and progress
        // callbacks stop, leaving the clock visible.
        trackTitleView = null;
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int iconColor) {
        // -1 means no title colour; iconColor is passed on, where -1 again means use the toolbar
        // theme.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)", and the URI is appended when the item allows sharing it. Without a title, only the
     * URI is used. A non-empty result is wrapped in listening_to.
     */
    private String getNowListeningText(AudioItem audioItem) {
        boolean do_set_artist;
        boolean do_set_album;
        boolean do_set_year;
        String nowListening = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // With no title the URI alone is used, and nothing else is appended.
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowListening = audioItem.uri;
                }
            } else {
                nowListening = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                if (artist == null || artist.length() <= 0) {
                    do_set_artist = false;
                } else {
                    do_set_artist = true;
                }
                if (album == null || album.length() <= 0) {
                    do_set_album = false;
                } else {
                    do_set_album = true;
                }
                if (year == null || year.length() <= 0) {
                    do_set_year = false;
                } else {
                    do_set_year = true;
                }
                // Without an artist, the parentheses hold only what is present: title Song, album
                // B and year 1999 give Song (B, 1999); a year alone gives Song (1999).
                if (do_set_artist || do_set_album || do_set_year) {
                    nowListening = nowListening + " (";
                    if (do_set_artist) {
                        nowListening = nowListening + artist;
                        if (do_set_album) {
                            nowListening = nowListening + ", " + album;
                        }
                        if (do_set_year) {
                            nowListening = nowListening + ", " + year;
                        }
                    } else if (do_set_album) {
                        nowListening = nowListening + album;
                        if (do_set_year) {
                            nowListening = nowListening + ", " + year;
                        }
                    } else if (do_set_year) {
                        nowListening = nowListening + year;
                    }
                    nowListening = nowListening + ")";
                }
                if (audioItem.isRemote()) {
                    if (nowListening.length() > 0) {
                        nowListening = nowListening + " ";
                    }
                    nowListening = nowListening + audioItem.uri;
                }
            }
        }
        return nowListening.length() > 0 ? getString(R.string.listening_to, nowListening) : "";
    }

    /**
     * Stores the pending request, then needs external-storage write access before calling
     * setAsRingtone. If access was refused before, a rationale dialog asks first, and OK sends the
     * request with the stored code; otherwise the request goes out at once. Results return in
     * onRequestPermissionsResult. With access granted, codes 1, 2 and 3 map to types 1, 2 and 4,
     * and the pending state is cleared.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative button and -1 the positive one; any other value also
                        // drops the request.
                        switch (which) {
                            case -2:
                                Radio71344.this.pendingRequestCode = -1;
                                Radio71344.this.pendingRingtoneType = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio71344.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio71344.this.pendingRequestCode);
                                return;
                            default:
                                Radio71344.this.pendingRequestCode = -1;
                                Radio71344.this.pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio71344.this.pendingRequestCode = -1;
                        Radio71344.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setAsRingtone(position, 1);
                break;
            case 2:
                setAsRingtone(position, 2);
                break;
            case 3:
                setAsRingtone(position, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    private void loadPlaylist(long maxAgeMilliSecs) {
        // Asks the manager to load Radio71344_playlist.json no older than the given age. The
        // outcome returns to playlistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71344.PlaylistManager.action.LOAD", null, this, Radio71344_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71344_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the fetch state at once. Through handler it then removes the progress dialog,
        // stores the info, resets the scroll offset and shows dialog 2.
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio71344.this.removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio71344.this.showDialog(2);
                    // The logged label is chosen by isNewBadHtml on the item's URI.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * With real stream info, the title becomes the item title, a blank line, then the current song
     * (for example Station, blank line, Song). The stream block then lists status, current and
     * unique listeners, peak, maximum and bitrate on separate lines. Null or empty info keeps only
     * the item title.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Compared with != against the instance returned by empty(), so only that exact instance
        // counts as no info.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // A non-zero status reads as online, zero as offline.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Blanked so dialog 2 hides these rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String noticeText) {
        // Applies the mode to both the local and the service playlist, then stores its name under
        // PLAYLIST_MODE, which getShuffleMode reads first. The notice is shown only when
        // non-empty.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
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
        if (noticeText != null && noticeText.length() > 0) {
            showToast(noticeText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String noticeText) {
        // Passes the mode to the service and the local playlist and stores its name under
        // REPEAT_MODE. Menu calls pass null and show no toast.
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
        if (noticeText != null && noticeText.length() > 0) {
            showToast(noticeText);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing with back goes to onCancel.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onConfirm).setNegativeButton(android.R.string.cancel, onConfirm).setOnCancelListener(onCancel).create().show();
    }

    private void updateControls(boolean playing) {
        // Shows pause and hides play only when playing is true and the service holds this
        // playlist; every other case shows play and hides pause. The stop button is left alone.
        boolean is_paused = true;
        boolean is_stopped = true;
        if (!playing || !isCurrentPlaylistPlaying()) {
            is_stopped = false;
            is_paused = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (is_stopped) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (is_paused) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Constant switches checked at several points of the playback flow.
    private static boolean isSeekable() {
        return false;
    }

    private boolean cachedFileExists(String fileName) {
        // False without the cache service or for a null or empty name; otherwise it checks the
        // file at the path the service builds for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewBadHtml(String uri) {
        // True for any non-null URI other than lastBadHtml, so a null lastBadHtml lets every
        // stream through.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then asks the user to confirm before opening the system
     * write-settings screen for this package with request code 50, which onActivityResult handles.
     * Refusing or cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio71344.this.pendingRequestCode = -1;
                        Radio71344.this.pendingRingtoneType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        Radio71344.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio71344.this.pendingRequestCode = -1;
                        Radio71344.this.pendingRingtoneType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio71344.this.pendingRequestCode = -1;
                Radio71344.this.pendingRingtoneType = -1;
            }
        });
    }

    // Adopts a freshly loaded playlist, keeping the service's current track selected if it is still there.
    private void setCurrentPlaylistInActivity(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service playlist does not match the screen's current one, the new
                // playlist replaces it only when both are the same playlist; otherwise the method
                // returns and leaves the service alone.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item being played.
                    // Otherwise the item is looked up in the new playlist by identity, then by
                    // URI. Example: the index is -1 or points at another item, the playing item X
                    // sits at 3 in the new list, so 3 becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new playlist, including -1, is not applied.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before it is handed to
                // the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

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

    private static boolean isTimeShown() {
        return true;
    }

    private void applyThemeColor(int iconColor) {
        // -1 takes the primary colour from the toolbar theme, and any other value becomes the
        // primary colour directly. With -1 and no toolbar theme, primaryColor keeps its previous
        // value.
        if (iconColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                iconColor = titleColor;
                primaryColor = titleColor;
            }
        } else {
            primaryColor = iconColor;
        }
        // The secondary colour equals the primary unless a toolbar theme exists to derive it from.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }
        // Play, pause and stop icons and the title and time texts all take the primary colour.
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView stopBtn = (ImageView) findViewById(R.id.stop);
        if (stopBtn != null) {
            stopBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and telephony exists when type is 1. Each failure shows its own
     * toast. Otherwise SetRingtoneService receives the item, the playlist folder and the type, and
     * its broadcasts reach setRingtoneReceiver.
     */
    private void setAsRingtone(int trackNum, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackNum)) {
                    item = playlist.getItem(trackNum);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // The clock view is looked up on first use and then kept, as onStop does not clear it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean isNowPlayingShown() {
        return true;
    }

    /**
     * Moves the playlist cursor, then needs both the adapter's item at that index and a service
     * before it can start playback there.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying, which sets the title only
            // when that view is unknown, write the new track's title.
            trackTitleView = null;
            // After a lost connection, the same play intent is used to bind again, and
            // onServiceConnected takes over the UI refresh.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void setTrackTitle(String text) {
        // Stored even when the view is missing, so the title survives recreation through
        // onSaveInstanceState.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns a fixed false, so every setAutoStart call fed from it turns autostart off.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Returns a fixed OFF, so each loaded or expanded playlist starts with repeat off whatever
     * REPEAT_MODE holds.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps sound types 1, 2 and 4 to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Yields radio_event.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager's static current playlist with one built only from name, source, modes and
     * owner. It then starts EXPAND with the four resource array ids, the file name and a request
     * to save afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71344.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71344_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio71344/radio_playlist_87";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio71344_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71344_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71344_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71344_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71344_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71344_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * scrolls to the saved row.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71344));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // With playlist and service present, a pending autoPlayTrack, or track 0 for
            // autoPlayFirst, starts only if the service is stopped, or paused on a different
            // playlist. The request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean is_playing_current = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !is_playing_current)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean is_playing_current = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !is_playing_current)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Preferences file for PLAYLIST_MODE and REPEAT_MODE; the list position uses the activity's
     * own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the mode from the saved PLAYLIST_MODE first, then the local playlist, then the
     * service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the saved listIndex, or 0 when none was saved.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible and -1 comes back. It
     * also stores the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Needs both the timer and the clock view, and forces the clock visible so a pause blink never
     * leaves it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks only that the service holds the same playlist, not that it is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Write-settings access is a runtime grant only from API 23 (M); earlier versions allow it
     * without asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Zeroes the seek bar, looked up lazily, and sets the clock to 0:00.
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

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports a device
        // without it.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // mounted is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as a spinner. Before the menu exists, the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startProgress() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the spinner if it exists and drops any deferred request.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only when the service holds this playlist, and the controls then follow isPlaying.
     */
    private void updateNowPlaying() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // With a track loaded, the title is set only while trackTitleView is not yet
                // cached, and the clock shows the service position, or 0:00 for -1.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int posMsecs = audioService.getPosition();
                setTimeText(posMsecs != -1 ? TimeFormatter.format(posMsecs) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Any earlier post is removed before rescheduling, so only one progressUpdater
                    // chain runs, one second out.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71344.PlaylistManager.action.SAVE", null, this, Radio71344_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71344_playlist.json");
        // The manager reads the playlist from its static current slot, so the slot is set before
        // SAVE starts; the PLAYLIST_SAVED reply is ignored by the receiver.
        Radio71344_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
