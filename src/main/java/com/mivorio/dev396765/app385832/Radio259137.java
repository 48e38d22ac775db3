/*
 * Shows a radio-style track list and drives playback of it through a bound AudioService, keeping
 * the play and pause buttons, the title, the elapsed time and the seek bar in step with the player
 * through local broadcasts. The playlist is either built at once from resource arrays or loaded
 * and expanded by Radio259137_PlaylistManager, whose results come back as broadcasts that swap in
 * a new list and resync the player. onStart binds the player and registers the receivers; onStop
 * saves, unbinds and unregisters, so broadcasts are only handled between those two calls. Shuffle
 * and repeat modes and the list scroll position live in SharedPreferences. Track info uses managed
 * dialogs filled by async metadata tasks, and the row context menu offers track info and sharing,
 * plus sound setting through a permission flow.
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
 * Serves as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener, so rows and buttons all call back into this one activity.
 */
public class Radio259137 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {


    /**
     * Reconciles each playlist item's cache record with the files on disk and with the player's
     * state, off the UI thread. doInBackground reports whether any record changed, and
     * onPostExecute redraws the list only in that case. Every read goes through the activity
     * field, so it must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Activity whose playlist, services and list view the task reads and updates.
         */
        Radio259137 activity;

        /**
         * Returns false at once when the playlist or the cache service is missing. With a player
         * bound it also starts queued downloads and writes playing, streaming or paused states;
         * without one it only checks files, since the playback state is unknown.
         */
        @Override protected final Boolean doInBackground(Object... params) {

            // Set by any record write below; a run where every record already matches returns
            // false and leaves the list undrawn.
            boolean listChanged = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {

                // When storage is not readable no file is ever checked, so isCached stays false
                // and every item flagged as downloaded has its flag cleared. Example: storage
                // unreadable, item flagged downloaded, so setDownloaded(uri, false) runs and
                // listChanged becomes true.
                boolean cachingEnabled = NetworkState.isStorageReadable();
                boolean autoDownloadEnabled = NetworkState.isConnected();

                if (activity.audioService != null) {

                    // Playback states are only written for the item the player is on, and only
                    // when the player holds this same playlist.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another playlist on the player, AudioItem.empty() is used as the
                    // current item for the comparisons below.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked before each item, so records already updated keep
                    // their changes; onPostExecute then skips the redraw for a cancelled run.
                    for (int i = 0; i < count; i++) {

                        // Check for cancellation between cache items
                        if (isCancelled()) {
                            break;
                        }

                        // A null item is skipped entirely, including the playback state update at
                        // the end of the loop body.
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {

                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            // Only items the cache service reports as downloaded get the file and
                            // state checks; the rest go straight to the current-item status update
                            // below.
                            if (activity.cacheService.isDownloaded(uri)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // Marked as downloaded: clear the flag if the cache file is gone
                                if (cacheItem.downloaded) {
                                    // The file check needs a non-empty stored file name; without
                                    // one the item counts as not cached.
                                    boolean isCached = false;

                                    // Check the cache file exists
                                    if (cachingEnabled
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {

                                        File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        isCached = cacheFile.exists();
                                    }

                                    // A missing file clears the downloaded flag so the row stops
                                    // showing the item as available offline.
                                    if (!isCached) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        listChanged = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the flag is settled either way:
                                    // the flag is set when the file exists, else the state goes
                                    // back to NONE. Both outcomes count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = false;

                                        // Check the cache file exists
                                        if (cachingEnabled
                                                && (activity.cacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)) {

                                            File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                            isCached = cacheFile.exists();
                                        }

                                        // Mark as downloaded if the file is there, else clear the state
                                        if (isCached) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        listChanged = true;
                                    }
                                }

                                // If item is still queued for caching, download it (if appropriate)
                                // If item is marked as playing but isn't the current item, mark it stopped
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto-download needs a connection; a queued live stream or a
                                // non-downloadable item is left queued, since downloadFile is
                                // never called for it.
                                if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {

                                    // Live streams cannot be cached
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // Example: item A still shows PLAYING but the player is now on
                                    // item B, or on another playlist, so A is marked STOPPED.
                                    if (!playingPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // Runs for every item the player is on, downloaded or not. Playing
                            // maps to STREAMING or PLAYING, paused to PAUSED.
                            if (playingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // A current item that is neither playing nor paused gets no
                                    // status write and does not mark the list as changed.
                                    continue;
                                }
                                listChanged = true;
                            }
                        }
                    }
                } else {

                    // Same file reconciliation as the branch above, but with no downloads and no
                    // playback status writes.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {

                        // Check for cancellation between cache items
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {

                            String uri = audioItem.uri;

                            if (activity.cacheService.isDownloaded(uri)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // Marked as downloaded: clear the flag if the cache file is gone
                                if (cacheItem.downloaded) {
                                    boolean isCached = false;

                                    // Check the cache file exists
                                    if (cachingEnabled
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {

                                        File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        isCached = cacheFile.exists();
                                    }

                                    if (!isCached) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        listChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = false;

                                        // Check the cache file exists
                                        if (cachingEnabled
                                                && (activity.cacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)) {

                                            File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                            isCached = cacheFile.exists();
                                        }

                                        // Mark as downloaded if the file is there, else clear the state
                                        if (isCached) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {

                AudioCacheService service = activity.cacheService;

            }

            // Read by onPostExecute; it is only true when at least one cache record was written.
            return listChanged;
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // Redraws only when the run finished uncancelled and changed a record;
            // notifyDataSetChanged rebinds every row from the updated cache records.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {

                    // Redraw the list if changes were made to the cache info
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * A cancelled run keeps the records it already wrote but skips the redraw.
         */
        @Override
        protected final void onCancelled() {}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Updates the controls from player broadcasts registered in onStart. Every broadcast is
     * ignored unless the player holds this activity's playlist, so playback started from another
     * list leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Each branch below matches one of the five actions in the filter built in onStart.
            String action = intent.getAction();

            // Ignore broadcasts unless our playlist is the one on the player
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

                // valueOf needs the extra to be an exact PlaybackState name; a null or unknown
                // string throws here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // The seek bar is looked up again when missing, since onStop drops the cached
                    // reference.
                    case Stopped: {

                        // Reset the position indicator
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Stopped resets the time text and switches the controls back to showing
                        // play.
                        setTimeText("0:00");
                        updatePlayControls(false);

                        if ((blinkTimer != null) && (timeView != null)) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the track title unless it already shows "no track"
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // updateProgressDisplay restarts the once-a-second position updates while the
                    // player is playing.
                    case Playing: {
                        updateProgressDisplay();
                        updatePlayControls(true);

                        if ((blinkTimer != null) && (timeView != null)) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Preparing: {

                        // Let the user know what is currently playing
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);

                        // Stop blinking and keep the time visible
                        if ((blinkTimer != null) && (timeView != null)) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the position indicator to zero
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    // Paused starts the blink timer, whose runnable toggles the time view; any
                    // state that resumes playback stops it and forces the time visible again.
                    case Paused: {
                        updatePlayControls(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their play indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value drives both the seek bar and the formatted time; without
                // a seek bar only the text is updated.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to the no_track string. A non-empty text is blanked
                // when the player is stopped and the title is not already no_track. Example:
                // player Stopped, title showing a song, new text for that song, so the title
                // becomes empty.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState nowState = audioService.getState();
                        // statusText holds whatever setTrackTitle last showed, so this compares
                        // against the visible title.
                        if ((nowState == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title as it was.
                String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED both replace the playlist with the
     * manager's current one, set repeat to OFF and reapply the stored shuffle mode, then resync
     * the player and the list. LOADED also saves the list back and restarts the blink if paused;
     * NOT_LOADED starts an expansion; EXPANDED and ERROR_EXPANDING stop the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Actions arrive on the main thread through the local broadcast manager, so fields
            // here can be written without locking.
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio259137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Sync the player with the new playlist only if it has no playlist
                // or already has the current one.
                boolean syncToPlayer = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Reload the new playlist from the file
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so a missing preference falls back to the
                // old playlist's shuffle mode.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // The manager hands over its result through a static field; null leaves the
                // current playlist and list untouched.
                Playlist newList = Radio259137_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Make sure the player has the same playlist
                    syncPlayerPlaylist(playlist);

                    // Points the adapter at the new list and may start a pending auto-play track.
                    refreshList();

                    // Save the playlist back to its file
                    savePlaylist();

                    // syncToPlayer was computed from the old playlist, before the field was
                    // replaced; checking after the swap would compare the player against the new
                    // list instead.
                    if (syncToPlayer) {

                        // Sync the player to the change.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgressDisplay();

                    // Blink the time display if the player is paused on our playlist
                    if ((audioService != null) && isPlaylistActive()) {

                        AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio259137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the resource
                // arrays; that call also starts the refresh progress.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio259137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Sync the player with the new playlist only if it has no playlist
                // or already has the current one.
                boolean syncToPlayer = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Reload the new playlist from the file
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newList = Radio259137_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Make sure the player has the same playlist
                    syncPlayerPlaylist(playlist);

                    refreshList();

                    if (syncToPlayer) {

                        // Sync the player to the change.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }
                // Progress stops whether or not the manager had a playlist to hand over.
                hideRefreshAction();
            } else if ("com.mivorio.dev396765.app385832.Radio259137.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev396765.app385832.Radio259137.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status must be an exact PlaylistStatus name or valueOf throws; only
                    // ERROR_EXPANDING needs handling here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {

                            // Hide the Refresh item in the Options menu
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newList to the player and keeps the player on the same track. If the player's list
     * differs from the playlist field and is not the same list as newList, it returns without
     * touching the player. Otherwise the player's current index is kept when it still points at
     * the playing item; else the playing item is searched in newList by item, then by URI.
     * Example: player on item X at index 3, X now at index 5 in newList, so newList's current
     * index becomes 5.
     */
    private void syncPlayerPlaylist(Playlist newList) {
        if ((audioService != null) && (newList != null)) {
            Playlist playerList = audioService.getPlaylist();
            if (playerList != null) {
                Playlist.prepare();

                // Callers assign newList to the playlist field first, so this compares the
                // player's list with newList itself.
                if (!playerList.matches(playlist)) {
                    if (!playerList.isSameAs(newList)) {
                        return;
                    }

                    // Move the new playlist to the track the player is on
                    int index = playerList.getCurrentIndex();
                    // The player's index is trusted only when it is set and its item is the one
                    // actually playing.
                    if ((index == -1) || !AudioItem.areSame(playerList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {

                            // Look the item up first, then by its URI
                            index = newList.indexOf(playingItem);
                            if (index == -1) {
                                index = newList.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end of newList leaves newList on its own
                    // current index.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copies the player's state so rows and saved state see whether the list is
                // playing.
                newList.playbackState = audioService.getState();
            }

            // Update the audio service's copy of the playlist.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * SharedPreferences file holding the shuffle and repeat modes; the list position goes to the
     * activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.AudioActivity";

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Written by saveListState, together with CURRENT_TRACK and LIST_INDEX, into the activity's
     * own preferences.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so each key name must
     * match in both places.
     */
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Used to register and unregister all receivers; set in onCreate, before onStart registers
     * anything.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Item whose track info is being fetched; saved across recreation so a rotation during the
     * fetch starts it again.
     */
    AudioItem pendingItem;
    /**
     * Compared by isNewBadHtml and carried across recreation in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up; cleared by its OK and cancel handlers so a restore
     * does not reopen it.
     */
    boolean showingTrackInfo;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    private int iconColor = -536870913;
    private int iconTint = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means the theme id has not been read yet; onCreate fills it in.
     */
    int themeId = -1;
    private int toolbarColor;             // Saved toolbar color, used for the controls panel

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Null until onCreateOptionsMenu runs, and null whenever the refresh entry is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the track resources need expanding by the playlist manager; decides between the
     * manager path and building the list directly.
     */
    private boolean playlistExpandable;

    // If the refresh menu item isn't ready yet when progress should be shown,
    // this starts the progress as soon as it is.
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu entry; set for expandable playlists and saved across recreation.
     */
    private boolean needRefreshAction;

    private boolean shareMenuEnabled = true;

    /**
     * Replaced wholesale by manager broadcasts and by adopting the player's copy in
     * onServiceConnected.
     */
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row index kept across permission
     * dialogs; -1 means no request is pending. Every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Cancelled in onStop so a sync does not write to the list after the activity stops.
     */
    private CacheSyncTask cacheTask;

    // Context menu actions
    private boolean ringtoneEnabled = false;
    /**
     * Nothing in this class sets these three to true, so the context menu only ever offers track
     * info and sharing.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * The type doubles as the permission request code, so onRequestPermissionsResult can map it
     * back to a sound type. Without the storage permission it returns early after asking, keeping
     * the pending fields for the result; with it, it sets the sound and clears them. Example: type
     * 2 with permission granted calls setAsSound with TYPE_NOTIFICATION.
     */
    private void requestSetSound(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;

        // Writing the sound file to external storage needs permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // True after an earlier denial; the user then sees an explanation first, and only OK
            // makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String[] permissions = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(Radio259137.this, permissions, pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            // Direct request; the answer arrives in onRequestPermissionsResult under the same
            // code.
            String[] permissions = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
            ActivityCompat.requestPermissions(this, permissions, type);
            return;
        }

        // Any type other than 1 to 3 does nothing apart from clearing the pending fields.
        switch (type) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared only on this path; the permission paths above rely on the fields surviving until
        // the result arrives.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAgeMillis. The outcome comes back as one of the manager broadcasts handled by
     * PlaylistManagerReceiver; onCreate passes 0 when restoring track info.
     */
    private void loadPlaylist(long maxAgeMillis) {

        // Ask the playlist manager to load the saved playlist, if it isn't older than the given age
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio259137.PlaylistManager.action.LOAD", null, this, Radio259137_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio259137_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Content view of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its children.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True only for a non-null string that differs from lastBadHtml; null always gives false.
     * Example: lastBadHtml null and html "x" gives true.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * May be called from a metadata task, so the UI work is posted to the handler. The task and
     * pending item are cleared first so a save or cancel after this point does not restart the
     * fetch.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The handler was created with the activity on the main thread, so the runnable runs
            // on the UI thread.
            handler.post(new Runnable(){public void run(){

                // Dismiss the progress dialog if it's up
                removeDialog(DIALOG_GET_TRACK_INFO);

                String text;
                // No stream info leaves only the item title and an empty statistics section.
                if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                    text = "";
                    trackInfoTitle = item.title;
                } else {

                    String newLine = System.getProperty("line.separator");

                    // A song title goes under the item title after a blank line, for example
                    // "Station", two line separators, then "Song".
                    if (streamInfo.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine + streamInfo.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Collect all the info and format it into the text string
                    String status = (streamInfo.status != 0) ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline);
                    // Builds one line each for status, current and unique listeners, peak, max and
                    // bitrate; a nonzero status reads as online.
                    text = status + newLine
                            + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                            + newLine + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                            + newLine + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                            + newLine + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                }

                // onPrepareDialog reads these fields; artist, album and year are cleared so values
                // from an earlier item never show.
                trackInfoShoutcast = text;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // Re-show the dialog that redisplays the info
                showingTrackInfo = true;
                // Each showDialog call runs onPrepareDialog, which fills the dialog from the
                // fields set just above.
                showDialog(DIALOG_TRACK_INFO);

                String valid7Html = "Valid 7.html";
                String bad7Html = "Invalid 7.html";
                // The event label is picked by isNewBadHtml on the item's URI.
                Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? valid7Html : bad7Html);
            }});
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button code; back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets the mode on this playlist, on the player's playlist even if it is a different one, and
     * in the preferences. commit writes synchronously, so getPlaylistMode sees the new mode at
     * once; the menu passes null to skip the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String confirmationMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // Null when no player is bound; the mode then only reaches this list and the preferences.
        Playlist playerList = (audioService != null) ? audioService.getPlaylist() : null;
        if (playerList != null) {
            playerList.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                // Save the state to the preferences
                editor.putString(PLAYLIST_MODE, mode.name());
                // Stored as the enum name, which getPlaylistMode turns back with valueOf.
                editor.commit();
            }
        }

        // A null or empty message means no toast.
        if ((confirmationMessage != null) && (confirmationMessage.length() > 0)) {
            showToast(confirmationMessage);
        }
    }

    /**
     * The player gets the mode through setRepeatMode rather than by editing its playlist; the mode
     * is also stored by name for later reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String confirmationMessage) {
        // With no player bound, only this list and the stored preference change.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                // Save the state to the preferences
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((confirmationMessage != null) && (confirmationMessage.length() > 0)) {
            showToast(confirmationMessage);
        }
    }

    /**
     * One Toast is kept and reused, so quick repeated messages replace the text instead of
     * queuing; an empty message shows nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Made on first use with empty text; setText fills it before every show.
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
     * Example: title "Song", album "A" and year "1999" give "Song (A, 1999)". A remote item also
     * gets its URI appended after a space. With no title, the URI alone is used. With neither, or
     * for a null item, the result is empty.
     */
    private String buildListeningText(AudioItem item) {
        // Stays empty for a null item, which makes the method return an empty string.
        String title = "";
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Details go in parentheses in the order album, artist, year, comma separated; for
                // example artist "B" and year "2001" without an album give "Song (B, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";

                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else { // only the year is set
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Remote items get their URI after the title so shared text carries the stream
                // address.
                if (item.isRemote()) {
                    String url = item.uri;
                    if (title.length() > 0) {
                        title = title + " " + url;
                    } else {
                        title = url;
                    }
                }
            } else {
                // Without a title, the URI alone is used; a missing URI leaves the text empty.
                title = "";
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    title = item.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to string; empty text stays empty so callers
        // can fall back to the app name.
        return (title.length() > 0) ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or absent card gives false.
     */
    private static boolean isExternalStorageMounted() {
        boolean isMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isMounted = true;
        }
        return isMounted;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for ringtones only. Each failed check shows its own toast; success hands item,
     * folder and type to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selectedItem != null) {

                    // Live streams can't be set as a sound
                    if (!selectedItem.type.isLiveStream()) {

                        // Ringtones can only be set on devices with telephony
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // The work runs in a separate service started by this intent; its
                            // results come back as the SetRingtoneService broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Radio259137.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio259137.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio259137.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio259137.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio259137.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only a telephony manager reporting PHONE_TYPE_NONE gives false; a null manager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            default: throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
        }
        return getString(stringId);
    }

    /**
     * Returns "radio_event", built from a lowercased literal.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Gives the manager an unexpanded playlist carrying this screen's name, shuffle mode and
     * owner, then sends EXPAND with the four resource arrays. The manager saves the result to the
     * playlist file and reports back with PLAYLIST_EXPANDED or ERROR; until then the refresh
     * progress runs.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio259137.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio259137_PlaylistManager.class);

        // Hand the playlist settings to the playlist manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio259137/radio_playlist_113";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // Set before startService so the manager finds the settings when it handles EXPAND.
        Radio259137_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four arrays must line up index by index: file, title, description and type for each
        // track.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio259137_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio259137_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio259137_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio259137_track_types);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio259137_playlist.json");
        // Asks the manager to save right after expanding, so the next LOAD can use the file.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Deferred when the menu does not exist yet; onCreateOptionsMenu then starts the progress.
        showRefreshAction();
    }

    /**
     * Last title set through setTrackTitle, kept even without a view and saved across recreation.
     */
    private String statusText;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;

    /**
     * Records the text before touching the view so saved state and the no_track comparisons still
     * work when the view is missing; the view is looked up again after onStop or playTrack drops
     * it.
     */
    private void setTrackTitle(String name) {
        statusText = name;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(name);
        }
    }

    /**
     * Looks the time view up on first use; a layout without it makes this a no-op.
     */
    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * serviceBound is set by the connection; bindPending marks a bindService call not yet undone,
     * so onStart never binds twice and onStop unbinds even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Set on connection and cleared in onDestroy; nearly every player call checks it for null
     * first.
     */
    private AudioService audioService;

    /**
     * On connection it refreshes the time display, starts the blink when paused on this list, then
     * reconciles playlists. An empty player takes this list with auto-start off; a player holding
     * the same list is adopted instead; a player on another list is left alone. Any pending
     * auto-play then runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Called before the playlist reconciliation, so it only shows progress when the player
            // already holds this list.
            updateProgressDisplay();
            if ((audioService != null) && isPlaylistActive()) {
                AudioService.PlaybackState playerState = audioService.getState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Without a playlist yet, the reconciliation and auto-play wait for refreshList once
            // the manager delivers one.
            if ((playlist != null) && (audioService != null)) {

                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {

                    // Give the player our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {

                    // Adopt the player's copy of our playlist
                    if (playlist.isSameAs(serviceList)) {

                        // Both sides then share one Playlist object, so index and mode changes
                        // made here and in the player are seen by both.
                        playlist = serviceList;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Discard current list and update with new one
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((TrackListAdapter)adapter).setPlaylist(serviceList);
                        }
                    }
                }

                // autoPlayTrack takes priority over playFirstPending, and both are cleared so each
                // request plays only once.
                if (autoPlayTrack >= 0) {
                    final int track = autoPlayTrack;
                    playTrack(track);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        // Only the flag changes; audioService keeps its reference until onDestroy.
        @Override public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache service reference and flag set by cacheConnection.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Tells the cache service which data file to use, then asks it to merge and delete this
        // screen's own cache file.
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // Set before the merge request, which needs a current file to merge into.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio259137_cache.dat");

        }

        // Drops the loader reference along with the bound flag.
        @Override public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loaderTask = null;
        }
    };

    private AudioCache loaderTask;

    // Toggles the time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time view; blinkVisible false hides it, then the next tick shows it,
        // and so on until stop.
        @Override public void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Toggled by the blink runnable after each visibility change.
     */
    private boolean blinkVisible = false;

    private static final int PROGRESS_UPDATE_MILLIS = 1000;

    /**
     * Created with the activity on the main thread, so posted runnables touch views safely.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Shows the player's position and reposts itself every PROGRESS_UPDATE_MILLIS only while
     * playing, so pausing or stopping ends the chain. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the player has no position; the time text resets instead of
                    // formatting it.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // Reposted on the view, so removeCallbacks on that view in onStop and
                    // updateProgressDisplay ends the chain.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, PROGRESS_UPDATE_MILLIS);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, PROGRESS_UPDATE_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Shows pause only when playing and the player holds this list; in every other case play is
     * shown. Example: the player is playing another screen's list, so play stays visible here.
     */
    private void updatePlayControls(boolean playing) {
        // Calling with false always shows play, whatever the player is doing.
        boolean playingPlaylist = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!playingPlaylist) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the player holds this list. The title is refreshed only when the title
     * view reference is null, as after onStop or playTrack.
     */
    private void updateProgressDisplay() {
        // Show the current track and position, if our playlist is on the player
        if ((audioService != null) && isPlaylistActive()) {
            // Without a track loaded only the time resets; the buttons still update below.
            if (audioService.hasTrack()) {

                // Let the user know what is currently playing
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 means no position and shows "0:00".
                int currentPosition = audioService.getPosition();

                setTimeText((currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00");
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    if (timeView != null) {
                        // Removing first keeps a single update chain running when this is called
                        // repeatedly.
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // Always reset play/pause buttons
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * An accent of ~0, which is -1, means take the toolbar theme's primary color; any other value
     * is used as given. The tint comes from the toolbar theme's secondary color, and the icon
     * color is applied to the play, pause and stop images and both texts.
     */
    private void applyThemeColors(int accentColor) {

        // onCreate passes -1, so the first call always reads the toolbar theme; without a toolbar
        // theme the icon color keeps its previous value.
        if (accentColor == ~0) {
            int toolbarThemeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeID != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeID));
                this.iconColor = accentColor;
            }
        } else {
            iconColor = accentColor;
        }
        // Defaults to the icon color when there is no toolbar theme to derive a tint from.
        this.iconTint = iconColor;

        // Derive the tint from the toolbar theme
        final int toolbarThemeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeID != 0) {
            iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeID), iconColor);
        }

        // Each view is looked up fresh and skipped when absent from the inflated controls.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Row to play once the player and list are ready; read from the launch intent on first
     * creation only, -1 when none.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play the first row once ready; cleared by whichever of refreshList or
     * onServiceConnected handles it first.
     */
    private boolean playFirstPending = false;

    /**
     * Creates the adapter once, then only swaps its playlist, and scrolls back to the saved
     * position. A pending auto-play runs only when the player is stopped, or paused on another
     * list, so it never interrupts playback. The request is cleared either way. Example:
     * autoPlayTrack 2 while the player plays another list, so nothing plays and autoPlayTrack
     * becomes -1.
     */
    private void refreshList() {

        // Don't start updating the list until it's available
        if (recyclerView == null) {
            return;
        }

        // The adapter receives this activity three times, as context and as the track-click and
        // context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio259137));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((TrackListAdapter) adapter).setPlaylist(playlist);
            }
        }

        // Runs after the adapter swap so the scroll applies to the new rows.
        restoreListPosition();

        // Start a pending auto-play track if the player is stopped, or paused on another playlist
        if (playlist != null) {
            if (audioService != null) {
                // With no player bound, the request stays for onServiceConnected to handle.
                if (autoPlayTrack >= 0) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(serviceList);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when playback was not started.
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(serviceList);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    playFirstPending = false;
                }
            }
        }
    }

    /**
     * Private mode; the preference name is shared by setPlaylistMode, setRepeatMode and
     * getPlaylistMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Priority order: stored preference, then this playlist's mode, then the player's mode, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString(PLAYLIST_MODE, null) : null;
        // A stored name that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            // Use the playlist's mode, if available, else the player's mode, else default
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
     * Uses the activity's own preferences file, where saveListState writes; with nothing saved it
     * scrolls to the top.
     */
    private void restoreListPosition() {

        // Scroll to the first visible track which is set in the preferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            // A stored index beyond the new list is passed as is to scrollToPosition.
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current
     * index. commit writes synchronously, since this runs from onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {

            // Find the first fully visible item and save its position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 when no row is fully visible, as with an empty list; 0 is stored instead.
            if (index == -1) {
                index = 0;
            }

            // Save the state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);

                    if (playlist != null) {
                        // playbackState must be non-null here, since name() is called on it.
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist counts as active only while the player holds a playlist isSameAs this one;
     * every broadcast and control update checks this first.
     */
    private boolean isPlaylistActive() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M apps could write system settings without asking, so only M and later check
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps type and row, then asks whether to open the system write-settings screen for this
     * package. OK opens it with request code 50 and onActivityResult continues the flow; Cancel or
     * back clear the pending fields.
     */
    private void requestWriteSettings(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        // Code 50 is the only one onActivityResult acts on.
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Expanding the refresh item's action view shows the progress. When the menu does not exist
     * yet, the flag makes onCreateOptionsMenu start it once the item is there.
     */
    private void showRefreshAction() {

        // If the refresh menu item isn't there yet, remember to show the progress once it is
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag so a later menu creation does not restart the progress.
     */
    private void hideRefreshAction() {

        // Stop the progress on the refresh item
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sends the current playlist to the manager's SAVE action under the same file name LOAD reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio259137.PlaylistManager.action.SAVE", null, this, Radio259137_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio259137_playlist.json");

        // The manager takes the list from this static field rather than from the intent, so it
        // must be set before the service runs.
        Radio259137_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Builds the controls and list, restores saved state, then picks where the playlist comes
     * from. When the manager is idle, an expandable list is loaded through the manager, otherwise
     * it is built at once from the resources. When the manager is busy, the result arrives later
     * by broadcast. Ads, display rotation and theme colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio259137_activity_title);

        // Inflate the radio controls into the controls panel
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is swapped for the radio controls layout; a failed inflate hides it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, since it is used here without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read only when unset, for the app name used in shared text.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        boolean trackInfoRequested;
        // Brings back the track info fields, the refresh flags and the title shown before
        // recreation.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_7_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            // An unfinished fetch counts as requested track info, so the playlist is reloaded
            // below with a max age of 0.
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLLY, 0);
            // The key is a static constant, so it is usable here even though it is declared
            // further down.
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on first creation, so a rotation does not start the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation.
        playFirstPending = false;

        // Skips starting a new load when the manager is already loading or expanding; its
        // broadcast will deliver the list.
        if (!Radio259137_PlaylistManager.isLoadingOrExpanding(this)) {
            // True when the track resources need expanding by the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio259137_track_types, R.array.Radio259137_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload at once when restoring track info, else accept a day-old playlist
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable lists are built straight from the four resource arrays with
                // repeat OFF and the stored shuffle mode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio259137/radio_playlist_113";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio259137_track_files,
                        R.array.Radio259137_track_titles,
                        R.array.Radio259137_track_descriptions,
                        R.array.Radio259137_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the flags already came from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio259137_track_types,
                        R.array.Radio259137_track_files);
            }
            // Resumes the refresh progress for an expansion still running.
            if (Radio259137_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys change media volume on this screen.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Assumes the window service is present; the display itself is checked for null.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 equals ~0, so colors come from the toolbar theme until onToolbarSwatchReady supplies
        // a swatch.
        applyThemeColors(-1);
    }

    /**
     * Keeps or removes the share and refresh entries by their flags. Refresh keeps a reference so
     * showRefreshAction can start a progress requested before the menu existed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar with its own icon.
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

        // The refresh option is only needed for expandable playlists
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Show the progress that was requested before the menu existed
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items are handled only with a playlist present. Shuffle items leave handled false, so
     * super also sees them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Menu changes pass no message, so no toast is shown.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev396765.app385832.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {

                // Save the list position and reload the playlist
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.trackEvent("Radio", "Refresh", "Radio259137");
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
                break;
            }

            // Share text comes from the player's now-playing text plus the stream URL for remote
            // items, then from this list's current item, then from the app name. Example:
            // now-playing "Song" on a remote item gives the listening_to text followed by a space
            // and the URL.
            case R.id.share: {
                String listeningText = "";
                // The player is used whenever it has a track, even one from another playlist.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }

                    // Append the current stream URL, if set
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        String url = audioItem.uri;
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " " + url;
                        } else {
                            listeningText = url;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {

                    // Just send the current item, even if paused at start
                    AudioItem audioItem = playlist.getCurrentItem();
                    // Used only when the list has a current index; buildListeningText returns
                    // empty when there is nothing to say.
                    listeningText = buildListeningText(audioItem);
                }

                // The app name fallback keeps the shared text from ever being empty.
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                handled = true;
                break;
            }

            // Sent through startService so the player handles the stop as a command.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }

        // Anything not handled here goes to super.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Codes 1 to 3 come from requestSetSound; a grant sets that sound type for the saved row.
     * Other codes go to super, and the pending fields are cleared in every case.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Also cleared after a denial, so a later result cannot act on a stale row.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Code 50 returns from the write-settings screen. With permission now held and a request
     * pending, requestSetSound continues with the storage permission check; otherwise the request
     * is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Both fields must still be set; a cleared request is not resumed.
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                        requestSetSound(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }

            default: {
                break;
            }
        }
        // super runs for every code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    public void onPause() {
        super.onPause();

        // Save the list state, inc. first track position
        saveListState();

        // Ends the retaining window begun in onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    /**
     * Called once per id by the managed dialog mechanism, which reuses the dialog until
     * removeDialog. The info view is kept in a field so onPrepareDialog can fill it on every show.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id)
        {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent since the dialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // Clearing this on OK and on cancel stops a later restore from
                                // reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }

            // Indeterminate progress shown while a metadata task runs.
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Cancel stops the task and clears the pending item, then removes the
                        // dialog so the next request creates it fresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }

        // Unknown ids go to super.
        return super.onCreateDialog(id);
    }

    /**
     * Track info fills each section from the fields, hiding heading, line and text together when
     * the value is empty. The progress dialog starts the metadata fetch for pendingItem, since
     * prepare runs on the UI thread each time the dialog is shown.
     */
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Without showingTrackInfo the dialog keeps whatever it showed before.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title string.
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // Artist section: heading, separator and text are shown or hidden together.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View header = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    // Album section follows the same show-or-hide pattern.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    header = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    header = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    // Stream statistics section, filled by showTrackInfo.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    header = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    // The description section also restores the saved scroll offset.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    header = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the ScrollView is laid out
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GET_TRACK_INFO: {

                // Set up the metadata loader task here, since it has to be executed on the UI thread
                final AudioItem item = pendingItem;
                // A null item means nothing to fetch; the dialog is then dismissed below.
                if (item != null) {
                    // Live streams query the stream server by URI, but only when isNewBadHtml
                    // allows it.
                    if (item.type.isLiveStream()) {
                        // When the check fails the dialog opens at once with empty stream info.
                        boolean isNewBadItem = isNewBadHtml(item.uri);
                        if (isNewBadItem) {
                            pendingItem = item;

                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override public void onTrackInfo(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }
                            };

                            // Get the stream's info from the server
                            ShoutcastInfoTask iceListener = new ShoutcastInfoTask(listener);
                            // Stored so cancel and onDestroy can stop it.
                            trackInfoTask = iceListener;
                            iceListener.execute(item.uri);
                        } else {
                            // showTrackInfo posts its UI work, so calling it during prepare is
                            // fine.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Non-live items read tags either from a bundled asset or from the URI.
                        pendingItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override public void onTrackInfo(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        };

                        // Assets are opened through the AssetManager, so the path must be relative
                        // to the assets root.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String path = item.uri;

                                // The playlist folder prefixes the path; for example folder
                                // "music" and uri "a.mp3" give "music/a.mp3". A null or empty
                                // folder leaves the uri as it is.
                                String folderName = (playlist != null) ? playlist.folder : null;
                                if ((folderName != null) && !"".equals(folderName)) {
                                    path = folderName + "/" + path;
                                }

                                // Throws IOException for a missing asset or one stored compressed.
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(fd);
                            } catch (IOException e) {
                                // A failed open still shows the dialog, with empty info, rather
                                // than leaving the progress up.
                                e.printStackTrace();

                                // Cleared so a save or cancel does not restart the failed fetch.
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Reads the track's info from its URI in the background.
                            StreamInfoTask infoTask = new StreamInfoTask(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Posted so the dialog is removed after the current prepare and show finish.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
            }
        }
    }

    /**
     * Loads the content ad again once the base class signals a delayed ad load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Marks that a configuration change is retaining state, until onPause clears it.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: pending fetch, track info fields, refresh flags and the
     * title.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only an unfinished fetch is saved; onCreate treats its presence as a track info request.
        if (pendingItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(EXTRA_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is up; otherwise the
        // last value stays unsaved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Lets onCreate restore the visible title before any broadcast arrives.
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * For expandable lists, picks up work the manager finished while the activity was stopped:
     * EXPANDED starts a fresh expansion, SAVED reloads the file with a one-day max age.
     */
    @Override protected void onRestart() {
        super.onRestart();
        // Non-expandable lists are built from resources and need no refresh.
        if (playlistExpandable) {
            AdManager.refresh();

            // Pick up a playlist the manager expanded or saved while we were stopped
            PlaylistStatus status = Radio259137_PlaylistManager.getStatus(this);
            // Returns so SAVED is not also handled.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // Any other status leaves the current list in place.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private static final String EXTRA_STATUS_TEXT = "StatusText";

    public void onResume() {
        super.onResume();
    }

    /**
     * Stops any metadata task so its listener cannot post to a destroyed activity.
     */
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Cleared so nothing is left pending.
        pendingItem = null;

        // Unbinding already happened in onStop; this only drops the reference.
        audioService = null;
        super.onDestroy();
    }

    public void onStart() {
        super.onStart();

        // Read again on every start so a preference change takes effect.
        playerMode = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind while the first is still connecting.
        if (!serviceBound && !bindPending) {

            bindPending = true;
            // Binding with the START action and player type 3; BIND_AUTO_CREATE creates the
            // service if needed.
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Create a broadcast receivers for the player
        if (audioReceiver == null) {
            // Each receiver is registered only when its field is null; onStop unregisters and
            // nulls it, so every start registers a fresh one.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registered with the local manager, so only broadcasts from inside the app reach it.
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

        // Create a broadcast receiver for PlaylistManager actions
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio259137.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio259137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio259137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio259137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio259137.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the display up to date if the player is already bound; otherwise
        // onServiceConnected does it.
        updateProgressDisplay();
    }

    /**
     * Undoes onStart: saves an expandable list, cancels the cache sync, unbinds the player,
     * unregisters the receivers and stops the blink and progress updates.
     */
    public void onStop() {
        super.onStop();

        // Save an expandable playlist back to its file, unless the manager is saving it already
        if (playlistExpandable && !Radio259137_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding.
            savePlaylist();
        }

        // Cancel interrupts the task, and its result is then ignored.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when the connection has not arrived, since bindService was already called.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Remove broadcast receivers
        if (audioReceiver != null) {
            // Nulling the field lets the next onStart register a new receiver.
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

        // Stopped here so no ticks run while the activity is not visible.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }

        // Dropped so the next updates look the views up again; updateProgressDisplay also uses a
        // null title view as its cue to refresh the title.
        titleView = null;
        seekBar = null;

        // Stops any refresh progress; onStart does not restart it.
        hideRefreshAction();
    }

    protected boolean getHandleCustomWindowColor() {
        boolean handleCustomWindowColor = false;
        return handleCustomWindowColor;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Shared by all instances.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the checker whether the parent screen can be reached under the "material" key.
     */
    protected boolean isParentReachable() {
        boolean reachable = parentResolver.isReachable(this, "material");
        return reachable;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * An rgb of -1 leaves the controls background as it is; the title text color is always passed
     * on to applyThemeColors.
     */
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        // The color is kept in toolbarColor as well as applied to the controls panel.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // A titleTextColor of -1 makes applyThemeColors fall back to the toolbar theme colors.
        applyThemeColors(titleTextColor);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Replaced in onStart by the stored player type.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio259137_activity_title);
    }

    /**
     * Play hands this list to the player and starts it at the list's current index. Prev and next
     * use player actions when the list is active, otherwise they move this list's index locally
     * and redraw. The shuffle and repeat indicators cycle their modes with a confirmation toast.
     */
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // The player takes the list before the play intent, so TRACK_INDEX refers
                        // to this list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        // Without a playlist the service is asked for index 0.
                        int track = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", track);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();

                        Analytics.trackEvent("Radio", "Play", "Radio259137");
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // When the player holds another list, only this list's current index moves;
                // nothing starts playing.
                case R.id.prev: {
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // The redraw shows the new current row.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                // The shuffle toggle reads the effective mode from getPlaylistMode, so it follows
                // the stored preference.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    	setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                    	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                case R.id.indicator_repeat: {
                    // Without a playlist this counts as OFF, so a tap sets ONE_TRACK.
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    }
                    break;
                }
            }
        }
    }

    /**
     * Negative positions, such as one for a row being removed, are ignored.
     */
    @Override public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();

        Analytics.trackEvent("Radio", "Play", "Radio259137");
    }

    /**
     * Sets the list index, hands the list to the player with auto-start off, then sends play with
     * that index. Nothing is sent when the adapter has no item there or no player is bound;
     * recyclerView must already exist.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            // The index moves even when no player is bound, so a later play starts here.
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item is fetched only to check that the row exists.
        AudioItem audioItem = adapter != null ? (AudioItem)((TrackListAdapter)adapter).getItem(index) : null;
        if ((audioItem != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so updateProgressDisplay refreshes the title for the new track.
            titleView = null;

            // A second bind is attempted only while not bound; otherwise the display updates at
            // once.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateProgressDisplay();
            }
        }
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back to find the
     * row. Nothing is added for an invalid position; track info only appears for a non-null item.
     */
    @Override public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);

                    // The item id carries the row position rather than a command.
                    menu.add(M_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Add the context menu options, if enabled
                if (ringtoneEnabled && hasTelephony()) {
                    // Ringtone entries also need telephony, matching the check in setAsSound.
                    menu.add(M_SET_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(M_SET_NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(M_SET_ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(M_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Groups 11 to 19 are handled in onContextItemSelected; onCreateTrackContextMenu adds only
     * groups 1 to 4 and 6.
     */
    private static final int M_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int M_DOWNLOAD_GROUP = 12;
    private static final int M_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int M_PLAY_NEXT_GROUP = 14;
    private static final int M_PLAY_NOW_GROUP = 15;
    private static final int M_PAUSE_GROUP = 16;
    private static final int M_STOP_GROUP = 17;
    private static final int M_RESET_GROUP = 18;
    private static final int M_DELETE_GROUP = 19;
    /**
     * Groups 1 to 3 match the sound type codes used by requestSetSound and the permission results.
     */
    private static final int M_SET_RINGTONE_GROUP = 1;
    private static final int M_SET_NOTIFICATION_SOUND_GROUP = 2;
    private static final int M_SET_ALARM_SOUND_GROUP = 3;
    private static final int M_SHARE_GROUP = 4;
    private static final int M_TRACK_INFO_GROUP = 6;

    /**
     * The group picks the action and the item id gives the row. Every handled group returns true
     * even when its flag is off, so super is only asked for unknown groups.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int selectedItemPosition = menuItem.getItemId();      // Value we set when the menu was prepared
        final Playlist playlist = this.playlist;

        // -1 marks an item without a row.
        if (selectedItemPosition != -1) {
            Intent intent = null;

            int group = menuItem.getGroupId();
            switch (group) {
                // Without permission to write settings, the system screen is shown first and the
                // request resumes in onActivityResult.
                case M_SET_RINGTONE_GROUP:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(1, selectedItemPosition);
                        } else {
                            requestWriteSettings(1, selectedItemPosition);
                        }
                    }
                    // Returns true even when the option is off.
                    return true;

                case M_SET_NOTIFICATION_SOUND_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(2, selectedItemPosition);
                        } else {
                            requestWriteSettings(2, selectedItemPosition);
                        }
                    }
                    return true;

                case M_SET_ALARM_SOUND_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(3, selectedItemPosition);
                        } else {
                            requestWriteSettings(3, selectedItemPosition);
                        }
                    }
                    return true;

                // Shares the row's text as plain text; a missing playlist or item shows an error
                // toast instead.
                case M_SHARE_GROUP: {
                    int errorMessage = 0;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedItemPosition);
                            if (audioItem != null) {
                                String listeningText = buildListeningText(audioItem);
                                // Falls back to the app name when the item has neither title nor
                                // URI.
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                errorMessage = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessage = R.string.error_no_playlist;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }

                        if (errorMessage != 0) {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                }

                // pendingItem must be set before showDialog, since onPrepareDialog starts the
                // fetch from it.
                case M_TRACK_INFO_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItemPosition);
                        if (audioItem != null) {
                            // Also saved across recreation so the fetch restarts after rotation.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    return true;
                }

                // Live streams and non-downloadable items are never downloaded.
                case M_DOWNLOAD_GROUP: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(selectedItemPosition);
                        if ((audioItem != null) && (audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
                            // Calls the bound service directly, otherwise sends the same request
                            // as an intent with autoplay off.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }

                // Acts only when the row is the current item of the player's list, so other rows
                // cannot pause unrelated playback.
                case M_PAUSE_GROUP: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaylistItem = false;
                        // isSameAs compares this list with the player's copy, not by reference.
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(selectedItemPosition)) {
                                isPlaylistItem = true;
                            }
                        }

                        if (isPlaylistItem) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }

                // Same current-row check as pause, then stop.
                case M_STOP_GROUP: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaylistItem = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(selectedItemPosition)) {
                                isPlaylistItem = true;
                            }
                        }

                        if (isPlaylistItem) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }

                // The current row stops playback and zeroes its saved progress; any other row only
                // zeroes progress, and only when the cache service is bound. The list redraws
                // after either change.
                case M_RESET_GROUP: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaylistItem = false;
                        boolean currentList = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(selectedItemPosition)) {
                                isPlaylistItem = true;
                                currentList = true;
                            }
                        }

                        // Stop is called directly on the service, not through an intent.
                        if (isPlaylistItem) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            // Also reset the saved progress of the cached file
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(selectedItemPosition), 0);
                            }
                        } else {
                            // Without a cache service nothing changes and no redraw happens.
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(selectedItemPosition), 0);
                                currentList = true;
                            }
                        }

                        // Redraws so the reset progress appears in the row.
                        if (currentList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                // Deletes the cached file for the row through the bound service or an intent.
                case M_DELETE_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItemPosition);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }

                // Needs the bound service; there is no intent fallback for cancelling.
                case M_CANCEL_DOWNLOAD_GROUP: {
                    if ((playlist != null) && (cacheService != null)) {
                        final AudioItem audioItem = playlist.getItem(selectedItemPosition);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }

                // Both groups play the row at once.
                case M_PLAY_NEXT_GROUP:
                case M_PLAY_NOW_GROUP: {
                    playTrack(selectedItemPosition);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio259137");
                    return true;
                }

                // Builds a play intent for the player carrying row, playlist id, manager prefix,
                // title and a pending intent that reloads the playlist file. It is wrapped as a
                // PendingIntent that the cache service fires once the download finishes.
                case M_DOWNLOAD_AND_PLAY_GROUP: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(selectedItemPosition);
                        if ((audioItem != null) && (audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
                            // Each PendingIntent gets its own request code, so the play and load
                            // intents are not matched to an older PendingIntent with the same
                            // code.
                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;

                            // Targets AudioService directly since the player may not be bound when
                            // the download finishes.
                            Intent alternativeIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                            alternativeIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", selectedItemPosition);
                            alternativeIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                alternativeIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            final String playlistManager = Radio259137_PlaylistManager.getActionPrefix();
                            alternativeIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", playlistManager);

                            if ((title != null) && !title.isEmpty()) {
                                alternativeIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                            }

                            // Lets the player reload this screen's playlist file before playing,
                            // since it may no longer hold this list by then.
                            Intent loadIntent = Radio259137_PlaylistManager.createLoadIntent(this, "Radio259137_playlist.json");
                            int loadIntentRequestCode = RequestCodes.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadIntentRequestCode, loadIntent, 0);
                            alternativeIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            // Played once the download has finished
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, alternativeIntent, 0);
                            // When no PendingIntent is available an error toast is shown and
                            // nothing is downloaded.
                            if (pendingIntent != null) {
                                // The bound service takes the PendingIntent directly; otherwise it
                                // goes in the download intent with autoplay on.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio259137");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }

                default: {
                    break;
                }
            }
        }
        // Unknown groups go to super.
        return super.onContextItemSelected(menuItem);
    }

}
