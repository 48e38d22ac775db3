/*
 * Drives a radio station list screen: a Playlist shown in a RecyclerView through TrackListAdapter,
 * played by a bound AudioService and loaded, expanded or saved by Radio71302_PlaylistManager.
 * onCreate either builds the playlist from resource arrays or asks the manager to load the saved
 * JSON file, and the manager's reply arrives as a local broadcast that replaces the playlist and
 * hands it to the service. onStart binds the service and registers the local receivers, and onStop
 * saves, unbinds, unregisters and drops the cached views, so these calls come in matched pairs.
 * Control buttons, row clicks and context menu groups turn into service intents. A track info
 * dialog is filled by background info tasks whose listeners call back into showTrackInfo.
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
import android.support.v4.view.MenuItemCompat;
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
 * One instance serves as the click listener for the control buttons and as both adapter callbacks,
 * which is why setupAdapter passes "this" to TrackListAdapter three times.
 */
public class Radio71302 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    /**
     * Key for the repeat mode name in the shared player preferences file from
     * getPlayerPreferences; written by setRepeatMode.
     */
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
    private static final String STATE_PLAYER_STATE = "playerState";
    /**
     * Key for the first fully visible row. It lives in this activity's own getPreferences file,
     * not in the shared player file.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String ACTIVITY_TYPE = "Radio";
    /**
     * Key for the ShuffleMode name. setShuffleMode writes it and getPlayMode reads it first.
     */
    private static final String STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key for the playlist cursor. saveListPosition writes it together with STATE_PLAYER_STATE;
     * restoreListPosition reads back only the list index.
     */
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static boolean firstRun = true;
    /**
     * The playlist this screen shows. After the service connects it may become the same object the
     * service holds, so mode and index changes made here are then seen by the service too.
     */
    private Playlist playlist;
    /**
     * The refresh action item, kept only while refreshNeeded is true; startRefreshAnimation and
     * stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Whether the options menu keeps the refresh item. It starts true for an expandable playlist
     * and is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set when a refresh animation is asked for before the menu exists; onCreateOptionsMenu starts
     * the animation and clears the flag.
     */
    private boolean startProgressPending;
    private boolean retainingConfig;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager. It
     * decides between loading and building the playlist, and whether onStop and onRestart talk to
     * the manager.
     */
    private boolean playlistExpandable;
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready; setupAdapter
     * and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * -1 means not looked up yet; onCreate fills it from AppUtils, and the share text uses it to
     * get the app name.
     */
    int themeId = -1;
    /**
     * Uri that isNewHtml compares against: a live stream whose uri equals it skips the network
     * info task. It is kept across recreation. volatile, so reads see the latest write from any
     * thread.
     */
    volatile String lastBadHtml;
    private AudioCache cacheHelper;
    /**
     * The running info task. showTrackInfo clears it when results arrive; cancelling the progress
     * dialog and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog (id 2) is shown. The dialog's OK and cancel set it false,
     * and onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Text for the info dialog's sections, set by setTrackInfoText. Empty or null sections are
     * hidden in onPrepareDialog, and all of them are saved in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoAlbum;
    String trackInfoArtist;
    /**
     * Vertical scroll of the info dialog, captured on save and reapplied after layout in
     * onPrepareDialog; reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Root of the inflated info dialog layout, kept so onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched. Non-null while a request is pending; onCreate treats a
     * restored value as such a request.
     */
    AudioItem trackInfoItem;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list position waiting on a permission
     * or the settings screen. -1 means none; every exit path of the permission flow resets both.
     */
    private int pendingPermission = -1;
    private int pendingPermissionItem = -1;
    /**
     * Last text put in the title view, saved as "StatusText" so a recreated screen shows it again.
     */
    private String statusText;
    /**
     * Views found lazily by their setters and set to null in onStop (the title also in playTrack),
     * so the next call looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Read again in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Non-null exactly while registered with broadcastManager; onStart creates and onStop removes
     * each of these.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Toast toast = null;
    /**
     * Starting value, replaced by applyToolbarColor once the toolbar theme or the swatch supplies
     * a color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callbacks. bindRequested marks a bindService call not
     * yet undone, so onStart does not bind twice while waiting for onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates for the context menu entries. Only share is on by default, so the ringtone,
     * notification and alarm groups are neither added nor acted on unless these are turned on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blinker tick applies to the time view; it flips on each tick.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background color from the toolbar swatch, applied to the controls container.
     */
    private int swatchColor;
    /**
     * Bound to the thread that creates the activity, the main thread, so dialog and toast work
     * posted here runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none. It is played
     * once the service and adapter are both ready, then reset.
     */
    private int autoPlayTrack = -1;


    /**
     * Handles AudioService broadcasts by updating the title, time, seek bar and play/pause
     * buttons. Registered in onStart and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so playing one screen's list never
            // changes another screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown state name; the service must send one
                // of the PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: the pause button shows, blinking stops, and the
                    // seek bar and time go back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already reads no_track, so that
                        // placeholder stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing restarts the once-a-second progress updater and redraws the
                        // title and time through updatePlaybackUi.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each row's playing or paused mark follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    setCurrentTime(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0)));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes no_track. When the service is stopped and the title
                // is not no_track, the text is blanked instead, which matches the Stopped case
                // above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    /**
     * Handles Radio71302_PlaylistManager replies. Each loaded or expanded playlist replaces the
     * field, takes the current modes and is handed to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Worked out before the playlist field is replaced. It is true only when the service
            // has no playlist or holds the same one, so a playlist playing from another screen is
            // not taken over.
            boolean attachToService;
            if ("com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null) {
                    attachToService = false;
                } else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = true;
                } else {
                    attachToService = false;
                }
                // Repeat is forced to OFF here, while shuffle comes from the stored preference,
                // falling back to the old playlist's mode.
                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                // The manager hands the result over through a static holder, not through the
                // intent.
                Playlist newPlaylist = Radio71302_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's cursor and state into the new object before the adapter
                    // sees it, so the playing row stays marked.
                    applyPlaylistToService(playlist);
                    setupAdapter();
                    // A loaded playlist is written back at once, which also makes it the manager's
                    // current playlist.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Blinking resumes if the reload happened while this playlist is paused in the
                    // service.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored copy could be loaded, so the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null) {
                    attachToService = false;
                } else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = true;
                } else {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist newPlaylist = Radio71302_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    setupAdapter();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Returns OFF for every load, so a loaded or expanded playlist starts without repeat whatever
     * STATE_REPEAT_MODE holds.
     */
    private Playlist.RepeatMode getRepeatModeForLoad() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Fallback order: the stored preference, then the current playlist, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPlayerPreferences();
        String name = preferences != null ? preferences.getString(STATE_PLAYLIST_MODE, null) : null;
        if (name != null) {
            mode = Playlist.ShuffleMode.valueOf(name);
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
     * Applies the mode to both this screen's playlist and the service's, which may be two objects
     * or one, then persists it with a synchronous commit. A null or empty toastText shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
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

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATE_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Like setShuffleMode, but the service gets the mode through its own setRepeatMode and not by
     * writing to its playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A fixed file name, unlike getPreferences used for the list position, so every caller that
     * opens this name shares the same shuffle and repeat settings.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything below relies on the base class having set the content view, because it looks
        // up views right away.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71302_activity_title);

        // associate the playback control buttons
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if still unset; a button missing from the layout stays
        // null and gets no listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // set up recycler view
        recyclerView = findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, which lets it skip relayout of the
        // whole view.
        recyclerView.setHasFixedSize(true);

        // set up layout manager
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }


        boolean gettingTrackInfo = false;
        // Restores the info dialog state and refresh flags written by onSaveInstanceState; the key
        // strings must match there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored item means an info request was running, so the playlist load below uses a
            // max age of 0.
            if (trackInfoItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }


            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra counts only on a fresh launch; after recreation it is -1, so a
            // rotation does not start playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is still loading or expanding, no new request is sent; the flags are
        // set up and its reply will fill the playlist.
        if (!Radio71302_PlaylistManager.isLoadingOrExpanding(this)) {

            // An expandable playlist is loaded from the saved file, allowing one day of age, and
            // refreshNeeded keeps the refresh menu item.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71302_track_types, R.array.Radio71302_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);

            } else {

                // A non-expandable playlist is built right away from the parallel resource arrays
                // of files, titles, descriptions and types, so no manager round trip is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71302/radio_playlist_49";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio71302_track_files, R.array.Radio71302_track_titles, R.array.Radio71302_track_descriptions, R.array.Radio71302_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlayMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                setupAdapter();
            }
        } else {
            // On recreation the restored flags are kept; on a fresh start they are worked out from
            // the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio71302_track_types, R.array.Radio71302_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Only an expansion shows the refresh spinner; a plain load does not.
            if (Radio71302_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show content ad right away
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 makes applyToolbarColor take the color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Called with the finished info. The fields are cleared at once because the request is over.
     * The dialog work is posted to the handler, so it runs on the UI thread in order: close the
     * progress dialog, fill the text, reset the scroll, open the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo si) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfoText(item, si);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether the item's uri differs from lastBadHtml.
                    boolean good = Radio71302.this.isNewHtml(item.uri);
                    String label = "Invalid 7.html";
                    if (good) {
                        label = "Valid 7.html";
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", label);
                }

            });
        }
    }

    /**
     * With real stream info the title becomes the item title, two line separators and the song
     * title, e.g. "Station A" and "Song B" give "Station A\n\nSong B" where the separator is "\n";
     * an empty song title leaves "Station A". The stream text has five lines: online or offline,
     * current and unique listeners, peak, max and bitrate. Artist, album and year are always
     * cleared, so those dialog sections stay hidden.
     */
    private void setTrackInfoText(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // The StreamInfo.empty() sentinel is compared by identity and handled like null.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // status 0 counts as offline and any other value as online; the lines are joined with
            // no trailing separator.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * An argument of -1 means "take the color from the toolbar theme"; any other value is used as
     * given. If the theme attribute is absent (resource id 0), primaryColor keeps its earlier
     * value. The secondary color is worked out and stored, but the controls below are tinted with
     * the primary color only.
     */
    private void applyToolbarColor(int savedForegroundColor) {
        if (savedForegroundColor == -1) {
            int tt = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (tt != 0) {
                int co = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, tt));
                savedForegroundColor = co;
                primaryColor = co;
            }
        } else {
            primaryColor = savedForegroundColor;
        }
        secondaryColor = primaryColor;
        int tt = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tt != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, tt), primaryColor);
        }

        ImageView playButtonIcon = (ImageView)findViewById(R.id.play);
        if (playButtonIcon != null) {
            // SRC_IN keeps each icon's shape and replaces its color with the primary color.
            playButtonIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonIcon = (ImageView)findViewById(R.id.pause);
        if (pauseButtonIcon != null) {
            pauseButtonIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView)findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView stopButtonIcon = (ImageView)findViewById(R.id.stop);
        if (stopButtonIcon != null) {
            stopButtonIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A background of -1 means the swatch has none, so the controls keep their background; the
     * text color is always passed on to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;

            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(swatchColor);
            }

        }
        applyToolbarColor(textColor);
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the adapter on first use and later only swaps its playlist. It then restores the
     * scroll position and runs any pending autoplay, but only once both the playlist and the
     * service exist; otherwise the request stays for onServiceConnected.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        // set up and apply adapter
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71302);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 2 plays track 2 if the service is stopped, or paused on
            // another playlist. If it is paused on this playlist, the request is dropped so the
            // user's paused position is kept. Either way the request is cleared.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Seeds the manager's static current playlist with an empty builder playlist carrying the name
     * and modes, then passes the resource ids so the manager fills it. The application context
     * keeps the request free of this activity. The reply comes as PLAYLIST_EXPANDED or ERROR,
     * handled by the receiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio71302_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71302/radio_playlist_49";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio71302_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71302_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71302_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71302_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71302_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71302_playlist.json");
        // Asks the manager to save the expanded result, which is why the EXPANDED branch does not
        // call savePlaylist.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved JSON file, passing the maxAge in milliseconds.
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED are both handled by the receiver, the latter by
     * expanding.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.action.LOAD", null, this,
                Radio71302_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71302_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to write is set as the manager's
     * current one before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.action.SAVE", null, this,
                Radio71302_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71302_playlist.json");
        Radio71302_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands playlistToCheck to the service while keeping the service's cursor. When the service
     * holds an unrelated playlist (not matching and not the same), it returns without touching the
     * service. Example: the service played index 4, but that item sits at 2 in the reloaded list;
     * indexOf, or the uri lookup, finds 2, which becomes the new current index. The service's
     * playback state is then copied over.
     */
    private void applyPlaylistToService(Playlist playlistToCheck) {
        if (audioService != null && playlistToCheck != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the two already match, no index sync is needed and only the state is
                // copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(playlistToCheck)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index counts only if it still points at the service's
                    // current item. Otherwise the item is searched for by identity first, then by
                    // uri.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = playlistToCheck.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = playlistToCheck.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not found (-1) leaves the new playlist's cursor where it
                    // was.
                    if (playlistToCheck.isValidIndex(currentIndex)) {
                        playlistToCheck.setCurrentIndex(currentIndex);
                    }

                }

                playlistToCheck.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlistToCheck);
            // The same player type 3 that onStart sends as PLAYER_TYPE when binding.
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (e.g. an empty list),
     * plus the playlist's state and cursor. Called from onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);

                    if (playlist != null) {
                        // The playback state name and cursor are written here, but
                        // restoreListPosition reads back only the row index.
                        editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row; with nothing stored, the default 0 scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Binds the audio service and registers the three local receivers, each only if not already
     * done, then syncs the controls with whatever state is already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 3 goes in the bind intent; BIND_AUTO_CREATE
            // creates the service if needed, and the reply comes through audioConnection.
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The same actions AudioServiceReceiver checks; TRACK_CHANGED is registered but
            // changes nothing there.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // The manager replies handled by PlaylistManagerReceiver; PLAYLIST_SAVED is received
            // but needs no action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Only acts when the service is playing this playlist. The title is refreshed only when the
     * title view is not cached, which is the case after onStop or playTrack clear it. A position
     * of -1 shows "0:00".
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                // Removing any earlier post first keeps a single updater chain when this method
                // runs repeatedly.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when both exist and the service's playlist is the same as this one; most playback
     * UI updates require it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * One Toast is created on first use and reused afterwards, only its text being replaced. Null
     * or empty messages show nothing.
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
     * type 1, 2 or 3 comes from the context menu group and maps to sound types 1, 2 and 4 in
     * setSound. With storage permission already granted the sound is set at once. Otherwise the
     * type is used as the permission request code, and onRequestPermissionsResult maps it back,
     * reading the position from pendingPermissionItem.
     */
    private void requestSetSound(final int type, int item) {
        pendingPermission = type;
        pendingPermissionItem = item;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setSound(item, 1);
                    break;

                case 2:
                    setSound(item, 2);
                    break;

                case 3:
                    setSound(item, 4);
                    break;
            }
            pendingPermission = -1;
            pendingPermissionItem = -1;
            return;
        }
        // When the system wants an explanation, a confirm dialog comes first, and the request is
        // made only after OK.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; any
                        // answer other than OK drops the pending request.
                        case -1:
                            ActivityCompat.requestPermissions(Radio71302.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermission);
                            break;

                        case -2:
                            pendingPermission = -1;
                            pendingPermissionItem = -1;
                            break;

                        default:
                            pendingPermission = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                }

            }, new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermission = -1;
                    pendingPermissionItem = -1;
                }

            });
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
    }

    /**
     * System settings write access needs user approval only from Android M on; older versions
     * grant it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Shows the reason, then opens the system screen that manages write-settings access for this
     * package. onActivityResult with request code 50 checks again and resumes requestSetSound.
     */
    private void requestWriteSettings(int type, int item) {
        pendingPermission = type;
        pendingPermissionItem = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, 50);
                        break;

                    case -2:
                        pendingPermission = -1;
                        pendingPermissionItem = -1;
                        break;

                    default:
                        pendingPermission = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermission = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * One listener serves both buttons; it tells them apart by the which value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid position, not a live stream,
     * and for a ringtone (type 1) a phone radio. The first failed check shows a toast and stops.
     * Only then is SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasCellularPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise any phone type except NONE
     * does.
     */
    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with Environment.MEDIA_MOUNTED, whose value is "mounted"; read-only or missing
     * storage fails.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Accepts only 1, 2 and 4; 0 and any other value, including the menu's 3, throw
     * IllegalArgumentException. That is why requestSetSound turns alarm type 3 into 4 before
     * calling setSound.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 0:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }

    /**
     * Without a menu item yet, the animation is only recorded as pending for onCreateOptionsMenu
     * to start.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
            return;
        }
        startProgressPending = true;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * The play button hides and pause shows only when the argument is true and the service plays
     * this playlist. Example: the service plays another screen's list, so play stays visible here.
     */
    private void updatePlayPauseButtons(boolean animated) {
        boolean playing = animated && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {

                playButton.setVisibility(View.GONE);
            } else {

                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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
     * Forces the time view visible, so stopping in the middle of a blink never leaves it hidden.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // toggles the elapsed time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the elapsed time between visible and invisible, giving the paused
            // blink.
            if (currentTimeView != null) {
                int vis;
                if (blinkVisible) {
                    vis = View.VISIBLE;
                } else {
                    vis = View.INVISIBLE;
                }
                currentTimeView.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Takes text already formatted, such as "0:00" or the output of TimeFormatter.format.
     */
    private void setCurrentTime(String millisecs) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(millisecs);
        }
    }

    /**
     * Keeps the text in statusText even when the view is absent, so it can be saved and shown
     * again after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * cache task, unbinds, unregisters every receiver and stops the timers. Cached views are
     * dropped so the next start finds fresh ones.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio71302_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its callback is also undone, since bindService has already
        // registered the connection.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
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

        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Runs once a second while the service plays. It updates the seek bar and time, then posts
     * itself again through whichever view is present. Once playback stops it stops posting, and
     * onStop removes any pending run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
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
     * Connects the activity to AudioService through the ServiceBinder's reference. An empty
     * service gets this playlist. A service already holding the same playlist lends its object, so
     * both share one cursor and mode. Any pending autoplay is then started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null) {
                // Reattaching while this playlist is paused starts the blinking time again.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Autostart is turned off whenever the playlist is handed over here, so
                    // playback waits for an explicit play.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service's object replaces the local one and is swapped into the
                        // adapter, keeping the list and service in step.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = ((TrackListAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Here autoplay runs whatever the service state, unlike setupAdapter, which checks
                // whether the service is stopped or paused.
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
    };

    /**
     * On connect it stores the cache service, sets its current file and asks it to merge and
     * delete this screen's cache file; disconnecting clears the fields.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.requestMergeAndDelete("Radio71302_cache.dat");
        }
    };

    /**
     * Coming back to the screen, an expandable playlist follows the manager's last status:
     * EXPANDED expands again, SAVED reloads with one day of allowed age, and any other status
     * leaves the playlist as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71302_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position at every pause, so restoreListPosition has a recent value when
        // the adapter is set up again.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * A running info task is cancelled and the service reference dropped before the base teardown.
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

    /**
     * Records that the instance is being kept for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item stays
     * only for a refreshable playlist, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {

            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Context menu entries store the action in the group id and the list position in the item id;
     * onContextItemSelected decodes both. Invalid positions get no menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }

        AudioItem item = playlist.getItem(pos);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, since setSound refuses ringtones without
        // one.
        if (ringtoneEnabled && hasCellularPhone()) {
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * A true "finished" means the item was consumed; the shuffle cases leave it false, so the base
     * class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean finished = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                finished = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                finished = true;

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ACTIVITY_TYPE, "Refresh", "Radio71302");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;

            case R.id.share:
                // Share text: with a current service track, listening_to with its now playing text
                // (skipping the no_track placeholder), then a space and the uri for a remote item.
                // Without a service track it uses the playlist's current item through
                // describeItem. Failing both, it says listening to the app.
                String currentTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        currentTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (currentTitle.length() > 0) {
                            currentTitle = currentTitle + " ";
                        }
                        currentTitle = currentTitle + ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem ai = playlist.getCurrentItem();
                    currentTitle = describeItem(ai);
                }
                if (currentTitle.length() == 0) {
                    currentTitle = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", currentTitle);
                startActivity(intent);
                finished = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    finished = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    finished = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    finished = true;
                }
                break;

            // Stop goes to the service as a started intent with the service's stop action; without
            // a service the item is still consumed.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                finished = true;
                break;
        }

        return finished || super.onOptionsItemSelected(item);
    }

    /**
     * Play hands this playlist to the service and starts its current index. Pause and stop send
     * the service's actions. Prev and next go to the service only when it plays this playlist;
     * otherwise only the local cursor moves and the list redraws.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the track index sent is 0.
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(ACTIVITY_TYPE, "Play", "Radio71302");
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
                if (isPlayingThisPlaylist()) {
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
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

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes with a toast, judged by the stored mode
                // rather than the playlist field.
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with OFF as the start
                // when there is no playlist.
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

    @Override
    public final void onTrackClick(int pos) {
        // Negative positions, such as the list's no-position value -1, are ignored.
        if (pos < 0) {
            return;

        }

        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71302");
    }

    /**
     * Gives "radio_event" for ACTIVITY_TYPE "Radio".
     */
    private static String getEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * The cursor moves before any check, so the list marks the row even without a service. The
     * item comes from the adapter. Without an item or a service nothing is sent; otherwise the
     * service gets this playlist and a play intent for the position.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = ((TrackListAdapter) recyclerView.getAdapter());
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
        startService(intent);

        // Clearing the cached title view makes updatePlaybackUi set the new track's title.
        trackTitleView = null;
        // If not yet bound, the play intent is also used to bind; onServiceConnected then updates
        // the UI instead of the call below.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updatePlaybackUi();
    }

    /**
     * Builds the share text for one item. Title "Song", album "A", artist "B" and year "1999" give
     * "Song (A, B, 1999)"; with only a year, "Song (1999)". Remote items get a space and the uri
     * appended, and with no title the uri alone is used. A non-empty result passes through the
     * listening_to string; with neither title nor uri it is an empty string.
     */
    private String describeItem(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example of the branches: only an artist "B" and a year "1999" give "Song (B,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String addOn = title + " (";
                    if (hasAlbum) {
                        addOn += album;
                        if (hasArtist) {
                            addOn += (", " + artist);
                        }
                        if (hasYear) {
                            addOn += (", " + year);
                        }
                    } else if (hasArtist) {
                        addOn += artist;
                        if (hasYear) {
                            addOn += (", " + year);
                        }
                    } else if (hasYear) {
                        addOn += year;
                    }
                    addOn += ")";
                    title = addOn;
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";

                    }
                    title += item.uri;
                }
                info = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    info = item.uri;
                }
            }
        }
        return info.length() > 0 ? getString(R.string.listening_to, info) : "";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 shows the track info and dialog 3 the progress while it is fetched. Both info
     * dialog exits clear showingTrackInfo. Cancelling the progress cancels the task and removes
     * dialog 3, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progress;
        switch (id) {
            case 2:
                // Inflated without a parent and kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState read its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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
                return super.onCreateDialog(id);
        }
        return progress;
    }

    /**
     * For dialog 2 each section is filled, or hidden with its heading and line when its text is
     * null or empty. For dialog 3 the fetch for trackInfoItem is started here, choosing the task
     * by item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String displayTitle = trackInfoTitle;
                        if (displayTitle == null || displayTitle.length() <= 0) {
                            // A missing title shows track_has_no_title instead of an empty
                            // heading.
                            displayTitle = getString(R.string.track_has_no_title);
                        }
                        title.setText(displayTitle);
                    }


                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a post so it runs after the
                            // dialog's layout, when the ScrollView can move.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }


                    }
                }
                break;
            case 3:
                // Without an item the dialog cannot work; the toast and removeDialog are posted
                // because the dialog is still being prepared.
                final AudioItem item = trackInfoItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public final void run() {
                                Toast.makeText(Radio71302.this, R.string.error_could_not_get_track_info, Toast.LENGTH_SHORT).show();
                                removeDialog(3);
                            }

                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");

                } else if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml gets empty info at once; any
                    // other stream starts the network info task.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Radio71302StreamInfoListener infoHandler = new Radio71302StreamInfoListener(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(infoHandler);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});

                    } else {
                        showTrackInfo(item, StreamInfo.empty());

                    }

                } else {
                    // For a file track the listener receives metadata; assets are read through a
                    // file descriptor and every other uri through StreamInfoTask.
                    trackInfoItem = item;
                    Radio71302MetadataListener infoHandler = new Radio71302MetadataListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoHandler);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // A non-empty playlist folder is put before the uri, e.g. folder
                            // "radio" and uri "a.mp3" open "radio/a.mp3".
                            String playlistPath = playlist != null ? playlist.folder : null;
                            if (playlistPath != null && !"".equals(playlistPath)) {
                                path = playlistPath + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{fd});
                            // Returns so the StreamInfoTask below is not also started for an
                            // asset.
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Analytics.trackEvent("Radio", "Show Track Info", "Error (File not found " + item.uri + ", Assets)");
                                        Toast.makeText(Radio71302.this, getString(R.string.error_could_not_find_track_on_device, item.title), Toast.LENGTH_SHORT).show();
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask streamInfoTask = new StreamInfoTask(infoHandler);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});
                }
                break;
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service exists, the name is non-empty and the file it maps to
     * exists.
     */
    private static boolean isFileCached(Radio71302 activity, String fileName) {
        return activity.cacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The group id picks the action and the item id is the list position; -1 skips the whole
     * switch. Handled groups return true even when their gate flag is off, so the base class never
     * sees them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        AudioItem item;
        int id = aItem.getItemId();
        boolean handled = false;
        if (id != -1) {
            switch (aItem.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {

                        // Sound groups first need system settings write access; without it,
                        // requestWriteSettings asks for it and resumes later.
                        if (canWriteSettings()) {
                            requestSetSound(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    handled = true;


                    break;

                case 2:
                    if (notificationEnabled) {

                        if (canWriteSettings()) {
                            requestSetSound(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    handled = true;

                    break;

                case 3:
                    if (alarmEnabled) {

                        if (canWriteSettings()) {
                            requestSetSound(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    handled = true;

                    break;

                case 4:
                    // Share builds its text with describeItem, falling back to the app name, and
                    // starts a plain-text SEND.
                    Intent intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            item = playlist.getItem(id);
                            if (item != null) {
                                String sourceText = describeItem(item);
                                if (sourceText.length() == 0) {
                                    sourceText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", sourceText);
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
                    handled = true;


                    break;

                case 6:
                    if (playlist != null) {
                        item = playlist.getItem(id);
                        if (item != null) {
                            trackInfoItem = item;
                            // Opening dialog 3 starts the fetch in onPrepareDialog for
                            // trackInfoItem.
                            showDialog(3);
                        }
                    }
                    handled = true;


                    break;

                // Download then play, only for downloadable non-live items. The play intent, which
                // carries an extra PendingIntent for reloading this playlist, is wrapped in a
                // PendingIntent handed to the download, so playback starts when the download
                // finishes.
                case 11:
                    if (playlist != null) {
                        item = playlist.getItem(id);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // keeping them apart from earlier ones.
                            int requestCode = RequestCodes.next();
                            Playlist addToPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            if (addToPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", addToPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71302_PlaylistManager.getPrefix());
                            if (!(title == null || title.isEmpty())) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio71302_PlaylistManager.buildLoadIntent(this, "Radio71302_playlist.json");
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pi != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent to the cache service.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, pi);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pi);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent(ACTIVITY_TYPE, "Play", "Radio71302");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;

                    break;

                // Plain download without autoplay, under the same downloadable and non-live
                // conditions.
                case 12:
                    if (playlist != null) {
                        item = playlist.getItem(id);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;

                    break;

                // Cancel needs a bound cache service; otherwise nothing happens.
                case 13:
                    if (!(playlist == null || cacheService == null)) {
                        item = playlist.getItem(id);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;

                    break;

                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(ACTIVITY_TYPE, "Play", "Radio71302");
                    handled = true;

                    break;

                case 16:
                    // Pause and stop act only when the service plays this playlist and the
                    // position is its current track.
                    if (!(audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(id))) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    handled = true;


                    break;

                case 17:
                    if (!(audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(id))) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    handled = true;

                    break;

                // Resets the saved progress to 0. For the current track of this playlist, playback
                // also stops first. The list redraws only if something changed.
                case 18:
                    boolean refreshList = false;
                    if (!(audioService == null || playlist == null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }

                            refreshList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;


                    break;

                // Delete goes to the bound cache service, or else as a DELETE intent.
                case 19:
                    if (playlist != null) {
                        item = playlist.getItem(id);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;

                    break;
            }
        }
        return handled || super.onContextItemSelected(aItem);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71302_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll is read from the live view, so
     * reopening restores the same offset.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Return from the write-settings screen (request code 50). If access was granted and both
     * pending values are set, the sound request resumes; if access was refused, they are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (!(pendingPermission == -1 || pendingPermissionItem == -1)) {
                        requestSetSound(pendingPermission, pendingPermissionItem);
                    }
                } else {
                    pendingPermission = -1;
                    pendingPermissionItem = -1;
                }


                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the types from requestSetSound and map to sound types 1, 2 and 4; a
     * denial sets nothing. The pending values are cleared after every result, including other
     * codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionItem, 1);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionItem, 2);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionItem, 4);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermission = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Brings the cache service's records for every playlist item in line with the files on disk
     * and the service's playback, then redraws the list if anything changed. It works through the
     * activity field, which must be set before execution.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Radio71302 activity;

        @Override
        protected final Boolean doInBackground(Void[] objs) {
            Playlist current = activity.playlist;
            boolean changed = false;
            if (current != null && activity.cacheService != null) {
                // Local names as they stand: hasWifi holds NetworkState.isStorageReadable() and
                // useCellular holds NetworkState.isConnected().
                boolean hasWifi = NetworkState.isStorageReadable();
                boolean useCellular = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another screen's playlist an empty item is used, so no row here counts
                    // as current.
                    AudioItem curItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled, so cancelling the task in onStop ends it
                    // between items.
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(curItem);
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cache = activity.cacheService.getCacheItem(url);
                                if (cache.downloaded) {
                                    // A record marked downloaded loses the mark unless storage is
                                    // readable and its file exists; a DOWNLOADED state without the
                                    // mark gets the mark, or falls back to NONE.
                                    if (!(hasWifi && Radio71302.isFileCached(activity, cache.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasWifi && Radio71302.isFileCached(activity, cache.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cache.state;
                                // Queued items are started when connected. A row still marked
                                // playing or streaming that is not the service's current track
                                // becomes STOPPED.
                                if (useCellular && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when stopped it is skipped.
                            if (samePlaylist && isCurrentItem) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the download marks are checked, the same way as
                    // above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cache = activity.cacheService.getCacheItem(url);
                                if (cache.downloaded) {
                                    if (hasWifi && Radio71302.isFileCached(activity, cache.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasWifi && Radio71302.isFileCached(activity, cache.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws only for an uncancelled run that changed something and while the list view
            // exists.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
