/*
 * Shows a list of radio stations and plays them through a bound audio service, keeping the
 * on-screen controls in step with what that service reports. The list either comes straight from
 * resource arrays or is loaded or expanded by a playlist manager service, which reports back
 * through local broadcasts. The playlist receiver adopts that result, reapplies the shuffle and
 * repeat settings, and hands it to the audio service. State, position and now-playing broadcasts
 * drive the play/pause buttons, the time text and a blinking time while paused. Long-pressing a
 * row opens a context menu for track info, sharing, downloads and setting ringtones. onStart binds
 * the service and registers the receivers, and onStop undoes both.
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
 * Display radio stations
 */

public class Radio71259 extends MivorioActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.ContextMenuListener
{
    private static boolean debugEnabled = true;
    /**
     * -1 means the theme id has not been resolved yet; onCreate fills it from AppUtils, and the
     * share actions pass it when falling back to the app name.
     */
    int themeId = -1;
    private int toolbarSwatchColor;
    /**
     * Starting colour for the control icons and texts, used until applyThemeColor replaces it with
     * the theme's primary colour or the toolbar text colour.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * Last text passed to setTrackTitle, even when no title view existed yet. It is saved and
     * restored through the instance bundle. The Stopped state and the now-playing handler compare
     * it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Action and track index waiting on a permission dialog, the write-settings screen or a
     * permission result. The type is 1 for ringtone, 2 for notification sound and 3 for alarm. -1
     * in both means nothing is pending, and every outcome path resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private int rotation = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * user here.
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local playlist shown in the list. onServiceConnected and the playlist receiver may replace
     * it with the service's or the manager's instance, so never hold a separate reference to it
     * across those events.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * then starts the spinner and startRefreshSpinner clears the flag.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item at all; it is true only for a playlist that
     * can be expanded.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe a playlist the manager must expand. Loading, saving
     * and refreshing in onRestart and onStop depend on it.
     */
    private boolean playlistExpandable;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * True while the track-info dialog (id 2) is meant to be visible. The dialog's OK and cancel
     * handlers clear it, and it is saved so the dialog can be re-shown after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, read from the live view in onSaveInstanceState
     * and applied again by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by showTrackInfo; empty when no status could be fetched,
     * which hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info the progress dialog (id 3) is fetching. It is non-null only while a fetch is
     * wanted, and it is saved to the bundle so a recreated activity resumes the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose status page could not be parsed; isNewBadHtml then returns
     * false for it, so it is not fetched again. It is volatile because task callbacks write it.
     */
    volatile String lastBadHtml;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TrackInfoTask cacheStatusTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceConnected is true after onServiceConnected; serviceBinding is true from bindService
     * until onStop. Together they stop onStart from binding twice and tell onStop whether an
     * unbind is due.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;

