/*
 * Shows a fixed radio playlist in a RecyclerView and drives a bound AudioService to play, pause,
 * stop and skip its tracks. The playlist is built straight from string-array resources, or, when
 * expandable, through Radio82457_PlaylistManager, which loads, expands and saves it as JSON and
 * answers with local broadcasts that PlaylistManagerReceiver handles. Playback state comes back
 * the same way: AudioServiceReceiver and refreshPlaybackState update the title, time text, seek
 * bar and play/pause buttons, but only while the service holds the same playlist as the activity.
 * Binding to the service and three local broadcast receivers start in onStart and end in onStop.
 * Per-track context menus and the options menu add track-info dialogs, sharing, shuffle and
 * repeat, cache downloads, and setting a track as a system sound after the needed permissions are
 * granted.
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
 * onClick handles the view ids it checks: play, pause, stop, prev, next, shuffle and repeat. The
 * two adapter interfaces let TrackListAdapter report row taps to onTrackClick and long presses to
 * onCreateTrackContextMenu. State that must survive recreation is written in onSaveInstanceState
 * and read back near the top of onCreate; the rest lives only as long as this instance.
 */
public class Radio82457 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;

    /**
     * Stays -1 until onCreate resolves it through AppUtils.getThemeId. It is later passed to
     * AppUtils.getAppName to build the fallback share text.
     */
    int themeId = -1;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", shown again in onCreate, and compared with the no_track string to decide
     * whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * Together with pendingTrackIndex, this remembers a sound request while a permission dialog or
     * the system settings screen is open: 1 for ringtone, 2 for notification sound, 3 for alarm
     * sound, as onContextItemSelected passes them. -1 in both means nothing is pending, and each
     * outcome path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new shuffle or repeat message replaces the text
     * of the same toast instead of creating another.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColor, which onCreate calls with -1. It tints the play, pause and
     * stop icons and colours the title and time text.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    private AudioService audioService;
    /**
     * bindService connects asynchronously. serviceBindRequested marks a bind already sent, which
     * keeps onStart and playTrack from binding twice before onServiceConnected sets serviceBound.
     * onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Each of these flags gates both the entry added in onCreateTrackContextMenu and the matching
     * case in onContextItemSelected, so both places read the same switch.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Read and flipped by blinkRunner on each tick: true makes the time text visible, false hides
     * it, so successive ticks alternate.
     */
    private boolean titleVisible = false;
    private boolean retainingConfig;
    /**
     * Created with the activity on the main thread. Runnables posted to it from task callbacks
     * therefore run on the UI thread, where dialogs can be removed and shown.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create
     * so a rotation does not start it again; -1 means none. onServiceConnected or
     * updateRecyclerAdapter consumes it, whichever first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for playback from track 0 when no specific index is given. onCreate resets it to false,
     * and the same two consumers clear it after acting.
     */
    private boolean autoPlayPending;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog layout. It is inflated in onCreateDialog and filled again in
     * onPrepareDialog each time the dialog is shown; onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog, filled by showTrackInfo. Each value is written to the
     * saved state under its own key, so a recreated activity can show the same text and scroll
     * offset without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the context menu choice until the
     * fetch reports back or is cancelled. It is saved as "GettingTrackInfo", and a restored
     * non-null value makes onCreate pass a max age of 0 to loadPlaylist.
     */
    AudioItem trackInfoItem;
    /**
     * Task currently fetching info for trackInfoItem. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup came back as StreamInfo.empty(). isNewBadHtml
     * compares against it so that stream is not fetched again. It is saved across recreation as
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays go through
     * Radio82457_PlaylistManager. It chooses that path over building the playlist inline, and also
     * controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean cacheBound;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The playlist the adapter shows. onServiceConnected may replace it with the service's own
     * instance of the same playlist; after that, index and state changes made by either side land
     * on one shared object.
     */
    private Playlist playlist;
    /**
     * Set when a refresh animation was asked for before onCreateOptionsMenu created
     * refreshMenuItem; onCreateOptionsMenu then starts it. It is saved so a recreated activity
     * resumes the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set true only on the expandable path,
     * since only an expandable playlist can be rebuilt by the manager.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be showing. Its OK button and its cancel both clear
     * it, and it is saved so onCreate knows a dialog is being restored.
     */
    boolean showingTrackInfo;
    /**
     * Refresh item cached by onCreateOptionsMenu. It is null before the menu exists or after the
     * item was removed, which makes the animation helpers fall back to startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private TrackInfoTask trackInfoLoader;
    private AudioCacheService audioCacheService;
    /**
     * Views looked up on first use. onStop clears trackTitleView and seekBar, and playTrack clears
     * trackTitleView so that refreshPlaybackState, which sets the title only when that field is
     * null, reads the new now-playing text.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Set in onCreate with a LinearLayoutManager. Several handlers use it without a null check, so
     * the layout must contain it.
     */
    protected RecyclerView recyclerView;

    /**
     * Read for the first fully visible row when saving the list position, and used to scroll back
     * to that row when the adapter is set.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
     * current playlist, reset repeat to OFF, take shuffle from getShuffleMode, hand the playlist
     * to the service and rebind the adapter. Only LOADED writes it back to disk and resumes the
     * blink for a paused track, while EXPANDED stops the refresh spinner. NOT_LOADED falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receiver for broadcasts sent by {@link Radio82457_PlaylistManager}.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced; the local declared just below is not yet
                // in scope, so playlist here means the activity's old playlist. It is true when
                // the service has no playlist or holds the same one, which is when the service may
                // be pointed at the fresh copy.
                boolean synching = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // Repeat always restarts at OFF after a load, while shuffle comes from the
                // persisted preference, falling back to the current playlist or the service.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Read from the manager's static slot, which can be null; in that case the
                // activity keeps what it had.
                Playlist playlist = Radio82457_PlaylistManager.getCurrentPlaylist();
                // Still good?
                if (playlist != null) {
                    // Yes, set up the repeat and shuffle modes.
                    Radio82457.this.playlist = playlist;
                    Radio82457.this.playlist.repeatMode = repeatMode;
                    Radio82457.this.playlist.shuffleMode = shuffleMode;
                    // Tell the service
                    syncServicePlaylist(Radio82457.this.playlist);
                    updateRecyclerAdapter();
                    // Writes the loaded playlist back with the repeat and shuffle modes just
                    // applied.
                    savePlaylist();
                    if (synching) {
                        audioService.setPlaylist(Radio82457.this.playlist);
                        audioService.playerType = 3;
                    }
                    // Redraws title, time and buttons from the service, now that the activity and
                    // the service may share this playlist.
                    refreshPlaybackState();
                    // Blink the time display while paused
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved JSON could not be used, so the playlist is rebuilt from the resource
                // arrays through expandPlaylist, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean synching = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio82457_PlaylistManager.getCurrentPlaylist();
                // Still good?
                if (playlist != null) {
                    // Yes, set up the repeat and shuffle modes.
                    Radio82457.this.playlist = playlist;
                    Radio82457.this.playlist.repeatMode = repeatMode;
                    Radio82457.this.playlist.shuffleMode = shuffleMode;
                    // Tell the service
                    syncServicePlaylist(Radio82457.this.playlist);
                    // There is no savePlaylist call here because the EXPAND request built by
                    // expandPlaylist already carries SAVE_AFTER_EXPANDING.
                    updateRecyclerAdapter();
                    if (synching) {
                        audioService.setPlaylist(Radio82457.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stop the refresh animation
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name, and valueOf throws IllegalArgumentException
                // if the name is not a PlaylistStatus constant. Only ERROR_EXPANDING has an
                // effect: it ends the spinner that expandPlaylist started.
                String statusText = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the refresh animation
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts onto the controls. It returns at once unless the
     * service is playing this activity's playlist, so updates for another playlist never touch
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state
                        = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing: refreshPlaybackState restarts the once-a-second progress updates.
                    // The blink is stopped and the time forced visible, because it may have
                    // stopped on its hidden phase.
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: the play button comes back and the time text starts blinking to show
                    // that playback is held.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    // Preparing: a new track is loading, so its title is shown and the seek bar
                    // and time restart from zero, with the pause button already showing.
                    case Preparing:
                        // Get the name of the new track and display it
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    // Stopped: the seek bar is looked up again because onStop may have cleared the
                    // cached one. The title is blanked unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After each state change the adapter rebinds every row, so anything a row draws
                // from the service state follows it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seekbar
                if (seekBar != null) {
                    // Both the seek bar and the time text take the SEEK_POSITION extra, which
                    // defaults to 0 when missing. Without a cached seek bar, only the text is
                    // updated.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(
                            TimeFormatter.format(position));
                } else {
                    // Update just the time
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(
                            TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no_track string. Non-empty text that arrives
                // while the service is stopped blanks the title instead, unless the title already
                // shows no_track. Example: with statusText "Song A" and new text "Song B" after a
                // stop, the title becomes "".
                String strTitle = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                if (strTitle == null || strTitle.length() == 0) {
                    strTitle = getString(R.string.no_track);
                } else {
                    // Check final status
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            strTitle = "";
                        }
                    }
                }
                setTrackTitle(strTitle);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line; a missing message leaves the current title in
                // place.
                String strError = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (strError != null) {
                    setTrackTitle(strError);
                }
            }
        }
    }

    /**
     * Completes the bind started in onStart or playTrack. The service instance comes from the
     * ServiceBinder's reference. The connection then refreshes the controls, reconciles its
     * playlist with the service's, and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackState();
            // Blink the time display while paused
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState()
                        == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
            }
            // If we have a playlist, synch it with the player and update
            // the UI
            if (playlist != null && audioService != null) {
                // There are three cases. If the service holds the same non-empty playlist, the
                // activity adopts the service's instance and points the adapter at it. If it holds
                // a different non-empty playlist, that one is left playing untouched. If it holds
                // none or an empty one, it is given the activity's playlist with auto-start off.
                Playlist mediaPlaylist = audioService.getPlaylist();
                // Does the service already have a non-empty playlist?
                if (mediaPlaylist != null && mediaPlaylist.size() != 0) {
                    // Same playlist: adopt the service's copy
                    if (playlist.isSameAs(mediaPlaylist)) {
                        playlist = mediaPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(mediaPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launching intent wins over a plain auto-play request,
                // which starts from track 0. Both are cleared after use so a later reconnect does
                // not start playback again.
                if (autoPlayTrack >= 0) {
                    // Auto-start the requested track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Auto-start from the first track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Not used for now.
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
     * Each tick flips the time text between visible and invisible. Callers that stop it also set
     * the view back to VISIBLE, since stopping can leave it on the invisible phase.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * playing, so the loop ends by itself after a pause or stop; refreshPlaybackState starts it
     * again. A position of -1 means the service has none, and the time shows "0:00".
     */
    private Runnable progressRunner = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(
                                position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }

                } else {
                    // Update just the time
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(
                                position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background pass that brings the cache service's record of each playlist item in line with
     * the files on disk and with what the service is playing. doInBackground returns whether any
     * record changed, and onPostExecute redraws the list only in that case and only if the task
     * was not cancelled. Cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio82457 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedStatus = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both conditions are read once per run. With caching not permitted, every record
                // flagged as downloaded is treated as missing.
                boolean isCachingPermitted = NetworkState.isStorageReadable();
                boolean isDownloadingPermitted = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = (
                            activity.playlist.isSameAs(activity.audioService.getPlaylist()));
                    // Get the current item, to sync with it for playing, and paused.
                    AudioItem currentItem = (isCurrentPlaylist)
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Update the state of each item.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentFile = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // Is the cache item set to downloaded?
                                if (cacheItem.downloaded) {
                                    // A record flagged as downloaded counts as gone when caching
                                    // is off, it has no file name, or its file is absent from the
                                    // cache folder; only then is the flag cleared.
                                    boolean notAvailable = (!isCachingPermitted
                                            || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (notAvailable) {
                                        // File not available, fix it.
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changedStatus = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean notAvailable = (!isCachingPermitted
                                            || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (notAvailable) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    }
                                    changedStatus = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with a connection, and only
                                // when they are downloadable and not a live stream.
                                if (isDownloadingPermitted && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(
                                                    item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // If service is not playing this item, set it to stopped.
                                    if (!isCurrentPlaylist || !isCurrentFile) {
                                        // PLAYING or STREAMING left on an item the service is not
                                        // on now becomes STOPPED.
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        changedStatus = true;
                                    }
                                }
                            }
                            // Is it the current playlist and the current track?
                            if (isCurrentPlaylist && isCurrentFile) {
                                // Yes, is it playing?
                                if (activity.audioService.isPlaying()) {
                                    // The item the service is on gets STREAMING, PLAYING or PAUSED
                                    // from the live player state, whether or not it is downloaded.
                                    // It counts as a change on each such pass, so the list redraws
                                    // while playback runs.
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changedStatus = true;
                                } else if (activity.audioService.isPaused()) {
                                    // It is paused, make sure the status is correct
                                    activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    changedStatus = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the download flags are reconciled. The continue
                    // statements skip the change mark for records that already agree with the
                    // disk.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        if (activity.audioCacheService.isDownloaded(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            // Is the cache item set to downloaded?
                            if (cacheItem.downloaded) {
                                boolean notAvailable = (!isCachingPermitted
                                        || activity.audioCacheService == null
                                        || cacheItem.fileName == null
                                        || cacheItem.fileName.length() <= 0
                                        || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (notAvailable) {
                                    // File not available, fix it.
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean notAvailable = (!isCachingPermitted
                                        || activity.audioCacheService == null
                                        || cacheItem.fileName == null
                                        || cacheItem.fileName.length() <= 0
                                        || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (notAvailable) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                }
                            } else {
                                continue;
                            }
                            changedStatus = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed to Boolean, which onPostExecute casts back and unboxes.
            return changedStatus;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean blnChangedStatus = (Boolean)result;
            if (!isCancelled() && blnChangedStatus) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * When the cache service connects, the activity keeps its reference, sets the service's
     * current cache file name and passes it the activity's own cache file name. A disconnect
     * clears cacheBound and trackInfoLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio82457_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Looks the view up on first use and caches it; if the layout has no such view, the text is
     * dropped.
     */
    private void setCurrentTimeText(final String timeString) {
        final TextView timeView = currentTimeView == null
                ? (currentTimeView = (TextView) findViewById(R.id.time_current))
                : currentTimeView;
        if (timeView != null) {
            timeView.setText(timeString);
        }
    }

    /**
     * statusText is updated before the view lookup, so the saved state and the stop logic see the
     * text even when no view exists.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        final TextView titleView = trackTitleView == null
                ? (trackTitleView = (TextView) findViewById(R.id.track_title))
                : trackTitleView;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Central gate for the playback UI: false when either side is missing or the service is on a
     * different playlist.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Play and pause swap visibility; pause shows only when asked to show playing and the service
     * plays this playlist. Called with true while another playlist plays, the play button stays
     * visible. The stop button is not touched.
     */
    private void updatePlayPauseButtons(boolean blnShowPlaying) {
        boolean blnPlaying = blnShowPlaying && isPlayingPlaylist();
        ImageButton playView;
        if ((playView = playButton) == null) {
            playView = playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playView != null) {
            if (blnPlaying) {
                playView.setVisibility(View.GONE);
            } else {
                playView.setVisibility(View.VISIBLE);
            }
        }
        ImageButton pauseView;
        if ((pauseView = pauseButton) == null) {
            pauseView = pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseView != null) {
            if (blnPlaying) {
                pauseView.setVisibility(View.VISIBLE);
            } else {
                pauseView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * blnType is a RingtoneManager type constant. The checks run in order: external storage
     * mounted, a playlist present, a valid index, not a live stream, and for TYPE_RINGTONE a phone
     * radio; each failure shows a toast. The work itself goes to SetRingtoneService with the item,
     * the playlist folder and the type.
     */
    private void setRingtone(final int index, final int blnType) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index)
                        ? playlist.getItem(index) : null;
                if (item != null) {
                    // Streams can't be set.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(blnType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need telephony; notification and alarm sounds are allowed without
                    // it.
                    if (!hasPhoneService() && blnType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", blnType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(blnType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks whether the address differs from the last one remembered as bad.
     *
     * @param html address to check
     * @return true if html is not null and differs from lastBadHtml, false otherwise.
     */
    private boolean isNewBadHtml(String html) {
        // While lastBadHtml is null, every non-null uri counts as new, so the first lookup of each
        // stream runs.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Clears the fetch markers first, so a save after this point no longer records a fetch in
     * progress. It then builds the dialog text on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog (id 3) before showing the info dialog (id 2), so
                    // only one is on screen.
                    removeDialog(3);
                    String strTitle;
                    String strShoutcast;

                    // Compared by reference with the same StreamInfo.empty() sentinel that the
                    // stream callback checks. For an item titled "Jazz" whose song is "Tune", the
                    // title becomes "Jazz", two line separators, then "Tune"; an empty song title
                    // leaves only "Jazz".
                    if (info != null && info != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            strTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            strTitle = item.title;
                        }
                        // The status reads online for any nonzero status. Listener, peak, maximum
                        // and bitrate lines follow, joined with line separators.
                        strShoutcast = getString((info.status != 0)
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + eol
                                + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        strTitle = item.title;
                        strShoutcast = "";
                    }
                    trackInfoTitle = strTitle;
                    // Album, artist and year stay empty on this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = strShoutcast;
                    trackInfoDescription = item.description;
                    // A new result starts the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label comes from isNewBadHtml after the stream callback has
                    // updated lastBadHtml. A failed stream lookup stored its uri, so it gets the
                    // second label; a successful one cleared the field, so it gets the first.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html"
                                    : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Sets the index on the activity's playlist first, then reads that row from the adapter; an
     * index with no item, or no service yet, starts nothing. Otherwise the service gets this
     * playlist with auto-start off, plus a play intent carrying the index.
     */
    private void playTrack(final int index) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = ((TrackListAdapter) recyclerView.getAdapter());
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, Radio82457.this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);

                // Starting the service as well as binding keeps it running after the activity
                // unbinds in onStop.
                startService(playIntent);
                // Clearing the cached title view makes refreshPlaybackState read the now-playing
                // text again.
                trackTitleView = null;
                // With no bind outstanding, the play intent doubles as the bind intent; otherwise
                // the controls refresh at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackState();
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int blnType) {
        switch (blnType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(blnType));
        }
    }

    private static final String getEventName() {
        // Yields "radio_event": "Radio" + "_" + "event", lower-cased.
        return new StringBuilder().append("Radio")
                .append("_").append("event").toString().toLowerCase();
    }

    /**
     * Builds an empty shell playlist carrying this activity's name, source, modes and owner, and
     * publishes it through the manager's static slot. It then sends EXPAND with the four resource
     * array ids so the manager can fill it. The spinner starts here and stops on the EXPANDED or
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio82457_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio82457/radio_playlist_90";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio82457_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio82457_track_files);
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio82457_track_titles);
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio82457_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio82457_track_types);
        // The same file name is used by loadPlaylist and savePlaylist, so an expanded playlist can
        // be loaded on a later start.
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio82457_playlist.json");
        // Save a copy to cache
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, passing the activity as click and menu listener, and
     * later only swaps its playlist. After restoring the scroll position it handles a pending
     * auto-play. Playback starts only when the service is stopped, or paused on another playlist,
     * so the user's own playback is not interrupted.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio82457);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Without a service, the requests stay pending for onServiceConnected. Example:
        // autoPlayTrack 2 while the service is paused on this same playlist starts nothing, yet
        // autoPlayTrack still drops to -1.
        if (playlist != null && audioService != null) {
            // Handle auto play requested after expanding
            if (autoPlayTrack >= 0) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(activePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isSamePlaylist)) {
                    // Auto-start playback
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(activePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isSamePlaylist)) {
                    // Auto-start playback
                    playTrack(0);
                }
            } else {
                // Nothing was requested, and autoPlayPending is already false.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio82457_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * One private preferences file holds the persisted "PLAYLIST_MODE" and "REPEAT_MODE" values.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Prefers the persisted choice; valueOf throws if the stored text names no ShuffleMode. With
     * nothing stored, it falls back to the activity's playlist, then the service, then SEQUENTIAL.
     * For example, with nothing stored, no playlist and a service reporting SHUFFLE, it returns
     * SHUFFLE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be a
     * different object. It then persists the mode with commit, which writes synchronously.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String strToast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // This local shadows the field and holds the service's playlist.
        Playlist playlist = (audioService != null)
            ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Persist shuffle mode.
        SharedPreferences prefs;
        if ((prefs = getAudioPreferences()) != null) {
            SharedPreferences.Editor editor;
            if ((editor = prefs.edit()) != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (strToast != null && strToast.length() > 0) {
            showToast(strToast);
        }
    }

    /**
     * Shows a toast message with the specified message.
     *
     * @param message the message to display
     */
    private void showToast(String message) {
        // A null or empty message shows nothing.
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
     * Repeat reaches the service through setRepeatMode rather than through its playlist object;
     * the activity's playlist and the preference then follow.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String strToast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Persist repeat mode.
        SharedPreferences prefs;
        if ((prefs = getAudioPreferences()) != null) {
            SharedPreferences.Editor editor;
            if ((editor = prefs.edit()) != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (strToast != null && strToast.length() > 0) {
            showToast(strToast);
        }
    }

    /**
     * Shows a permission dialog that allows the user to
     * enable or disable needed permissions.
     *
     * @param message   the rationale
     * @param listener  the button listener, used for both buttons
     * @param onCancel  the cancel handler
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener onCancel) {
        // Both buttons share the listener, which tells them apart by its which argument.
        // Dismissing the dialog without a button goes to onCancel.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Reads the row index saved by saveListPosition, defaulting to 0, and scrolls there.
     */
    private void restoreListPosition() {
        int listIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The manager takes the playlist from its static slot, so it is published just before the SAVE
     * request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.action.SAVE", null, this,
                Radio82457_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio82457_playlist.json");
        Radio82457_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the playlist to the service, keeping its current track in step
     * with the track the service is on.
     *
     * @param playlist the playlist to hand over
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Hands the playlist to the service after aligning its current index. If the service's
        // playlist neither matches the activity's nor is the same playlist as the argument, the
        // method returns without handing over, so the different playlist keeps playing. Otherwise
        // the service's playback state is copied onto the argument before setPlaylist.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if its item is the track being played;
                    // otherwise the current item is searched by object, then by uri. Example: the
                    // service plays uri X, its index points elsewhere, and X sits at position 4 of
                    // the new playlist, so 4 is set. If isValidIndex rejects the result, the index
                    // is left as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The state is copied even when the index was not realigned, so the handed-over
                // playlist carries the service's current state.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
     * the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor;
                if ((editor = prefs.edit()) != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop reach the service through intents. Prev and next go to the service only
     * while it plays this playlist; otherwise they just move the activity playlist's cursor, so a
     * later play starts there.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio82457.this,
                            audioService.getClass());
                    // Play resumes from the playlist's current index, or from 0 without a
                    // playlist.
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE",
                            3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio82457");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop check only for a service, so they act on whatever it is
                    // playing, even another playlist.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Radio82457.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Radio82457.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, Radio82457.this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, Radio82457.this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle starts from getShuffleMode, so the persisted choice wins over the
                // playlist's own field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // turn shuffle on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // turn shuffle off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a playlist
                // the cycle starts as if from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * Each menu item carries the track position as its item id and the action as its group id, as
     * set in onCreateTrackContextMenu. Handled groups return true; an id of -1 or an unknown group
     * goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int index = item.getItemId();
        if (index != -1) {
            final boolean blnRetain = true;
            int blnRequestType = item.getGroupId();
            switch (blnRequestType) {
                // For the three sound types, write-settings access is checked first.
                // setRingtoneWithPermission then handles storage permission, with the group number
                // doubling as its request code.
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            // Show app info for permission request
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            // Show app info for permission request
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        // Share uses describeItem and falls back to "listening to" the app name
                        // when the item text is empty.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem;
                            if ((audioItem = playlist.getItem(index)) != null) {
                                String strText = describeItem(audioItem);
                                if (strText.length() == 0) {
                                    strText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, strText);
                            } else {
                                // Could not get item
                                Toast.makeText(Radio82457.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio82457.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 14:
                case 15: { // Play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio82457");
                }
                break;
                case 16: { // Pause
                    // Pause acts only when the chosen row is the service's current track in this
                    // playlist; any other row is ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, Radio82457.this,
                                audioService.getClass());

                        startService(pauseIntent);
                    }
                }
                break;
                case 17: { // Stop
                    // Stop follows the same rule as pause: the row must be the service's current
                    // track in this playlist.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, Radio82457.this,
                                audioService.getClass());

                        startService(stopIntent);
                    }
                }
                break;
                case 18: { // Reset
                    // On the playing row, reset stops playback and zeroes the stored progress. On
                    // any other row it only zeroes progress, which needs the cache service. The
                    // list redraws only when something changed.
                    boolean blnRefreshAdapter = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            blnRefreshAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            blnRefreshAdapter = true;
                        }
                        if (blnRefreshAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem audioItem;
                        if ((audioItem = playlist.getItem(index)) != null) {
                            // Storing the item before showDialog(3) lets onPrepareDialog start the
                            // fetch for it.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 12: { // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Live streams and non-downloadable items are skipped. Without a bound
                        // cache service the download is requested with a DOWNLOAD intent that
                        // starts the service; otherwise the service is called directly.
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }
                }
                break;
                case 13: { // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Builds a PendingIntent that plays this index from this playlist
                                // on AudioService. It carries the playlist id, the manager prefix,
                                // the title and a second PendingIntent that reloads the playlist
                                // JSON, and it goes to the cache service with the download. This
                                // code is taken before the load intent's code, so the two
                                // PendingIntents differ.
                                int requestCode = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                String strTitle = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
                                        null, this,
                                        AudioService.class);

                                // Set up play intent
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE",
                                        3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio82457_PlaylistManager.prefix());
                                if (strTitle != null && !strTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE",
                                            strTitle);
                                }
                                Intent loadPlaylistIntent = Radio82457_PlaylistManager.createLoadIntent(this,
                                        "Radio82457_playlist.json");

                                // With flags 0, getService hands back the existing PendingIntent
                                // for an intent equal in action, data and component with the same
                                // request code, so this one takes a fresh code as well.
                                PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(this,
                                        RequestCodes.next(), loadPlaylistIntent, 0);
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                        pendingLoadPlaylistIntent);

                                // The request code changes so this remains unique
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestCode, playIntent, 0);

                                // If getService returns null, a toast reports that the service
                                // could not start and no download is requested.
                                if (pendingIntent != null) {
                                    if (audioCacheService == null) {
                                        Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY",
                                                true);
                                        intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    } else {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio82457");
                                } else {
                                    // Could not start service
                                    Toast.makeText(Radio82457.this,
                                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
                case 19: { // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Delete follows the same rule as download: a DELETE intent starts the
                            // cache service when it is not bound.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports true.
            result = blnRetain;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sets up the controls and the list, restores saved state, then obtains the playlist. It goes
     * through the manager when the playlist is expandable, builds it inline from resources
     * otherwise, and sends no request while the manager is still busy. Colours and the content ad
     * are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean blnGettingTrackInfo = false;

        setToolbarTitle(R.string.Radio82457_activity_title);
        // The controls stub is replaced by radio_controls. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            // The three transport buttons are cached here and routed to onClick.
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

        Bundle data = savedInstanceState;

        // A non-null bundle means the activity is being recreated; each key below matches one
        // written in onSaveInstanceState.
        if (data != null) {
            showingTrackInfo = data.getBoolean("ShowingTrackInfo");
            lastBadHtml = data.getString("LastBad7Html");
            trackInfoItem = (AudioItem) data.getParcelable("GettingTrackInfo");
            blnGettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = data.getString("TrackInfoTitle");
            trackInfoAlbum = data.getString("TrackInfoAlbum");
            trackInfoArtist = data.getString("TrackInfoArtist");
            trackInfoYear = data.getString("TrackInfoYear");
            trackInfoShoutcast = data.getString("TrackInfoShoutcast");
            trackInfoDescription = data.getString("TrackInfoDescription");
            trackInfoScrollY = data.getInt("TrackInfoScrollY", 0);
            statusText = data.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = data.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = data.getBoolean("NeedRefreshAction");
            playlistExpandable = data.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Read only on a fresh start, so a rotation with the same intent does not replay the
            // track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is loading or expanding, no second request is sent; the receiver
        // registered in onStart handles its result broadcasts.
        if (!Radio82457_PlaylistManager.isLoadingOrExpanding(this)) {
            // Is the playlist internal?
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio82457_track_types, R.array.Radio82457_track_files);
            // A normal start accepts a saved playlist up to one day old (86,400,000 ms). When a
            // track-info dialog or fetch is being restored, the max age passed is 0.
            if (playlistExpandable) {
                needRefreshAction = true;
                // The playlist manager expands it if it's gone
                loadPlaylist(
                        !showingTrackInfo && !blnGettingTrackInfo
                                ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Load the audio items
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A playlist that is not expandable is built from the four arrays at once and
                // shown without waiting for a broadcast.
                builder.name = "Radio82457/radio_playlist_90";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio82457_track_files,
                        R.array.Radio82457_track_titles,
                        R.array.Radio82457_track_descriptions,
                        R.array.Radio82457_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                updateRecyclerAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here; on recreation the saved value
            // is kept.
            if (savedInstanceState == null) {
                // Check for internal
                needRefreshAction = (playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio82457_track_types, R.array.Radio82457_track_files));
            }
            if (Radio82457_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys then adjust the music stream, even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display;
        if ((display = ((WindowManager) getSystemService
                (Context.WINDOW_SERVICE)).getDefaultDisplay()) != null) {
            rotation = display.getRotation();
        }

        // Derive the colors from the toolbar theme
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: id 2 is the track-info view and id 3 the progress shown while its data is
     * fetched. Both ways of closing the info dialog clear showingTrackInfo, so it is not shown
     * again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case 2: { // Track info
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: { // Progress while fetching track info
                ProgressDialog pdlg = new ProgressDialog(this);
                dlg = pdlg;
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task with interruption and
                // forgets the item, so it is not saved as a fetch in progress.
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * When enabled, share is pinned to the action bar. Refresh is kept only when the playlist can
     * be rebuilt, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        if (showShareAction) {
            if ((item = menu.findItem(R.id.share)) != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater,menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch with interruption, forgets the pending item and drops the service
     * reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only cases that set handled return true here. The shuffle items leave it false, so they
        // are still passed to super.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh: {
                // The scroll position is saved first so updateRecyclerAdapter can restore it once
                // the rebuilt playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio82457");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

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

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Radio82457.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            case R.id.share: {
                // Prefers the service's now-playing text, followed by the current item's uri when
                // it is remote. Example: text "Song" and remote uri U give the listening_to text
                // for "Song", a space, then U. Without a track it describes the activity's current
                // item, and with nothing at all it names the app.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String strTitle = audioService.getNowPlayingText();
                    if (strTitle != null
                            && strTitle.length() > 0
                            && !strTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, strTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        shareText);
                startActivity(sendIntent);
                handled = true;
            }

            break;

            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * A non-empty result is wrapped in the "listening to" text. Title "A", category "B" and details
     * "D" give "A (B, D)". A web link adds its uri after a space. With no title the uri alone is
     * used.
     */
    private String describeItem(AudioItem item) {
        // Uses title, artist, album and year; the parentheses appear only when one of the last
        // three is non-empty. For example, title "A" with album "C" and year "D" gives "A (C, D)",
        // and a title alone gives "A". An empty result returns "" unwrapped, which callers replace
        // with the app name.
        String trackTitle = "";
        if (item != null) {
            // Title followed by any extra details in parentheses
            String text = item.title;
            String categories, offer, det;
            if (text != null
                    && text.length() > 0) {
                categories = item.artist;
                offer = item.album;
                det = item.year;
                boolean blnAppended = (categories != null
                        && categories.length() > 0);
                boolean blnWebAppended = (offer != null
                        && offer.length() > 0);
                boolean blnTrueAppended = (det != null
                        && det.length() > 0);
                if (blnAppended
                        || blnWebAppended
                        || blnTrueAppended) {
                    String newText = text + " (";
                    if (blnAppended) {
                        newText = newText + categories;
                        if (blnWebAppended) {
                            newText = newText + ", " + offer;
                        }
                        if (blnTrueAppended) {
                            newText = newText + ", " + det;
                        }
                    } else if (blnWebAppended) {
                        newText = newText + offer;
                        if (blnTrueAppended) {
                            newText = newText + ", " + det;
                        }
                    } else if (blnTrueAppended) {
                        newText = newText + det;
                    }
                    text = newText + ")";
                }
                if (!item.isRemote()) {
                    trackTitle = text;
                } else {
                    if (text.length() > 0) {
                        trackTitle = text + " " + item.uri;
                    } else {
                        trackTitle = text + item.uri;
                    }
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackTitle = item.uri;
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on each pause so restoreListPosition can return to it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For id 2, fills the info view from the trackInfo fields. For id 3, starts the fetch that
        // feeds it: ShoutcastInfoTask for live streams, AssetInfoTask for bundled assets,
        // StreamInfoTask otherwise.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    // Title
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        if (trackInfoTitle == null
                                || trackInfoTitle.length() == 0) {
                            // An empty title is shown as track_has_no_title rather than hidden.
                            title = getString(R.string.track_has_no_title);
                        } else {
                            title = trackInfoTitle;
                        }
                        textView.setText(title);
                    }
                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // A section's heading, divider line and text are hidden together when its
                    // field is empty and shown together otherwise; the album, year, shoutcast and
                    // description sections repeat this pattern.
                    if (trackInfoArtist == null
                            || trackInfoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null
                            || trackInfoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null
                            || trackInfoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null
                            || trackInfoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null
                            || trackInfoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the description has been
                                // laid out; before layout there is no content height to scroll
                                // through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                TrackInfoTask.Listener callBack;
                if (item.type.isLiveStream()) {
                    // A stream whose last lookup failed skips the fetch and shows its name with
                    // empty info at once.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        callBack = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                // A lookup that found nothing is remembered, and the next request
                                // for the same uri skips the fetch.
                                lastBadHtml = info == StreamInfo.empty() ? item.uri : null;
                                showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(callBack);
                        // The task is stored before execute so the progress dialog's cancel
                        // listener can stop it.
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                trackInfoItem = item;
                callBack = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo info) {
                        showTrackInfo(item, info);
                    }
                };
                // Load metadata
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callBack);
                    trackInfoTask = assetTask;
                    // Read from the app's assets
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist folder when it is non-empty: folder
                        // "radio" and uri "a.mp3" open "radio/a.mp3".
                        String assetPath = folder != null && !"".equals(folder)
                                ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ie) {
                        // openFd failed, for example on a missing asset, so the fetch markers are
                        // cleared and the progress dialog removed; no info is shown.
                        ie.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read from their uri with
                // StreamInfoTask.
                StreamInfoTask infoTask = new StreamInfoTask(callBack);
                trackInfoTask = infoTask;
                infoTask.execute(new String[]{item.uri});
            } else {
                // With no item, a toast reports it and the event is logged instead.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Radio82457.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm. Empty results mean
            // the request was cancelled. The pending request is cleared afterwards whatever the
            // outcome.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, ads are refreshed and the manager's status is read
        // again. An EXPANDED status expands again, and a SAVED one reloads with the one-day limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Radio82457_PlaylistManager.readStatus(this);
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
        // Marks that the instance is being kept across a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            // Written only while a fetch is pending, so a restored non-null item means the fetch
            // was interrupted.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing. The other fields are always
        // written, null ones included, so onCreate can read them unconditionally.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView
                    .findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        // Get the preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to AudioService with the START action unless a bind is already outstanding. It
        // then registers each of the three local receivers if it is not already registered.
        if (!serviceBound && !serviceBindRequested) {
            // Attempt to bind to service
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START",
                    null, Radio82457.this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes from the service reference kept from an earlier connection, if any, before the
        // new bind completes.
        refreshPlaybackState();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is busy, cancels the cache task,
        // unbinds, and unregisters the receivers. It also drops cached views so they are looked up
        // again, and stops the blink, the progress loop and the spinner, leaving the time text
        // visible.
        super.onStop();
        if (playlistExpandable) {
            if (!Radio82457_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            // Unbinding also covers a bind that was requested but has not connected yet, since the
            // connection was registered when bindService was called.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunner);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // A primary of -1 leaves the controls' background as it is. The accent always goes to
        // applyToolbarColor, where -1 means derive it from the theme.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accent);
    }

    /**
     * Applies the specified color to the player controls.
     *
     * @param color the color, or -1 to derive it from the toolbar theme.
     */
    private void applyToolbarColor(final int color) {
        // With -1 the accent becomes the toolbar theme's primary colour, and it keeps its last
        // value if the theme attribute is missing. The secondary colour is derived from the accent
        // through the same theme. The play, pause and stop icons are tinted with SRC_IN, and the
        // title and time text take the accent.
        if (color == -1) {
            int themeAttribute = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttribute != 0) {
                Context primaryDark = ThemeUtils.getThemedContext(this, themeAttribute);
                accentColor = ThemeUtils.getPrimaryColor(primaryDark);
            }
        } else {
            accentColor = color;
        }
        secondaryColor = accentColor;
        int themeAttribute = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttribute != 0) {
            Context primaryDark = ThemeUtils.getThemedContext(this, themeAttribute);
            secondaryColor = ThemeUtils.getSecondaryColor(primaryDark, accentColor);
        }
        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio82457");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected decodes. Track info is added only for a row with an item, and the
        // ringtone entry only on a device with phone service.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // Update the menu title.
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (hasPhoneService()) {
                        menu.add(1, position, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationSoundEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    private void setRingtoneWithPermission(int requestCode, int itemIndex) {

        // Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the sound is
        // set at once. Otherwise the method asks for it, through a rationale dialog when the
        // platform suggests one, and onRequestPermissionsResult finishes the work using
        // requestCode.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = itemIndex;
        // Check for the external storage write permission.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending field rather than the argument, since
                                        // the dialog answers later.
                                        ActivityCompat.requestPermissions(Radio82457.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow this app to modify system settings.
     *
     * @param requestCode the pending request
     * @param itemIndex   the pending track index
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // Store params
        this.pendingRequestCode = requestCode;
        // Sends the user to the system write-settings screen for this package with request code
        // 50; onActivityResult picks up the stored request when they return.
        this.pendingTrackIndex = itemIndex;
        // Show the dialog
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Write-settings access needs a runtime grant only from Android M (API 23); earlier
        // versions always return true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: // Returned from the write settings screen
                // On return, the stored request moves on to the storage-permission step if access
                // was granted; otherwise it is discarded.
                if (canWriteSettings()) {
                    // Set it for the user
                    if (pendingRequestCode != -1
                            && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param expireMilliseconds the maximum age of a saved
     *                           playlist that is still used
     */
    private void loadPlaylist(long expireMilliseconds) {
        // The manager judges the saved file against the max age; a NOT_LOADED answer makes the
        // receiver expand the playlist instead.
        Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.action.LOAD",
                null, this,
                Radio82457_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio82457_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expireMilliseconds);
        startService(serviceIntent);
    }

    private boolean hasPhoneService() {
        // A device without a telephony manager is treated as having a phone; only PHONE_TYPE_NONE
        // returns false.
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks if the external storage is available for
     * read and write.
     *
     * @return true, if it is available in MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted() {
        String external = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so storage mounted read-only fails the check.
        return (Environment.MEDIA_MOUNTED.equals(external));
    }

    private void startRefreshAnimation() {
        // Without the menu item yet, the request is recorded for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag keeps a later menu creation from starting the spinner again.
        startProgressWhenReady = false;
    }

    private void refreshPlaybackState() {
        // Updates the controls only while the service plays this playlist; the title is set only
        // when no title view is cached.
        if (audioService != null && isPlayingPlaylist()) {
            // Initialize the time
            if (audioService.hasTrack()) {
                // Get the name of the new track and display it
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Display the time and start the timer
                int position;
                if ((position = audioService.getPosition()) != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // The runnable is removed before it is posted, so repeated refreshes never run
                    // two progress loops at once.
                    currentTimeView.removeCallbacks(progressRunner);
                    currentTimeView.postDelayed(progressRunner, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
