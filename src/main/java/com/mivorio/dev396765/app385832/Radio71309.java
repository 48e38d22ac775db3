/*
 * Runs a radio track-list screen. It binds to an audio playback service, and uses an audio cache
 * service when one is connected. It keeps a RecyclerView list, play/pause/stop buttons, a seek
 * bar, a time label and a title label in step with both services. The playlist is either built
 * straight from resource arrays in onCreate, or loaded and expanded by Radio71309_PlaylistManager,
 * whose local broadcasts hand back the new list; each new list is then merged with the service's
 * copy so the playing track keeps its place. Commands go to the services as explicit intents.
 * State comes back through broadcasts, a one-second progress poll and a blink timer. Binding and
 * receiver registration happen in onStart and are undone in onStop, so the service references can
 * be null and are checked before use.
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
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for TrackListAdapter, which receives it three times in
 * setupPlaylistAdapter.
 */
public class Radio71309 extends MivorioActivity
            implements View.OnClickListener,
            TrackListAdapter.TrackClickListener,
            TrackListAdapter.ContextMenuListener {
    /**
     * Context menu group ids. Each menu entry is added with the action as its group id and the
     * track position as its item id, and onContextItemSelected switches on the group and reads the
     * position back from the item id, so every group value here must differ from every other one.
     */
    private static final int CTX_TARGET_RINGTONE = 1;
    private static final int CTX_TARGET_NOTIFICATION = 2;
    private static final int CTX_TARGET_ALARM = 3;
    private static final int CTX_TARGET_SHARE = 4;
    private static final int CTX_TARGET_TRACK_INFO = 6;

    /**
     * CTX_TARGET_PLAY and CTX_TARGET_PLAY_2 share one branch that plays straight away, while
     * CTX_TARGET_PLAY_3 downloads the track first and plays it when the download finishes.
     */
    private static final int CTX_TARGET_PLAY = 14;
    private static final int CTX_TARGET_PLAY_2 = 15;
    private static final int CTX_TARGET_PLAY_3 = 11;
    private static final int CTX_TARGET_PAUSE = 16;
    private static final int CTX_TARGET_STOP = 17;
    private static final int CTX_TARGET_RESTART = 18;
    private static final int CTX_TARGET_DOWNLOAD = 12;
    private static final int CTX_TARGET_DELETE = 19;
    private static final int CTX_TARGET_CANCEL_DOWNLOAD = 13;

    /**
     * Managed dialog ids passed to showDialog and handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Written into audioService.playerType, and sent under EXTRA_PLAYER_TYPE, whenever this
     * activity hands its playlist to the service.
     */
    private static final int PLAYER_TYPE = 3;
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev396765.app385832.extra.PLAYER_TYPE";

    /**
     * These values double as the request codes given to requestPermissions, so
     * onRequestPermissionsResult can map the request code straight back to the kind of system
     * sound being set.
     */
    private static final int PERMISSIONS_RINGTONE = 1;
    private static final int PERMISSIONS_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the ringtone flow.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Delay between position polls in progressUpdater; it reposts itself at this interval only
     * while the service reports that it is playing.
     */
    private static final int PROGRESS_UPDATER_INTERVAL_MILLISECS = 1000;

    private static boolean ready = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the theme has not been resolved yet; onCreate fills it in from AppUtils.getThemeId,
     * and it is later used to look up the app name for share text.
     */
    int themeId = -1;

    /**
     * Last text passed to setTrackTitleText. It is saved in the instance state, and the receiver
     * compares it with the no_track string to decide whether a stopped player should blank the
     * title.
     */
    private String statusText;

    /**
     * Sound type (one of the PERMISSIONS_ values) of a ringtone request still waiting on a
     * permission; -1 means none is pending.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Holds the track position of the pending ringtone request, not a type; it is always set and
     * cleared together with pendingPermissionRequest.
     */
    private int pendingPermissionType = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM; // set from preferences

    /**
     * All three receivers are registered through this manager in onStart and unregistered in
     * onStop; a non-null receiver field means it is currently registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created lazily and reused by showToast, so a new message updates the same toast object.
     */
    private Toast toast = null;

    /**
     * Swatch background colour received in onToolbarSwatchReady; toolbarColor and toolbarTextColor
     * below are recomputed in updateControlColors.
     */
    private int toolbarSwatchColor;
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested is true from the bindService call until onStop, so onStart does not bind a
     * second time while a connection is still pending, and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Handles the playback service connection. Once connected, it pushes this activity's playlist
     * to the service, or adopts the service's own copy when it holds the same playlist, and then
     * runs any autoplay that was waiting for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance is read out of the binder's serviceRef; the steps below check
            // audioService for null before touching it.
            Radio71309.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();

            serviceBound = true;

            // Refreshes the title, time and buttons now that the service state can be read.
            updateNowPlayingUi();

            // After rebinding to a paused playback of this playlist, blinking is restarted so the
            // paused state shows again.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // update from the audio service
            if (playlist != null && audioService != null) {
                // A service with no playlist, or an empty one, is given this activity's list
                // without auto-starting.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoStart(false);
                }
                else {
                    // When the service already holds this same playlist (by isSameAs), the
                    // service's instance replaces the local one and the adapter is repointed at
                    // it, so the list and the service share one current index and one playback
                    // state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoStart(false);

                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit autoplay index from the launch intent wins over playFirstOnLoad.
                // Both are cleared after use, so the autoplay happens only once per launch.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnLoad = false;
                }
                else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared here; bindRequested stays set until onStop resets it.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Handles the cache service connection. On connect it points the service at the shared cache
     * file and asks it to merge in and delete the older per-activity cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio71309.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            // merge and delete the old cache file
            audioCacheService.requestMergeAndDelete("Radio71309_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The status task is dropped together with the service it depended on.
            cacheStatusTask = null;
        }
    };

    private TrackInfoTask cacheStatusTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private boolean playlistExpandable; // whether the list can be expanded from assets/strings
    /**
     * Set to false in onCreate. While true, the first track starts once both the service and the
     * playlist are ready, and it is cleared the first time either setupPlaylistAdapter or
     * onServiceConnected acts on it.
     */
    private boolean playFirstOnLoad;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should start as soon as the refresh menu item exists;
     * onCreateOptionsMenu consumes it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean refreshActionNeeded; // if the refresh menu item will be used
    /**
     * Feature switches. Each one gates both adding its context menu entry and handling the
     * selection; sharing from the toolbar menu is gated separately by shareOptionEnabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Vertical scroll offset of the track info description. It is captured in onSaveInstanceState,
     * re-applied in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Each tick shows or hides the time label and then flips the flag, so ticks alternate between
     * hidden and visible; stopBlinking stops the timer and forces the label back to visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) { // check in case activity is destroyed
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first blink tick hides the time label.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity, on its thread, and used to post dialog changes from metadata task
     * callbacks onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * The running metadata lookup, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. onPrepareDialog for the progress dialog reads it to start
     * a lookup, and it is saved in the instance state so a lookup in progress restarts after
     * recreation.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means no autoplay is pending.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * This activity's playlist. Once the service is found to hold the same playlist, it may be
     * swapped for the service's instance.
     */
    private Playlist playlist;

    /**
     * Text shown in the track info dialog. Written by setTrackInfo and by the metadata callbacks,
     * and saved and restored through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoDescription;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and searched again in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * True while the track info dialog is meant to be visible; OK or cancel clears it, and the
     * saved value decides in onCreate whether the playlist load skips its max age.
     */
    boolean showingTrackInfo;

    /**
     * Uri of the last live stream whose info lookup returned nothing. A later request for that
     * same uri skips the network lookup and shows basic info only. It is saved across recreation
     * under LastBad7Html.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * Cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheLoader;

    /**
     * Receives broadcasts from the playback service and mirrors them into the controls; it is
     * registered for five actions in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // all receiver activities below require playlist to be playing (otherwise the service is playing something else)
            if (!isPlaylistPlaying()) {
                return;
            }

            // For a state change, valueOf needs the extra to hold an exact PlaybackState name; a
            // missing or unknown name throws.
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // Preparing shows the service's current text, switches to the pause button
                        // and resets the progress to zero before the new track starts.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        // show pause, hide play
                        updatePlayPauseVisibility(true);

                        // stop blinking the text
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the progress and shows the play button. The title is cleared
                    // unless it already reads no_track, so that message stays on screen.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseVisibility(false);

                        // make sure that the time indicator is visible when stopped
                        stopBlinking();

                        // clear title if it is not now the "No track" string
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing refreshes the labels through updateNowPlayingUi, which also restarts
                    // the one-second progress poll.
                    case Playing:
                        updateNowPlayingUi();

                        // show pause, hide play
                        updatePlayPauseVisibility(true);

                        // stop blinking the text
                        stopBlinking();
                        break;
                    // Paused blinks the time label as its visual cue.
                    case Paused:
                        updatePlayPauseVisibility(false);

                        // start blinking the text
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so each row's play state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position value drives both the seek bar and the formatted time
                    // label; without a seek bar only the label is updated.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");

                // handle empty now playing text
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    // set text to empty if audio is stopped (not paused)
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitleText(text);
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Polls the service position. A position of -1 means none is available and shows 0:00. The
     * runnable reposts itself on the seek bar, or on the time label when there is no seek bar,
     * only while the service is playing, so polling ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATER_INTERVAL_MILLISECS);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATER_INTERVAL_MILLISECS);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives results from Radio71309_PlaylistManager. Loaded and expanded lists replace the
     * activity's playlist and are merged with the service; a failed load falls back to expanding
     * from resources; an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio71309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it must compare against the
                // previous list: it is true when the service has no playlist or holds the old
                // version of this one.
                boolean sync = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode from settings is always OFF; shuffle mode comes from the stored
                // preference, falling back as getPlaylistMode does.
                Playlist.RepeatMode repeatMode = getRepeatModeFromSettings();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager passes the loaded list through its static current playlist; a null
                // there leaves the activity's list as it was.
                Playlist plist = Radio71309_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The merge runs before the adapter is built, so the list shows the service's
                    // current track and state straight away.
                    syncPlaylistWithService(playlist);

                    setupPlaylistAdapter();
                    // Writes the list back with the repeat and shuffle modes that were just
                    // applied.
                    savePlaylist();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    updateNowPlayingUi();

                    // A paused playback of this playlist shows as blinking time after the reload.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // show paused state
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev396765.app385832.Radio71309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the resource arrays; the
                // result comes back as PLAYLIST_EXPANDED.
                refreshPlaylistFromResources();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sync = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeFromSettings();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist plist = Radio71309_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    setupPlaylistAdapter();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71309.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app385832.Radio71309.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // The status extra must name a PlaylistStatus exactly, or valueOf throws; only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's current track and playback state into a newly loaded list, then gives
     * that list to the service. When the service holds a different playlist (by isSameAs), it
     * returns early and the service keeps its own. In the callers, newPlaylist is already the
     * playlist field, so the matches check compares the service's list with the new one.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                Playlist.prepare();
                // Only a list that no longer matches needs its current index remapped; a matching
                // one keeps its index and only takes on the playback state.
                if (!curPlaylist.matches(playlist)) {
                    // only sync if the service is playing another version of the same playlist
                    if (!curPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is trusted only while it still points at the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first as an item and then by uri. Example: service index 3, but the
                    // current item now sits at 5 in the new list, so the new list's index becomes
                    // 5.
                    int trackIndex = curPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(curPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // look up the item (should also work if the assets changed)
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A lookup that found nothing (-1) leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Runs whenever the service had a playlist, so the list rows can show the
                // service's play state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE choices.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE wins. Without one, the mode comes from the activity's playlist, then
     * from the service, then defaults to SEQUENTIAL. A stored value that is not a ShuffleMode name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode currentMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                currentMode = audioService.getShuffleMode();
            }
            else {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL; // default
            }
        }

        return currentMode;
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to 0, and scrolls the list
     * there.
     */
    private void restoreListScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, for example on an
     * empty list. It also stores the playlist's state and current track, and commit writes
     * synchronously before onPause returns.
     */
    private void saveListScrollPosition() {
        // put the last used list index and player state/current track index into the preferences
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * True only when the service is bound and holds this same playlist (by isSameAs). It does not
     * check whether audio is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Always OFF; every caller that builds or reloads a list resets the repeat mode through this.
     */
    private static Playlist.RepeatMode getRepeatModeFromSettings() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Before API 23 (M), the write-settings permission is granted at install, so no runtime check
     * is needed.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
     * device without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator. If the menu has not
     * been created yet, the flag is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // the menu item is not ready yet; start when it is created
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the progress view and drops any start that was still waiting for the menu.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The label is forced back to visible because blinking may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again when needed, since onStop clears the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The pause button shows only when playback is running and the service holds this playlist;
     * the play and pause buttons are always shown one at a time. Example: while the service plays
     * another screen's playlist, this screen shows its play button.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the label up lazily, because onStop and playTrack drop cached views.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText records the text even when the view cannot be found, so it can still be saved and
     * compared.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A colour of -1 means the theme's toolbar primary colour is used; if the theme attribute is
     * missing, the previous toolbarColor stays. The play, pause and stop icons and both labels are
     * tinted with toolbarColor, while toolbarTextColor is derived from the theme's secondary
     * colour.
     */
    private void updateControlColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        toolbarTextColor = toolbarColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list and stores it as
     * PLAYLIST_MODE. Since getPlaylistMode reads that preference first, this choice overrides the
     * playlist's own mode from then on. A non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Pushes the mode to the service and the local playlist, stores it as REPEAT_MODE, and toasts
     * any non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71309");
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem tItem = playlist.getItem(position);

        if (tItem != null) {
            contextMenu.setHeaderTitle(tItem.title);
            contextMenu.add(CTX_TARGET_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(CTX_TARGET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            contextMenu.add(CTX_TARGET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            contextMenu.add(CTX_TARGET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            contextMenu.add(CTX_TARGET_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * cancelling the dialog calls the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the sound type and position, then checks storage write permission. If permission is
     * held, the sound is set at once and the pending pair is cleared. If not, the permission is
     * requested directly, or after a rationale dialog when the system asks for one. In both cases
     * the type is the request code, and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermissionAndSetRingtone(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionType = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            boolean showRequestPermission = true;

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showRequestPermission = false;

                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still holds the type at this
                                        // point, so it works as the request code.
                                        ActivityCompat.requestPermissions(Radio71309.this,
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
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            }

            if (showRequestPermission) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            switch(type) {
                case PERMISSIONS_RINGTONE:
                    setAudioAsSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_NOTIFICATION_SOUND:
                    setAudioAsSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_ALARM_SOUND:
                    setAudioAsSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Used where system settings are not yet writable (API 23 and up). It explains why, then opens
     * the system write-settings screen, and onActivityResult resumes with the storage permission
     * step using the saved type and position.
     */
    private void requestWriteSettingsAndSetRingtone(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionType = position;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position names an item, that the item is not a live stream, and that a ringtone has a phone
     * to use it. Each failure shows its own long toast. On success SetRingtoneService gets the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAudioAsSystemSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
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
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display label for error messages; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels in the item id; -1 marks an entry that this screen did not add.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Builds a play intent for this track and wraps it in a PendingIntent, which the cache
            // service fires once the download completes. A fresh RequestCodes value is used each
            // time because PendingIntents that differ only in extras are otherwise treated as the
            // same one. A nested PendingIntent for loading the playlist json travels along with
            // it.
            case CTX_TARGET_PLAY_3: // download and play the track
                if (playlist != null) {
                    AudioItem tItem = playlist.getItem(position);
                    if (tItem != null && tItem.isDownloadable() && !tItem.type.isLiveStream()) {
                        // construct a pending intent with a request code so it can be told apart from others
                        int requestCode = RequestCodes.next();

                        Playlist aPlaylist = playlist;

                        String title = tItem.title;

                        Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);

                        if (aPlaylist != null) {
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", aPlaylist.id);
                        }

                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio71309_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }

                        // set the load intent
                        Intent loadIntent = Radio71309_PlaylistManager.createLoadIntent(this, "Radio71309_playlist.json");
                        intent.putExtra(
                                "com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(
                                        this,
                                        requestCode,
                                        intent,
                                        0);
                        // Without a PendingIntent nothing is queued, and the user is told that the
                        // audio service could not be started.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(tItem.uri, false, true, pendingIntent);
                            } else {
                                // Without a bound cache service, the download is started by
                                // intent, with autoplay on and the play PendingIntent attached.
                                Intent cacheIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", tItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71309");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CTX_TARGET_PLAY:
            case CTX_TARGET_PLAY_2:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71309");
                break;
            case CTX_TARGET_STOP:
                // Stop and pause act only when the service holds this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoStart(false);

                        Intent stopIntent =
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case CTX_TARGET_RESTART:
                // Restarting the current playing track stops playback and resets its stored cache
                // progress to 0. Any other track just has its progress reset, which needs the
                // cache service. The list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean isListChanged = false;
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        isListChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        isListChanged = true;
                    }

                    if (isListChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CTX_TARGET_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoStart(false);

                        Intent pauseIntent =
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case CTX_TARGET_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // remote files only; live streams can't be cached
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                // Downloads started without a bound service use the same intent
                                // with autoplay off.
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false); // don't schedule the new track to play
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case CTX_TARGET_CANCEL_DOWNLOAD:
                // Cancelling a download needs the bound cache service; without it the selection
                // does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CTX_TARGET_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case CTX_TARGET_RINGTONE:
                // System sounds need both write-settings and storage permission. When settings are
                // not writable, that permission is asked for first, and its result chains into the
                // storage step.
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionAndSetRingtone(PERMISSIONS_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsAndSetRingtone(PERMISSIONS_RINGTONE, position);
                    }
                }
                break;
            case CTX_TARGET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionAndSetRingtone(PERMISSIONS_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestWriteSettingsAndSetRingtone(PERMISSIONS_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CTX_TARGET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionAndSetRingtone(PERMISSIONS_ALARM_SOUND, position);
                    }
                    else {
                        requestWriteSettingsAndSetRingtone(PERMISSIONS_ALARM_SOUND, position);
                    }
                }
                break;
            case CTX_TARGET_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String messageText = buildNowPlayingText(selectedItem);

                            // An item that gives no share text falls back to a listening_to
                            // message naming the app.
                            if (messageText.length() == 0) {
                                messageText =
                                        getString(R.string.listening_to,
                                                AppUtils.getAppName(this, themeId));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");

                            sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            case CTX_TARGET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Only records the item and opens the progress dialog; the lookup itself
                        // starts in onPrepareDialog.
                        pendingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the selection as consumed.
        return true;
    }

    /**
     * False for a null uri and for the uri of the last live stream whose lookup returned nothing.
     */
    private boolean isNotLastBadHtml(String html) {
        return html != null && !html.equals(lastBadTrackInfoHtml);
    }

    /**
     * Needs the bound cache service to resolve the file name into a path; an empty or null name
     * counts as missing.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Shows the track info dialog for the item
     * @param item
     * @param streamInfo
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Clears the task reference and the pending item before posting, so the dialog does not
        // start another lookup when it is prepared again.
        trackInfoTask = null;

        // clear the pending item (so onPrepareDialog will not start the track info task again)
        pendingTrackInfoItem = null;

        if (handler != null) {
            // Posted through the handler so the dialog swap happens on the activity's thread
            // whatever thread the listener ran on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio71309.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(item, streamInfo);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    Radio71309.this.showDialog(DIALOG_TRACK_INFO);

                    // If this lookup came back empty, its uri was just stored as the last bad one,
                    // so the event is labelled Invalid.
                    Analytics.trackEvent("Radio", "Show Track Info", Radio71309.this.isNotLastBadHtml(item.uri) ?
                            "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the dialog fields. Non-empty stream info appends the song title after a blank line,
     * for example "Station" and "Tune" give "Station", an empty line, then "Tune". It also builds
     * a five-line block: online or offline (status 0 means offline), current and unique listeners,
     * peak listeners, max listeners and bitrate. Artist, album and year are cleared; the
     * description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
                    : item.title;
            shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Reconciles the cache states of the playlist items with the cache and audio services.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since every step reads the activity's playlist and
         * services through it.
         */
        Radio71309 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] urls) {
            Playlist currentPlaylist = activity.playlist;
            boolean listChanged = false;

            // With a playback service, rows also get their play state reconciled; without one,
            // only the downloaded flags are checked against the files on disk. With no cache
            // service, nothing changes.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When storage is not readable, no file can be confirmed, so every downloaded
                // entry is treated as having lost its file.
                boolean testLegacyLists = NetworkState.isStorageReadable();
                boolean downloadWhenSynced = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item is compared only when the service holds this
                    // playlist; otherwise AudioItem.empty() is used, and playlistPlaying also
                    // guards the later branch.
                    AudioItem currentItem = playlistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each track so onStop can end it early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // A downloaded flag whose file is gone is cleared. A DOWNLOADED state
                            // without the flag is repaired one way or the other: the flag is set
                            // if the file exists, otherwise the state goes back to NONE.
                            if (cacheItem.downloaded) {
                                // make sure the downloaded file is still there
                                if (!(testLegacyLists && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    listChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (testLegacyLists && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }

                            CacheItem.CacheState value = cacheItem.state;
                            // Queued downloads are resubmitted only while the network is
                            // connected. A row still marked PLAYING or STREAMING that is not the
                            // service's current track of this playlist is set to STOPPED.
                            if (downloadWhenSynced && value == CacheItem.CacheState.QUEUED) {
                                // queue the download again
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((value == CacheItem.CacheState.PLAYING || value == CacheItem.CacheState.STREAMING)
                                    && (!playlistPlaying || !isCurrentItem)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                listChanged = true;
                            }
                        }

                        // show the current track of the audio service as active
                        if (playlistPlaying && isCurrentItem) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, state);
                            listChanged = true;
                        }
                    }
                } else {
                    // With no playback service, only the downloaded flags are reconciled, by the
                    // same rules as above.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.downloaded) {
                                if (testLegacyLists && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (testLegacyLists && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            listChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return listChanged;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The result is the listChanged Boolean from doInBackground; a cancelled task never
            // redraws.
            Boolean result = (Boolean)o;

            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved json list, passing the max age through. onCreate
     * passes a day normally and 0 when a track info dialog is shown or pending; the answer arrives
     * as a PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71309.PlaylistManager.action.LOAD", null, this,
                Radio71309_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71309_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Seeds the manager's static current playlist with one built only from its name, source, modes
     * and owner. It then sends EXPAND with the four resource array ids and asks the manager to
     * save afterwards. The spinner starts now and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void refreshPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71309.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio71309_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71309/radio_playlist_56";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio71309_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio71309_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio71309_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio71309_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio71309_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71309_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71309.PlaylistManager.action.SAVE", null, this,
                Radio71309_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71309_playlist.json");
        // The manager takes the list to save from its static current playlist, so that must be set
        // before the service starts.
        Radio71309_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter, or repoints the existing one, then restores the saved scroll position.
     * With a service connected, a pending autoplay index, or else playFirstOnLoad's track 0,
     * starts only if the service is stopped or paused on some other playlist. Example: paused on
     * this same playlist, nothing restarts. The autoplay index is consumed either way.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71309));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                if (!playFirstOnLoad) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }

            playFirstOnLoad = false;
        }
    }

    /**
     * Acts only when the service holds this playlist. The title is refreshed only after the title
     * view reference has been dropped, which playTrack and onStop do. Callbacks are removed before
     * reposting, so only one progress poll is pending on the time label.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATER_INTERVAL_MILLISECS);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * The playlist's index moves even without a service. Playback itself needs the item from the
     * adapter and a connected service, and the list view must exist because its adapter is read
     * without a check. The service gets this playlist and a play intent with the track index. When
     * not yet bound, the same intent is used to bind, and the UI then refreshes on connect.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem audio = adapter != null
                ? (AudioItem) adapter.getItem(trackIndex)
                : null;
        if (audio != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoStart(false);

            // use an explicit intent to start (and optionally bind to) the service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // reset the title view so the status text will be refreshed
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlayingUi();
        }
    }

    /**
     * Appends album, artist and year in parentheses after the title, skipping empty parts. For
     * example "Song", "A", "B", "1999" gives "Song (A, B, 1999)", and artist plus year alone gives
     * "Song (B, 1999)". Shareable items add a space and the URI. Without a title the URI alone is
     * used. A non-empty result is wrapped in the listening_to string; with neither title nor URI it
     * is an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Returns the listening_to line used for sharing a row and, from the options menu, the
        // current track.
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artistName = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    // append the album, artist and year in parentheses
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artistName;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artistName;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                text = item.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title also serves as the analytics label.
        return getString(R.string.Radio71309_activity_title);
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
        // The class names accepted as parents come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen: if writing is now allowed and a request is pending,
        // the flow continues to the storage permission step; if not, the pending request is
        // dropped.
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStoragePermissionAndSetRingtone(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar clicks. Play starts the playlist's current index, or 0 without a playlist.
     * Previous and next go through the service when it holds this playlist, and otherwise only
     * move the local list's index and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71309");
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
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Without a playlist, the cycle starts from OFF, so the first tap selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71309_activity_title);
        // The controls stub is filled with radio_controls. NO_ID keeps the inflated layout's own
        // id, and the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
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
        // The list view is used without a null check here and later, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }
        boolean trackInfoPending;
        // A saved pending item means a lookup was under way, which counts as track info pending.
        // That, like a showing dialog, makes the playlist load below skip its one-day max age.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadTrackInfoHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so a recreated activity does not
            // replay the track.
            autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        // If the manager is idle, an expandable list is loaded from its saved json and results
        // come back through the receiver, while a plain list is built straight from the resource
        // arrays and shown at once. If the manager is busy, a fresh start only works out whether
        // the list is expandable, and shows the spinner while an expansion is running.
        if (!Radio71309_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71309_track_types,
                    R.array.Radio71309_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71309/radio_playlist_56";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio71309_track_files,
                        R.array.Radio71309_track_titles,
                        R.array.Radio71309_track_descriptions,
                        R.array.Radio71309_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistAdapter();
            }
        } else {
            if (bundle == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio71309_track_types,
                        R.array.Radio71309_track_files);
            }
            if (Radio71309_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes updateControlColors take the theme's toolbar colour until the swatch arrives.
        updateControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once and reused by showDialog; removeDialog drops the cached
        // one so that the next show builds it again.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog stops a running lookup and forgets the item,
                    // so it is not fetched again on the next prepare.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item is always shown in the toolbar with the share icon;
        // otherwise it is removed.
        if (shareOptionEnabled) {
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
        // The refresh item exists only for lists that can be refreshed. A spinner start that was
        // waiting for the menu is applied now; otherwise the item is removed and its reference
        // cleared.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup and drops the service reference before the activity goes
        // away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The repeat items count as handled only when a playlist exists. The shuffle items report
        // unhandled, so the superclass also receives them.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This screen always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so setupPlaylistAdapter
                // can restore it afterwards.
                saveListScrollPosition();
                refreshPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71309");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String shareText = "";
                    // Prefers the service's now playing text unless it is the no_track string,
                    // then appends a remote item's uri after a space. Without a service track, the
                    // text is built from the playlist's current item; if all of these give
                    // nothing, the listening_to line names the app.
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    String messageText = shareText.length() == 0
                            ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId))
                            : shareText;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, messageText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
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
                handled = true;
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
        // Saves the list position and the player state and current track each time the screen
        // leaves the foreground.
        saveListScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each info section (artist, album, year, stream status, description) is shown with its
        // heading and line only when its text is non-empty, and hidden otherwise. An empty title
        // shows track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for the pending item in one of three ways. A live stream is
            // queried with ShoutcastInfoTask, unless its uri last came back empty, in which case
            // basic info shows at once. An asset is read through AssetInfoTask, and anything else
            // through StreamInfoTask. A null item just closes the progress dialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNotLastBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                // An empty answer stores the uri, so the next request for this
                                // stream skips the lookup.
                                if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                                    lastBadTrackInfoHtml = item.uri;
                                }
                                showTrackInfo(item, streamInfo);
                            }
                        });
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final StreamInfo metadata) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    setTrackInfo(item, null);
                                    // Empty metadata leaves artist, album and year cleared, so
                                    // only the title and description show.
                                    if (metadata != StreamInfo.empty()) {
                                        trackInfoAlbum = metadata.album;
                                        trackInfoArtist = metadata.artist;
                                        trackInfoYear = metadata.year;
                                    }
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path prefixes the playlist folder when one is set: folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder gives
                        // just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(metadataListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type, and the position comes from pendingPermissionType. A
        // grant sets the sound; any result clears the pending pair afterwards.
        switch (requestCode) {
            case PERMISSIONS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSystemSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSystemSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSystemSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list, ads are refreshed and the manager's saved status is
        // checked. EXPANDED triggers a fresh expansion; SAVED reloads the saved json with a
        // one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71309_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadTrackInfoHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing, since that is the
        // only time its view holds a meaningful position.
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
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", refreshActionNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds with a START intent carrying the player type, unless a binding is already active
        // or still pending.
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null, which is the state onStop leaves
        // it in.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71309.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71309.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71309.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the current state right away, for a service that is already bound when the screen
        // returns.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved whenever the manager is not already saving or expanding.
        if (playlistExpandable && !Radio71309_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheLoader != null) {
            cacheLoader.cancel(true);
            cacheLoader = null;
        }
        // Unbinds even when the connection has not completed yet; both flags are reset so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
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
        // Stops blinking and progress polling, drops cached views so they are looked up again, and
        // collapses the refresh spinner along with its pending start.
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
        // A swatch of -1 leaves the controls background alone; the control tint is applied either
        // way.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        updateControlColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // All of this screen's views, including the recycler, controls stub and ad layout, come
        // from audio_main.
        setContentView(R.layout.audio_main);
    }
}