    /**
     * Single Toast reused by showToast, so quick successive messages replace each other's text
     * instead of stacking.
     */
    private Toast toast = null;
    /**
     * Deferred play request. autoPlayTrack (from the launching intent, -1 when none) takes
     * priority over autoPlayPending (play the first track). Both are consumed once a playlist and
     * the service are both available.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * These flags decide which context menu entries appear and whether their actions run;
     * ringtone, notification and alarm start off, share starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean shareIconEnabled = true;
    private boolean titleVisible = true;

    private boolean retainingInstance;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread; task callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Runs when the audio service binds: it syncs the controls, then decides whose playlist the
     * service uses, then performs any deferred auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceConnected = true;

            // The controls are synced before the playlist is reconciled so the buttons and time
            // match the service right after binding.
            updatePlaybackState();

            // Starts the blinking time at once when the service is already paused on this list,
            // since that pause happened before this activity was listening for state broadcasts.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    if (titleBlinker != null)
                        titleBlinker.start();
            }

            if (playlist != null && audioService != null) {
                // Give the service our playlist if it has none
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist. When the service already holds the same
                // list, the activity adopts the service's instance and shows it, so both share one
                // object and its current index. A different non-empty service playlist is left in
                // place here; playTrack replaces it later.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit track from the intent wins over the generic request to play track 0.
                // Both requests are cleared so the play happens only once per launch.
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

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the connected flag drops here; audioService keeps its last reference until
            // onDestroy clears it.
            serviceConnected = false;
        }
    };

    /**
     * When the cache service binds, it is pointed at its current data file and asked to merge in
     * and then delete this activity's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71259_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Forgetting the status task on disconnect keeps a later bind from treating an old
            // task as current.
            cacheStatusTask = null;
        }
    };

    private CacheSyncTask cacheTask;
    private boolean cacheServiceBound;

    /**
     * True when the bound service holds a playlist that isSameAs the local one. This means the
     * service owns this list; it does not mean audio is currently running. Most UI updates are
     * gated on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) ? true : false;
    }

    /**
     * Each tick flips the time text between visible and invisible, making it blink while paused.
     * Callers that stop the blinker set the view back to VISIBLE because it may stop while hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service's position into the seek bar and time text. A position of -1 means none is
     * known, and the text then shows "0:00". It reposts itself after 1000 ms only while the
     * service is playing, so the loop ends by itself on pause or stop. updatePlaybackState removes
     * pending copies before posting so only one loop runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msecs = audioService.getPosition();

                    if (msecs != -1) {
                        seekBar.setProgress(msecs);
                        setCurrentTimeText(TimeFormatter.format(msecs));
                    } else {
                        seekBar.setProgress(msecs);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on the time view instead.
                    int msecs = audioService.getPosition();

                    if (msecs != -1) {
                        setCurrentTimeText(TimeFormatter.format(msecs));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Mirrors the audio service's local broadcasts in the controls. Every broadcast is ignored
     * while the service plays a different playlist, so another list's playback never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; valueOf
                // throws for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // A new track is starting: show its text, switch to the pause button, stop
                    // blinking and reset progress to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseVisibility(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackState restarts the one-second progress loop, which stopped
                        // itself when playback last paused or stopped.
                        updatePlaybackState();

                        updatePlayPauseVisibility(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and makes the time blink until a later state
                    // stops the blinker.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    case Stopped:
                        // The seek bar may not have been looked up yet, or onStop may have cleared
                        // it, so it is found again before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseVisibility(false);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows something other than the
                        // no_track text, so that placeholder stays on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so each row's playing indicator follows the
                // service.
                RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();

                if (itemAdapter != null)
                    itemAdapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position pushed by the service in milliseconds; a missing extra counts as 0.
                    int msecs = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(msecs);
                    setCurrentTimeText(TimeFormatter.format(msecs));
                } else {
                    int msecs = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(msecs));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder. A real text that arrives while
                // stopped, when the title is not that placeholder, is blanked instead so a stopped
                // player shows no stale title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Handles the playlist manager's results: adopting a loaded or expanded playlist, falling back
     * to expansion when nothing could be loaded, and stopping the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio71259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local playlist is replaced. It is true when the service
                // has no playlist or holds one that isSameAs the old local list, so the new list
                // is handed over only when it would not displace another list's playback.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)) ? true : false;
                // The manager's playlist keeps its items, but this activity's repeat and shuffle
                // settings are reapplied to it; repeat is always OFF here.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio71259_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Use existing shuffle and repeat mode settings
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the new list first, then the list view is refreshed, then
                    // the list is saved through the manager.
                    syncServicePlaylist(playlist);
                    // Show loaded playlist in UI
                    refreshAdapter();
                    savePlaylistToFile();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();
                    // Restarts the blinking time when the service is paused on the newly adopted
                    // list.
                    if (audioService != null && isPlaylistPlaying())
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            if (titleBlinker != null)
                                titleBlinker.start();
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable could be loaded, so the playlist is rebuilt from the resource
                // arrays; that expansion also saves the result.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist but without an explicit save, because
                // the expand request already asked the manager to save after expanding.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)) ? true : false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio71259_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Retain existing shuffle and repeat mode settings
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager had no playlist to offer.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev396765.app385832.Radio71259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev396765.app385832.Radio71259.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI; every other status is ignored. A status
                // name that is not a PlaylistStatus constant makes valueOf throw.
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

    // Hands a new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist does not match the local one but isSameAs the new one, the
        // new list takes over the service's current track. The service's index is trusted if the
        // item at it equals the service's current item. Otherwise the current item is looked up in
        // the new list, first as an item and then by URI. For example, service index 4 holds a
        // different item, the current item is found at 2, and the new list's current index becomes
        // 2.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs before the playlists are compared, as the comparison calls below need.
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // The service is playing some other list, so it is left untouched and keeps
                    // it.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else
                            index = -1;
                    }
                    // Only a valid index is applied; an item not found in the new list (-1) leaves
                    // the new list's current index alone.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes on the service's playback state so rows show the right
                // indicator after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that brings cache records in line with the files on disk and with the
     * service's playback. activity must be set before execute. The result is true when any record
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio71259 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean foundOK = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // networkOK holds whether storage is readable and gates whether a downloaded file
                // is believed present; enable3g holds the connection state and gates starting
                // queued downloads.
                boolean networkOK = NetworkState.isStorageReadable();
                boolean enable3g = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // When the service holds this list, its current item is compared against each
                    // row; otherwise an empty item is used, which matches no row.
                    boolean playing = !(activity.playlist.isSameAs(activity.audioService.getPlaylist())) ?
                            false : true;
                    AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    foundOK = false;
                    // The loop checks isCancelled on every item so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            CacheItem cacheItem;
                            boolean ok;
                            // Compare by URI address
                            boolean currentItem = item.isSameAs(current);

                            if (activity.audioCacheService.isDownloaded(key)) {
                                cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A record flagged downloaded keeps the flag only if storage is
                                // readable, a file name is stored and that file exists; otherwise
                                // the flag is dropped and a change is reported.
                                if (cacheItem.downloaded) {
                                    ok = networkOK && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() ?
                                            true : false;
                                    if (!ok) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        foundOK = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    ok = networkOK && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() ?
                                            true : false;
                                    if (ok)
                                        activity.audioCacheService.setDownloaded(key, true);
                                    else
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    foundOK = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading only while connected, and only
                                // when downloadable and not a live stream.
                                if (enable3g && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Queue download if allowed and needed
                                    // No action for streams
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Reset stuck states, but leave the current item alone
                                    if (!playing || !currentItem) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        foundOK = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. This runs whether or not the
                            // item has a downloaded record.
                            if (playing && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    foundOK = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    foundOK = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; play states are neither
                    // reset nor set.
                    int count = activity.playlist.size();

                    foundOK = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (activity.audioCacheService.isDownloaded(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                if (cacheItem.downloaded) {
                                    boolean ok = networkOK && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() ?
                                            true : false;
                                    if (!ok) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        foundOK = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ok = networkOK && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() ?
                                            true : false;
                                    if (ok)
                                        activity.audioCacheService.setDownloaded(key, true);
                                    else
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    foundOK = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return foundOK;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object foundValue) {
            // Unboxes the Boolean returned by doInBackground; a cancelled task redraws nothing.
            Boolean found = (Boolean) foundValue;

            if (!(isCancelled())) {
                if (found && activity.recyclerView != null) {
                    RecyclerView.Adapter itemAdapter = activity.recyclerView.getAdapter();

                    if (itemAdapter != null)
                        itemAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load this activity's saved playlist file. duration is passed as
     * the maximum age: onCreate and onRestart pass one day, and onCreate passes 0 when a
     * track-info dialog is showing or being fetched. The outcome arrives as a LOADED or NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long duration)
    {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio71259.PlaylistManager.action.LOAD",
                null,
                this,
                Radio71259_PlaylistManager.class);

        // Specify only a filename, not a full path
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71259_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);

        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild this activity's playlist from the resource arrays and
     * save it afterwards. The outcome arrives as an EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio71259.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio71259_PlaylistManager.class);
        // The shell playlist carries the name, source, modes and owner the manager will expand
        // into. It must be installed as the manager's current playlist before startService,
        // because the manager reads it from there.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Radio71259/radio_playlist_7";

        // Automatically created
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        // Use existing shuffle mode setting
        builder.shuffleMode = this.getShuffleMode();
        // Don't allow repeat
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        // Send new playlist to service for expansion
        Radio71259_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager gets resource ids rather than contents, so it reads the files, titles,
        // descriptions and types arrays itself.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71259_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71259_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71259_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71259_track_types);

        // Specify only a filename, not a full path
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71259_playlist.json");

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts now, or later in onCreateOptionsMenu if the menu item does not exist yet; the
        // EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and otherwise swapping the
     * list into it, then restores the scroll position. It then consumes any deferred auto-play
     * once the service is bound.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            TrackListAdapter.ContextMenuListener menuListener = this;

            TrackListAdapter adapter = new TrackListAdapter(
                    this,
                    this,
                    menuListener,
                    playlist,
                    R.layout.audio_list_row_radio71259);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean playing;

            if (autoPlayTrack >= 0) {
                playing = playlist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another list, so active
                // playback is not interrupted. For example, with the service playing another
                // station and autoPlayTrack 2, nothing plays, yet autoPlayTrack still resets to
                // -1.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playing))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playing))
                    playTrack(0);
            } else
                return;

            autoPlayPending = false;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * False for null and for the URI already recorded as having an unparseable status page; such a
     * stream skips the status fetch.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds share text from an item: the title plus any of artist, album and year in brackets,
     * then the URI for remote items. For example, title "Morning", artist "Ann", year "1999" gives
     * "Morning (Ann, 1999)". With no title the URI alone is used, without the remote suffix.
     */
    private String formatNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                int numFields = 0;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                if (artist != null && artist.length() > 0)
                    ++numFields;
                if (album != null && album.length() > 0)
                    ++numFields;
                if (year != null && year.length() > 0)
                    ++numFields;

