/*
 * Runs an Android screen that lists a radio playlist and drives playback through a bound
 * AudioService. The playlist, the service reference and several flags are shared by all the
 * callbacks. onCreate builds the playlist from resource arrays or asks Radio71283_PlaylistManager
 * to load or expand it, and the manager answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers and onStop undoes
 * both, so broadcast-driven UI updates arrive only in between. Track details are fetched by
 * background tasks behind managed dialogs, and the row context menu runs permission steps before
 * ringtone, share and download requests.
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
 * Serves as the click listener for the transport buttons and as TrackListAdapter's row-click and
 * context-menu listener. TrackListAdapter therefore calls back into onTrackClick and
 * onCreateTrackContextMenu with playlist indices.
 */
public class Radio71283
        extends MivorioActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.ContextMenuListener
{
    private static boolean featureEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable queries it with the
     * "material" argument.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    int themeId = -1;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds the ringtone-type request code (one of the REQUEST_PERMISSION_* values) whose
     * permission flow is still running, or -1 for none. It is set together with pendingItemIndex
     * before any dialog or permission request. Both are reset to -1 when the flow finishes, is
     * refused or is cancelled.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting on the permission flow; read back by
     * onRequestPermissionsResult and onActivityResult to resume the request.
     */
    private int pendingItemIndex = -1;
    /**
     * These flags gate both the context-menu entries and the handling of their choices. With these
     * initial values only the share entry is offered, plus track info for a non-null item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private PlayerType streamType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the toast already
     * on screen instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stopped state
     * blanks the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. onStop unbinds when either is true, so a bind that has not connected
     * yet is still released. onStart skips binding while either holds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Receives the bound AudioService and reconciles its playlist with this screen's before any
     * pending autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service through serviceRef; the null checks that follow cover
            // get() returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // Mirrors the Paused case of AudioServiceReceiver for a pause that was already in
            // effect when binding completed, so the time display starts blinking.
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();
                // An empty service receives this playlist, player type 3 and autostart off. If the
                // service already holds the same playlist (isSameAs), this screen adopts the
                // service's object instead, so the current index and playback state are shared,
                // and the adapter is repointed to it. A different playlist in the service is left
                // untouched.
                if (aPlaylist == null || aPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(aPlaylist)) {
                    playlist = aPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(aPlaylist);
                    }
                }

                // An explicit index from the launching intent wins over autoPlayPending, which
                // plays track 0. Both are cleared so the autoplay runs once. They are only
                // consumed here when a playlist exists; otherwise refreshPlaylistAdapter consumes
                // them later.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so checks for
            // audioService != null still pass.
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service is given its current cache file name and asked to merge and
     * delete the file named after this screen; both names are fixed strings.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71283_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private TrackInfoTask cacheTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * Each tick flips currentTimeView between visible and invisible, with titleBlinkOn holding the
     * phase. It is started for the Paused state and stopped for Preparing, Stopped and Playing and
     * in onStop. Each of those stops also sets the view VISIBLE so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * showTrackInfo and onPrepareDialog use it to run dialog changes after the current callback
     * returns.
     */
    private final Handler handler = new Handler();

    /**
     * Self-rescheduling poll that reads the service position and updates the seek bar and the time
     * text. It posts itself again after 1000 ms only while the service reports playing, so the
     * chain ends by itself on pause or stop. A position of -1 means none and shows "0:00".
     * updateNowPlayingUi starts it on currentTimeView.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msecs = audioService.getPosition();
                    if (msecs != -1) {
                        seekBar.setProgress(msecs);
                        setCurrentTime(TimeFormatter.format(msecs));
                    } else {
                        seekBar.setProgress(msecs);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int msecs = audioService.getPosition();
                    if (msecs != -1) {
                        setCurrentTime(TimeFormatter.format(msecs));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Whether the resource playlist must be expanded through Radio71283_PlaylistManager. It
     * decides between asking the manager and building locally, and whether onRestart and onStop
     * talk to the manager.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can start the spinner then. Saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh menu item in the options menu; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Requests playback of track 0 once both a playlist and the service are ready; cleared after
     * it is honoured.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private int lastRotation = -1;
    /**
     * Dialog state that must survive recreation. onSaveInstanceState writes these fields, onCreate
     * reads them back, and onPrepareDialog renders them when the managed DIALOG_TRACK_INFO is
     * shown again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can reach the
     * dialog's text fields and scroll view.
     */
    private View trackInfoView;
    /**
     * Item whose details are being fetched. It is non-null while the progress dialog is up and is
     * saved as a Parcelable across recreation; onPrepareDialog starts the lookup for it.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup gave no data, used to skip repeating that lookup.
     * It is declared volatile so writes made in the lookup callback are visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * Mirrors AudioService broadcasts into the controls. Every action is ignored unless the
     * service's playlist is this screen's, so broadcasts about another list leave these views
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // PlaybackState.valueOf needs the STATE extra to name an existing constant; a missing
            // or unknown name throws.
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button and zeroes the progress before any position
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop drops the seekBar reference, so it is looked up again here before
                        // being zeroed.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder, which stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the title, the time and the progress poll through
                        // updateNowPlayingUi.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 ms when it is absent.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text that arrives while
                // the service is stopped, and while the title shows something other than the
                // placeholder, is replaced by "", matching the Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // Errors reuse the title slot; a broadcast without a message leaves the title as
                // it is.
                String errorString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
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
     * Applies the results of playlist-manager requests started by loadPlaylist, expandPlaylist and
     * savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist. It is true when the service is bound and either holds nothing
                // or holds this same playlist.
                boolean matchService =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                // A loaded list gets repeat OFF and the stored shuffle mode, whatever it was saved
                // with.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist aPlaylist = Radio71283_PlaylistManager.getSharedPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setPlaylistForService carries the service's current track over to the new
                    // list, which is then redrawn and saved back through the manager.
                    setPlaylistForService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    // When the service matched, it is given the new list again with player type 3,
                    // even if setPlaylistForService already did so.
                    if (matchService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the playlist is rebuilt from resources by
                // expanding it.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED but with no save here, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean matchService =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist aPlaylist = Radio71283_PlaylistManager.getSharedPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistForService(playlist);
                    refreshPlaylistAdapter();
                    if (matchService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager shared no playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws on an unknown name. Only ERROR_EXPANDING is
                    // acted on, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Handles the return from the system write-settings screen. If the grant now holds, the
     * deferred ringtone flow continues with the storage-permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        checkPermissionAndSetAudio(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Commands reach the service as startService intents built from
     * the action strings it exposes.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first hands the service this playlist, then asks it to start at the
                // playlist's current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71283");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist or on none, previous and next only move this
            // list's selection and redraw it, without starting playback.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            Playlist.ShuffleMode currentMode = getPlaylistShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
            // repeat mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode
                    : Playlist.RepeatMode.OFF;
            switch (currentMode) {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71283_activity_title);

        // The transport controls live in a ViewStub. It is inflated with radio_controls and NO_ID
        // so the inflated view keeps its own id, and the buttons are looked up only afterwards.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            View v = controls.inflate();
            if (v == null) {
                controls.setVisibility(View.GONE);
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

        // A fixed size lets RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId is resolved once and later used to get the app name for share texts.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }
        boolean restoredDialog = false;
        // Restores the dialog, title and refresh state written by onSaveInstanceState.
        // restoredDialog records that a track-info or progress dialog is coming back.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredDialog = true;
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay index is honoured only on a fresh launch, so recreation does not replay
            // it; -1 means none.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1) : -1;
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and the
        // reply arrives as a broadcast. The max age is 0 instead of PLAYLIST_MAX_AGE while a
        // dialog is being restored. A plain playlist is built synchronously from four resource
        // arrays and bound to the adapter at once.
        if (!Radio71283_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Radio71283_track_types,
                            R.array.Radio71283_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = (showingTrackInfo || restoredDialog) ? 0L : PLAYLIST_MAX_AGE;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_ID;
                builder = builder.fromResources(this,
                        R.array.Radio71283_track_files,
                        R.array.Radio71283_track_titles,
                        R.array.Radio71283_track_descriptions,
                        R.array.Radio71283_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Radio71283_track_types,
                                R.array.Radio71283_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio71283_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)) .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColor take the toolbar theme's primary color.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: each is built here once, and onPrepareDialog fills it every time showDialog
     * is called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState read its
                // children. Both OK and cancel clear showingTrackInfo, so a closed dialog is not
                // saved as open.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup, forgets the item and calls removeDialog, which
                // discards the managed instance so the next showDialog builds it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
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

        // Share appears as an action-bar icon when there is room; when shareMenuVisible is false
        // it is removed.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set. A refresh requested before
        // the menu existed starts its spinner now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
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
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels any track lookup still running and drops the item and service references before the
     * base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Negative positions are ignored; any other position is played and logged to analytics.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71283");
    }

    /**
     * Returns true for the items it handles. The shuffle items report false, so the base class
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Intent intent;
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved first because expanding replaces the list shown by the
            // adapter.
            saveListScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio71283");
            Analytics.trackEvent("Radio", "Refresh", null);
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) {
            // Share text prefers the service's now-playing text, wrapped in listening_to and
            // followed by the URI for remote items. For example, now-playing "Song" on a remote
            // item gives listening_to("Song"), a space and the URI. Without a service track it
            // describes the selected playlist item, and if both give nothing it names the app.
            String trackTitle = "";
            AudioItem currentItem = null;
            if (audioService != null && audioService.hasTrack()) {
                trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    trackTitle = getString(R.string.listening_to, trackTitle);
                } else {
                    trackTitle = "";
                }
                currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                currentItem = playlist.getCurrentItem();
                trackTitle = getListeningToText(currentItem);
            }
            if (trackTitle.length() == 0) {
                trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
            }
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
            startActivity(intent);
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Persists the scroll position and the selection to the activity preferences each time the
     * screen pauses.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScrollPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog call: it fills the info dialog from the saved fields, or starts a
     * lookup behind the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each optional section (artist, album, year, stream metadata, description) shows its
            // heading, line and text only when its value is non-empty; otherwise all three are
            // GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading),
                        artistLine = trackInfoView.findViewById(R.id.artist_line);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading),
                        albumLine = trackInfoView.findViewById(R.id.album_line);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading),
                        yearLine = trackInfoView.findViewById(R.id.year_line);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
                        shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading),
                        descriptionLine = trackInfoView.findViewById(R.id.description_line);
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
                        // The scroll is posted so it runs after the new text is laid out.
                        // trackInfoScrollY restores the offset saved across recreation, or is 0
                        // for a new dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams are queried for stream metadata unless this URI already failed, in
            // which case the dialog opens with empty info straight away. A null or empty result
            // records the URI in lastBadHtml. showTrackInfo posts its UI work through handler, so
            // the callback may call it from any thread.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener postExec = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo result) {
                                if (result == null || result == StreamInfo.empty()) {
                                    result = StreamInfo.empty();
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        ShoutcastInfoTask liveTask = new ShoutcastInfoTask(postExec);
                        trackInfoTask = liveTask;
                        liveTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Files and assets are queried for tag data. The listener clears the lookup
                    // state and copies the title, falling back to the item's title. It copies
                    // artist, album and year unless the result is StreamInfo.empty(), then opens
                    // the info dialog.
                    pendingTrackItem = item;
                    TrackInfoTask.Listener postExec = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo result) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = result != null && result.title != null && result.title.length() > 0
                                    ? result.title
                                    : item.title;
                            trackInfoArtist = result != StreamInfo.empty() ? result.artist : "";
                            trackInfoAlbum = result != StreamInfo.empty() ? result.album : "";
                            trackInfoYear = result != StreamInfo.empty() ? result.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(postExec);
                        trackInfoTask = assetTask;
                        try {
                            // Asset paths are prefixed with the playlist folder when one is set;
                            // for example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(postExec);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // Without an item nothing can be looked up, so the progress dialog is removed on a
                // later pass of the main loop and the case is logged to analytics.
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
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles storage-permission answers for the ringtone flow. Each of the three codes continues
     * with its ringtone type only if the first grant is positive; an empty result means the
     * request was cancelled. The pending request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // If request is cancelled, the result arrays are empty.
            case Radio71283.REQUEST_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case Radio71283.REQUEST_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case Radio71283.REQUEST_PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's stored status. EXPANDED triggers a new expansion and SAVED a load limited to
     * PLAYLIST_MAX_AGE; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71283_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = PLAYLIST_MAX_AGE;
                loadPlaylist(maxAgeMillis);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog and title state that onCreate reads back; the key strings must match those
     * read there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset of an open info dialog is read now. When no dialog is open the
        // key is not written, and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Re-reads the player type preference, binds the service once and registers the three
     * receivers. Each step is guarded, so repeated onStart calls without onStop neither bind twice
     * nor register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The binding intent carries the START action and player type 3; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from the service; this returns at once while audioService is null
        // or is on another list.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels cache sync, unbinds, unregisters the receivers and stops blinking and progress
     * polling. The cached title and seek bar views are dropped so they are looked up again after a
     * restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio71283_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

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

        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A color of -1 means no swatch: the controls keep their background, but the scrim color is
     * still applied to the icons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int scrimColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(scrimColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that the base class installs.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71283_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Each entry is added with the playlist index as its item id and the action encoded in its
     * group id; onContextItemSelected decodes both. An invalid index or a missing playlist adds
     * nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemID) {
        if (playlist == null || !playlist.isValidIndex(itemID)) {
            return;
        }
        AudioItem item = playlist.getItem(itemID);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_PLAYLIST_ITEM_INFO, itemID, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a telephony-capable device as well as the flag.
        if (ringtoneAllowed && isPhoneDevice()) {
            menu.add(MENU_GROUP_PLAYLIST_ITEM_RINGTONE, itemID, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_GROUP_PLAYLIST_ITEM_NOTIFICATION, itemID, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MENU_GROUP_PLAYLIST_ITEM_ALARM, itemID, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(MENU_GROUP_PLAYLIST_ITEM_EMAIL, itemID, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the group as the action and the item id as the playlist index. An id of -1 and
     * unknown groups go to the base class, and each known group returns true even when its guard
     * fails.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            // Ringtone, notification and alarm share one chain. The write-settings permission
            // comes first, through the system screen if it is missing, then the external-storage
            // permission, then setAudioAsRingtone.
            case MENU_GROUP_PLAYLIST_ITEM_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetAudio(REQUEST_PERMISSION_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, id);
                    }
                }
                return true;
            case MENU_GROUP_PLAYLIST_ITEM_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetAudio(REQUEST_PERMISSION_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, id);
                    }
                }
                return true;
            case MENU_GROUP_PLAYLIST_ITEM_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetAudio(REQUEST_PERMISSION_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, id);
                    }
                }
                return true;
            case MENU_GROUP_PLAYLIST_ITEM_EMAIL:
                if (shareAllowed) {
                    if (playlist != null) {
                        // Builds the same listening_to text as the share action for this row,
                        // naming the app when the row yields no text.
                        AudioItem aItem = playlist.getItem(id);
                        if (aItem != null) {
                            String itemText = getListeningToText(aItem);
                            if (itemText.length() == 0) {
                                itemText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, itemText);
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
                return true;
            case MENU_GROUP_PLAYLIST_ITEM_INFO:
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(id);
                    if (aItem != null) {
                        // The item is stored first because onPrepareDialog reads pendingTrackItem
                        // to start the lookup.
                        pendingTrackItem = aItem;
                        showDialog(Radio71283.DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case MENU_GROUP_PLAYLIST_ITEM_DOWNLOAD:
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(id);
                    // Download-and-play for downloadable, non-live items. A play intent for this
                    // index, playlist id and manager prefix is wrapped in a PendingIntent for the
                    // cache service to fire after downloading, along with a PendingIntent that
                    // reloads the saved playlist. Each gets a fresh code from RequestCodes.next(),
                    // so PendingIntents for different items stay distinct.
                    if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                        int itemCode = RequestCodes.next();
                        Playlist aList = playlist;
                        String itemTitle = aItem.title;
                        intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (aList != null) {
                            intent.putExtra(
                                    "com.mivorio.dev396765.app385832.extra.PLAYLIST_ID",
                                    aList.id);
                        }
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio71283_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", itemTitle);
                        }
                        Intent reloadIntent = Radio71283_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent reloadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", reloadPendingIntent);
                        PendingIntent playIntent = PendingIntent.getService(this, itemCode, intent, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.download(aItem.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", aItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71283");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case MENU_GROUP_PLAYLIST_ITEM_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(id);
                    if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                        // Downloads without playback, either through the bound cache service or
                        // through a DOWNLOAD intent with autoplay off.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", aItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(aItem.uri);
                        }
                    }
                }
                return true;
            case MENU_GROUP_PLAYLIST_ITEM_CANCEL:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    AudioItem aItem = playlist.getItem(id);
                    if (aItem != null) {
                        audioCacheService.cancelDownload(aItem.uri);
                    }
                }
                return true;
            // Both play entries start the row the same way as a tap on it.
            case MENU_GROUP_PLAYLIST_ITEM_PLAY:
            case MENU_GROUP_PLAYLIST_ITEM_PLAY_CACHED:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71283");
                return true;
            case MENU_GROUP_PLAYLIST_ITEM_PAUSE:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    // Reached only when this playlist is the service's and the row is its current
                    // track; pause and stop for other rows are ignored.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_GROUP_PLAYLIST_ITEM_STOP:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_GROUP_PLAYLIST_ITEM_CLEAR:
                // Clear the saved playback progress
                if (audioService != null && playlist != null) {
                    // For the current row, playback is stopped before the saved progress is set to
                    // 0; for other rows only the progress is reset, which needs the cache service.
                    // The list is redrawn only if something was cleared.
                    boolean doClear = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        doClear = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        doClear = true;
                    }
                    if (doClear) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case MENU_GROUP_PLAYLIST_ITEM_DELETE_CACHED_FILE:
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(id);
                    if (aItem != null) {
                        // Deletes the cached copy, either through the bound service or through a
                        // DELETE intent.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", aItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(aItem.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * A color of -1 asks for the toolbar theme's primary color; if the theme attribute is missing,
     * primaryColor keeps its previous value. The chosen color tints the play, pause and stop icons
     * and the title and time texts.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor starts as primaryColor and is derived from the toolbar theme only when
        // that theme is found.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(primaryColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Second step of the ringtone chain. The request code and index are stored first, so the
     * dialog callbacks and onRequestPermissionsResult can finish the job. With storage permission
     * already granted, the matching ringtone type is set at once and the pending state is cleared.
     * Otherwise a rationale dialog or a direct request follows, answered in
     * onRequestPermissionsResult with the same code.
     */
    private void checkPermissionAndSetAudio(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Check if the Write External Storage permission is already available.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Write Storage permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio71283.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(msg, listener, cancelListener);
            } else {
                // Permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Write Storage permissions are available
            switch (pendingRequestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAudioAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setAudioAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setAudioAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;

            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Last step of the ringtone chain. It checks for mounted external storage, a playlist, a valid
     * index, a non-live item and, for the ringtone type, a phone-capable device, with a toast for
     * each failure. It then hands the item, folder and type to SetRingtoneService.
     */
    private void setAudioAsRingtone(final int playlistItemID, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(playlistItemID)) {
                    item = playlist.getItem(playlistItemID);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String toastMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Radio71283.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio71283.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view on first use and reuses it afterwards; the text is dropped if the layout
     * has no such view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Selects the index in this playlist, then starts it through the service. The item comes from
     * the adapter, so an index the adapter cannot resolve starts nothing. Without a service
     * reference it returns after changing the selection.
     */
    private void playTrack(int trackItemID) {
        Intent intent;
        if (playlist != null) {
            playlist.setCurrentIndex(trackItemID);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackItemID) : null;
        if (item != null) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackItemID);
            startService(intent);
            // Clearing trackTitleView makes the next updateNowPlayingUi rewrite the title from the
            // service.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(
                        intent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the saved state keeps the last
     * text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A null URI counts as not different, so such an item gets the empty info dialog without a
     * lookup.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Seeds the manager's shared playlist with a master list that carries this screen's name,
     * shuffle mode, repeat mode and owner class. It then asks the manager to fill that list from
     * the four resource arrays and save it to PLAYLIST_FILENAME. The reply arrives as
     * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71283_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist masterPlaylist = builder.build();
        Radio71283_PlaylistManager.setSharedPlaylist(masterPlaylist);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71283_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71283_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71283_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71283_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then restores the saved
     * scroll position. With the service present, a pending autoplay starts when the service is
     * stopped, or is paused on a different list. Because && binds tighter than ||, a service
     * paused on this same list is not restarted. Without a service the flags stay set for
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71283);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Hands a freshly loaded list to the service without losing its place. If the service holds
     * the same playlist with non-matching content, the current index is carried over. That is the
     * service list's index when it still points at the service's current item, otherwise the
     * item's position in the new list, found by equality and then by URI. Callers assign the field
     * first, so playlist and aPlaylist are the same object.
     */
    private void setPlaylistForService(Playlist aPlaylist) {
        if (audioService != null && aPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSameAs(aPlaylist)) {
                        return;
                    }
                    int index = currentList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = aPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = aPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (aPlaylist.isValidIndex(index)) {
                        aPlaylist.setCurrentIndex(index);
                    }
                }
                aPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(aPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds share text from the title, then artist, album and year in parentheses when any exist,
     * then the URI for remote items; untitled items fall back to the URI. For example, title
     * "Song", artist "A" and year "1999" give "Song (A, 1999)", and an album "B" alone gives "Song
     * (B)". An empty result returns "" rather than formatted text.
     */
    private String getListeningToText(AudioItem item) {
        String itemText = "";
        if (item != null
                && item.title != null
                && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveArtist || haveAlbum || haveYear) {
                itemText += item.title + " (";
                if (haveArtist) {
                    itemText += artist;
                    if (haveAlbum) {
                        itemText += ", " + album;
                    }
                    if (haveYear) {
                        itemText += ", " + year;
                    }
                } else if (haveAlbum) {
                    itemText += album;
                    if (haveYear) {
                        itemText += ", " + year;
                    }
                } else if (haveYear) {
                    itemText += year;
                }
                itemText += ")";
            } else {
                itemText = item.title;
            }
            if (item.isRemote()) {
                if (itemText.length() > 0) {
                    itemText += " ";
                }
                itemText += item.uri;
            }
        } else {
            if (item != null
                    && item.uri != null
                    && item.uri.length() > 0) {
                itemText = item.uri;
            }
        }
        String text = itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
        return text;
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME, passing maxAgeMillis as the MAX_AGE_MILLISECS
     * extra; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.action.LOAD", null, this, Radio71283_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The save intent carries only the file name. The list travels through the manager's shared
     * slot, so it is stored there before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.action.SAVE", null, this, Radio71283_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio71283_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * First step of the ringtone chain when system settings are not writable. It remembers the
     * request, explains why, and on OK opens the system write-settings screen for this package;
     * onActivityResult picks up REQUEST_MANAGE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, int itemID) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemID;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(msg, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // Before API 23 no runtime grant is needed to change system settings.
        return true;
    }

    /**
     * A device without a TelephonyManager counts as a phone; otherwise any phone type other than
     * NONE does.
     */
    private boolean isPhoneDevice() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * The same listener serves both OK and Cancel and tells them apart by its button argument.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored; others replace the text of the shared toast.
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
     * If the refresh item does not exist yet, the request is remembered in refreshInProgress and
     * replayed by onCreateOptionsMenu. Otherwise expanding its action view shows the progress.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the refresh action view when the item exists and clears the deferred request
     * either way.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Applies the mode to the service and to this playlist and persists it with commit, which
     * writes synchronously. Menu choices pass a null toast message, so only button taps show a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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
                editor.putString(PREFKEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's list, which may be the same object, then
     * persists it.
     */
    private void setPlaylistShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist aList = audioService != null ? audioService.getPlaylist() : null;
        if (aList != null) {
            aList.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(Radio71283.AUDIO_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins, and ShuffleMode.valueOf throws on an unknown stored name.
     * Without a stored value, the playlist's mode, then the service's, then SEQUENTIAL is used.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString(PREFKEY_PLAYLIST_MODE, null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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
     * Clears the lookup state at once and does the UI work on the main thread. With stream info,
     * the title gets the current song after a blank line. The metadata section then lists the
     * status (online when status is not 0), listeners, peak, maximum and bitrate. Without it only
     * the item title is shown, and artist, album and year are cleared in both cases.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String EOL = System.getProperty("line.separator");
                    if (info != null && info != StreamInfo.empty()) {
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + EOL + EOL + info.getSongTitle() : item.title;
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + EOL
                                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + EOL
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + EOL
                                        + getString(R.string.metadata_max_listeners, info.maxListeners) + EOL
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether this URI is the last one that failed.
                    Analytics.trackEvent("Radio", "Show Track Info", isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True when the service holds this screen's playlist, whatever its playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Refreshes the title, time, progress polling and buttons from the service, but only for this
     * playlist. The title is rewritten only when trackTitleView is null, which holds after onStop
     * or playTrack cleared it. The poll is removed before being posted, so repeated calls do not
     * stack a second poll on this view.
     */
    private void updateNowPlayingUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTime("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Shows exactly one of play and pause; playing counts only when the service is on this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListScrollPosition, or to row 0 when none was saved.
     */
    private void restoreListScrollPosition() {
        SharedPreferences winPrefs = getPreferences(Context.MODE_PRIVATE);
        if (winPrefs != null) {
            int listIndex = winPrefs.getInt(PREF_LIST_SCROLL_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when there is none), plus the playlist's playback state
     * name and current index, to this activity's private preferences with a synchronous commit.
     */
    private void saveListScrollPosition() {
        if (layoutManager != null) {
            int savedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedPosition == RecyclerView.NO_POSITION) {
                savedPosition = 0;
            }

            SharedPreferences winPrefs = getPreferences(Context.MODE_PRIVATE);
            if (winPrefs != null) {
                SharedPreferences.Editor editor = winPrefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_SCROLL_POSITION, savedPosition);
                    if (playlist != null) {
                        editor.putString(PREF_SELECTED_ITEM_PLAYBACK_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_SELECTED_ITEM_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Identifier given to the built playlists. PLAYLIST_MAX_AGE is 86,400,000 ms, which is 24
     * hours, and is passed to the manager when loading.
     */
    private static final String PLAYLIST_ID = "Radio71283/radio_playlist_31";
    private static final long PLAYLIST_MAX_AGE = 86400000L;
    private static final String PLAYLIST_FILENAME = "Radio71283_playlist.json";
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String KEY_FROM_NOTIFICATION = "fromNotification";
    private static final String AUDIO_PREFERENCES = "com.mivorio.dev396765.app385832.AudioActivity";
    private static final String PREFKEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFKEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * These codes go both to requestPermissions and into pendingRequestCode;
     * REQUEST_MANAGE_WRITE_SETTINGS is kept apart as an activity-result code.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    
    private static final String PREF_LIST_SCROLL_POSITION = "listIndex";
    private static final String PREF_SELECTED_ITEM_INDEX = "currentTrack";
    private static final String PREF_SELECTED_ITEM_PLAYBACK_STATE = "playerState";

    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Context-menu group ids that encode the action; onContextItemSelected switches on them, so
     * each must stay distinct.
     */
    private static final int MENU_GROUP_PLAYLIST_ITEM_RINGTONE = 1;
    private static final int MENU_GROUP_PLAYLIST_ITEM_NOTIFICATION = 2;
    private static final int MENU_GROUP_PLAYLIST_ITEM_ALARM = 3;
    private static final int MENU_GROUP_PLAYLIST_ITEM_EMAIL = 4;
    private static final int MENU_GROUP_PLAYLIST_ITEM_INFO = 6;
    private static final int MENU_GROUP_PLAYLIST_ITEM_DOWNLOAD = 11;
    private static final int MENU_GROUP_PLAYLIST_ITEM_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_PLAYLIST_ITEM_CANCEL = 13;
    private static final int MENU_GROUP_PLAYLIST_ITEM_PLAY = 14;
    private static final int MENU_GROUP_PLAYLIST_ITEM_PLAY_CACHED = 15;
    private static final int MENU_GROUP_PLAYLIST_ITEM_PAUSE = 16;
    private static final int MENU_GROUP_PLAYLIST_ITEM_STOP = 17;
    private static final int MENU_GROUP_PLAYLIST_ITEM_CLEAR = 18;
    private static final int MENU_GROUP_PLAYLIST_ITEM_DELETE_CACHED_FILE = 19;

    /**
     * Reconciles the cache record of each playlist item with the files on disk and with the
     * service's playback. activity is read without checks, so it must be set before execute. Each
     * loop pass checks isCancelled and stops early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio71283 activity;

        @Override
        protected final Boolean doInBackground(Void... nothings) {
            boolean hasUpdates = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // isWifi comes from NetworkState.isStorageReadable(). When it is false no file is
                // checked, fileExists stays false, and records marked downloaded lose that mark.
                boolean isWifi = NetworkState.isStorageReadable();
                boolean isOnline = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean lastPlaylistMatchesService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem lastItem = lastPlaylistMatchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromFile = item.uri;
                            boolean isLastItem = item.isSameAs(lastItem);
                            // A record marked downloaded whose file is missing loses the mark. A
                            // record in state DOWNLOADED without the mark gets it back if the file
                            // exists, and otherwise drops to NONE.
                            if (activity.audioCacheService.isDownloaded(fromFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromFile);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (isWifi) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(fromFile, false);
                                        hasUpdates = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (isWifi) {
                                            if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setDownloaded(fromFile, true);
                                        } else {
                                            activity.audioCacheService.setStatus(fromFile, CacheItem.CacheState.NONE);
                                        }
                                        hasUpdates = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloadable items are restarted when online. PLAYING or
                                // STREAMING records for items other than the service's current one
                                // become STOPPED.
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!lastPlaylistMatchesService || !isLastItem) {
                                        activity.audioCacheService.setStatus(fromFile, CacheItem.CacheState.STOPPED);
                                        hasUpdates = true;
                                    }
                                }
                            }
                            // The service's current item is set to STREAMING or PLAYING while
                            // playing and to PAUSED while paused.
                            if (lastPlaylistMatchesService && isLastItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state;
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setStatus(fromFile, state);
                                    hasUpdates = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromFile, CacheItem.CacheState.PAUSED);
                                    hasUpdates = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file reconciliation runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromFile = item.uri;
                            if (activity.audioCacheService.isDownloaded(fromFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromFile);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (isWifi) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(fromFile, false);
                                        hasUpdates = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (isWifi) {
                                            if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setDownloaded(fromFile, true);
                                        } else {
                                            activity.audioCacheService.setStatus(fromFile, CacheItem.CacheState.NONE);
                                        }
                                        hasUpdates = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return hasUpdates;
        }

        @Override
        protected final void onPostExecute(Boolean hasUpdates) {
            // Redraws the list only when the pass changed something and was not cancelled.
            if (!isCancelled() && hasUpdates) {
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
     * Track index requested by the launching intent, or -1. It is consumed once, by
     * onServiceConnected or by refreshPlaylistAdapter.
     */
    private int autoPlayTrackIndex = -1;
}
