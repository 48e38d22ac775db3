/*
 * Shows a radio track list, drives playback through a bound AudioService, and keeps the on-screen
 * controls (play/pause buttons, title, elapsed time, seek bar) in step with that service through
 * local broadcasts. The playlist is built straight from resource arrays, or, when those resources
 * are expandable, loaded, expanded and saved by Radio71278_PlaylistManager, which answers with
 * broadcasts and hands the result over through a static holder. onStart binds the audio service
 * and registers three receivers, and onStop saves, unbinds and unregisters them, so audioService,
 * playlist and the cached views are only dependable between those two calls. Context menu choices
 * lead to a track info lookup (progress dialog, then a background info task, then an info dialog),
 * to ringtone setting behind runtime-permission and write-settings checks, to sharing, and to
 * cache downloads. Shuffle and repeat choices are stored in shared preferences and set on both
 * this screen's playlist and the service's playlist.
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
 * Activity for one radio list: it listens to view clicks, row clicks and row context-menu requests
 * from TrackListAdapter, and routes each of them to the bound AudioService or to the local
 * playlist.
 */
public class Radio71278 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs: showing DIALOG_PROGRESS starts the info lookup in
     * onPrepareDialog, and DIALOG_TRACK_INFO then shows what that lookup found.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the
     * "material" parent can be reached from this screen.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    private static boolean needsInit = true;

    /**
     * True only for the exact MEDIA_MOUNTED state, so storage mounted read-only, or removed,
     * counts as unavailable and the ringtone action stops with a toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The list shown by the adapter. onServiceConnected may swap it for the service's own copy of
     * the same list, after which the activity and the service share one object and its index and
     * state.
     */
    private Playlist playlist;
    /**
     * Whether the track resources must be expanded by the playlist manager; this decides whether a
     * refresh action is offered, and whether the list is saved on stop and reloaded on restart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next updateTrackList or service connection plays track 0; it is reset to
     * false after any auto-play attempt.
     */
    private boolean playFirstOnLoad;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound only once the
     * connection arrives; onStop unbinds if either is set, so a bind still pending is also
     * released.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Taken from the binder's serviceRef in onServiceConnected and cleared in onDestroy; it is
     * null before connection, so almost every use checks it first.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it. It survives recreation through the
     * "StartProgressWhenActionReady" key.
     */
    private boolean progressActive;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshItem stays null, so the
     * spinner calls only flip progressActive.
     */
    private boolean needRefreshAction;
    /**
     * The uri compared by isNewBadHtml: a live stream whose uri equals it skips the network lookup
     * and shows empty stream info instead. It is only restored from saved state here.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up; cleared by its OK button or cancel. On recreation it
     * also stops onCreate from passing a one-day max age to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * -1 means the theme has not been looked up yet; onCreate fills it once, and it is used to get
     * the app name for share text.
     */
    int themeId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The last text passed to setTrackTitle, kept even when no title view is found; the Stopped
     * and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    private boolean retainingInstance;
    /**
     * Pending ringtone action (1 ringtone, 2 notification, 3 alarm) and its track index, held
     * across the permission and settings dialogs; -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;
    private CacheSyncTask cacheTask;
    private Toast toast = null;
    private View trackInfoView;
    private int iconColor = -536870913;
    private int contrastColor = -536870913;
    private int toolbarColor;

    /**
     * Switches for the context menu entries; with these starting values only Share and Track info
     * are added, and onContextItemSelected checks the same switches again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;
    private TrackInfoTask pendingInfoLoader;
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so the runnables posted to it run on the UI thread; info task
     * callbacks and error toasts reach the views through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Set in the instance initializer below; it reschedules itself every second while the service
     * plays.
     */
    private Runnable progressUpdater;

    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh start; it is consumed once
     * by updateTrackList or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;

    /**
     * Registered in onStart for the ringtone service's success and error actions; both branches
     * take no action, so these results change nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Turns AudioService broadcasts into control updates: state changes, position ticks,
     * now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds this screen's playlist, so
            // playback started from another list never moves these controls.
            if (!isPlaylistPlaying()) return;
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the exact constant name; an unknown name throws
                // IllegalArgumentException and a missing extra throws NullPointerException.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Playing: shows the pause button and stops the paused blink, forcing the time
                    // view visible because the blinker may have left it INVISIBLE.
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Preparing: a new track is buffering, so the title comes from the service and
                    // the seek bar and time restart at zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Paused: the blinker toggles the time view on and off to mark the pause;
                    // Playing, Preparing and Stopped all stop it again.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    }
                    // onStop nulls progressBar, so it is looked up again before being reset to
                    // zero.
                    case Stopped: {
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track text; for
                        // example, statusText "Song A" becomes "", while the no_track text stays
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so per-row playing indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0; the same value drives both the seek bar
                // and the formatted time, and only the time text is updated when the bar has not
                // been found.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. Otherwise, while the service is Stopped
                // and the title is not already no_track, the new text is replaced by "", so a
                // stopped player keeps a blank title.
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Do nothing
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the list that the
     * manager left in its static holder, NOT_LOADED falls back to expanding, and an expanding
     * error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean setInService = false;
            String action = intent.getAction();
            // setInService is decided before playlist is replaced: it is true only when the
            // service holds no list or the old version of this one, so another screen's playback
            // keeps its own list.
            if ("com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        setInService = true;
                    }
                }
                // Each loaded list gets repeat OFF and the shuffle mode from preferences, whatever
                // the saved file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The intent carries no list; it is read from the manager's static holder, and a
                // null there leaves the current list and views untouched.
                Playlist newPlaylist = Radio71278_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    updateTrackList();
                    // The newly loaded list is written back through the manager, which also
                    // republishes it in the static holder.
                    savePlaylist();
                    if (setInService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // If the service is already paused on this list, the time view starts blinking
                    // again to match.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the resource arrays are expanded from
                // scratch, and the spinner starts.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as LOADED, except that nothing is saved here, since expandPlaylist
                // asks the manager to save after expanding, and the refresh spinner is stopped.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        setInService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio71278_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    updateTrackList();
                    if (setInService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the spinner; a status name that is
                // not a PlaylistStatus constant makes valueOf throw.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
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
     * Gives newPlaylist to the service while keeping the service's place in it. If the service's
     * list neither matches the playlist field nor isSameAs newPlaylist, it returns and leaves the
     * service alone. Otherwise the service's index is kept when its item is still the service's
     * current item; if not, the current item is looked up in newPlaylist first as an item, then by
     * uri. Example: the service plays item X at index 4 and X sits at index 6 in the new list, so
     * newPlaylist's index becomes 6. The receivers set the playlist field to newPlaylist before
     * calling this, so both names refer to one object there.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Mirror the service's playback state
                newPlaylist.playbackState = audioService.getState();
            }
            // The service's playback state is copied even when no index was carried over, so rows
            // show the right state; a service with no list simply receives newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views, restores saved state, then either asks the manager to load or expand
        // the list or builds it at once from resource arrays.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71278_activity_title);

        // With setInflatedId(NO_ID) the inflated radio_controls root keeps its own id; an inflate
        // that returns null hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get the play, pause and stop buttons
        if (playButton == null) {
            // The controls layout may lack any of these buttons, so each lookup and listener is
            // guarded and repeated lazily elsewhere.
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

        // Set up the RecyclerView with a fixed size

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is assumed present in audio_main; playTrack and the receivers dereference
        // it without a null check.
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager.

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once; a value set earlier is kept.
        if (themeId == -1) themeId = AppUtils.getThemeId(this);

        boolean gettingTrackInfo;
        // A restored state means the info dialog or an info lookup may be in progress;
        // gettingTrackInfo then makes loadPlaylist use a zero max age instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back into the freshly inflated title view.
            if (statusText != null) setTrackTitle(statusText);

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so a rotation does not start the requested track a
            // second time.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // If the manager is already loading or expanding, no second request is sent; the matching
        // broadcast will install the list, and the spinner is only shown for an expansion.
        if (Radio71278_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction =
                        playlistExpandable = Playlist.isExpandable(this,
                                R.array.Radio71278_track_types, R.array.Radio71278_track_files);
            }
            if (Radio71278_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio71278_track_types,
                            R.array.Radio71278_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age passed is DateUtils.DAY_IN_MILLIS (86,400,000 ms), or 0 while the
                // info dialog or an info lookup is being restored.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable lists are built at once from the file, title, description and
                // type arrays, with a fixed name, AUTOMATIC source, repeat OFF and this class as
                // owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71278/radio_playlist_26";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio71278_track_files,
                        R.array.Radio71278_track_titles, R.array.Radio71278_track_descriptions,
                        R.array.Radio71278_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                updateTrackList();
            }
        }

        // Hardware volume keys control the music stream

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Hardware volume keys now act on the music stream; the content ad is then loaded into the
        // ad layout.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The current rotation is recorded once the window manager reports a default display.
        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the icon color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    private void savePlaylist() {
        // The intent carries only the file name; the list travels through the manager's static
        // holder, which must be set before the service starts.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.action.SAVE",
                null, this, Radio71278_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71278_playlist.json");
        Radio71278_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    void restoreScrollPosition() {
        // Scrolls back to the first row stored by saveListState, or row 0 when none is stored.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int firstItem = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, meaning no row is fully visible, is stored as 0. The playback state
            // name and current index are saved with it, and commit writes them synchronously.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        // An empty playlist with the right name, mode and owner is placed in the static holder for
        // the manager to fill. The intent carries the resource ids of the four arrays, the file
        // name, and a request to save once expanded, and the spinner starts at once.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio71278_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71278/radio_playlist_26";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio71278_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio71278_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio71278_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio71278_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio71278_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71278_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to read the saved file; the max age travels as an extra, and the answer
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.action.LOAD",
                null, this, Radio71278_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71278_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void startRefreshProgress() {
        // With the menu item present the spinner shows at once and the pending flag is cleared;
        // without it the flag waits for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void stopRefreshProgress() {
        // The pending flag is cleared in both cases, so a spinner that was never shown is not
        // replayed.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    private boolean isPlaylistPlaying() {
        // True only when bound and the service holds a list isSameAs this one; it says nothing
        // about whether audio is actually playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playback runs on this screen's list; otherwise Play is shown,
        // even while another list plays.
        boolean isRunning = isPlaying && isPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(isRunning ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(isRunning ? View.VISIBLE : View.GONE);
        }
    }

    void updateTrackList() {
        // The first call creates the adapter; later calls only swap in the new list, then the
        // saved scroll position is applied.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio71278));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // One-time auto-play: a track starts only when the service is stopped, or paused on a
            // different list, so playback or a pause on this list is not interrupted. Both
            // triggers are cleared whether or not a track starts.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnLoad = false;
            } else if (playFirstOnLoad) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                playFirstOnLoad = false;
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Order of preference: the saved PLAYLIST_MODE, then this list's mode, then the service's,
        // and SEQUENTIAL when none exists; a saved name that is not a ShuffleMode constant makes
        // valueOf throw.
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

    private SharedPreferences getAudioPreferences() {
        // Preferences kept under a fixed name rather than per-activity getPreferences, so the
        // stored modes are read from the same file by every caller of this method.
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // The mode goes to both this list and the service's list, which may be a different list,
        // then it is persisted; a toast appears only for a non-empty message, and the menu passes
        // null.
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

        SharedPreferences sharedPrefs = getAudioPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager also counts as telephony; only a device reporting
        // PHONE_TYPE_NONE turns the ringtone option off.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void updateNowPlaying() {
        // Does nothing unless the service is bound and holds this list. The title is refreshed
        // only when the cached title view was cleared, as after onStop or playTrack, and a -1
        // position shows "0:00".
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(
                        position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Any earlier posting is removed first, so repeated calls keep a single
                    // one-second update loop.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String msg) {
        // statusText is updated even when no title view exists, so the text survives into saved
        // state.
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    private void setTimeText(String text) {
        // The time view is found lazily and kept; it is reset on none of the lifecycle calls here.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced onto the action bar with its share icon, or removed when
        // sharing is hidden.
        if (shareVisible) {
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

        // The refresh item is kept only for expandable lists, and a spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends in the base class's three-argument overload, which receives the inflater as well.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Share text: with a service track it is the listening_to text for the now-playing
            // title plus the uri for remote items; otherwise the playlist's current item through
            // describeTrack; and when both are empty, listening_to with the app name.
            case R.id.share: {
                String desc = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (desc.length() > 0) desc += " ";
                        desc += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = describeTrack(playlist.getCurrentItem());
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                // The stop action is sent as a service intent to whatever class the bound service
                // is.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Shuffle choices leave handled false, so the item is also passed to the base
                // class after the mode changes.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices count as handled only when a playlist exists; otherwise the base
                // class receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is stored before the expansion replaces the adapter's list, so
                // updateTrackList can scroll back to it.
                saveListState();
                expandPlaylist();
                Analytics.trackEvent("Radio", "Refresh", "Radio71278");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
        }

        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    private void showToast(String message) {
        // One Toast is reused, so a new message replaces the one on screen rather than queuing
        // behind it; empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showMessageDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, telling them apart by the button constant;
        // dismissing by back calls the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent carrying player type 3; BIND_AUTO_CREATE creates the service
        // if needed, and the flags stop a second bind before the first connects.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so start and stop pairs never register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls at once from a service that may already be connected.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only when the manager is neither saving nor expanding, so a save does
        // not overlap those operations.
        if (playlistExpandable) {
            if (!Radio71278_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that has not connected yet; audioService itself is kept
        // until onDestroy.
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

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink is stopped and the time view made visible; the updater is removed from both
        // views because it may be posted on either.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (progressBar != null) {
            progressBar.removeCallbacks(progressUpdater);
        }

        // Cached views are dropped so they are found again after restart, and the title is then
        // refreshed by updateNowPlaying.
        trackTitleView = null;
        progressBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the ad is refreshed, and the manager's last status decides the
        // step: EXPANDED expands again, SAVED reloads with a one-day max age, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71278_PlaylistManager.readStatus(this);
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
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are stored each time the screen leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so its callback does not post dialog work to a
        // destroyed activity.
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a lookup is running; onCreate treats its presence
        // as an info lookup in progress.
        if (pendingItem != null) {
            // Save the pending AudioItem
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is not written.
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is checked against the "material" key through the
        // shared static checker.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71278_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException, and every caller here passes one of the three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void setAsRingtoneOrSound(int itemId, int ringtoneType) {
        // Checks in order: storage mounted, a playlist, a valid index, not a live stream, and
        // telephony unless the type is not a ringtone; each failed check shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A notification or alarm sound is allowed on devices without telephony; only
                    // the ringtone type needs a phone.
                    if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        // The item, the playlist folder and the type go to SetRingtoneService,
                        // whose results come back as local broadcasts to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service's repeat mode is set through its method, this list's field is set directly,
        // and the choice is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPrefs = getAudioPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void playTrack(int trackIndex) {
        //* Update the current track to the changed track
        if (playlist != null) {
            // The index moves even when playback cannot start, so the list still marks the chosen
            // row.
            playlist.setCurrentIndex(trackIndex);
        }

        int index = trackIndex;
        // The item is taken from the adapter, not the playlist; without both an item and a bound
        // service only the index changes.
        TrackListAdapter adapter =
                (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        //* Start playing track
        if (audioItem != null && audioService != null) {
            // The service gets this list with auto-start off, then a play intent with the track
            // index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying set the new title.
            trackTitleView = null;
            // When not bound yet, the play intent is also used to bind, and onServiceConnected
            // refreshes the controls; otherwise they refresh at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        Analytics.trackEvent("Radio", "Play", "Radio71278");
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play restarts this list at its current index, or at 0 when there is no list, and
            // also sets the list in the service.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    Analytics.trackEvent("Radio", "Play", "Radio71278");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service only when it holds this list; otherwise
                // the local cursor moves and the rows are redrawn, and with no list a toast is
                // shown.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    //* Go to previous track
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles on the effective mode, including a stored preference, rather than on
                // this list's field alone, and confirms the new mode in a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or mode
                // counts as OFF, so the first tap always gives ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same layout once the base class reports that a delayed
        // load is due.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the row position, and
        // onContextItemSelected reads both back; invalid positions get an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; notification, alarm and share depend only
            // on their switches.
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

    private void setAsRingtoneWithPermission(int ringtoneActionType, int itemId) {
        // The action and index are stored first, because the permission result arrives in a later
        // callback.
        permissionRequestCode = ringtoneActionType;
        permissionItemId = itemId;
        // Without WRITE_EXTERNAL_STORAGE the permission is requested with the action type (1 to 3)
        // as request code, after a rationale dialog when the system asks for one; declining clears
        // the pending action.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio71278.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneActionType);
            }
        } else {
            // With the permission already held the action runs at once and the pending state is
            // cleared.
            switch (ringtoneActionType) {
                case 1: {
                    setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 no write-settings grant exists, so this returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettingsAndSet(final int ringtoneActionType, final int itemId) {
        permissionRequestCode = ringtoneActionType;
        permissionItemId = itemId;
        // After OK the system write-settings screen for this package opens with request code 50;
        // Cancel, back or any other button clears the pending action.
        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the pending action resumes through the storage
        // permission step if writing is now allowed; otherwise it is dropped.
        if (requestCode == 50 /* WRITE_SETTINGS permission request */ ) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemId != -1) {
                    setAsRingtoneWithPermission(permissionRequestCode, permissionItemId);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isNewBadHtml(String uri) {
        // A null uri counts as not new, so no lookup is started for it.
        return uri != null && !uri.equals(lastBadHtml);
    }

    boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name, and a file present at the
        // service's path for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position put there by onCreateTrackContextMenu; NO_POSITION goes
        // straight to the base class.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Stores the chosen item and shows the progress dialog; onPrepareDialog then starts
            // the lookup for pendingItem.
            case 6/*track info*/: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            // Each sound action proceeds only if its switch allows it, and goes through the
            // write-settings request first when the app may not change system settings.
            case 1/*ringtone*/: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsAndSet(1, position);
                    }
                }
                break;
            }
            case 2/*notification*/: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsAndSet(2, position);
                    }
                }
                break;
            }
            case 3/*alarm*/: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsAndSet(3, position);
                    }
                }
                break;
            }
            // The share text comes from describeTrack, falling back to listening_to with the app
            // name; the chooser starts only when an intent was built.
            case 4/*share*/: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String desc = describeTrack(audioItem);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11/*download and play*/: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Download the track and play it when ready.
                        // Get a unique code for dynamically created intents
                        int code = RequestCodes.next();
                        // Download-and-play only for downloadable items that are not live streams:
                        // a play intent carrying index, player type, playlist id, manager prefix
                        // and title is wrapped as a PendingIntent to run once the download
                        // finishes.
                        Playlist cachePlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (cachePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio71278_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio71278_PlaylistManager.createLoadIntent(this, "Radio71278_playlist.json");
                        // Separate codes from RequestCodes.next() keep the two PendingIntents
                        // apart, since PendingIntent.getService returns the same token for equal
                        // intents with the same request code.
                        int loadCode = RequestCodes.next();
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, loadCode, loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, code, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent and the same
                            // autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            Analytics.trackEvent("Radio", "Play", "Radio71278");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12/*download*/: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Plain download of downloadable, non-live items, sent to the bound cache
                        // service or, when none is bound, by starting it.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13/*cancel download*/: {
                // Cancelling needs a bound cache service; without one nothing is sent.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 19/*remove*/: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // If the row is the service's current item on this list, playback stops before its
            // stored progress is reset to 0; any other row only has its progress reset. Both need
            // a bound cache service to reset progress, and the rows are redrawn afterwards.
            case 18/*clear progress*/: {
                boolean progressCleared = false;
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(servicePlaylist) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        progressCleared = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        progressCleared = true;
                    }
                    if (progressCleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Groups 14 and 15 both start the row like a tap on it.
            case 14:
            case 15/*play*/: {
                playTrack(position);
                Analytics.trackEvent("Radio", "Play", "Radio71278");
                break;
            }
            // Pause and stop act only when the row is the service's current item on this list;
            // otherwise nothing is sent.
            case 16/*pause*/: {
                if (audioService != null && playlist != null) {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isPlaylistPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17/*stop*/: {
                if (audioService != null && playlist != null) {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isPlaylistPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog = null;
        switch (dialogType) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset; OK or cancel clears
            // showingTrackInfo.
            case DIALOG_TRACK_INFO: {
                // Get the layout inflater
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                // Create the AlertDialog object and return it
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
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
            // Cancelling the progress dialog cancels the task and removes the dialog, so the next
            // showDialog builds a fresh one and onPrepareDialog starts a new lookup.
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogType);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogType, final Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);
        switch (dialogType) {
            // Each field's heading, divider and text are shown only when the field is non-empty
            // and hidden otherwise; an empty title falls back to track_has_no_title.
            case DIALOG_TRACK_INFO: {
                if (!showingTrackInfo || trackInfoView == null) break;
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View separator = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                separator = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                separator = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                separator = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The stored scroll offset is applied in a posted runnable so it runs
                            // after the dialog content is laid out; it is applied only when a
                            // description exists.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Runs each time the progress dialog is shown, starting the lookup that matches
            // pendingItem; a null item removes the dialog and reports an error.
            case DIALOG_PROGRESS: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live streams with a new uri query stream info over the network; a uri
                        // equal to lastBadHtml skips that and shows empty stream info.
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(final StreamInfo streamInfo) {
                                    showTrackInfo(audioItem, streamInfo);
                                }
                            };
                            ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(listener);
                            infoLoader = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final StreamInfo streamInfo) {
                                showTrackInfo(audioItem, streamInfo);
                            }
                        };
                        // Asset items are opened from the app's assets under the playlist folder
                        // when one is set; for example, folder "tracks" and uri "a.mp3" give
                        // "tracks/a.mp3".
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoLoader = assetInfoTask;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(uri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoLoader = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            Toast.makeText(Radio71278.this,
                                                    getString(R.string.error_getting_track_info,
                                                            audioItem.title),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is looked up from its uri by StreamInfoTask, and both
                            // task kinds report through the same listener.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoLoader = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Posted rather than run here because this code runs inside showDialog; the
                    // analytics event records the missing item.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                                Toast.makeText(Radio71278.this,
                                        getString(R.string.error_getting_track_info,
                                                getString(R.string.no_track)), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Track info state filled by showTrackInfo, read by onPrepareDialog, and carried through
     * recreation by the saved-state keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask infoLoader;

    /**
     * Called from task listeners as well as directly; it clears the lookup state at once and posts
     * the dialog work to the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Clear infoLoader
        infoLoader = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcastInfo = "";
                    // With stream info, the title becomes the item title, a blank line and the
                    // song title (for example "Radio A", blank line, "Song B"), and the status,
                    // listeners, peak, maximum and bitrate lines fill the trackInfoShoutcast text.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                                audioItem.title + newline + newline + streamInfo.getSongTitle() :
                                audioItem.title;
                        shoutcastInfo = getString(streamInfo.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline +
                                (getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                        newline + getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners,
                                                streamInfo.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate,
                                                streamInfo.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always blanked here, so only title,
                    // trackInfoShoutcast and description can appear; the scroll restarts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // -1 means no swatch; otherwise it colors the controls bar, and the theme color then tints
        // the icons.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(themeColor);
    }

    private void applyToolbarTheme(int swatchColor) {
        // For -1 the icon color is the toolbar theme's primary color when that theme attribute
        // exists; otherwise the previous iconColor is kept.
        if (swatchColor == -1) {
            int styleAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleAttrId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleAttrId));
                iconColor = swatchColor;
            }
        } else {
            iconColor = swatchColor;
        }

        // contrastColor starts from iconColor and is replaced by the theme's secondary color when
        // the toolbar theme exists.
        contrastColor = iconColor;
        int toolbarStyleAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyleAttrId != 0) {
            contrastColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyleAttrId), iconColor);
        }

        // SRC_IN keeps each icon's shape and paints it entirely in iconColor; the title and time
        // text take the same color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(iconColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Example: title "A", artist "B", year "1999" gives "A (B, 1999)"; only album "C" gives "A
     * (C)"; no extras give "A". Remote items then get their uri appended after a space. Without a
     * title the uri alone is used, or "" when it is empty, and any non-empty result is wrapped in
     * listening_to.
     */
    private String describeTrack(AudioItem audioItem) {
        String desc = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    desc = title + " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) desc += ", " + year;
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                } else {
                    desc = title;
                }
                if (audioItem.isRemote()) {
                    desc += desc.length() > 0 ? " " + audioItem.uri : audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri == null || uri.length() <= 0) {
                    desc = "";
                } else {
                    desc = audioItem.uri;
                }
            }
        }
        if (desc.length() > 0) {
            desc = getString(R.string.listening_to, desc);
        }

        return desc;
    }

    /**
     * Connection to AudioService: it stores the service, syncs the controls, reconciles the two
     * playlists, then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceBound is set even if the reference yields null; later steps check
            // audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this list with auto-start off; a service holding the
                // same list is kept as it is, and this screen adopts the service's copy so index
                // and state are shared and the adapter shows that copy.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    // The service already has this playlist; use its copy
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter =
                            (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Unlike updateTrackList, this plays the pending track without checking the
                // service state, then clears both triggers.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once bound, the cache service switches to the shared cache file and is asked to
            // merge in and delete this screen's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio71278_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingInfoLoader = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible; onStop, Playing, Preparing and
     * Stopped end it and force the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    {
        // Reads the service position, updates the bar and time (a -1 position shows "0:00", and
        // the bar clamps -1 to its minimum), and posts itself again after 1000 ms while the
        // service is playing. It posts on the bar when one exists, otherwise on the time view.
        progressUpdater = new Runnable() {
            public void run() {
                if (audioService != null) {
                    if (progressBar != null) {
                        //* Update progress bar
                        int position = audioService.getPosition();
                        if (position != -1) {
                            progressBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            progressBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            progressBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 are the ringtone action types; only a grant runs the stored item's
        // action, and the pending state is cleared after every result, including those passed to
        // the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * current track, returning whether any record changed; onPostExecute redraws the list in that
     * case.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio71278 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheAllowed = false;
            boolean downloadAllowed = false;
            boolean changed = false;
            // Runs only with a playlist and a bound cache service; file checks need readable
            // storage, and queued downloads start only with a network connection.
            if (activity.playlist != null && activity.cacheService != null) {
                cacheAllowed = NetworkState.isStorageReadable();
                downloadAllowed = NetworkState.isConnected();

                //
                // Check for files that were deleted or are being downloaded and update accordingly,
                // and also update the state of whatever is now playing.
                //
                if (activity.audioService != null) {
                    // The service's current item is used only when the service holds this list;
                    // later checks also test samePlaylist, so another list's item never matches.
                    boolean samePlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Step through the file list in the main activity playlist, checking the
                    // status of each file that is supposed to be in the cache.
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
                        // The loop ends early once the task is cancelled, leaving the remaining
                        // rows unchecked.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(serviceItem);
                            // A record marked downloaded whose file is gone, or unreadable, is
                            // unmarked; a record in DOWNLOADED state but not marked becomes
                            // downloaded if the file exists and NONE if not.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheAllowed && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued record starts downloading only for downloadable,
                                // non-live items and only while connected.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A record left PLAYING or STREAMING for an item the service
                                    // is not playing on this list is set to STOPPED.
                                    if (!samePlaylist || !sameTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped service leaves its record
                            // unchanged.
                            if (samePlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Step through the file list in the main activity playlist, checking the
                    // status of each file that is supposed to be in the cache.
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
                        // Without a bound audio service, only the file checks run; no play state
                        // is touched.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheAllowed && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService svc = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is always a Boolean; a cancelled task skips the redraw.
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Do nothing
        }
    }
}
