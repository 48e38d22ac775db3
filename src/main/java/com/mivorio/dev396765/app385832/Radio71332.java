/*
 * Presents a list of radio tracks and drives their playback through a bound AudioService, while
 * Radio71332_PlaylistManager loads, expands and saves the playlist in the background. Results from
 * both services come back as local broadcasts. onStart binds the audio service and registers the
 * receivers, and onStop undoes both. Each receiver updates the shared playlist field, the
 * play/pause buttons, the elapsed-time text and the seek bar. A context menu encodes the action in
 * its group id and the track index in its item id. Ringtone, notification and alarm requests keep
 * the track in pendingSoundType and pendingTrackIndex while the permission dialogs and the system
 * settings screen are open. Track info is fetched off the main thread and shown in dialog 2, with
 * dialog 3 as the progress dialog during the fetch.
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

import com.mivorio.dev396765.app385832.AudioService.PlaybackState;
import com.mivorio.dev396765.app385832.CacheItem.CacheState;
import com.mivorio.dev396765.app385832.Playlist.AdvanceMode;
import com.mivorio.dev396765.app385832.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app385832.Playlist.PlaylistSource;
import com.mivorio.dev396765.app385832.Playlist.RepeatMode;
import com.mivorio.dev396765.app385832.Playlist.ShuffleMode;
import com.mivorio.dev396765.app385832.TrackListAdapter.ContextMenuListener;
import com.mivorio.dev396765.app385832.TrackListAdapter.TrackClickListener;

import java.io.File;
import java.io.IOException;

public class Radio71332 extends MivorioActivity implements View.OnClickListener, TrackClickListener, ContextMenuListener {

    /**
     * Receives the audio service's local broadcasts while registered, which is between onStart and
     * onStop. It turns each broadcast into updates to the buttons, title, elapsed time and seek
     * bar. Every action is ignored unless the service is playing this screen's own playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Without this guard, a broadcast about a playlist started from another screen would
            // overwrite this screen's title, buttons and time with that playlist's state.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is missing,
                // so the sender must always include a valid state name.
                PlaybackState playbackState = PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing counts as playing for the buttons, so pause is shown at once. The
                    // seek bar and time go back to zero so the previous track's position does not
                    // linger while the new one loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // The blink timer works by toggling visibility, so stopping it alone could
                        // leave the time hidden mid-blink. Visibility is therefore forced back to
                        // VISIBLE after every stop.
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears the cached seekBar reference, so it is looked up again
                        // here. The layout may not contain the view, in which case the null checks
                        // below skip it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The "no track" placeholder is kept on stop, and any other title is
                        // blanked. For example, a title of "Listening to Song" becomes empty,
                        // while the placeholder string stays on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateNowPlaying also restarts the one-second progress ticker, which stopped
                    // rescheduling itself when playback paused or stopped.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While paused, the elapsed time blinks until the next Preparing, Stopped or
                    // Playing broadcast stops the timer again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so the whole list is redrawn after any state
                // change. recyclerView is assigned in onCreate before any receiver is registered
                // in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when missing, so a position broadcast without the
                // extra shows 0:00. The time text is updated whether or not a seek bar exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the "no track" placeholder. A real text is
                // blanked instead when the service is stopped and the current status is not the
                // placeholder, so a stopped player does not show a stale title.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null
                            && audioService.getState() == PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line to show their message. A broadcast without a message
                // leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache service's per-track records in line with the files on disk and with the
     * service's current playback. It runs on a worker thread and returns whether any record
     * changed, so onPostExecute only redraws the list when needed. It reads the activity's fields
     * directly, so the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Back-reference to the owning screen; doInBackground dereferences it without a null
         * check.
         */
        Radio71332 activity;

        @Override
        protected final Boolean doInBackground(Void... nothing) {
            boolean itemChanged = false;
            // With no playlist or no cache service there is nothing to reconcile, and the task
            // returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both flags are read once per run. isWifi holds whatever
                // NetworkState.isStorageReadable() returns, and together with file presence it
                // decides whether a record may stay marked downloaded.
                boolean isWifi = NetworkState.isStorageReadable();
                boolean isConnected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // When this playlist is not the one being played, AudioItem.empty() stands in
                    // for the current item, so itemMatches is false for every row and no row is
                    // marked as playing.
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filepath = item.uri;
                            boolean itemMatches = item.isSameAs(currentItem);
                            // Only tracks for which the cache service reports isDownloaded are
                            // reconciled against the disk. The playing-state marking further down
                            // runs for every track.
                            if (activity.audioCacheService.isDownloaded(filepath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filepath);
                                // A record flagged downloaded keeps the flag only while isWifi is
                                // true and the cached file exists. Otherwise the flag is cleared
                                // and the list will need a redraw.
                                if (cacheItem.downloaded) {
                                    if (!(isWifi && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(filepath, false);
                                        itemChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED state without the downloaded flag is
                                    // settled one way or the other: it gets the flag back if the
                                    // file is there, or it is reset to NONE. Either outcome counts
                                    // as a change.
                                    if (isWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(filepath, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(filepath, CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // A QUEUED record starts downloading only when connected, and only
                                // for tracks that are downloadable and not live streams. A record
                                // still marked PLAYING or STREAMING that is not the service's
                                // current item is moved to STOPPED, so only one row can show as
                                // playing.
                                if (isConnected && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                        && (!active || !itemMatches)) {
                                    // change state to stopped
                                    activity.audioCacheService.setStatus(filepath, CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING depending on whether the
                            // service is streaming, or PAUSED if it is paused. This happens even
                            // if the track has no cache record, so the list can show the playing
                            // row.
                            if (active && itemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    boolean live = activity.audioService.isStreaming();
                                    activity.audioCacheService.setStatus(filepath, live ? CacheState.STREAMING : CacheState.PLAYING);
                                    itemChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(filepath, CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // When no audio service is bound, only the disk-presence reconciliation runs.
                    // Queued downloads and playing-state marks are left as they are.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filepath = item.uri;
                            if (activity.audioCacheService.isDownloaded(filepath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filepath);
                                if (cacheItem.downloaded) {
                                    if (!(isWifi && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(filepath, false);
                                        itemChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (isWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(filepath, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(filepath, CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is false when nothing was touched, including when the task was cancelled
            // before the first item.
            return itemChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. A cancelled run, an unchanged result or a missing list skips
         * the redraw, so a task that finishes after onStop does not touch the views.
         */
        @Override
        protected final void onPostExecute(Boolean itemChanged) {
            if (!isCancelled() && itemChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the results of the LOAD and EXPAND requests sent to Radio71332_PlaylistManager. The
     * finished playlist is handed over through the manager's static current playlist, not through
     * the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is computed before the playlist field is replaced. The new playlist goes to
                // the service only if the service has none or holds this screen's previous
                // playlist, so playback started from another screen is left alone.
                boolean sync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // Repeat always starts OFF after a load. Shuffle comes from the saved preference,
                // falling back as getPlaylistMode describes.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                // A null playlist means the manager has nothing to hand over. In that case the
                // screen keeps its current list and this broadcast has no effect.
                Playlist loadedPlaylist = Radio71332_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters. setPlaylistFromService carries the service's current
                    // track index over to the new playlist, then refreshList rebinds the adapter
                    // and may auto-play, and only then is the playlist saved back to the JSON
                    // file.
                    setPlaylistFromService(playlist);
                    refreshList();
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // After a reload, a paused player's time blinks again; the broadcast that
                    // normally starts the blink may have been missed while the list was loading.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app385832.Radio71332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the resource arrays
                // instead, and a PLAYLIST_EXPANDED broadcast is expected to follow.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but without savePlaylist, because the expand
                // request already asked the manager to save after expanding.
                boolean sync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio71332_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshList();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist was handed over, so a failed expand
                // cannot leave it running.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71332.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status stops the spinner. A missing status, or any
                // other status, leaves the screen as it is.
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                boolean isError = "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static ParentChecker parentHelper = new ParentChecker();

    private static boolean hasStarted = true;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;
    /**
     * True only while a spinner has been requested but no refresh menu item exists yet.
     * onCreateOptionsMenu then starts it, and it is saved under "StartProgressWhenActionReady"
     * across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set in onCreate from
     * whether the playlist can be expanded.
     */
    private boolean refreshActionNeeded;
    /**
     * Null until the options menu is created, and also when the refresh action was removed. The
     * spinner methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * This screen's copy of the track list. It is compared with the service's playlist through
     * isSameAs, and it may be replaced by the service's own instance when the service connects.
     */
    private Playlist playlist;
    private boolean retainingInstance;
    /**
     * Whether the resource arrays describe a playlist that must be expanded by the manager
     * service. It controls loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created once in the constructor. It makes the elapsed-time view blink while playback is
     * paused.
     */
    private BlinkTimer blinkTimer;
    /**
     * True while track-info dialog 2 is on screen. It is saved and restored so the dialog's
     * contents survive recreation.
     */
    boolean showingTrackInfo;

    private SeekBar seekBar;

    /**
     * Holds -1 until onCreate resolves the theme. It is passed to AppUtils.getAppName for the
     * share fallback text.
     */
    int themeId;

    /**
     * Holds the context-menu group (1, 2 or 3), not the sound type, while a permission request or
     * settings screen is in progress. -1 means nothing is pending.
     */
    private int pendingSoundType;
    private int pendingTrackIndex;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;

    private LocalBroadcastManager broadcastManager;

    /**
     * One Toast is created and reused, so a quick series of shuffle or repeat messages replaces
     * the previous text instead of queueing several toasts.
     */
    private Toast toast;

    private int controlColor;
    private int controlTintColor;
    private int controlsBackgroundColor;

    /**
     * audioBound is set only once onServiceConnected has run, while bindRequested is set as soon
     * as bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so there is never a second binding or an unbind without a bind.
     */
    private boolean audioBound;
    private boolean bindRequested;

    private ServiceConnection audioConnection;
    /**
     * Null until the connection delivers the service, and cleared again in onDestroy, which is why
     * the code checks it before use.
     */
    private AudioService audioService;

    /**
     * These flags decide which entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on. The constructor starts the three sound flags as false and
     * share as true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareActionEnabled;

    /**
     * Blink phase: the next tick shows the time when this is true and hides it when false, then
     * flips the flag.
     */
    private boolean timeBlinkOn;

    /**
     * Created with the activity on the main thread. Lookup callbacks post through it so dialogs
     * are removed and shown on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Shows the current position and reposts itself every 1000 ms while the service reports
     * playing. It is scheduled on either the seek bar or the time view.
     */
    private Runnable progressUpdater;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int displayRotation;

    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view exists. It is saved
     * as "StatusText" and compared with the "no track" placeholder by the receiver.
     */
    private String statusText;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once,
     * either by onServiceConnected or by refreshList, whichever first has both a playlist and a
     * service, and then reset.
     */
    private int autoPlayTrackIndex;
    /**
     * Requests playing track 0 once a playlist and service are both available. onCreate sets it to
     * false, and the code here only ever clears it.
     */
    private boolean playFirstPending;

    /**
     * These fields are the text shown by track-info dialog 2. They are filled by showTrackInfo and
     * saved and restored across recreation so the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * The lookup currently running for dialog 3. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared when a result or error arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares URLs against this value. It is volatile so the latest write is seen on
     * any thread, and it is saved as "LastBad7Html".
     */
    volatile String lastInvalidHtml;

    /**
     * Mirror the audio fields for the cache service connection. cacheLookupTask is cleared when
     * the cache service disconnects.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private TrackInfoTask cacheLookupTask;

    /**
     * The parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71332_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the fields' starting values and builds the callbacks this instance owns: the two
     * service connections, the blink tick and the progress ticker. Throughout the class, -1 in the
     * index and type fields means none.
     */
    public Radio71332() {
        this.themeId = -1;
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both control colours start from the same constant. applyToolbarColor replaces them once
        // theme or swatch colours are known.
        this.controlColor = -536870913;
        this.controlTintColor = -536870913;
        this.audioBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareActionEnabled = true;
        this.timeBlinkOn = false;
        this.displayRotation = -1;
        this.autoPlayTrackIndex = -1;
        this.audioConnection = new ServiceConnection() {

            // Adopts the service and then reconciles playlists. Title and buttons are refreshed
            // first, so the screen reflects whatever the service is already doing.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                Playlist newPlaylist;
                boolean setPlaylist;

                // The binder is expected to be a ServiceBinder whose serviceRef yields the
                // AudioService. A null result leaves audioService null, and the checks below skip
                // the work.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

                audioBound = true;
                updateNowPlaying();
                if (audioService != null && isPlaylistPlaying()
                        && audioService.getState() == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

                // If the service has no playlist or an empty one, this screen's playlist is handed
                // over without starting playback. If it holds the same playlist, the screen adopts
                // the service's instance so both share one current index and state. A different
                // playlist is left untouched.
                if (playlist != null && audioService != null) {
                    newPlaylist = audioService.getPlaylist();
                    if (newPlaylist == null || newPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else {
                        // After adopting the service's instance, the adapter must be pointed at it
                        // as well, or the rows would read the discarded copy's state.
                        setPlaylist = playlist.isSameAs(newPlaylist);
                        if (setPlaylist) {
                            playlist = newPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            TrackListAdapter lstAdapter = (TrackListAdapter) recyclerView.getAdapter();
                            if (lstAdapter != null) {
                                lstAdapter.setPlaylist(newPlaylist);
                            }
                        }
                    }
                    // The intent's auto-play index takes precedence over the play-first request.
                    // Both are cleared, so a later reconnect after onStop and onStart does not
                    // replay the track.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        playFirstPending = false;
                    } else {
                        if (playFirstPending) {
                            playTrack(0);
                            playFirstPending = false;
                        }
                    }
                }
            }

            // Only the bound flag is cleared; audioService keeps its reference, and onStart will
            // not rebind while bindRequested is still true.
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                audioBound = false;
            }
        };
        this.cacheBound = false;
        this.cacheConnection = new ServiceConnection() {

            // Sets the shared cache index file, then asks the cache service to fold this screen's
            // own cache file into it and delete it.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.requestMergeAndDelete("Radio71332_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                cacheLookupTask = null;
            }
        };
        // Each tick toggles the time view's visibility. Starting with timeBlinkOn false, the ticks
        // go INVISIBLE, VISIBLE, INVISIBLE and so on, so a paused time flashes. stop() followed by
        // forcing VISIBLE ends the blink.
        this.blinkTimer = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        });
        this.progressUpdater = new Runnable() {

            // The ticker reposts itself only while the service reports playing. Once playback
            // pauses or stops the chain ends, and updateNowPlaying must start it again. It posts
            // on the seek bar when one exists, otherwise on the time view, which is why onStop
            // removes it from both.
            @Override
            public final void run() {
                boolean isPlaying;
                int position;

                if (audioService != null) {
                    if (seekBar != null) {
                        position = audioService.getPosition();
                        // A position of -1 means the service has no position yet; the time then
                        // reads 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        isPlaying = audioService.isPlaying();
                        if (isPlaying) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            setTimeText("0:00");
                        }
                        isPlaying = audioService.isPlaying();
                        if (isPlaying) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the "listening to" text for a track. Title "Song", artist "A" and year "1999" with no
     * album give "Song (A, 1999)". An album "B" alone gives "Song (B)". With no title, the URI
     * alone is used. A web URL is appended after a space. A null item, or one with neither title
     * nor URI, yields an empty description.
     */
    private String describeTrack(AudioItem item) {
        // The text is wrapped in the listening_to format only when something was found. Callers
        // detect an empty result by its length and fall back to the app name.
        String description = "";

        if (item != null) {
            String artist;
            String album;
            String year;
            String title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With artist, album and year all set, the result is "Song (A, B, 1999)". With
                // artist and album only it is "Song (A, B)". With year only it is "Song (1999)".
                // When none are set the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            description += album;
                            if (hasYear) {
                                description = description + ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                }
                else {
                    description = title;
                }
                if (item.isRemote()) {
                    String url = item.uri;
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += url;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // The format is applied once, here, so callers that test for an empty result must test
        // before any wrapping of their own.
        if (description.length() > 0) {
            description = getString(R.string.listening_to, description);
        }
        return description;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as the
     * max-age extra. The outcome is handled by the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * branches of PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent;

        loadIntent = new Intent("com.mivorio.dev396765.app385832.Radio71332.PlaylistManager.action.LOAD", null, this, Radio71332_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71332_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Takes a sound type (1, 2 or 4), not a menu group. Any other value, including group 3, throws
     * IllegalArgumentException, so callers must translate group 3 to type 4 first.
     */
    private String getSoundTypeName(int ringtoneType) {

        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private void applyToolbarColor(int toolbarColor) {
        // -1 asks for the colour to be derived from the toolbar theme's primary colour. If the
        // theme attribute is absent, controlColor keeps its previous value. The tint colour always
        // starts from controlColor and is replaced by the theme's secondary colour when a toolbar
        // theme exists.
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                controlColor = toolbarColor;
            }
        }
        else {
            controlColor = toolbarColor;
        }
        controlTintColor = controlColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
        }
        // The colour is applied to the play, pause and stop icons and the two text views. Views
        // missing from the inflated controls layout are skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the long-press menu. Each entry's group id selects the action, and its item id is the
     * track index, so onContextItemSelected needs no other state to know which track was chosen.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        AudioItem trackAudioItem;

        // An index outside the playlist, or a missing playlist, produces an empty menu.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            trackAudioItem = playlist.getItem(trackIndex);
            if (trackAudioItem != null) {
                menu.setHeaderTitle(trackAudioItem.title);
                // Track info is offered only when the item exists. A null item still gets the
                // sound and share entries under a generic header.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry needs both the flag and a device reported as having a phone.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Before API 23 (M) there is no runtime WRITE_SETTINGS grant to check, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean writeSettingsPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingsPermission = Settings.System.canWrite(this);
        }

        return writeSettingsPermission;
    }

    /**
     * The pending pair is recorded first so that the rationale dialog, the permission request and
     * onRequestPermissionsResult can all find the track afterwards. With storage permission
     * already granted, the sound is set immediately and the pair cleared. Group 3 is translated to
     * sound type 4.
     */
    private void checkSoundPermission(int ringtoneType, final int trackIndex) {

        pendingSoundType = ringtoneType;
        pendingTrackIndex = trackIndex;
        // WRITE_EXTERNAL_STORAGE is checked, not WRITE_SETTINGS, which canWriteSettings already
        // verified before this call.
        boolean hasPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (showRationale) {
                // The rationale dialog leads to the same permission request as the direct path, or
                // drops the pending pair if refused or dismissed.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Any other answer drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the menu group, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // wanted.
                                        ActivityCompat.requestPermissions(Radio71332.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingSoundType);
                                        break;

                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }

                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        ringtoneType);
            }
        }
        else {
            // Group 3 maps to sound type 4, the only group whose number differs from its type.
            switch (ringtoneType) {
                case 1:
                    setTrackAsSound(trackIndex, 1);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, 2);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, 4);
                    break;

                default:
                    break;
            }
            // The pending pair is cleared whether or not the group matched, so a stale index
            // cannot be reused by a later result.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used on API 23 and later when the app cannot yet write system settings. OK opens the system
     * screen for granting it to this package, and onActivityResult then resumes through
     * checkSoundPermission with the saved pair.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, final int trackIndex) {

        pendingSoundType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI limits the settings screen to this app's own
                                // entry.
                                Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                // result is handled in onActivityResult with request code 50
                                startActivityForResult(permissionIntent, 50);
                                break;

                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }

                }
        );
    }

    /**
     * Seeds the manager's static current playlist with one built from just a name, source, modes
     * and owner. It then sends the resource array ids so the manager builds the tracks and saves
     * them to the same JSON file that loadPlaylist reads. PLAYLIST_EXPANDED or ERROR ends the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent;
        PlaylistBuilder builder;

        // expand playlist
        expandIntent = new Intent("com.mivorio.dev396765.app385832.Radio71332.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71332_PlaylistManager.class);

        // The name, the AUTOMATIC source and OFF repeat match what onCreate uses when building
        // from resources directly, so both paths produce comparable playlists.
        builder = new PlaylistBuilder(this);
        builder.name = "Radio71332/radio_playlist_75";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio71332_PlaylistManager.setCurrentPlaylist(builder.build());

        // Four parallel string arrays: the files, titles, descriptions and types of each track.
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71332_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71332_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71332_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71332_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71332_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner starts after the request is sent. If the menu does not exist yet, it is
        // remembered in refreshSpinning instead.
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * A missing TelephonyManager is treated as having a phone.
     */
    private boolean hasPhoneService() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasPhone;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing the
     * dialog by back or by an outside touch goes to the cancel listener, which callers use to drop
     * the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or missing storage counts
     * as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * False without a cache service or for an empty name. Otherwise it checks the path the cache
     * service maps the name to.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Moves the local cursor, then hands the whole playlist to the service and sends a play
     * command for the index. startService keeps playback going independently of the binding.
     * Nothing is sent when the adapter has no item at that position or the service is not
     * available.
     */
    private void playTrack(int position) {
        RecyclerView.Adapter adapter;
        AudioItem item;

        if (playlist != null) {
            // The index is set even when nothing is played, so the list still highlights the
            // chosen row.
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter, not the playlist, so the index refers to what the
        // list currently shows.
        adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) ((TrackListAdapter) adapter).getItem(position);
        }
        else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent tmpIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            tmpIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);

            startService(tmpIntent);
            // Clearing the cached title view makes updateNowPlaying set the title again, because
            // it only writes the title when no view is cached.
            trackTitleView = null;
            // If the binding was dropped, the same play intent is used to bind again, and
            // onServiceConnected later refreshes the screen.
            if (!audioBound) {
                bindRequested = true;
                bindService(tmpIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * The order of precedence is the saved "PLAYLIST_MODE" preference, then this playlist's
     * shuffle mode, then the service's, then SEQUENTIAL. A saved name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private ShuffleMode getPlaylistMode() {

        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        ShuffleMode playlistMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Applies the mode to the service and to this playlist, persists it as "REPEAT_MODE", and
     * shows the message only when one is given. The menu items pass null, so they change the mode
     * silently.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates both this playlist and the service's playlist, which may be the same object, so the
     * change takes effect whichever list is playing. It is persisted as "PLAYLIST_MODE", which
     * getPlaylistMode reads first.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The gate used throughout the class: the service is bound and holds a playlist that isSameAs
     * this screen's playlist.
     */
    private boolean isPlaylistPlaying() {

        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * One private preferences file holds the repeat and shuffle choices; list position is kept
     * separately in getPreferences.
     */
    private SharedPreferences getPlayerPreferences() {

        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * An empty or null message shows nothing. Otherwise the shared toast's text is replaced and
     * shown again.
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
     * The view is looked up lazily and cached; if the layout lacks it, the call does nothing.
     */
    private void setTimeText(String timeText) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Pause is visible only when the service is playing this screen's playlist; otherwise play is
     * visible. For example, if another screen's playlist is playing, isPlaying is true but play is
     * still shown here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean isPlayingThisPlaylist = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * soundType is 1, 2 or 4. The checks run in order: storage mounted, playlist present, valid
     * index, not a live stream, and a phone present for ringtones. Each failure shows its own
     * toast, and only a track passing all of them is handed to SetRingtoneService with its folder
     * and type.
     */
    private void setTrackAsSound(final int trackIndex, int soundType) {
        AudioItem audioItem;
        Intent ringtoneIntent;
        String msg;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // A live stream has no fixed file to copy, so it is refused with the sound
                    // type's name in the message.
                    boolean isLive = audioItem.type.isLiveStream();
                    if (isLive) {
                        msg = getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)});
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones (type 1) need a phone; notification and alarm sounds go
                        // ahead on devices without one.
                        if (!hasPhoneService() && (soundType == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            Object[] formatArgs = new Object[1];
            formatArgs[0] = getSoundTypeName(soundType);
            msg = getString(R.string.unable_to_set_no_external_storage, formatArgs);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {

        // statusText is stored before the view is touched, so the text is saved and restored
        // across recreation even when no title view exists.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * If the menu item already exists, the spinner starts now and the pending flag is cleared. If
     * not, refreshSpinning stays true and onCreateOptionsMenu starts the spinner when the item
     * appears.
     */
    private void startRefreshSpinner() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            refreshSpinning = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Clears the pending flag too, so a spinner stopped before the menu existed does not start
     * later.
     */
    private void stopRefreshSpinner() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The group id selects the action and the item id carries the track index, matching how
     * onCreateTrackContextMenu builds the menu. An item id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuGroup;
        AudioItem trackAudioItem;
        int downloadRequestCode;
        Intent downloadIntent;
        PendingIntent playAfterDownloadIntent;
        String message;
        RecyclerView.Adapter adapter;
        boolean current;

        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            menuGroup = item.getGroupId();
            // Groups 1 to 4 and 6 come from onCreateTrackContextMenu. Groups 11 to 19 are
            // download, cache and playback actions that use the same convention, with the item id
            // as the track index.
            switch (menuGroup) {
                case 1:
                    if (ringtoneAllowed) {
                        // Sound requests first need WRITE_SETTINGS and then storage permission.
                        // Without the first, the settings screen is opened, and onActivityResult
                        // continues with the storage check.
                        if (canWriteSettings()) {
                            checkSoundPermission(1, menuItemIndex);
                        } else {
                            requestWriteSettingsThenSet(1, menuItemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkSoundPermission(2, menuItemIndex);
                        } else {
                            requestWriteSettingsThenSet(2, menuItemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkSoundPermission(3, menuItemIndex);
                        } else {
                            requestWriteSettingsThenSet(3, menuItemIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            trackAudioItem = playlist.getItem(menuItemIndex);
                            if (trackAudioItem != null) {
                                String msg = describeTrack(trackAudioItem);
                                // An empty description falls back to "listening to" plus the app
                                // name, so the share text is never empty.
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                            }
                        } else {
                            message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        trackAudioItem = playlist.getItem(menuItemIndex);
                        if (trackAudioItem != null) {
                            trackInfoItem = trackAudioItem;
                            // Dialog 3 is the progress dialog. Its onPrepareDialog starts the
                            // lookup for trackInfoItem, which is why the item is assigned first.
                            showDialog(3);
                        }
                    }
                    break;
                // Download and then play. The play command is wrapped in a PendingIntent and
                // handed to the cache service, to be fired with the track index, player type,
                // playlist id and manager prefix once the file is ready.
                case 11:
                    if (playlist != null) {
                        trackAudioItem = playlist.getItem(menuItemIndex);
                        if (trackAudioItem != null && trackAudioItem.isDownloadable() && !trackAudioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). PendingIntents built for the same service with
                            // equal request codes and equal intents resolve to the same token, so
                            // distinct codes keep downloads of different tracks apart.
                            downloadRequestCode = RequestCodes.next();
                            Playlist lstPlaylist = playlist;
                            String title = trackAudioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", menuItemIndex);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            if (lstPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", lstPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71332_PlaylistManager.getKeyPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                            }

                            // A second PendingIntent, which loads this screen's JSON playlist,
                            // travels inside the play intent as PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Radio71332_PlaylistManager.createLoadIntent(this, "Radio71332_playlist.json");
                            int requestCode = RequestCodes.next();
                            playAfterDownloadIntent = PendingIntent.getService(this, requestCode, loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", playAfterDownloadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);

                            // With the cache service bound, it is asked directly. Otherwise it is
                            // started with a DOWNLOAD intent carrying the URI, the auto-play flag
                            // and the play PendingIntent.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackAudioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", trackAudioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio71332");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: the same two routes as group 11, without the auto-play extras.
                case 12:
                    if (playlist != null) {
                        trackAudioItem = playlist.getItem(menuItemIndex);
                        if (trackAudioItem != null && trackAudioItem.isDownloadable() && !trackAudioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", trackAudioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                audioCacheService.downloadFile(trackAudioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; when it is not bound, nothing happens.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            trackAudioItem = playlist.getItem(menuItemIndex);
                            if (trackAudioItem != null) {
                                audioCacheService.cancelDownload(trackAudioItem.uri);
                            }
                        }
                    }
                    break;
                // Both groups simply play the selected track.
                case 14:
                case 15:
                    playTrack(menuItemIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71332");
                    break;
                // Pause and stop (group 17 below) act only when the selected row is the service's
                // current track in this playlist, so long-pressing another row cannot pause
                // unrelated playback.
                case 16:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Resets the track's saved progress to 0. If the row is the track now playing,
                // playback is stopped first. current records whether anything changed. For
                // example, a row that is not playing, with no cache service bound, changes nothing
                // and skips the redraw.
                case 18:
                    if (audioService != null
                            && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                            }
                            current = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                                current = true;
                            }
                            else {
                                current = false;
                            }
                        }
                        if (current) {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, by intent when the cache service is not bound,
                // otherwise directly.
                case 19:
                    if (playlist != null) {
                        trackAudioItem = playlist.getItem(menuItemIndex);
                        if (trackAudioItem != null) {
                            if (audioCacheService == null) {
                                downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", trackAudioItem.uri);
                                startService(downloadIntent);
                            }
                            else {
                                audioCacheService.deleteFile(trackAudioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Hands the playlist to the manager through its static current playlist, then asks it to save
     * to the same JSON file that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app385832.Radio71332.PlaylistManager.action.SAVE", null, this, Radio71332_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71332_playlist.json");
        Radio71332_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Carries the service's current position over to a newly loaded playlist before giving it to
     * the service. When the service's playlist neither matches nor isSameAs the new one, it
     * returns early and leaves the service untouched. Callers assign the playlist field before
     * calling, so the matches test compares against the new playlist.
     */
    private void setPlaylistFromService(Playlist servicePlaylist) {
        if (audioService != null && servicePlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                boolean namesMatch = currentPlaylist.matches(playlist);
                if (!namesMatch) {
                    if (!currentPlaylist.isSameAs(servicePlaylist)) {
                        return;
                    }
                    // If the service's index no longer points at its current item, the item is
                    // searched for in the new list, first by identity and then by URI. For
                    // example, a current track that moved from index 4 to index 6 after a refresh
                    // is found at 6. A track not found gives -1.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = servicePlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = servicePlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new playlist's own
                    // current index as it is.
                    if (servicePlaylist.isValidIndex(trackIndex)) {
                        servicePlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so the new playlist's rows show the service's
                // actual state.
                servicePlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(servicePlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use and otherwise points it at the current playlist, then
     * restores the scroll position. After that it consumes any pending auto-play, but only once
     * both a playlist and a service exist.
     */
    private void refreshList() {
        TrackListAdapter vAdapter;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            vAdapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71332);
            recyclerView.setAdapter(vAdapter);
        }
        else {
            vAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (vAdapter != null) {
                vAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean matchesServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The && binds tighter than ||, so this reads as stopped, or paused on another
                // playlist. If the service is paused on this very playlist, nothing is
                // auto-played, so the user's resume point is kept.
                if (audioService.isStopped() || audioService.isPaused() && !matchesServicePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // Without a pending play-first request there is nothing left to do.
                if (!playFirstPending) {
                    return;
                }
                boolean matchesServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matchesServicePlaylist) {
                    playTrack(0);
                }
            }
            // The play-first request is cleared whether or not playback was started, so it is
            // tried only once.
            playFirstPending = false;
        }
    }

    /**
     * The row saved by saveListState is scrolled back into view, with row 0 when nothing was
     * saved.
     */
    private void restoreScrollPosition() {

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, treating -1 (no fully visible row) as row 0, along with
     * the playlist's state name and current index. It is written with commit, so the values are on
     * disk before onPause returns.
     */
    private void saveListState() {

        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Called from a lookup listener, possibly off the main thread. The task and item are cleared
     * at once so the lookup counts as finished. The dialog work is posted to the handler, which
     * removes progress dialog 3 and opens dialog 2 with the collected text.
     */
    private void showTrackInfo(final AudioItem infoAudioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        String shoutcast = "";
                        String systemLineBreak = System.getProperty("line.separator");

                        String statusStr;
                        // The stream's song title, when it has one, follows the track title after
                        // a blank line. The status line reads online for any non-zero status,
                        // followed by the listener and bitrate lines.
                        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                            if (streamInfo.getSongTitle().length() > 0) {
                                trackInfoTitle = infoAudioItem.title + systemLineBreak + systemLineBreak + streamInfo.getSongTitle();
                            } else {
                                trackInfoTitle = infoAudioItem.title;
                            }
                            if (streamInfo.status != 0) {
                                statusStr = getString(R.string.metadata_status_online);
                            } else {
                                statusStr = getString(R.string.metadata_status_offline);
                            }
                            shoutcast = statusStr
                                    + systemLineBreak + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                    + systemLineBreak + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                    + systemLineBreak + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                    + systemLineBreak + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        } else {
                            trackInfoTitle = infoAudioItem.title;
                        }
                        trackInfoShoutcast = shoutcast;
                        // Artist, album and year are always blanked here, so dialog 2 hides those
                        // sections for looked-up tracks.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = infoAudioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        // The analytics label depends on whether isNewHtml accepts the track's
                        // URI.
                        String htmlType = isNewHtml(infoAudioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                        Analytics.trackEvent("Radio", "Show Track Info", htmlType);
                    }
                }
            );
        }
    }

    /**
     * True for a non-null URL that differs from lastInvalidHtml; a null URL is never new.
     */
    private boolean isNewHtml(String url) {
        return url != null
                && !url.equals(lastInvalidHtml);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View infoView;

        super.onPrepareDialog(id, dialog);
        // 2: track info dialog, 3: progress dialog while fetching track info
        if (id == 2) {
            // Dialog 2 is filled only while it is meant to be showing and its view exists. Each
            // section's heading, rule line and text are shown together when the field has text and
            // hidden together when it is empty.
            if (showingTrackInfo && trackInfoView != null) {
                infoView = trackInfoView;
                TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String combinedTitle;
                    // An empty title still shows a "no title" placeholder, so the dialog never
                    // opens blank.
                    combinedTitle = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    textView.setText(combinedTitle);
                }
                View infoTitleView = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                textView = (TextView) infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (infoTitleView != null) {
                        infoTitleView.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (infoTitleView != null) {
                        infoTitleView.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                infoTitleView = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                textView = (TextView) infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (infoTitleView != null) {
                        infoTitleView.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (infoTitleView != null) {
                        infoTitleView.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                infoTitleView = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                textView = (TextView) infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (infoTitleView != null) {
                        infoTitleView.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (infoTitleView != null) {
                        infoTitleView.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                infoTitleView = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoTitleView != null) {
                        infoTitleView.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (infoTitleView != null) {
                        infoTitleView.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                infoTitleView = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                textView = (TextView) infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (infoTitleView != null) {
                        infoTitleView.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the content
                            // height is known. It restores the offset saved in
                            // onSaveInstanceState.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                    // The description is the last section, so returning here skips nothing.
                    return;
                }
                else {
                    if (infoTitleView != null) {
                        infoTitleView.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else {
            if (id == 3) {
                // Dialog 3 starts the lookup for trackInfoItem. Live streams use
                // ShoutcastInfoTask, asset tracks AssetInfoTask, and all others StreamInfoTask.
                // Each listener treats StreamInfo.empty() as an error.
                final AudioItem trackInfoTargetAudioItem = trackInfoItem;
                if (trackInfoTargetAudioItem != null) {
                    if (trackInfoTargetAudioItem.type.isLiveStream()) {
                        String url = trackInfoTargetAudioItem.uri;
                        // A live stream whose URL equals lastInvalidHtml is not queried again; its
                        // dialog opens with the basic fields only.
                        if (isNewHtml(url)) {
                            trackInfoItem = trackInfoTargetAudioItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                                @Override
                                public final void onTrackInfo(StreamInfo streamInfo) {
                                    // An empty result goes down the error path, which removes the
                                    // progress dialog without opening dialog 2.
                                    if (streamInfo == StreamInfo.empty())
                                        onTrackInfoError(null);
                                    else
                                        showTrackInfo(trackInfoTargetAudioItem, streamInfo);
                                }

                                public final void onTrackInfoError(String errorMsg) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(
                                                new Runnable() {
                                                    @Override
                                                    public final void run()
                                                    {
                                                        removeDialog(3);
                                                        String htmlType = isNewHtml(trackInfoTargetAudioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                                                        Analytics.trackEvent("Radio", "Show Track Info", "Error (" + htmlType + ")");
                                                    }
                                                }
                                        );
                                    }
                                }
                            };
                            // The task is stored before execute so that cancelling the progress
                            // dialog or onDestroy can stop it.
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{url});
                        }
                        else {
                            showTrackInfo(trackInfoTargetAudioItem, StreamInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = trackInfoTargetAudioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public final void onTrackInfo(StreamInfo streamInfo) {
                                if (streamInfo == StreamInfo.empty())
                                    onTrackInfoError(null);
                                else
                                    showTrackInfo(trackInfoTargetAudioItem, streamInfo);
                            }

                            public final void onTrackInfoError(String errorMsg) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public final void run()
                                                {
                                                    removeDialog(3);
                                                    String htmlType = isNewHtml(trackInfoTargetAudioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                                                    Analytics.trackEvent("Radio", "Show Track Info", "Error (" + htmlType + ")");
                                                }
                                            }
                                    );
                                }
                            }
                        };
                        // Asset paths are prefixed with the playlist folder when it is non-empty.
                        // For example, folder "tracks" and URI "a.mp3" give "tracks/a.mp3".
                        if (trackInfoTargetAudioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = trackInfoTargetAudioItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                String localFilePath = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(localFilePath)});
                            } catch (IOException e) {
                                // A missing asset is handled like a failed lookup: the state is
                                // cleared and the progress dialog removed on the main thread.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public final void run() {
                                                    removeDialog(3);
                                                    String htmlType = isNewHtml(trackInfoTargetAudioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                                                    Analytics.trackEvent("Radio", "Show Track Info", "Error (" + htmlType + ")");
                                                }
                                            }
                                    );
                                }
                            }
                        }
                        else {
                            String url = trackInfoTargetAudioItem.uri;
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{url});
                        }
                    }
                }
                else {
                    // No item to look up: the progress dialog is removed and an error toast is
                    // shown.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio71332.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                                    }
                                }
                        );
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        View infoView;

        switch (dialogId) {
            // Dialog 2's view is kept in trackInfoView, because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset from it. Both closing paths clear
            // showingTrackInfo so the dialog is not rebuilt after recreation.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title);
                infoView = trackInfoView;
                builder.setView(infoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3:
                // An indeterminate spinner. Cancelling it stops the running lookup and removes the
                // dialog, so the next showDialog(3) builds a fresh one and onPrepareDialog starts
                // a new lookup.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Saves what onCreate needs to rebuild dialogs and status after recreation: a lookup still in
     * flight (its item), the dialog 2 text and scroll offset, the refresh flags and the status
     * text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View scrollView;

        super.onSaveInstanceState(outState);

        // With a lookup in flight, onCreate restores the item, and that restored item makes
        // onCreate pass a max age of 0 to loadPlaylist.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastInvalidHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while dialog 2 is showing; otherwise the last stored
        // value is saved.
        if (showingTrackInfo
                && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The refresh action exists only when refreshActionNeeded is set, and a spinner that was
     * requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem shareItem;
        // The share action is promoted to always-visible with its own icon when enabled, and
        // removed otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept only when the playlist can be refreshed. A spinner requested
        // earlier starts now that the item exists.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed;
        // Repeat items count as handled only when a playlist exists. The result is OR-ed with
        // super, so unhandled items still reach the base class.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // The scroll position is saved before expanding, so refreshList can restore it once
            // the expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71332");
                Analytics.trackEvent("Radio", "Refresh", null);
                consumed = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            // Share text prefers the service's now-playing text, unless it is the "no track"
            // placeholder, with the remote URL appended after a space. Without a service track,
            // the playlist's current item is described, and the app name is the last fallback.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        String contents = msg;
                        if (contents.length() > 0) {
                            msg = contents + " ";
                        }
                        String url = audioItem.uri;
                        msg += url;
                    }
                } else {
                    // describeTrack already applies the listening_to format, so this branch does
                    // not wrap again.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (msg.length() == 0) {
                    Object[] formatArgs = new Object[1];
                    formatArgs[0] = AppUtils.getAppName(this, themeId);
                    msg = getString(R.string.listening_to, formatArgs);
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                consumed = true;
                break;

            case R.id.shuffle_mode_off:
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                consumed = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;

            default:
                consumed = false;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        RecyclerView.Adapter adapter;

        if (view != null) {
            int viewId = view.getId();
            // Play hands this screen's playlist to the service and starts at the playlist's
            // current index, or index 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track index and player type travel in the intent, so the service does
                    // not depend on the binding to know what to play.
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71332");
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent startPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startPauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // When this playlist is playing, previous and next are service commands. Otherwise
                // only the local cursor moves and the list is redrawn, without starting playback.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String msgNoPlaylist = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msgNoPlaylist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(AdvanceMode.MANUAL);
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String msgNoPlaylist = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msgNoPlaylist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle){
                // The toggle reads the saved mode through getPlaylistMode, so it flips whatever
                // mode the player would actually use.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step. Without a playlist the cycle starts from OFF.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes are ignored, such as -1 for a row with no adapter position.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71332");
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Request code 50 returns from the system WRITE_SETTINGS screen. If the permission is now
     * granted and a request is pending, it continues with the storage check. Otherwise the pending
     * pair is dropped. super receives the result either way.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    checkSoundPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returning to the screen refreshes an expandable playlist from the manager's saved status:
     * EXPANDED rebuilds from resources, SAVED reloads the JSON with a one-day max age, and any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio71332_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The controls stub is inflated before the buttons are looked up, because they live in its
     * layout. The list follows, then restored state, and then one of three playlist sources: wait
     * for an expand already in progress, load the saved JSON, or build directly from the resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71332_activity_title);

        // view for content color is in inflated controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // When the stub is absent, the controls are expected in the main layout itself, and the
        // lookups below find them there or return null.
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        // The theme is resolved only once; a value already set is kept.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored lookup or an open info dialog counts as getting track info, which changes
            // the max age used when loading below.
            gettingTrackInfo = showingTrackInfo || trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring through setTrackTitle puts the text back on screen and keeps statusText in
            // step.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is taken only on a fresh start, so a rotation does not restart the track
            // the intent named.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // While the manager is still expanding, no new request is sent; the PLAYLIST_EXPANDED
        // broadcast will deliver the list, and the spinner shows the wait meanwhile.
        if (Radio71332_PlaylistManager.isExpanding(this)) {
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed from the resource arrays. On recreation
                // they come from the saved bundle above.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio71332_track_types, R.array.Radio71332_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Radio71332_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71332_track_types, R.array.Radio71332_track_files);

            if (playlistExpandable) {
                refreshActionNeeded = true;
                // The max age is one day normally, and 0 while the info dialog is showing or a
                // lookup is pending.
                long intervalMillis = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(intervalMillis);
            }
            else {
                // A playlist that needs no expanding is built in memory from the four resource
                // arrays and shown at once, with no manager round trip.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.name = "Radio71332/radio_playlist_75";
                PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Radio71332_track_files,
                        R.array.Radio71332_track_titles, R.array.Radio71332_track_descriptions,
                        R.array.Radio71332_track_types);
                loadedBuilder.source = PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getPlaylistMode();
                loadedBuilder.repeatMode = RepeatMode.OFF;
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation at creation time is recorded in displayRotation.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the control colours come from the toolbar theme until onToolbarSwatchReady
        // supplies real colours.
        applyToolbarColor(-1);
    }

    /**
     * Stops the lookup and the blink timer so neither outlives the screen, and drops the service
     * reference.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * List position is saved every time the screen leaves the foreground, so restoreScrollPosition
     * can use it on the next refreshList.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Set during configuration-change retention; onPause resets it to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The request code is the menu group. Group 3 maps to sound type 4. grantResults can be empty
     * when the request is interrupted, hence the length check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Groups 1 and 2 equal their sound types. Sound requests use only those three codes, and
        // every other code goes to super.
        switch (requestCode) {
            case 1:
                // A denial leaves the sound unchanged and shows nothing; the pending pair is
                // cleared below either way.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // status has been checked; clear it ready for next request
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Binds the audio service unless a binding exists or is pending, and registers each receiver
     * once with the local broadcast manager. It then refreshes the now-playing display, which does
     * nothing until the service has connected.
     */
    @Override
    public void onStart() {
        IntentFilter filter;
        super.onStart();

        // The player type preference is re-read on every start, so a change made elsewhere takes
        // effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action with player type 3 makes the bind intent carry the same player type
        // that the play commands use.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            // Each filter also requires the DEFAULT category, so a broadcast intent must match
            // both an action and this category.
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null){
            filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71332.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71332.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // When the service is not bound yet, this returns at once, and onServiceConnected makes
        // the same call later.
        updateNowPlaying();
    }

    /**
     * Refreshes title, time and buttons only while the service plays this screen's playlist.
     */
    private void updateNowPlaying() {
        int position;
        boolean playing;

        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is written only when no title view is cached. playTrack and onStop
                // clear the cache to force a rewrite, and otherwise the receiver keeps the title
                // current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getPosition();
                String timeText;
                // -1 from getPosition means there is no position yet, shown as 0:00.
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                }
                else {
                    timeText = "0:00";
                }
                setTimeText(timeText);
                playing = audioService.isPlaying();
                // Earlier posts are removed before the ticker is posted again. Without this,
                // repeated calls would start parallel chains that each tick every second.
                if (playing && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            // The buttons follow the service's isPlaying even when it has no track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Undoes onStart and stops background work. It saves an expandable playlist unless the manager
     * is busy saving or expanding, cancels the cache sync, unbinds the service and unregisters the
     * receivers. It then stops the ticker on both views it may be posted on and drops cached views
     * so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio71332_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but never connected, and both flags are
        // reset so the next onStart binds again.
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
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

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Clearing the cached title view makes the next updateNowPlaying write the title again.
        trackTitleView = null;
        seekBar = null;

        // The spinner stops here; if the manager is still expanding, onCreate's isExpanding check
        // shows it again after recreation.
        stopRefreshSpinner();
    }

    /**
     * The controls background takes the toolbar swatch colour unless it is -1, which leaves the
     * background unchanged. The body text colour becomes the control colour, and -1 there falls
     * back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor) {
        LinearLayout controlsLayout;
        if (toolbarColor != -1) {
            controlsBackgroundColor = toolbarColor;
            controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(bodyTextColor);
    }

    /**
     * After the base class's delayed-ad handling, the content ad is loaded again into the same
     * layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
