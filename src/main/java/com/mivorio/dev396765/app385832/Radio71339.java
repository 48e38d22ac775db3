/*
 * Runs the radio screen: a RecyclerView track list with play, pause and stop controls, a seek bar
 * and time text, a track-info dialog, and context actions for sharing, caching and setting tones.
 * The playlist is either built directly from resource arrays or, when expandable, loaded, expanded
 * and saved through Radio71339_PlaylistManager, and PlaylistManagerReceiver handles the manager's
 * local broadcasts. onStart binds AudioService and registers the receivers, and onStop undoes
 * both; in between, AudioServiceReceiver and progressUpdater keep the controls in step with the
 * service while it plays this activity's playlist. Track info runs from the context menu to the
 * progress dialog, whose onPrepareDialog starts a fetch task; showTrackInfo then posts the result
 * into the info dialog. Ringtone actions pass through the write-settings screen and then the
 * storage permission, with the request code and track index parked in two pending fields between
 * steps.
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

import java.io.File;
import java.io.IOException;

/**
 * Radio screen that shows a track list, playback controls and track info, and keeps them in step
 * with the bound audio and cache services and the playlist manager.
 */
public class Radio71339 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    //region Fields
    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable asks it about
     * this activity with the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    /**
     * While this dialog shows, a fetch task runs. showTrackInfo and the failure paths remove it
     * with removeDialog before they show the info dialog, so the two dialogs do not stack.
     */
    private final static int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * CACHE_FILE is passed to requestMergeAndDelete when the cache service connects.
     * AUDIO_CACHE_FILE is set as the service's current file first, so the call that follows works
     * against it.
     */
    private final static String CACHE_FILE = "Radio71339_cache.dat";
    private final static String AUDIO_CACHE_FILE = "audio_cache.dat";

    /**
     * -1 means the theme has not been looked up yet. onCreate fills it from AppUtils.getThemeId
     * only while it is still -1, and the share fallbacks pass it to AppUtils.getAppName.
     */
    int themeId = -1;
    /**
     * Decides whether the playlist goes through the playlist manager (load, expand, save, refresh)
     * or is built once from resources. Saved under "PlaylistIsExpandable" so a recreated activity
     * does not need to compute it again while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * True from the moment the info dialog is set up until OK or cancel closes it. onPrepareDialog
     * fills the views only while it is true, it is saved across recreation, and on recreation it
     * makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are the text that onPrepareDialog writes into the info dialog.
     * applyTrackInfo, the asset failure path and the restore in onCreate set them, and
     * onSaveInstanceState saves each under its own key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. onSaveInstanceState captures it,
     * showTrackInfo resets it to 0 for each new result, and onPrepareDialog scrolls back to it in
     * a posted runnable.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. The context menu sets it before the progress dialog
     * shows, onPrepareDialog reads it, and showTrackInfo, the cancel listener, the asset failure
     * path and onDestroy clear it. It is parcelled in the saved state while set.
     */
    AudioItem pendingItem;
    /**
     * The fetch currently running, or null. Cancelling the progress dialog and onDestroy both call
     * cancel(true) on it, and showTrackInfo drops it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The URL that isNewBadHtml compares against: a live stream whose URL equals it is not fetched
     * again. volatile makes a write on one thread visible to reads on another. It is saved and
     * restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * -1 means no request is waiting. Holds a request code and a track index between a dialog or
     * permission prompt and its result.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, this holds the track index paired with pendingPermissionRequest. The two
     * are set together and reset to -1 together by the dialogs, onActivityResult,
     * onRequestPermissionsResult and setRingtoneWithPermission.
     */
    private int pendingPermissionType = -1;
    /**
     * Inflated by onCreateDialog for the info dialog and kept so that onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll position. It stays null until the info dialog
     * has been created once.
     */
    private View trackInfoView;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * onStop cancels this task with interruption allowed and clears the field, so no sync outlives
     * the stopped screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask cacheHelper;
    /**
     * Tint for the play, pause and stop icons and the title and time text. The initial value holds
     * only until applyThemeColor runs, which onCreate and onToolbarSwatchReady both call.
     */
    private int accentColor = -536870913;
    /**
     * Starts as accentColor in applyThemeColor and is replaced by the toolbar theme's secondary
     * color when that theme attribute resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * Set only by onToolbarSwatchReady when a real color arrives, and painted as the controls'
     * background.
     */
    private int toolbarColor;
    /**
     * Set in onCreate and read without a null test by playTrack, AudioServiceReceiver and several
     * click paths, so those paths depend on onCreate having found R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * A request to play track 0 once both the service and the playlist exist. onServiceConnected
     * or refreshList consumes it, whichever runs with both in place; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * -1 means no track was requested by the launching intent.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation read in onCreate; -1 when no display was returned.
     */
    private int lastRotation = -1;
    /**
     * Looked up lazily by resetProgress and cleared in onStop. The receiver and progressUpdater
     * only write position to it while it is non-null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText. It is the target of the blink ticks and of
     * progressUpdater's posts, and onStop removes those posts from it.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTitleText. playTrack and onStop set it to null, which also lets
     * updateNowPlayingUi write the title again.
     */
    private TextView titleView;
    /**
     * The play, pause and stop buttons are found in onCreate with this activity as click listener.
     * updatePlayPauseButtons looks play and pause up again if they are still null and shows
     * exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * The activity's own playlist. It can be swapped for the service's instance when isSameAs
     * holds, or for the manager's current playlist when a load or expansion finishes.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and nulled in onDestroy. Most paths test it for null before use,
     * and isPlayingThisPlaylist returns false while it is null.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop. playTrack binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context-menu entries and are checked again when an entry is selected.
     * Ringtone, notification and alarm start false and share starts true; nothing in this class
     * changes them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * With true, onCreateOptionsMenu pins the share item to the toolbar with its icon; with false
     * it removes the item.
     */
    private boolean shareMenuEnabled = true;
    /**
     * The last text given to setTitleText. It is saved under "StatusText", restored into the title
     * in onCreate, and compared with the no_track string to decide whether a stopped player clears
     * the title.
     */
    private String statusText;
    /**
     * The visibility the next blink tick applies; each tick applies it and then flips it.
     */
    private boolean blinkVisible = true;
    /**
     * Created with the activity, so its posts run on the thread that created the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Local broadcast manager taken in onCreate. The three receivers register with it in onStart
     * and unregister in onStop, so they only see broadcasts sent through LocalBroadcastManager in
     * this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop; that null state is how
     * onStart avoids registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The refresh menu item, or null when the menu has not been built yet or the item was removed
     * because refresh is not available.
     */
    private MenuItem refreshItem;
    /**
     * Saved under "StartProgressWhenActionReady", so a spinner that was due before recreation
     * starts when the new menu is built.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item. It becomes true for expandable playlists
     * and is saved under "NeedRefreshAction".
     */
    private boolean refreshAvailable;
    //endregion

    //region Receiver Classes
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Handles the two actions of the ringtone filter that onStart registers. Only the action
         * name is read; no extras are looked at.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A raw AsyncTask: doInBackground runs on a worker thread and reads the activity's services
     * and playlist from there, while onPostExecute runs on the main thread and may refresh the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every step of doInBackground and onPostExecute reads through
         * this reference.
         */
        Radio71339 activity;

        /**
         * A cancelled task gets this empty callback in place of onPostExecute, so a cancelled sync
         * never refreshes the list.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so this cast holds.
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the pass changed at least one entry, the task was not
            // cancelled, and the activity still has its RecyclerView.
            if (!isCancelled() &&
                    changed &&
                    activity.recyclerView != null) {
                // notifyDataSetChanged rebinds every visible row, so each row's cache state is
                // read again from the service.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Reconciles each track's cache entry with the disk and with the audio service. Returns
         * true when any entry changed, so that onPostExecute refreshes the list. The activity
         * field must be set before execute, because every step reads through it. Cancellation is
         * checked before each track.
         */
        @Override
        protected final Object doInBackground(Object[] parms) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            // Without both a playlist and a bound cache service nothing is touched and false is
            // returned, so onPostExecute does not refresh.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Storage and network are checked once per pass, so every track in one pass is
                // judged against the same values.
                boolean storageAvailable = NetworkState.isStorageReadable();
                boolean downloadAllowed = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // Service state counts only when the service holds this same playlist.
                    // Otherwise a placeholder item stands in as the current item, and the status
                    // update further down is skipped by its samePlaylist test.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current;
                    if (samePlaylist) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    // The size is read once; the playlist is not expected to change length during
                    // the pass.
                    final int numTracks = activity.playlist.size();

                    // Cancellation is checked before each track, so cancel(true) from onStop stops
                    // the pass at the next track boundary.
                    for (int i = 0; ((i < numTracks) && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // The track URI is the key for every cache-service call below.
                            String url = item.uri;
                            // When the service holds another playlist, current is a placeholder
                            // item, so this stays false for every track unless isSameAs matches
                            // the placeholder.
                            boolean isCurrentItem = item.isSameAs(current);

                            // Update downloaded status to match on-disk status
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A track flagged as downloaded loses the flag when storage is
                                // unusable or its file no longer exists.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A cache entry in the DOWNLOADED state but without the flag
                                    // gets the flag when its file exists, or drops to NONE when it
                                    // does not; both outcomes count as a change.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Start queued downloads, or mark items that are no longer playing as stopped
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while downloading is allowed, and
                                // only for cacheable tracks that are not live streams.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !(item.type.isLiveStream())) {
                                        // Starting a queued download does not set updated, so a
                                        // pass that only starts downloads leaves the list as
                                        // drawn.
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !isCurrentItem)) {
                                    // Example: track 2 is still marked PLAYING but the service has
                                    // moved to track 3 of this playlist; track 2 becomes STOPPED
                                    // and the list will refresh.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // If is current item and playlist is the same, update current status
                            if (samePlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                // Playing and streaming gives STREAMING, playing from a file gives
                                // PLAYING, and paused gives PAUSED. A service that is neither
                                // playing nor paused leaves the entry as the steps above set it.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // continue skips both the status write and the updated
                                        // flag for this track only; the loop moves on to the next
                                        // one.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                // The current item's status is written on every pass and always
                                // counts as a change, so the list refreshes whenever the service
                                // holds this playlist's current item.
                                activity.audioCacheService.setStatus(url, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Just update downloaded status to match on-disk status
                    final int numTracks = activity.playlist.size();
                    // With no audio service there is no playback status to mirror, so only the
                    // on-disk checks run.
                    for (int i = 0; ((i < numTracks) && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // Only tracks that the cache service reports as downloaded are
                            // examined; all other tracks are left untouched in this pass.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // The flag is set and the file is present, so nothing
                                        // changes and updated stays as it was.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Neither the flag nor the DOWNLOADED state is set, so
                                        // this entry has nothing to reconcile.
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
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

            // Autoboxed to Boolean, which is what onPostExecute casts the result back to.
            return updated;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the five audio-service actions that onStart registers. Every branch works on the
     * main thread, because LocalBroadcastManager delivers on the main looper.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist other than this activity's are ignored, so its controls
            // only reflect its own playlist.
            if (!Radio71339.this.isPlayingThisPlaylist()) {
                // Playing a different playlist
                return;
            }

            // STATE_CHANGED is the only branch that also redraws the whole list, because row icons
            // depend on the playback state.
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant. Enum.valueOf
                // throws on null and on any other text.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing puts the service's now-playing text in the title, shows pause,
                    // stops any blink and resets position to zero, before any position broadcast
                    // for the new track arrives.
                    case Preparing:
                        if (audioService != null) {
                            Radio71339.this.setTitleText(audioService.getNowPlayingText());
                        }
                        // Passing true still shows pause only if this activity's playlist is the
                        // one playing, because updatePlayPauseButtons checks that again.
                        Radio71339.this.updatePlayPauseButtons(true);
                        Radio71339.this.stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio71339.this.setCurrentTimeText("0:00");
                        break;

                    // Stopped zeroes the seek bar and time, shows play and ends blinking.
                    case Stopped:
                        Radio71339.this.resetProgress();
                        Radio71339.this.updatePlayPauseButtons(false);
                        Radio71339.this.stopBlinking();
                        // On stop, the title is cleared unless it already shows the no-track text.
                        if ((statusText != null) && !statusText.equals(Radio71339.this.getString(R.string.no_track))) {
                            Radio71339.this.setTitleText("");
                        }
                        break;

                    // updateNowPlayingUi also starts the one-second progressUpdater chain while
                    // the service plays.
                    case Playing:
                        Radio71339.this.updateNowPlayingUi();
                        Radio71339.this.updatePlayPauseButtons(true);
                        Radio71339.this.stopBlinking();
                        break;

                    // Paused makes the time text blink until a later state stops it.
                    case Paused:
                        Radio71339.this.updatePlayPauseButtons(false);
                        Radio71339.this.startBlinking();
                        break;

                    default:
                        break;
                }
                // Reached after every state, including unknown ones that hit default, so row icons
                // follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position extra drives both the seek bar and the time text; a missing
                // extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Radio71339.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // With no seek bar yet, only the time text follows the position.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    Radio71339.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: an empty or missing extra becomes the no_track string. "Song" while
                // stopped, with a title other than no_track, becomes "". "Song" while playing is
                // shown as is.
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no-track text. A non-empty text is blanked
                // while the service is stopped, unless the title already shows the no-track text.
                if ((text == null) || (text.length() == 0)) {
                    text = Radio71339.this.getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(Radio71339.this.getString(R.string.no_track))) {
                    // Clear the status text when playback is stopped
                    text = "";
                }
                Radio71339.this.setTitleText(text);
            } else if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch. A TRACK_CHANGED broadcast matches no
                // branch and changes nothing here, and a null message leaves the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio71339.this.setTitleText(message);
                }
            }
        }
    }

    /**
     * Handles four of the five actions registered in onStart; PLAYLIST_SAVED matches no branch and
     * is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A finished load. The manager's current playlist replaces the activity's, and the
            // service follows when it had nothing or the same playlist.
            if ("com.mivorio.dev396765.app385832.Radio71339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlaying = false;
                // Counts as playing this list when the service has no playlist or holds the same
                // playlist. The service is then switched to the loaded instance.
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSameAs(playlist)) {
                        wasPlaying = true;
                    }
                }
                // The loaded playlist keeps the repeat and shuffle modes from getRepeatMode and
                // getPlayMode, not the ones stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                // The manager's staged playlist is read from a static accessor, not from the
                // intent, so the broadcast carries no playlist itself.
                Playlist p = Radio71339_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist in place.
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is updated before refreshList, because refreshList may start a
                    // pending auto-play that compares the activity's and the service's playlists.
                    updatePlaylistAndAudioServicePlaylists(playlist);
                    Radio71339.this.refreshList();
                    // The loaded list is written back through a SAVE request right away.
                    Radio71339.this.savePlaylist();

                    // wasPlaying was worked out before playlist changed, so it reflects what the
                    // service held when the broadcast arrived.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // A service paused on this playlist makes the time blink again, since the new
                    // UI state starts visible.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the list is built again from the resource
                // arrays.
                Radio71339.this.expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, but without a save here, because expandPlaylist
                // already asked the manager to save after expanding, and without a UI refresh.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSameAs(playlist)) {
                        wasPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio71339.this.getPlayMode();
                Playlist p = Radio71339_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistAndAudioServicePlaylists(playlist);
                    Radio71339.this.refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not an expanded playlist arrived.
                Radio71339.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app385832.Radio71339.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra means the error is ignored and any spinner keeps running.
                String statusV = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusV != null) {
                    // The status extra must be the name of a PlaylistStatus constant, or valueOf
                    // throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusV);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Only an expansion error stops the spinner; other statuses leave it
                            // as it is.
                            Radio71339.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    //endregion

    //region Service Connections
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread once the bind completes. It takes the service from the binder,
        // refreshes the controls, reconciles playlists and then runs at most one pending
        // auto-play.
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            // audioService may still be null after this line, and the steps below check for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlist reconciliation, so they reflect
            // whatever the service was doing at bind time.
            updateNowPlayingUi();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // Reconciliation needs both a playlist and a service; otherwise the auto-play requests
            // stay pending for refreshList.
            if (Radio71339.this.playlist != null && Radio71339.this.audioService != null) {
                Playlist servicePlaylist = Radio71339.this.audioService.getPlaylist();

                // A service with no playlist, or an empty one, is given this activity's playlist,
                // unprepared.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Example: the service starts fresh with no playlist. It is handed this
                    // screen's list, with auto-start off, so nothing plays until a play request
                    // arrives.
                    Radio71339.this.audioService.setPlaylist(Radio71339.this.playlist);
                    Radio71339.this.audioService.playerType = 3;
                    Radio71339.this.audioService.setAutoStart(false);
                } else if (Radio71339.this.playlist.isSameAs(servicePlaylist)) {
                    // When both hold the same playlist, the activity adopts the service's
                    // instance, so index and state changes made through either side are seen by
                    // the other.
                    Radio71339.this.playlist = servicePlaylist;
                    Radio71339.this.audioService.playerType = 3;
                    Radio71339.this.audioService.setAutoStart(false);
                    // The adapter is pointed at the same instance, so the rows show the service's
                    // current track.
                    TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (trackListAdapter != null) {
                        trackListAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent takes precedence over the pending
                // play of track 0. Both requests are cleared once one of them runs.
                if (autoPlayTrack >= 0) {
                    // Example: the intent asked for track 2, so track 2 plays and autoPlayPending
                    // is dropped as well; the return skips the track-0 branch.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the bound flag is cleared. audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Null until the cache connection completes. Most cache actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The connection for AudioCacheService. On connect it sets the current cache file and then
     * hands over this screen's file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            // serviceRef.get() is dereferenced on the next line without a null check, unlike the
            // audio connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Set cache file
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILE);
            // Called after setCurrentFile, so the request runs with the shared audio cache file
            // already current.
            audioCacheService.requestMergeAndDelete(CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flags are reset. audioCacheService keeps its last reference.
            cacheBound = false;
            cacheHelper = null;
        }
    };
    //endregion

    //region Blink timer
    private BlinkTimer blinker =
            new BlinkTimer(new Runnable() {
                // The runnable BlinkTimer runs on each tick between start and stop.
                @Override
                public final void run() {
                    // The visibility flips on each tick only while the time view exists.
                    // stopBlinking forces it visible again.
                    if (currentTimeView != null) {
                        // Example: blinkVisible is true, so the view shows and the flag becomes
                        // false; the next tick hides it and sets the flag to true again.
                        currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    //endregion

    private Runnable progressUpdater = new Runnable() {
        // Reads the service's position once per run and writes it to the seek bar and time. It
        // reschedules itself every 1000 ms only while the service still reports playing, so a
        // pause or stop ends the chain.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00", and the seek bar receives the -1 as is.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Radio71339.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Radio71339.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost uses the seek bar's message queue in this branch and the time
                        // view's in the other.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Radio71339.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio71339.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposted on the time view while playing, so the chain continues even
                        // without a seek bar.
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //region Text formatting methods
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" from the non-empty parts, adds the URI for remote
        // items, and wraps the result in the listening_to string. An item with no usable title or
        // URI gives "".
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // With only the album "B" it gives "Song (B)". With no details the title stays
                // "Song".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // Remote items carry their URI after the title, separated by one space, so a
                // shared text names the stream address too.
                if (!item.isRemote()) {
                    nowPlaying = title;
                } else {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                    nowPlaying = title;
                }
            } else {
                // Without a title, the URI alone is used, and the artist, album and year are
                // ignored.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        // An empty result stays empty rather than becoming the bare format string, so callers can
        // test its length and fall back to the app name.
        nowPlaying = nowPlaying.length() > 0 ? Radio71339.this.getString(R.string.listening_to, nowPlaying) : "";
        return nowPlaying;
    }

    /**
     * Maps a ringtone type to its label: 1 is ringtone, 2 is notification sound, 4 is alarm sound.
     * Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }
    //endregion

    @Override
    public final void onTrackClick(int position) {
        // Negative positions carry no track and are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71339");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // No playlist or an invalid index leaves the menu empty, so no header or entries appear.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            // The track-info entry appears only when the item could be read; its group id 6 is
            // what onContextItemSelected tests first.
            menu.setHeaderTitle(item.title);
            // The group id selects the action and the item id carries the track position.
            // onContextItemSelected reads both.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            // With a valid index but no item, the menu still gets a generic header and the
            // remaining entries.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with telephony.
        if (ringtoneAllowed && isPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        // Group ids 2, 3 and 4 select notification, alarm and share in onContextItemSelected, each
        // with the track position as the item id.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio71339_activity_title);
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
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed unchanged to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the playlist manager service to LOAD "Radio71339_playlist.json" with the given maximum
     * age. PlaylistManagerReceiver adopts the result on PLAYLIST_LOADED and expands afresh on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;
        intent = new Intent("com.mivorio.dev396765.app385832.Radio71339.PlaylistManager.action.LOAD", null, this, Radio71339_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71339_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Example: DateUtils.DAY_IN_MILLIS gives a maximum age of 86400000 ms; onCreate passes 0
        // when track info was open before recreation.
        startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from showWriteSettingsDialog. If the grant now holds, the stored
        // request continues to the storage permission step. Otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                    // setRingtoneWithPermission stores the same pair again and then either asks
                    // for storage permission or sets the tone at once.
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        // The superclass receives every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored, so onClick can be called with one and do nothing.
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this activity's playlist to the service and sends the play action with the
        // playlist's current index. Nothing happens while the service is unbound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the index sent is 0.
                int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                Radio71339.this.startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71339");
            }
        } else if (id == R.id.pause) {
            // Pause and stop go through the service's own action strings and do nothing while the
            // service is unbound.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                Radio71339.this.startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                Radio71339.this.startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, it moves the track. Otherwise only the local index
            // moves and the list redraws, and without a playlist a toast appears.
            if (Radio71339.this.isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                Radio71339.this.startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter ia = recyclerView.getAdapter();
                if (ia != null) {
                    ia.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // The same split as previous: the service advances when it plays this list, otherwise
            // only the local playlist moves.
            if (Radio71339.this.isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                Radio71339.this.startService(intent);
            } else if (playlist != null) {
                // MANUAL advance mode marks this as a user step.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter ia = recyclerView.getAdapter();
                if (ia != null) {
                    ia.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // getPlayMode checks the saved preference first, so the toggle flips the stored mode
            // even when the playlist holds another. Example: stored SEQUENTIAL turns on shuffle
            // with the shuffle-on toast.
            if (Radio71339.this.getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Radio71339.this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, Radio71339.this.getString(R.string.audio_shuffle_is_on));
            } else {
                Radio71339.this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, Radio71339.this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
            // playlist the mode counts as OFF, so the first tap asks for ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    Radio71339.this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Radio71339.this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    Radio71339.this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Radio71339.this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    Radio71339.this.setRepeatMode(Playlist.RepeatMode.OFF, Radio71339.this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set in onCreateTrackContextMenu.
        int position = item.getItemId();
        // An item id of -1 carries no track position, so the menu item is handed to the
        // superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens the progress dialog. onPrepareDialog then starts the fetch for
        // pendingItem.
        if (groupId == 6) {
            // pendingItem is set only for a readable item; the selection counts as handled either
            // way.
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    pendingItem = selectedItem;
                    Radio71339.this.showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 first need the write-settings grant, and then storage permission in
            // setRingtoneWithPermission. The group number is passed on as the request code.
            case 1: // Ringtone
                // Each tone entry is checked against its flag again here, so a disabled type does
                // nothing even when selected.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        showWriteSettingsDialog(1, position);
                    }
                }
                break;
            case 2: // Notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        showWriteSettingsDialog(2, position);
                    }
                }
                break;
            case 3: // Alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        showWriteSettingsDialog(3, position);
                    }
                }
                break;
            case 4: // Share
                if (shareAllowed) {
                    // Share builds the same text as the now-playing line. A null intent after the
                    // checks means a toast was shown instead of a chooser.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String shareText = buildNowPlayingText(selectedItem);
                            // An empty text falls back to listening_to with the app name for the
                            // current theme.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11: // Download selected track and play it when done
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Only downloadable tracks that are not live streams can be fetched for later
                    // play; any other selection does nothing.
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !(selectedItem.type.isLiveStream())) {
                        // A fresh request code for the play PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            // currentPlaylist is the same reference as playlist, which the
                            // enclosing test already found non-null.
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71339_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }
                        // The load intent for this screen's playlist file is itself wrapped in a
                        // PendingIntent and carried inside the play intent.
                        Intent loadIntent = Radio71339_PlaylistManager.createLoadIntent(this, "Radio71339_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // With flags 0, getService hands back an existing PendingIntent when the
                        // request code and intent match, and extras are not part of that match, so
                        // the old extras would be kept. Fresh request codes from RequestCodes.next
                        // keep each play intent, and the load intent above, distinct.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same download, with autoplay and the play intent, is sent to it as a
                            // start command.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71339");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download only, with autoplay off in the fallback intent. It uses the same
            // downloadable and not-live test as the entry above.
            case 12: // Cache download only
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // A non-downloadable or live item is silently skipped.
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !(selectedItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // Cache cancel selected track
                // Cancelling needs a bound cache service; there is no intent fallback, so without
                // it nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Both play entries go through playTrack, which moves the playlist index even when the
            // service cannot play yet.
            case 14: // Play selected track
            case 15: // Local Play selected track
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71339");
                break;
            case 16: // Pause selected track
                // Pause, stop and reset reach the player only when the service holds this playlist
                // and the track can be played.
                if (audioService != null && playlist != null) {
                    boolean playerReady = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playerReady) {
                        // Auto-start is turned off before the action is sent, the same way as for
                        // stop and reset.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        Radio71339.this.startService(intent);
                    }
                }
                break;
            case 17: // Stop selected track
                if (audioService != null && playlist != null) {
                    boolean playerReady = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playerReady) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        Radio71339.this.startService(intent);
                    }
                }
                break;
            case 18: // Reset selected track
                if (audioService != null && playlist != null) {
                    // Reset stops the player when it is on this track and zeroes the stored
                    // progress. For any other track only the progress is zeroed, and only with a
                    // bound cache service. The list redraws after either.
                    boolean refreshList = false;
                    boolean playerReady = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playerReady) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null) {
                            ra.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete selected track
                // Delete works with or without a bound cache service; the fallback sends a DELETE
                // intent with the track URI.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass, whose result is returned as is.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken before the receivers are registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71339_activity_title);

        // Set local toolbar controls layout
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is put into the stub before inflation. When inflation returns
        // nothing, the stub is hidden so no empty space remains.
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls keep the id given in their own layout.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The null checks keep any button that was already found.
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

        // findViewById is cast and used without a null test, so the layout must contain
        // R.id.recycler.
        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not resize the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // Restore instance state if available
        boolean wasGettingTrackInfo;
        // A saved pendingItem means a track-info fetch was under way, which counts the same as a
        // showing dialog.
        if (savedInstanceState != null) {
            // The keys read here match those written in onSaveInstanceState.
            wasGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasGettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null parcelled item means a fetch was under way when state was saved.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored title text is shown again before the service reconnects.
            if (statusText != null) {
                setTitleText(statusText);
            }
            // A spinner that was owed is started by onCreateOptionsMenu once the refresh item
            // exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasGettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so a recreated activity does not play the requested
            // track a second time. Example: AutoPlayTrack 2 in the intent makes onServiceConnected
            // play track 2.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load the saved playlist, or build it from resources
        autoPlayPending = false;
        // Without a saved playlist, an expandable one is loaded through the playlist manager with
        // a 24-hour maximum age (86400000 ms). The age is 0 when track info was showing or being
        // fetched before a restart.
        if (!Radio71339_PlaylistManager.isLoadingOrExpanding(this)) {
            // Computed from the track types and files arrays together.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio71339_track_types,
                    R.array.Radio71339_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                loadPlaylist(!showingTrackInfo && !wasGettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built here in one step; no manager request is made and
                // the refresh item stays off.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id must stay the same as the one staged in expandPlaylist.
                builder.name = "Radio71339/radio_playlist_82";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio71339_track_files,
                        R.array.Radio71339_track_titles,
                        R.array.Radio71339_track_descriptions,
                        R.array.Radio71339_track_types);
                // Source, modes and owner match the attributes that expandPlaylist gives its
                // staged list.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlayMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                // refreshList creates the adapter on first use and may run a pending auto-play.
                this.refreshList();
            }
        } else {
            // The expandable flag is recomputed only on a fresh start. On recreation it comes from
            // the saved state.
            if (savedInstanceState == null) {
                // Refresh is only offered for expandable lists.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio71339_track_types,
                        R.array.Radio71339_track_files);
                refreshAvailable = playlistExpandable;
            }

            // An expansion already running when the activity is created still shows a spinner,
            // which stops when PLAYLIST_EXPANDED or an expansion error arrives.
            if (Radio71339_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window manager's default display; its rotation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id until removeDialog drops them; onPrepareDialog
        // runs on each showDialog.
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // A fresh view is inflated each time the dialog is created and kept for
                // onPrepareDialog to fill.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel are the only two paths that close the dialog here.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                // Both closing paths clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG: {
                // An indeterminate progress dialog; it has no progress value to update.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling only has an effect while a fetch task exists. removeDialog
                        // makes the next showDialog create a fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Radio71339.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                // Other ids go to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu starts with both share and refresh; the steps below remove those that
        // do not apply.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item is pinned to the toolbar with its icon.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only while refresh is available; otherwise both the field and
        // the item are cleared.
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            // Picks up a spinner requested before the menu existed, including one restored from
            // the saved state.
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            // A null refreshItem makes the refresh animation methods only record or clear the owed
            // flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass receives the inflater, the menu and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again after a delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancel the track info task and release references
        if (trackInfoTask != null) {
            // cancel(true) allows the running fetch to be interrupted, and clearing the field
            // keeps it from being cancelled twice.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Clearing pendingItem and audioService here drops the references before the superclass
        // finishes destruction.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the superclass also gets the item.
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                // This entry only shows a toast; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved first, so the refreshList that follows the expansion can
                // scroll back to it.
                Radio71339.this.saveListPosition();
                Radio71339.this.expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71339");
                // Two events are logged, one with the screen label and one with a null label.
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries need a playlist; without one, the item falls through to the
                // superclass.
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
            case R.id.share: {
                // An active service supplies the title, unless it is the no-track text, plus the
                // URL for remote items. Otherwise the playlist's current item is used. With
                // neither, the site name stands in.
                String shareText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    // The no_track text is not shared as a title.
                    if ((title != null) && (title.length() > 0) && !(title.equals(Radio71339.this.getString(R.string.no_track)))) {
                        shareText = Radio71339.this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // A remote item adds its URI, after a space when there is already text.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    // Example: nothing playing and no current index gives listening_to with the
                    // app name.
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so the superclass also receives these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop is handled even without a service, so the superclass never sees it.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    Radio71339.this.startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Only items left unhandled reach the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        // Saving on pause keeps the list position even when the activity is killed before onStop.
        super.onPause();
        saveListPosition();
        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The superclass prepares first; both branches then work only on this activity's two ids.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // With showingTrackInfo false, the views keep whatever they last showed.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Each section is shown only when its text is non-empty. Otherwise its heading,
                // divider and text are all set to GONE.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows track_has_no_title, so the title row is never
                    // blank.
                    String title =
                            (trackInfoTitle != null) &&
                                    (trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    Radio71339.this.getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View header;
                View divider;

                // Artist, album, year, shoutcast and description use the same show-or-hide
                // pattern, each on its own heading, line and text ids.
                header = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The shoutcast section holds the status and listener lines that applyTrackInfo
                // builds from stream info.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll position is applied in a posted runnable, so it runs
                            // after the dialog's layout pass.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Example: the dialog was scrolled to 240 before rotation, so
                                    // it scrolls back to 240 once laid out again.
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // The track-info fetch starts here rather than in onContextItemSelected, because
            // onPrepareDialog runs on every showDialog of the progress dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use ShoutcastInfoTask. All other items use AssetInfoTask for assets
                // or StreamInfoTask for anything else.
                if (item.type.isLiveStream()) {
                    // A live URL equal to lastBadHtml is not fetched again. Its dialog opens with
                    // empty stream info.
                    if (isNewBadHtml(item.uri)) {
                        // pendingItem stays set while the task runs, so onSaveInstanceState can
                        // still parcel it.
                        pendingItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(StreamInfo info) {
                                Radio71339.this.showTrackInfo(item, info);
                            }
                        });
                        // Kept so that cancelling the progress dialog or onDestroy can stop it.
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                // One callback instance serves both the asset and the stream task.
                pendingItem = item;
                TrackInfoTask.Listener callback =
                        new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(StreamInfo info) {
                                Radio71339.this.showTrackInfo(item, info);
                            }
                        };

                // Assets are read through an AssetFileDescriptor rather than their URI string.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are resolved against the playlist folder when it is set. For
                        // example, folder "music" and url "a.mp3" give "music/a.mp3". With no
                        // playlist yet (still loading) the url is used alone.
                        String path = (folder != null) && !("".equals(folder)) ? folder + "/" + url : url;
                        // openFd throws IOException for a missing or compressed asset, which leads
                        // to the catch below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // The stack trace is printed, and the dialog then still opens with the
                        // title alone.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        // Posted so that the progress dialog is removed and the info dialog shown
                        // after this prepare call returns. On failure only the title is shown.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio71339.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = "";
                                    showingTrackInfo = true;
                                    Radio71339.this.showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset, non-live items are fetched by URI.
                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Reached only when no pending item was set. The progress dialog is removed on the
            // next turn of the message loop and an error toast shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio71339.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        Toast.makeText(Radio71339.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Logged even when the handler is missing.
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
        // pendingPermissionType holds the track index here, and the request code selects the
        // ringtone type as in setRingtoneWithPermission. The pending pair is cleared whatever the
        // result.
        switch (requestCode) {
            case 1:
                // Example: request code 3 with the first result granted sets the stored track as
                // an alarm sound, type 4. A denied or empty result sets nothing.
                if ((grantedResults.length > 0) && (grantedResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionType, 1);
                }
                break;
            case 2:
                if ((grantedResults.length > 0) && (grantedResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionType, 2);
                }
                break;
            case 3:
                if ((grantedResults.length > 0) && (grantedResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        // The playlist is refreshed when the screen comes back after being stopped.
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status triggers a new
        // expansion, and a SAVED status a load with a 24-hour maximum age.
        if (playlistExpandable) {
            // The ad refresh is tied to expandable playlists only.
            AdManager.refresh();
            PlaylistStatus status = Radio71339_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change.
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // An absent key restores pendingItem as null.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Saved even when null, so a restore clears any stale value.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the info dialog is showing. A restore without
        // it defaults to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The dialog texts are saved whether or not the dialog is showing.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Refresh state is saved so onCreate and onCreateOptionsMenu can rebuild the menu state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first connection is still pending. Both
        // flags are reset in onStop after unbinding.
        if (!serviceBound && !bindRequested) {
            // Set before bindService, so a second onStart or a playTrack while connecting does not
            // bind again.
            bindRequested = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, Radio71339.this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // clears the field, so registrations stay paired.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            // The default category is added to all three filters.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71339.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71339.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Refreshes the controls from a service that is already bound.
        Radio71339.this.updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the expanded playlist if it has not been saved yet
        if (playlistExpandable && !Radio71339_PlaylistManager.isSavingOrExpanding(this)) {
            // Asks the manager to save unless it is already saving or expanding.
            savePlaylist();
        }

        // Clean up any local references
        if (this.cacheTask != null) {
            // Cancelled with interruption allowed, so a running sync stops at its next check.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds while a connection is pending as well as when it is complete, so the bind made
        // in onStart or playTrack is always matched.
        if (serviceBound || bindRequested) {
            this.unbindService(audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        // Each unregister is paired with the register in onStart, and the field is cleared so the
        // next onStart registers again.
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // These views are looked up again on next use.
        this.titleView = null;
        // Cleared so the next use looks the view up again.
        this.seekBar = null;
        if (this.blinker != null) {
            // Stops the blink ticks.
            this.blinker.stop();
        }
        if (this.currentTimeView != null) {
            // Removes progressUpdater from the time view and makes it visible, so a stop between
            // blink ticks cannot leave it hidden.
            this.currentTimeView.removeCallbacks(this.progressUpdater);
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        // Also clears refreshSpinning, so a stopped activity owes no spinner.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int tooltabsColor, int tooltabsTextColor) {
        // -1 means no toolbar color was found, and the controls keep their background.
        if (tooltabsColor != -1) {
            toolbarColor = tooltabsColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Applied whether or not a toolbar color arrived; -1 here makes applyThemeColor use the
        // theme.
        applyThemeColor(tooltabsTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Uses the shared audio_main layout.
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColor(int color) {
        // -1 means no color was supplied, so the toolbar theme's base color is used. If the theme
        // attribute does not resolve, accentColor keeps its current value.
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // Starts as accentColor and is replaced only when the toolbar theme resolves.
        secondaryColor = accentColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }

        ImageView icon;
        // Play, pause, stop, title and time are all tinted with the accent color; missing views
        // are skipped.
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, and later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as its click and context-menu listener.
            recyclerView.setAdapter(
                    new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71339));
        } else {
            TrackListAdapter itemListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (itemListAdapter != null) {
                itemListAdapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter is set, so the saved row exists to scroll to.
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // A pending auto-play runs only while the service is preparing, or while it is paused
            // on a different playlist. The request is cleared either way.
            if (autoPlayTrack >= 0) {
                // Example: autoPlayTrack 2 with the service stopped plays track 2. With the
                // service playing this list the request is dropped without playing.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending play, the method returns before reaching the autoPlayPending
                // reset.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private boolean canWriteSettings() {
        // From API 23, writing system settings needs a separate user grant. Earlier versions
        // always allow it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.mivorio.dev396765.app385832.Radio71339.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71339_PlaylistManager.class);
        // Attributes of the empty list that the expanded list takes over
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71339/radio_playlist_82";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        // The staged empty list with the same name is set before the service starts, so the
        // manager can give the expanded list its attributes.
        Radio71339_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource array ids go to the manager as extras, the same arrays the
        // non-expandable path builds from.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71339_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71339_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71339_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71339_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71339_playlist.json");
        // Asks the manager to save once expansion finishes.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Without a menu item yet, refreshSpinning records that the spinner is owed, and
     * onCreateOptionsMenu starts it once the refresh item exists. With an item, the spinner starts
     * now and nothing is owed.
     */
    private void startRefreshAnimation() {
        boolean spinning;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            spinning = false;
        } else {
            spinning = true;
        }
        refreshSpinning = spinning;
    }

    private void stopRefreshAnimation() {
        // Collapses the action view when the item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared either way, so no spinner is owed afterwards.
        refreshSpinning = false;
    }

    private SharedPreferences getAudioPreferences() {
        // A preference file shared by name and opened in private mode; it holds PLAYLIST_MODE and
        // REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlayMode() {
        // The stored shuffle mode wins over the playlist's and the service's.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws on a stored name that matches no ShuffleMode constant.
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

    private static Playlist.RepeatMode getRepeatMode() {
        // Returns OFF on every call, so loaded and expanded playlists start with repeat off.
        return Playlist.RepeatMode.OFF;
    }

    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone device.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is in the mounted state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isNewBadHtml(String url) {
        // True for a non-null URL other than lastBadHtml. A null URL gives false.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isPlayingThisPlaylist() {
        // False without a service or a playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Needs a bound cache service and a non-empty file name whose path exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter is read without a null test on recyclerView.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // A null adapter means no item, so the service is not asked to play.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        // The index is set on the playlist before this check, so it moves even when the adapter
        // has no such item or the service is not bound yet.
        if (item != null && audioService != null) {
            // The service receives this activity's playlist before the play action, so the index
            // refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The track index travels in the intent extra.
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes updateNowPlayingUi write the current title again, because
            // it only sets the title while titleView is null.
            titleView = null;
            // If the service is not bound, the same play intent is also used to bind it. The
            // now-playing UI is then updated from onServiceConnected.
            if (!serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Runs only when already bound; the bind path updates from onServiceConnected instead.
            updateNowPlayingUi();
        }
    }

    private void savePlaylist() {
        Intent intent;
        intent = new Intent("com.mivorio.dev396765.app385832.Radio71339.PlaylistManager.action.SAVE", null, this, Radio71339_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71339_playlist.json");
        // The playlist is staged before the SAVE request starts, so the manager receives it along
        // with the request.
        Radio71339_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class. A missing "listIndex" scrolls
        // to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is stored. When no row is fully visible, row 0 is stored
            // instead.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor ed = preferences.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's state and current index are stored next to the list
                        // position.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is stored before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    private void updatePlaylistAndAudioServicePlaylists(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // The new playlist takes over the service's current track only when the service holds
            // a playlist that isSameAs the new one but is not equal to the activity's. When the
            // service holds an unrelated playlist, the method returns without touching the
            // service.
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept while it still points at the service's
                    // current item. Otherwise the item is looked up in the new playlist, first as
                    // an item and then by URL. An index of -1, or one outside the new playlist,
                    // leaves the new playlist's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Example: the service's current item sits at index 5 of its playlist
                            // but at 3 in the new one, so index 3 is found and set.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist copies the service's playback state whenever the service has a
                // playlist, even when the index was not carried over.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service always ends up holding the new playlist when this point is reached.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updateNowPlayingUi() {
        // Does nothing unless the service plays this playlist. A position of -1 shows as "0:00".
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps a single chain of progress updates.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Called even without a track, so the buttons match the service state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            // Starts the blink ticks.
            blinker.start();
        }
    }

    private void stopBlinking() {
        // The time view is forced visible so that blinking cannot stop it mid-cycle in a hidden
        // state.
        if ((blinker != null) && (currentTimeView != null)) {
            // Stopping needs the time view as well, so without it the blinker keeps running.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            // Looked up lazily, like the other control views.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setTitleText(String text) {
        // statusText is kept even when the view is missing, because it is saved and restored
        // across recreation.
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The pair is stored first, because the rationale dialog and onRequestPermissionsResult both
     * read it later.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = trackIndex;

        // WRITE_EXTERNAL_STORAGE is the permission checked and requested here.
        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without storage permission, the request is either explained in a dialog first or asked
        // for directly. The result arrives in onRequestPermissionsResult under the same request
        // code.
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            // With a rationale due, the confirm dialog explains first, and OK then asks with the
            // stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, so the result comes back with the
                                // same ringtone type.
                                ActivityCompat.requestPermissions(Radio71339.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            }
            // Asked directly, with the request code reused as the permission request code.
            ActivityCompat.requestPermissions(this, new String[]{perm}, requestCode);
            return;
        }

        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // Cleared after setting, since the request is complete.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            // Looked up lazily, like the title.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setRingtone(int trackIndex, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for a ringtone a device with telephony. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // The toast names the tone type through getRingtoneTypeName.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type is refused on devices without telephony; notification
                    // and alarm sounds still go ahead.
                    if (!isPhoneDevice() && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the tone type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service, the playlist and the stored preference each get the mode.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The mode is stored by enum name in the AudioActivity preference file. commit
                // writes synchronously.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // The menu passes null, so only the button path shows a toast.
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Both the activity's playlist and the service's playlist get the new mode, and the mode
        // is stored by name.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            // The service's playlist gets the same mode even when it is another playlist.
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by which.
        new android.support.v7.app.AlertDialog.Builder(Radio71339.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * May be called from a task callback. The work is posted to the handler, which belongs to the
     * thread that created the activity. The task and pending item are cleared at once.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // showingTrackInfo is set before showDialog, so onPrepareDialog fills the
                    // views.
                    Radio71339.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    Radio71339.this.applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio71339.this.showDialog(TRACK_INFO_DIALOG);
                    // The label is "Valid 7.html" when the URI differs from lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            Radio71339.this.isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // StreamInfo.empty() is compared by identity. A description adds a blank line and its text
        // after the title, and the listener block is five lines.
        if ((info != null) && (info != StreamInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Station" with song "Tune" gives "Station", a blank line and
            // "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared, so those sections stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so a new message replaces the visible one instead of
            // queueing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this activity's playlist. Otherwise the play
        // button shows.
        boolean isPlaying = (playing) && Radio71339.this.isPlayingThisPlaylist();
        // Looked up lazily in case onCreate did not find the button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the request, then asks the user to open the write-settings screen for this package.
     * Declining or cancelling clears the request.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        // The result returns to onActivityResult under request code 50.
                        Radio71339.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }
}