                nowPlayingText = title;
                // numFields only decides whether brackets are added; the chain below joins
                // whichever fields are non-empty with ", ". Album alone gives "(Live)".
                if (numFields > 0) {
                    // Append fields ( title (artist, album, year) )
                    nowPlayingText += " (";
                    if (artist != null && artist.length() > 0) {
                        nowPlayingText += artist;
                        if (album != null && album.length() > 0)
                            nowPlayingText += ", " + album;
                        if (year != null && year.length() > 0)
                            nowPlayingText += ", " + year;
                    } else if (album != null && album.length() > 0) {
                        nowPlayingText += album;
                        if (year != null && year.length() > 0)
                            nowPlayingText += ", " + year;
                    } else if (year != null && year.length() > 0)
                        nowPlayingText += year;
                    nowPlayingText += ")";
                }
                // Append the link if the item has one
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            } else
            // No track name, use url
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlayingText = item.uri;
            }
        }
        // A non-empty text is wrapped in the listening_to format; an empty one, as for a null
        // item, is returned as is.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Runs the ringtone action for type 1, 2 or 3 once storage write access is held. Without it, a
     * permission request is made whose request code is the type, so onRequestPermissionsResult can
     * tell the actions apart. The track waits in pendingPermissionTrack until that result arrives.
     */
    private void requestStoragePermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Uses the stored type, not the parameter, as the request code; it
                            // equals the parameter unless another request replaced it meanwhile.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Radio71259.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending action so a later result cannot run
                                // it.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;

                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                String prompt = getString(R.string.file_save_permission_request);

                showConfirmDialog(prompt, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Any type other than 1 to 3 does nothing, but the pending fields are still
                // cleared below.
                default:
                    break;
                case 1:
                    startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-button and outside-touch dismissal, which press neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog confirmDialog = dialogBuilder.create();

        confirmDialog.show();
    }

    /**
     * Null or empty text shows nothing. The shared Toast is created once and its text replaced on
     * each call.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Brings the title, time text, progress loop and play/pause buttons in line with the service.
     * It does nothing unless the service holds this playlist.
     */
    private void updatePlaybackState()
    {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    // The title is refreshed only when no title view is cached; playTrack and
                    // onStop clear the cache to force this.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int msecs = audioService.getPosition();

                    if (msecs != -1)
                        setCurrentTimeText(TimeFormatter.format(msecs));
                    else
                        setCurrentTimeText("0:00");

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Removing the pending updater before posting keeps exactly one
                            // progress loop running, however often this method is called.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                // When the service has no track this still shows the play button.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Looks the time view up on first use and caches it; nothing happens when the layout has no
     * such view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void updatePlayPauseVisibility(boolean playing)
    {
        // Audio from another list never shows the pause button here; exactly one of play and pause
        // is visible afterwards.
        playing = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded before the view lookup so saved state keeps the title even when the view is
        // missing.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Saves the current playlist through the manager. The playlist has to be placed as the
     * manager's current playlist before the SAVE intent, because the manager saves whatever is
     * held there.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio71259.PlaylistManager.action.SAVE",
                null,
                this,
                Radio71259_PlaylistManager.class);

        // Specify only a filename, not a full path
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71259_playlist.json");

        Radio71259_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Applies a shuffle mode to the local list and the service's queue, and stores it as
     * PLAYLIST_MODE so getShuffleMode returns it later. commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        // Update existing shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;

        // Update shuffle mode in service queue
        if (audioService != null) servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor preferencesEditor = playerPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        // Show feedback only when a message is given
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Applies a repeat mode to the service, which receives it through a setter, and to the local
     * list, then stores it as REPEAT_MODE and shows msg when given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        // Update repeat mode in service queue
        if (audioService != null) audioService.setRepeatMode(mode);

        // Update existing repeat mode
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor preferencesEditor = playerPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        // Show feedback
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private static boolean isExternalStorageMounted()
    {
        // The ringtone flow needs mounted external storage and refuses to start otherwise.
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Before Android M the write-settings permission is granted at install, so true is returned;
     * from M on, Settings.System.canWrite reports whether the user allowed it.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Expands the refresh item's action view as a spinner. With no menu yet it records the
     * request, and onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else
            refreshSpinning = true;
    }

    private void stopRefreshSpinner() {
        // Clears any recorded request too, so a later menu creation does not start a stale
        // spinner.
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, such as the -1 a list uses for no position, are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio",
                "Play",
                "Radio71259");
    }

    // Listens for and responds to long-press of music list item
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the track index, which onContextItemSelected reads back. Nothing
        // is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone radio; the other sound types do not.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    // Listens for and responds to long-press of list item context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu; -1 falls through to the
        // superclass.
        int pos = item.getItemId();

        if (pos != -1) {
            int id = item.getGroupId();

            // Track info: the item is remembered and the progress dialog is shown, and its
            // onPrepareDialog starts the fetch.
            if (id == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);

                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            switch (id) {
                // Ringtone, notification and alarm first need write-settings access, then storage
                // access. Without write-settings access the settings screen is offered first, and
                // onActivityResult continues to the storage step with the same type and track.
                case 1:
                    if (ringtoneAllowed)
                        // Ringtone
                        if (canWriteSettings()) {
                            requestStoragePermission(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    break;
                case 2:
                    if (notificationAllowed)
                        // Notification sound
                        if (canWriteSettings()) {
                            requestStoragePermission(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    break;
                case 3:
                    if (alarmAllowed)
                        // Alarm sound
                        if (canWriteSettings()) {
                            requestStoragePermission(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);

                            if (audioItem != null) {
                                String shareText = formatNowPlayingText(audioItem);

                                // formatNowPlayingText returns "" for an item with neither title
                                // nor URI, so the app name is shared instead.
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, themeId));

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        shareText);
                            } else
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                // Downloads the track and plays it when the download completes. This applies only
                // to downloadable items that are not live streams.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent playbackIntent;
                            PendingIntent autoPlayIntent;
                            int requestCode;

                            // Use fresh request codes to avoid replacing previous intents
                            requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // Playback intent goes off after track download complete
                            playbackIntent = new Intent(
                                    "com.mivorio.dev396765.app385832.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            // Specify the index of the track
                            playbackIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", pos);
                            playbackIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                playbackIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            // Used to load playlist object
                            playbackIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio71259_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playbackIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);

                            // The playback intent also carries a pending load of the saved
                            // playlist file, so the service can rebuild the list it indexes into.
                            Intent loadIntent = Radio71259_PlaylistManager.createLoadIntent(
                                    this,
                                    "Radio71259_playlist.json");

                            playbackIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // Play intent goes off after track download complete
                            autoPlayIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);

                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the cache
                                // service is started with a DOWNLOAD intent carrying the same URI
                                // and auto-play intent.
                                if (audioCacheService != null) {
                                    // Fire play intent at end of download
                                    audioCacheService.download(
                                            audioItem.uri,
                                            false,
                                            true,
                                            autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev396765.app385832.extra.FROM_URI",
                                            audioItem.uri);
                                    // Auto-play is handled by the cache service
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    // Auto-play intent goes off after track download complete
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio",
                                        "Play",
                                        "Radio71259");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download track in background
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Queues the download without auto-play, directly or through a
                            // DOWNLOAD intent when the cache service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent queueIntent = new Intent(
                                        "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                queueIntent.putExtra(
                                        "com.mivorio.dev396765.app385832.extra.FROM_URI",
                                        audioItem.uri);
                                queueIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                startService(queueIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case 14:
                case 15:
                    // Play selected track
                    playTrack(pos);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio",
                            "Play",
                            "Radio71259");
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        Intent pauseIntent;
                        // Pause and stop apply only when the long-pressed row is the current track
                        // of the list the service holds.
                        boolean playing = (playlist.isSameAs(audioService.getPlaylist()) &&
                                // Make sure only current music is paused
                                playlist.isCurrentIndex(pos));

                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Intent stopIntent;
                        boolean playing = (playlist.isSameAs(audioService.getPlaylist()) &&
                                // Make sure only current music is stopped
                                playlist.isCurrentIndex(pos));

                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // The row's saved progress is reset to 0 in the cache; if it is the track
                        // now playing, playback stops first. The list is redrawn only when
                        // something was reset.
                        boolean playing = (playlist.isSameAs(audioService.getPlaylist()) &&
                                // Make sure only current music is deleted
                                playlist.isCurrentIndex(pos));
                        boolean notifyDataSetChanged = false;

                        if (playing) {
                            // Stop and remove track from player service
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                // Remove from player cache
                                audioCacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            notifyDataSetChanged = true;
                        } else if (audioCacheService != null) {
                            // Remove from player cache
                            audioCacheService.setProgress(playlist.getUri(pos), 0);
                            notifyDataSetChanged = true;
                        }
                        if (notifyDataSetChanged) {
                            RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
                            if (itemAdapter != null) {
                                itemAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null) {
                            // Deletes the cached file directly, or through a DELETE intent when
                            // the cache service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.mivorio.dev396765.app385832.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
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
     * Fills the track-info fields and swaps the progress dialog for the info dialog. Task
     * callbacks may call it from a worker thread, so all UI work is posted to the handler. The
     * fetch state is cleared at once so a second callback cannot reuse it.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String text;
                    String eol = System.getProperty("line.separator");

                    // StreamInfo.empty() is compared by reference as a marker for no status data;
                    // then only the title and description are shown.
                    if (info != null && info != StreamInfo.empty()) {
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status reads as online. The lines that follow list current
                        // and unique listeners, peak, maximum and bitrate, separated by the
                        // platform line separator.
                        text = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + eol;

                        text += getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + eol;
                        text += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
                        text += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
                        text += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        text = "";
                    }
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog always starts scrolled to the top; only a recreated activity
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    Analytics.trackEvent("Radio",
                            "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The control bar stub is inflated before the buttons are looked up, because the buttons
        // live in the inflated layout.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71259_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the stub's own id on the inflated view.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppUtils.getThemeId(this);

        boolean gettingTrackInfo;

        // A recreated activity restores its dialog, title and refresh state. A saved pending item
        // also counts as getting track info, so the playlist load below skips its one-day age
        // limit.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
            gettingTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh launch takes the auto-play track from the intent, so recreation on
            // rotation does not replay it.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is not already busy, an expandable playlist is loaded from its saved
        // file. Any other playlist is built right here from the resource arrays and shown.
        if (!Radio71259_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio71259_track_types,
                    R.array.Radio71259_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 0 is passed while a track-info dialog is showing or being fetched, otherwise one
                // day.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build playlist from resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71259/radio_playlist_7";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Radio71259_track_files,
                        R.array.Radio71259_track_titles,
                        R.array.Radio71259_track_descriptions,
                        R.array.Radio71259_track_types);

                // Automatically created
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                // Don't allow repeat
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                // Display in list
                refreshAdapter();
            }
        } else {
            // The manager is already loading or expanding, so its broadcast, handled once onStart
            // registers the receiver, will supply the playlist. Only the flags and spinner are set
            // up here.
            if (bundle == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio71259_track_types,
                        R.array.Radio71259_track_files);
            if (Radio71259_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into the content ad layout; onDelayedAdLoad repeats this into the same
        // layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            rotation = defaultDisplay.getRotation();

        // -1 makes applyThemeColor take the theme's primary colour, since no toolbar swatch is
        // known yet.
        applyThemeColor(-1);
    }

    /**
     * Builds the two managed dialogs: 2 is the track-info view and 3 is the fetch progress. The
     * inflated info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
     * reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog infoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        // Closing the dialog either way clears the flag so a
                                        // recreated activity does not show it again.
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
                dialog = infoDialog;
                break;
            case 3:
                Dialog ipd = new ProgressDialog(this);

                ((ProgressDialog) ipd).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) ipd).setIndeterminate(true);
                ipd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress cancels the fetch and removes the dialog;
                        // removal makes the next showDialog(3) build a new one and start a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = ipd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it fills the sections from the saved fields;
     * for 3 it starts the fetch that will replace the progress with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Skipped unless the dialog is meant to be visible and its view exists.
                if (!(showingTrackInfo && trackInfoView != null)) break;

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                            getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, divider, text) is shown only when its field is non-empty
                // and hidden as a whole otherwise; artist, album and year are always empty from
                // showTrackInfo.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descheading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (descheading != null)
                        descheading.setVisibility(View.VISIBLE);
                    if (descLine != null)
                        descLine.setVisibility(View.VISIBLE);
                    if (descView != null) {
                        descView.setText(trackInfoDescription);
                        descView.setVisibility(View.VISIBLE);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has laid out its
                            // content; scrolling earlier would be limited by a zero-height view.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descheading != null)
                        descheading.setVisibility(View.GONE);
                    if (descLine != null)
                        descLine.setVisibility(View.GONE);
                    if (descView != null)
                        descView.setVisibility(View.GONE);
                }
                break;
            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;

                    // Live streams fetch a status page unless it already failed once this session;
                    // a known-bad URI goes straight to the basic dialog.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    // An empty result means the page could not be parsed; the URI
                                    // is recorded as bad before the dialog shows.
                                    if (info == StreamInfo.empty())
                                        invalidFormat();
                                    else
                                        showTrackInfo(item, info);
                                }

                                public void cancelled() {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }

                                // Retrieval may fail on a worker thread, so the progress dialog is
                                // dismissed through the handler.
                                public void notRetrieved() {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null)
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                }

                                public void invalidFormat() {
                                    // Skip this status page for the rest of the session
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(streamCallback);
                            trackInfoTask = task;

                            task.execute(item.uri);
                        } else
                            showTrackInfo(item, StreamInfo.empty());
                        break;
                    }

                    // Files in assets are read through a descriptor; any other item is fetched by
                    // its URI.
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                            if (info == StreamInfo.empty())
                                invalidFormat();
                            else
                                showTrackInfo(item, info);
                        }

                        public void cancelled() {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }

                        public void notRetrieved() {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                        }

                        // A parse failure still shows the basic dialog when the fetch is wanted;
                        // if it was abandoned the progress dialog is only dismissed.
                        public void invalidFormat() {
                            trackInfoTask = null;
                            if (pendingTrackInfoItem != null)
                                showTrackInfo(item, StreamInfo.empty());
                            else {
                                pendingTrackInfoItem = null;
                                // No item, dismiss progress dialog
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                removeDialog(3);
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            String path = playlist != null ? playlist.folder : null;
                            String filePath;

                            // Asset paths are relative to the playlist folder when one is set; for
                            // example folder "radio" and URI "a.mp3" give "radio/a.mp3".
                            if (path != null && !("".equals(path)))
                                filePath = path + "/" + url;
                            else
                                filePath = url;

                            task.execute(getAssets().openFd(filePath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        showTrackInfo(item, StreamInfo.empty());
                                    } finally {
                                        removeDialog(3);
                                    }
                                }
                            });
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;

                        task.execute(item.uri);
                    }
                } else {
                    // No item, dismiss progress dialog
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    Analytics.trackEvent("Radio",
                            "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Pins the share action to the toolbar when enabled, and keeps the refresh item only for an
     * expandable playlist. A spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareIconEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload rather than the framework one.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items set handled to false, so the base class also receives them after the mode
        // is stored.
        int index = item.getItemId();
        boolean handled = false;

        switch (index) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            // Repeat changes need a local playlist; without one the item goes on to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode =
                            (index == R.id.repeat_mode_single) ?
                                    Playlist.RepeatMode.ONE_TRACK :
                                    Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                } else
                    handled = false;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter restores it
                // once the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio",
                        "Refresh",
                        "Radio71259");
                Analytics.trackEvent("Radio",
                        "Refresh",
                        null);
                handled = true;
                break;
            case R.id.share: {
                String shareText = "";

                // With a track in the service, its now-playing text is shared unless it is the
                // no_track placeholder, followed by the URI of a remote item. Otherwise the local
                // current item is formatted, and as a last resort the app name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to,
                                nowPlaying);

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (shareText.length() > 0)
                                shareText = shareText + " ";
                            shareText = shareText + audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeId));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                Intent stopIntent;

                if (audioService != null) {
                    stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Makes index the current track, locally and in the service. Without a bound service only the
     * local cursor moves. The service receives this playlist and a PLAY intent with the index, and
     * a bind is made when none is connected yet.
     */
    private void playTrack(int index) {
        boolean validTrack = false;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter itemAdapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        // The item is read from the adapter, so the list must already show this playlist.
        if (itemAdapter != null) audioItem = (AudioItem) itemAdapter.getItem(index);

        // Validate track
        if (audioItem != null) {
            validTrack = true;
        }

        // Start service for the selected track index
        if (validTrack && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent startIntent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

            startIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);

            startService(startIntent);
            // Dropping the cached title view makes updatePlaybackState, here or after binding, set
            // the title again.
            trackTitleView = null;

            if (!serviceConnected) {
                serviceBinding = true;
                bindService(
                        startIntent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else
                updatePlaybackState();
        }
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71259_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Scrolls to the first visible row saved by saveListPosition under "listIndex", or to 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        int firstPosition = 0;
        SharedPreferences savedPreferences = getPreferences(MODE_PRIVATE);

        if (savedPreferences != null) {
            firstPosition = savedPreferences.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(firstPosition);
        }
    }

    /**
     * Stores the first fully visible row for restoreListPosition, plus the playlist's playback
     * state and current index. -1, meaning no row is fully visible, is stored as 0.
     */
    private void saveListPosition() {
        // Save first visible track index, or 0 if not yet initialized
        LinearLayoutManager layoutManager = this.layoutManager;
        int firstPosition = 0;

        if (layoutManager != null) {
            firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) firstPosition = 0;
            SharedPreferences savedPreferences = getPreferences(MODE_PRIVATE);

            if (savedPreferences != null) {
                SharedPreferences.Editor preferencesEditor = savedPreferences.edit();

                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Player settings live in this named file, kept apart from the activity-private file that
     * getPreferences uses for list positions.
     */
    private SharedPreferences getPlayerPreferences() {
        String name = "com.mivorio.dev396765.app385832.AudioActivity";
        SharedPreferences appPreferences = getSharedPreferences(name, Context.MODE_PRIVATE);
        return appPreferences;
    }

    /**
     * Returns the stored mode, else the local playlist's mode, else the service queue's mode,
     * else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        // A stored name that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                // Retain shuffle mode of local playlist
                mode = playlist.shuffleMode;

            } else if (audioService != null) {
                // Initialize mode with audio service queue value
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Always OFF; loaded playlists and the repeat indicator's fallback both take this value.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Checks, in order, for mounted storage, a playlist, a valid index, a non-live item and, for
     * ringtones, a phone radio. Each failure shows a long toast; on success it hands the item, its
     * folder and the ringtone type to SetRingtoneService.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ?
                        playlist.getItem(index) :
                        null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Offers the system write-settings screen for this app. Request code 50 brings the answer back
     * to onActivityResult, with type and track kept in the pending fields.
     */
    private void requestWriteSettingsPermission(int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent changeWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        changeWriteSettingsIntent.setData(Uri.parse("package:" + "com.mivorio.dev396765.app385832"));
                        startActivityForResult(changeWriteSettingsIntent, 50);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;

                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        String prompt = getString(R.string.write_settings_permission_request);

        showConfirmDialog(prompt, listener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, storage permission is asked next only when access was granted
        // and an action is still pending; otherwise the action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a ringtone type to its label for toasts; any other type throws
     * IllegalArgumentException, and callers pass only these three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }

        return getString(resId);
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; PHONE_TYPE_NONE marks a device
        // without a phone radio, such as a Wi-Fi-only tablet.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the action types used by requestStoragePermission. An empty
        // result array means the request was cancelled.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared for every request code, including those passed to the base
        // class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentArray = this.getResources().getStringArray(
                R.array.activity_000_classes);

        return parentArray;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 means none was found, so only the icons are recoloured. The toolbar's text
     * colour becomes the controls' colour, so icons stay readable on the swatch background.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlLayout =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarSwatchColor);
            }

        }
        applyThemeColor(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the colour used for the play, pause and stop icons and the title and time texts. -1
     * takes the primary colour of the toolbar theme; if that theme attribute is missing, the
     * previous colour stays.
     */
    private void applyThemeColor(int primaryColor) {
        if (primaryColor != -1)
            toolbarColor = primaryColor;
        else {
            int themeColorAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeColorAttr != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeColorAttr));

                toolbarColor = primaryColor;
            }
        }

        toolbarTextColor = toolbarColor;
        int themeColorAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeColorAttr != 0) {
            toolbarTextColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeColorAttr), toolbarColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(toolbarColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(toolbarColor);

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null)
            stopIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Handles the control bar. Play, pause and stop send intents to the bound service and do
     * nothing without it. Previous and next go through the service only while it holds this list;
     * otherwise they move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            switch (id) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this list to the service and starts its current index, or 0
                        // without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent =
                                new Intent(
                                        audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                        playIntent.putExtra(
                                "com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra(
                                "com.mivorio.dev396765.app385832.extra.PLAYER_TYPE",
                                3);

                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio",
                                "Play",
                                "Radio71259");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent =
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent =
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        Intent prevIntent =
                                new Intent(
                                        audioService.getPreviousAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();

                        if (itemAdapter != null) itemAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent nextIntent =
                                new Intent(
                                        audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();

                        if (itemAdapter != null) itemAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    String msg;

                    // Toggles shuffle based on the stored mode, so the preference, not the local
                    // list, decides the next state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        msg = getString(R.string.audio_shuffle_is_on);
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(mode, msg);
                    } else {
                        msg = getString(R.string.audio_shuffle_is_off);
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(mode, msg);
                    }
                    break;
                case R.id.indicator_repeat: {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the local
                    // list's mode or OFF.
                    Playlist.RepeatMode repeatMode =
                            (playlist != null && playlist.repeatMode != null) ?
                                    playlist.repeatMode : getRepeatMode();
                    String msgx;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                    switch (repeatMode) {
                        case OFF:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            msgx = getString(R.string.repeating_current_song);
                            setRepeatMode(mode, msgx);
                            break;
                        case ONE_TRACK:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            msgx = getString(R.string.repeating_all_songs);
                            setRepeatMode(mode, msgx);
                            break;
                        case ALL_TRACKS:
                            mode = Playlist.RepeatMode.OFF;
                            msgx = getString(R.string.repeat_is_off);
                            setRepeatMode(mode, msgx);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the preferred player type into its field; the intents below carry a fixed player
        // type of 3.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start audio service
        if (!serviceConnected && !serviceBinding) {
            // Binds only when neither connected nor already binding. onStop clears both flags, so
            // each start binds once.
            serviceBinding = true;
            Intent firstStartIntent = new Intent(
                    "com.mivorio.dev396765.app385832.audio.action.START",
                    (Uri) null,
                    this,
                    AudioService.class);
            firstStartIntent.putExtra(
                    "com.mivorio.dev396765.app385832.extra.PLAYER_TYPE",
                    3);
            bindService(
                    firstStartIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The receivers are created and registered only when null; onStop unregisters them and
        // nulls them, so every start registers a fresh set with the local broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71259.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71259.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Syncs the controls with a service that may already be bound from an earlier start.
        updatePlaybackState();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Save current instance data
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy()
    {
        // An unfinished fetch is cancelled so its callbacks do not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and current track each time the activity leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // A pending item is saved so the recreated activity shows the progress dialog again and
        // refetches.
        if (pendingTrackInfoItem != null) bundle.putParcelable(
                        "GettingTrackInfo",
                        pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * For an expandable playlist, returning to the activity refreshes it based on the manager's
     * last status: EXPANDED expands again and SAVED reloads with a one-day age limit; other
     * statuses leave it as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71259_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable) {
            // Save playlist if managing user playlist
            if (!Radio71259_PlaylistManager.isSavingOrExpanding(this)) savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens whenever a bind was made, even one still pending. Both flags are
        // reset so onStart binds again.
        if (serviceConnected || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinker and progress loop stop here; the cached title and seek bar views are dropped
        // so they are looked up again later, and the spinner is collapsed.
        if (titleBlinker != null)
            titleBlinker.stop();
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }
}
