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

import java.io.File;
import java.io.IOException;

public class Radio71279 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean hideExtraControls = true;
    /**
     * Treated as non-null once onCreate has run: playTrack, the receivers and several context-menu
     * handlers call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; saveListPosition reads the first fully visible row from it and
     * restoreListPosition scrolls it, so both do nothing while it is null.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate resolves it through AppUtils.getThemeId; the value is then passed to
     * AppUtils.getAppName when share text falls back to the app's name.
     */
    int themeId = -1;
    /**
     * Non-null exactly while registered with broadcastManager: onStart creates and registers it
     * only when null, and onStop unregisters and nulls it. setRingtoneReceiver and
     * playlistManagerReceiver follow the same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Can stay null after onCreate when the playlist is expandable, until a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast supplies one, so readers guard against null.
     */
    private Playlist playlist;
    /**
     * Ringtone request held across permission prompts and the system settings screen; -1 in either
     * field means nothing is pending. pendingMediaType holds the context-menu group (1 ringtone, 2
     * notification, 3 alarm) and doubles as the runtime-permission request code.
     */
    private int pendingMediaType = -1;
    private int pendingTrackPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Captured in onCreateOptionsMenu only when the refresh action is kept, null otherwise; while
     * null, startRefreshSpinner records a request instead of expanding an item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner start was asked for before the menu item existed; onCreateOptionsMenu
     * replays it, and it is saved in the bundle under StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * when set in onCreate and is saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Looked up lazily by resetSeekBar and dropped in onStop; while it is null, progress updates
     * only change the elapsed-time text.
     */
    private SeekBar seekBar;
    /**
     * Reused by showToast so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Colour applied to the transport buttons and texts by applyToolbarTheme, which overwrites
     * this starting value when onCreate ends.
     */
    private int tintColor = -536870913;
    private int tintColorBlend = -536870913;
    private boolean cacheBound;
    /**
     * onStop cancels it; the loop in doInBackground checks isCancelled between tracks, so a
     * cancelled pass ends early and its result does not redraw the list.
     */
    private Radio71279.CacheSyncTask cacheSyncTask;
    /**
     * Set only by cacheConnection; while it is null, download and delete fall back to starting
     * AudioCacheService with explicit intents, cancel does nothing, and CacheSyncTask skips
     * reconciliation.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBound turns true in onServiceConnected, bindRequested as soon as bindService is
     * called. onStart binds only when both are false and onStop unbinds when either is true, so a
     * bind still pending at stop is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu entries are offered and whether a chosen entry is
     * acted on; only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink: each tick shows the time view when true and hides it when
     * false, then flips the flag.
     */
    private boolean blinkOn = false;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved as
     * StatusText, restored in onCreate, and compared with no_track when deciding whether to blank
     * the title on stop.
     */
    private String statusText;
    /**
     * Created with the looper of the constructing thread, which for an activity is the main
     * thread, so runnables posted here may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Rotation of the default display as read once in onCreate; stays -1 if no display was
     * returned.
     */
    private int displayRotation = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be on screen; its OK button and cancel clear it, and it is
     * saved as ShowingTrackInfo so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by dialog 2, where a null or empty one hides its section; all are saved in the
     * bundle and restored in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while dialog 3 is up; onPrepareDialog(3) reads it, and a
     * non-null value is saved as GettingTrackInfo so a lookup in progress counts as pending after
     * recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Vertical scroll of the info dialog, saved with the state and re-applied when a description
     * is shown; showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Lookup currently running for dialog 3; cancelling the progress dialog and onDestroy cancel
     * it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup returned StreamInfo.empty(); written from the
     * lookup listener, saved as LastBad7Html, and compared by isNewBadTrackInfo.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * Background colour from the toolbar swatch, also painted onto the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Track index from the AutoPlayTrack intent extra on a fresh start, -1 otherwise; played once
     * by onServiceConnected or setupPlaylistAdapter, whichever first sees both playlist and
     * service, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track list is managed by Radio71279_PlaylistManager through load, expand and
     * save requests rather than built directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track is set, the first track is played once playlist and service
     * are both available; it is cleared after that single attempt.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * Connection for AudioService; onStart binds it, playTrack may bind it again when not yet
     * connected, and onStop unbinds it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's serviceRef; the steps below still check
            // audioService for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            Radio71279.this.audioService = (AudioService) binder.serviceRef.get();
            Radio71279.this.serviceBound = true;
            // The refresh only acts if the service already holds this activity's playlist, so a
            // playlist handed over further down is not shown until a later update.
            Radio71279.this.updateNowPlayingUi();
            // A service paused on this playlist starts the blinking time display, the same cue the
            // Paused broadcast gives.
            if (Radio71279.this.audioService != null && Radio71279.this.isCurrentPlaylistPlaying() && Radio71279.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio71279.this.pauseTimeDisplay();
            }

            if (Radio71279.this.playlist != null && Radio71279.this.audioService != null) {
                Playlist servicePlaylist = Radio71279.this.audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it: if it is the same playlist,
                // this activity adopts the service's instance so both share one current index and
                // state; if it is a different one, neither side changes. An empty or missing
                // service playlist is replaced by this activity's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio71279.this.playlist.isSameAs(servicePlaylist)) {
                        Radio71279.this.playlist = servicePlaylist;
                        // playerType 3 together with setAutoStart(false) is applied here as in
                        // playTrack and the pause, stop and reset context items.
                        Radio71279.this.audioService.playerType = 3;
                        Radio71279.this.audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) Radio71279.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio71279.this.audioService.setPlaylist(Radio71279.this.playlist);
                    Radio71279.this.audioService.playerType = 3;
                    Radio71279.this.audioService.setAutoStart(false);
                }

                // A requested track wins over the first-track autoplay; both markers are cleared
                // after one attempt so a later reconnection does not start playback again.
                if (Radio71279.this.autoPlayTrack >= 0) {
                    Radio71279.this.playTrack(Radio71279.this.autoPlayTrack);
                    Radio71279.this.autoPlayTrack = -1;
                    Radio71279.this.autoPlayPending = false;
                } else if (Radio71279.this.autoPlayPending) {
                    Radio71279.this.playTrack(0);
                    Radio71279.this.autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference and bindRequested
            // stays true, so onStop still unbinds.
            Radio71279.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Radio71279.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Radio71279.this.cacheBound = true;
            Radio71279.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio71279.this.audioCacheService.requestMergeAndDelete("Radio71279_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnect clears cacheBound and trackInfoLoader but leaves the audioCacheService
            // reference in place.
            Radio71279.this.cacheBound = false;
            Radio71279.this.trackInfoLoader = null;
        }
    };
    /**
     * Started by pauseTimeDisplay to make the elapsed time blink while paused; each tick toggles
     * visibility. resumeTimeDisplay and onStop stop it and force the view visible so it is not
     * left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio71279.this.currentTimeView != null) {
                Radio71279.this.currentTimeView.setVisibility(Radio71279.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Radio71279.this.blinkOn = !Radio71279.this.blinkOn;
            }

        }
    });
    /**
     * Self-rescheduling position poll: each run reads the service position, shows it, and reposts
     * itself one second later only while the service reports playing, so the chain ends on its own
     * after pause or stop. It reposts on whichever view it updated, and onStop removes it from
     * both.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio71279.this.audioService != null) {
                if (Radio71279.this.seekBar != null) {
                    int position;
                    // -1 means the service reports no position; the bar then receives -1 and the
                    // text shows 0:00.
                    if ((position = Radio71279.this.audioService.getPosition()) != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (Radio71279.this.audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }

                } else {
                    int position;
                    if ((position = Radio71279.this.audioService.getPosition()) != -1) {
                        Radio71279.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio71279.this.setCurrentTimeText("0:00");
                    }

                    if (Radio71279.this.audioService.isPlaying()) {
                        Radio71279.this.currentTimeView.postDelayed(this, 1000L);
                    }

                }
            }
        }
    };
    private AudioService audioService;
    private static MivorioActivity.ParentChecker compatHelper = new MivorioActivity.ParentChecker();
    private TrackInfoTask trackInfoLoader;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio71279_activity_title);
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
    protected boolean isParentReachable() {
        return compatHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio71279_activity_title);
        // Replaces the music_controls stub with radio_controls; NO_ID as inflated id lets the
        // inflated root keep the id from its own layout, and the stub is hidden if inflation
        // returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not cached yet and may be absent from the inflated
        // layout, so a listener is attached only when it is found.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // No adapter is set here; setupPlaylistAdapter attaches one as soon as a playlist exists.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter the list's own size, so
        // item changes need no full relayout of its parent.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppUtils.getThemeId(this);
        }

        // True when restored state had the info dialog open or a lookup in flight; it makes the
        // playlist load below ask for max age 0 instead of a day.
        boolean trackInfoPending;
        // Only a recreated activity has a bundle; every key written by onSaveInstanceState is read
        // back here.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadTrackInfoHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The restored status text goes straight to the title view, so the title shows before
            // the service connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // A spinner that was running when state was saved is replayed once onCreateOptionsMenu
            // captures the refresh item.
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra counts only on a fresh start; after recreation the same
            // intent is still attached, and reading it again would restart the track.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // Setup depends on whether the manager is busy. If idle, an expandable playlist is
        // requested from it and arrives later through playlistManagerReceiver, while a fixed one
        // is built here from the four resource arrays and shown at once. If busy, its pending
        // broadcast delivers the playlist.
        this.autoPlayPending = false;
        if (!Radio71279_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71279_track_types, R.array.Radio71279_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max-age extra is one day normally and 0 when track-info state was restored.
                this.requestPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Same name, source, repeat mode and owner as refreshPlaylist uses; shuffle comes
                // from the saved preference through getPlaylistMode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71279/radio_playlist_27";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio71279_track_files, R.array.Radio71279_track_titles, R.array.Radio71279_track_descriptions, R.array.Radio71279_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.setupPlaylistAdapter();
            }
        } else {
            if (bundle == null) {
                // On a fresh start the flags are not in a bundle, so they are derived from the
                // resource arrays; on recreation they were already restored above.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71279_track_types, R.array.Radio71279_track_files);
            }

            // An expansion already in progress gets its spinner back; a PLAYLIST_EXPANDED or
            // ERROR_EXPANDING broadcast stops it.
            if (Radio71279_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        // The default display may be null, in which case displayRotation keeps -1.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the tint from the toolbar theme; onToolbarSwatchReady
        // later calls it again with the swatch's text colour.
        this.applyToolbarTheme(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read from preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // bindRequested is set before bindService so a second start before the connection
            // arrives does not bind twice; BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created and registered only when null, which mirrors onStop where it is
        // unregistered and nulled.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // After a restart audioService still holds its earlier reference, so the UI is refreshed
        // at once; on a first start it is null and nothing happens.
        this.updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager reports it is already
        // saving or expanding.
        if (this.playlistExpandable && !Radio71279_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection never arrived, and resets
        // both flags so onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Stopping the blink and forcing the time view visible keeps it from coming back hidden on
        // the next start.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
            // progressRunnable may have been posted on the time view or on the seek bar, so it is
            // removed from both.
            this.currentTimeView.removeCallbacks(this.progressRunnable);
        }

        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }

        // Clearing the cached views makes setTrackTitle and resetSeekBar look them up again, and a
        // null title view lets updateNowPlayingUi rewrite the title after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the spinner and clears refreshSpinning, so onCreateOptionsMenu will not
        // restart it.
        this.stopRefreshSpinner();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is stored on every pause so restoreListPosition can scroll
        // back to it.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return. The manager's stored status picks
        // the step: EXPANDED starts a new expansion, SAVED requests a load with a one-day max age,
        // and any other status changes nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71279_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the pending item dropped; state saving has normally written
        // GettingTrackInfo before this point, so a recreated activity still sees the lookup as
        // pending.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        // The service reference is dropped here rather than in onStop, so a restarted activity
        // keeps using it until rebinding delivers a new one.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Written only when non-null; onCreate then reads null and treats no lookup as pending.
        if (this.pendingTrackItem != null) {
            out.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        out.putString("LastBad7Html", this.lastBadTrackInfoHtml);
        out.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is taken from the live dialog only while it shows; otherwise the key is
        // absent and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                out.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        out.putString("TrackInfoTitle", this.trackInfoTitle);
        out.putString("TrackInfoAlbum", this.trackInfoAlbum);
        out.putString("TrackInfoArtist", this.trackInfoArtist);
        out.putString("TrackInfoYear", this.trackInfoYear);
        out.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        out.putString("TrackInfoDescription", this.trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        out.putBoolean("NeedRefreshAction", this.needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        out.putString("StatusText", this.statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing enabled the share item is pinned to the toolbar with its icon; otherwise it
        // is removed.
        if (this.showShareAction) {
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

        // The refresh item is captured so the spinner can expand it, and a start requested before
        // the menu existed is replayed now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands on to a MivorioActivity overload that takes the inflater and a true flag.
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
            // The item only shows the no_current_track toast and counts as handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first so the restoreListPosition call in
                // setupPlaylistAdapter returns to it after the expanded playlist arrives.
                this.saveListPosition();
                this.refreshPlaylist();
                String event = buildAnalyticsEvent();
                String label = this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71279");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one handled stays false and the item is
                // passed to the superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // With a service track, the text is listening_to around the now-playing text (skipped
            // when empty or no_track) plus, for a remote item, a space and its uri; e.g.
            // now-playing Jazz on a remote item gives listening_to(Jazz), a space, then the uri.
            // Otherwise the playlist's current item goes through buildListeningText, and an empty
            // result falls back to listening_to with the app name.
            case R.id.share:
                String linkText = "";
                String text;
                String url;
                if (this.audioService != null && this.audioService.hasTrack()) {
                    text = this.audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
                        linkText = this.getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        url = currentItem.uri;
                        if (linkText.length() > 0) {
                            linkText = linkText + " ";
                        }

                        linkText = linkText + url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                    linkText = text;
                }

                if (linkText.length() == 0) {
                    linkText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", linkText);
                this.startActivity(sendIntent);
                handled = true;
                break;
            // The shuffle items change the mode without a toast and leave handled false, so the
            // superclass also receives them.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop goes through the service's stop action; the item counts as handled even when no
            // service is bound.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the media type passed by setAsMediaType: 1 and 2 become ringtone
        // types 1 and 2 and 3 becomes type 4, the same mapping as in setAsMediaType. A denial or
        // empty result does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneType(this.pendingTrackPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneType(this.pendingTrackPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneType(this.pendingTrackPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, including codes handed to the
        // superclass.
        this.pendingMediaType = -1;
        this.pendingTrackPosition = -1;
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            String event = buildAnalyticsEvent();
            String label = this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio71279");
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry carries the action as group id and the row position as item id, which is how
        // onContextItemSelected decodes it. This method adds groups 6, 1, 2, 3 and 4, and only for
        // a valid index.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; without one a generic
                // header is used.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; hasTelephony counts a missing
            // TelephonyManager as present.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 cannot be a row position from this menu, so the item goes to the
        // superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent playIntent;
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need the write-settings permission on Android M and later;
                // without it the system screen is opened and the request resumes in
                // onActivityResult. With it, setAsMediaType goes on to the storage permission.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.setAsMediaType(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.setAsMediaType(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.setAsMediaType(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Share builds its text from the row's item; an empty text falls back to
                // listening_to with the app name, and a missing playlist or item shows an error
                // toast instead.
                case 4:
                    if (this.shareAllowed) {
                        AudioItem track;
                        Intent shareIntent;
                        if (this.playlist != null) {
                            track = this.playlist.getItem(position);
                            if (track != null) {
                                String title = this.buildListeningText(track);
                                String linkText = title;
                                if (title.length() == 0) {
                                    linkText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", linkText);
                            } else {
                                shareIntent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            shareIntent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            // Remembering the item and showing dialog 3 starts the lookup, because
                            // onPrepareDialog(3) reads pendingTrackItem.
                            this.pendingTrackItem = track;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download-then-play for a downloadable, non-live track: a PLAY intent for this
                // row is wrapped in a PendingIntent and handed to the cache service as the
                // autoplay action, together with a PendingIntent that reloads this playlist file.
                case 11:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String trackTitle = track.title;
                            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", (Uri) null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71279_PlaylistManager.getPrefsName());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Radio71279_PlaylistManager.createLoadIntent(this, "Radio71279_playlist.json");
                            // Each PendingIntent gets a fresh request code from RequestCodes.next.
                            // With flags 0 an existing matching PendingIntent is returned with its
                            // old extras, so a new code keeps an earlier track index from being
                            // reused.
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent onDownloaded = PendingIntent.getService(this, requestCode, intent, 0);
                            if (onDownloaded != null) {
                                // A connected cache service takes the download directly; otherwise
                                // AudioCacheService is started with the uri, autoplay flag and
                                // PendingIntent as extras.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(track.uri, false, true, onDownloaded);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", onDownloaded);
                                    this.startService(downloadIntent);
                                }

                                String event = buildAnalyticsEvent();
                                String label = this.getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio71279");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: the same track checks as above, with autoplay off.
                case 12:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            Intent downloadIntent;
                            if (this.audioCacheService == null) {
                                downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            } else {
                                this.audioCacheService.downloadFile(track.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the connected cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            this.audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Both groups play the row exactly as a tap on it does.
                case 14:
                case 15:
                    this.playTrack(position);
                    String event = buildAnalyticsEvent();
                    String label = this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71279");
                    break;
                // Pause and stop act only when the row is the service's current track within this
                // same playlist; for any other row nothing is sent.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        playIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(playIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        playIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(playIntent);
                    }
                    break;
                // Resets the row's stored progress to 0, stopping playback first when the row is
                // the service's current track. Without the cache service only that stop happens;
                // the rows are redrawn whenever something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        String page;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                page = this.playlist.getUri(position);
                                this.audioCacheService.setProgress(page, 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            page = this.playlist.getUri(position);
                            this.audioCacheService.setProgress(page, 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, through the connected service or by starting
                // AudioCacheService with a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            if (this.audioCacheService == null) {
                                playIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                                this.startService(playIntent);
                            } else {
                                this.audioCacheService.deleteFile(track.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group consumes the event, even when its guards skipped the action.
            return true;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields on every show; a section whose text is
        // null or empty hides its heading, line and text together.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // showTrackInfo always sets artist, album and year to empty strings, so these
                // three sections stay hidden after any lookup made by this class.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a post because the ScrollView has not
                        // been laid out with the new text yet when this runs.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio71279.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Dialog 3 starts a lookup each time it is shown, chosen by track kind: live streams
            // query their Shoutcast status, assets are read through a file descriptor, and other
            // tracks go through StreamInfoTask. Every result is passed to showTrackInfo.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose last lookup came back empty is not queried again. Its
                    // info shows empty until a different uri fails.
                    if (this.isNewBadTrackInfo(item.uri)) {
                        this.pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(StreamInfo streamInfo) {
                                // remember streams whose status page could not be read
                                if (streamInfo == StreamInfo.empty()) {
                                    Radio71279.this.lastBadTrackInfoHtml = item.uri;
                                }

                                Radio71279.this.showTrackInfo(item, streamInfo);
                            }
                        };
                        // The task is stored before execute so cancelling dialog 3 can stop it.
                        ShoutcastInfoTask liveTask = new ShoutcastInfoTask(listener);
                        this.trackInfoTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(StreamInfo streamInfo) {
                            Radio71279.this.showTrackInfo(item, streamInfo);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        this.trackInfoTask = assetTask;

                        try {
                            // The asset path joins the playlist folder and the item uri, or uses
                            // the uri alone when there is no folder; e.g. folder radio and uri
                            // a.mp3 open radio/a.mp3.
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws for a missing asset and for one stored compressed; the
                            // catch then shows the dialog without stream info.
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            // The fallback result is delivered through the handler like lookup
                            // results, not from inside onPrepareDialog.
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio71279.this.showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item, the progress dialog is replaced by dialog 2 showing whatever
                // the trackInfo fields hold; the switch is posted so it happens after the current
                // showDialog call returns, and an error event is logged.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio71279.this.removeDialog(3);
                            Radio71279.this.showingTrackInfo = true;
                            Radio71279.this.showDialog(2);
                        }
                    });
                }

                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView because managed dialogs call onCreateDialog
                // once per id and only onPrepareDialog on later shows.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing either way clears showingTrackInfo, so onSaveInstanceState stops
                        // recording the dialog as open.
                        Radio71279.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio71279.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog so the
                // next showDialog(3) builds a new one; with no task running, cancel only dismisses
                // it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio71279.this.trackInfoTask != null) {
                            Radio71279.this.trackInfoTask.cancel(true);
                            Radio71279.this.trackInfoTask = null;
                            Radio71279.this.pendingTrackItem = null;
                            Radio71279.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Code 50 returns from the write-settings screen opened by
                // requestWriteSettingsPermission. If the permission is now granted and a request
                // is pending, setAsMediaType continues it; otherwise the pending request is
                // dropped. The superclass sees every result afterwards.
                if (this.canWriteSettings()) {
                    if (this.pendingMediaType != -1 && this.pendingTrackPosition != -1) {
                        this.setAsMediaType(this.pendingMediaType, this.pendingTrackPosition);
                    }
                } else {
                    this.pendingMediaType = -1;
                    this.pendingTrackPosition = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                Intent intent;
                // Play hands the activity's playlist to the service first, then starts the play
                // action at the playlist's current index, or at 0 without a playlist; nothing
                // happens while no service is bound.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    if (this.playlist != null) {
                        int track = this.playlist.getCurrentIndex();
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", track);
                    } else {
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", 0);
                    }

                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    String event = buildAnalyticsEvent();
                    String label = this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71279");
                }
            } else {
                Intent intent;
                if (viewId == R.id.pause) {
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else if (viewId == R.id.stop) {
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else {
                    // Previous and next go to the service only when it holds this playlist;
                    // otherwise the playlist's own index moves and the rows are redrawn without
                    // starting playback.
                    if (viewId == R.id.prev) {
                        if (this.isCurrentPlaylistPlaying()) {
                            intent = new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass());
                            this.startService(intent);
                        } else if (this.playlist != null) {
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }

                    if (viewId == R.id.next) {
                        if (this.isCurrentPlaylistPlaying()) {
                            intent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
                            this.startService(intent);
                        } else if (this.playlist != null) {
                            this.playlist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }

                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode and
                    // confirms with a toast.
                    if (viewId == R.id.indicator_shuffle) {
                        if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        } else {
                            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                        }
                        return;
                    }

                    if (viewId == R.id.indicator_repeat) {
                        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; no playlist or
                        // a null mode counts as OFF, so the next press selects ONE_TRACK.
                        Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                        switch (repeatMode) {
                            case OFF:
                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                return;
                            case ONE_TRACK:
                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                return;
                            case ALL_TRACKS:
                                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                return;
                            default:
                                break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Always returns radio_event.
     */
    private static String buildAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    private void refreshPlaylist() {
        // Asks the manager to expand the playlist from the four resource arrays and save it to
        // Radio71279_playlist.json afterwards. The builder carries only name, source, modes and
        // owner and is stored through setLastPlaylist before the service starts; PLAYLIST_EXPANDED
        // then delivers the result and stops the spinner started here.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio71279_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71279/radio_playlist_27";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio71279_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71279_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71279_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71279_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71279_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71279_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    private void setupPlaylistAdapter() {
        if (this.recyclerView != null) {
            // The adapter is created once, with this activity as click and context-menu listener;
            // later playlists are swapped into it.
            if (this.recyclerView.getAdapter() == null) {
                TrackListAdapter adapter = new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio71279);
                this.recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Scrolls back to the saved row after each playlist change.
            this.restoreListPosition();
            // Autoplay needs both playlist and service; without the service the markers stay set
            // and onServiceConnected plays instead. A track starts only when the service is
            // stopped, or paused on another playlist; a service paused on this same playlist is
            // left alone, but the request is still consumed.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayPending) {
                        return;
                    }

                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }

        }
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity class; with no saved value the list scrolls
        // to the top.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example when one tall row fills the screen,
            // and 0 is stored instead.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously on the calling thread before returning.
                    editor.commit();
                }
            }
        }

    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist that isSameAs this one, whether it is
        // playing, paused or stopped; false without service or playlist.
        boolean result = false;
        if (this.audioService != null && this.playlist != null) {
            Playlist p = this.audioService.getPlaylist();
            result = this.playlist.isSameAs(p);
        }

        return result;
    }

    private void setAsMediaType(int mediaType, int position) {
        // The request is recorded before the permission check so the rationale dialog and
        // onRequestPermissionsResult can finish it. With storage permission granted it runs now,
        // mapping media type 3 to ringtone type 4, and is cleared; otherwise a rationale dialog or
        // the system prompt follows, with the media type as request code.
        this.pendingMediaType = mediaType;
        this.pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (mediaType) {
                case 1:
                    this.setAsRingtoneType(position, 1);
                    break;
                case 2:
                    this.setAsRingtoneType(position, 2);
                    break;
                case 3:
                    this.setAsRingtoneType(position, 4);
            }

            this.pendingMediaType = -1;
            this.pendingTrackPosition = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String message = this.getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int selection) {
                    switch (selection) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Radio71279.this.pendingMediaType = -1;
                            Radio71279.this.pendingTrackPosition = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK asks for the permission, reusing the still-held media type as
                            // request code.
                            ActivityCompat.requestPermissions(Radio71279.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio71279.this.pendingMediaType);
                            break;
                        default:
                            Radio71279.this.pendingMediaType = -1;
                            Radio71279.this.pendingTrackPosition = -1;
                    }

                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Radio71279.this.pendingMediaType = -1;
                    Radio71279.this.pendingTrackPosition = -1;
                }
            };
            this.showChoiceDialog(message, clickListener, cancelListener);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, mediaType);
        }

    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the activity's playlist and the REPEAT_MODE preference; a
        // toast appears only for a non-empty message, and the menu items pass null.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Both the activity's playlist and the service's playlist are updated, since they can be
        // different objects; the mode is stored under PLAYLIST_MODE, where getPlaylistMode reads
        // it back.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist p = null;
        if (this.audioService != null) {
            p = this.audioService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by BUTTON_POSITIVE and
        // BUTTON_NEGATIVE; back or an outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * With title "Song", artist "A" and year "1999" the text is "Song (A, 1999)"; with only album
     * "B" it is "Song (B)". A url, when present, follows after a space. Without a title the uri
     * alone is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            String description;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }

                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }

                    description = description + ")";
                    text = description;
                } else {
                    text = title;
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    String url = item.uri;
                    text = text + url;
                }
            } else {
                // With no title the uri is used even for a local item; a null or empty uri leaves
                // the text empty.
                description = item.uri;
                if (description != null && description.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // An empty text is returned as-is, which callers test to choose their own fallback.
        return text.length() == 0 ? "" : this.getString(R.string.listening_to, new Object[]{text});
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Task and pending item are cleared at once so state saving no longer records a lookup;
        // the dialog switch itself runs in a handler post on the main thread.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio71279.this.removeDialog(3);
                    String shoutcast;
                    // A non-empty StreamInfo puts the current song under the item title after a
                    // blank line, e.g. Station and Tune give Station, an empty line, then Tune;
                    // the status block lists online or offline by a non-zero status, then
                    // listeners, peak, max and bitrate, one per line.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        Radio71279.this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + line + line + streamInfo.getSongTitle() : item.title;
                        shoutcast = Radio71279.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = shoutcast + line + Radio71279.this.getString(R.string.metadata_current_listeners, new Object[]{streamInfo.currentListeners, streamInfo.uniqueListeners}) + line + Radio71279.this.getString(R.string.metadata_peak_listeners, new Object[]{streamInfo.peakListeners}) + line + Radio71279.this.getString(R.string.metadata_max_listeners, new Object[]{streamInfo.maxListeners}) + line + Radio71279.this.getString(R.string.metadata_bitrate, new Object[]{streamInfo.bitrate});
                    } else {
                        Radio71279.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Radio71279.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked and the description comes from the
                    // item; the scroll restarts at the top.
                    Radio71279.this.trackInfoArtist = "";
                    Radio71279.this.trackInfoAlbum = "";
                    Radio71279.this.trackInfoYear = "";
                    Radio71279.this.trackInfoDescription = item.description;
                    Radio71279.this.trackInfoScrollY = 0;
                    Radio71279.this.showingTrackInfo = true;
                    Radio71279.this.showDialog(2);
                    // The label depends on whether item.uri still differs from
                    // lastBadTrackInfoHtml here; a live lookup that just came back empty has
                    // already stored that uri, so it is labelled Invalid 7.html.
                    Analytics.trackEvent("Radio", "Show Track Info", Radio71279.this.isNewBadTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }

    }

    private boolean isNewBadTrackInfo(String url) {
        // True when url is non-null and differs from the recorded failing uri; with nothing
        // recorded, any non-null url qualifies.
        return url != null && !url.equals(this.lastBadTrackInfoHtml);
    }

    private boolean cachedFileExists(String cacheFile) {
        // Needs the connected cache service and a non-empty name; the name is resolved through
        // getFilePath before the file is checked.
        return this.audioCacheService != null && cacheFile != null && cacheFile.length() > 0 && new File(this.audioCacheService.getFilePath(cacheFile)).exists();
    }

    // Moves the current track of the service's playlist over to the newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's playlist matches the one this activity held, only the
                // playback state is copied below. Otherwise it must at least be the same as the
                // new playlist, or the service is left untouched. Then the new playlist gets the
                // service's current index if that still points at the service's current item, else
                // the index found by item and then by uri; an index invalid in the new playlist is
                // not set.
                if (!serviceList.matches(this.playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }

                    int newIndex = serviceList.getCurrentIndex();
                    // For example, if the service list reports index -1 while an item plays, the
                    // item is looked up in the new list, say at 6, and 6 becomes current.
                    if (newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex), this.audioService.getCurrentItem())) {
                        AudioItem matchingItem = this.audioService.getCurrentItem();
                        if (matchingItem != null) {
                            newIndex = newPlaylist.indexOf(matchingItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(matchingItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The state is copied only when the service had a playlist; the hand-over below
                // happens either way unless the early return was taken.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private boolean canWriteSettings() {
        // Before Android M there is no WRITE_SETTINGS runtime check, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettingsPermission(int mediaType, int position) {
        // Records the request, then explains it in a dialog; OK opens the system write-settings
        // screen for this package with request code 50, handled in onActivityResult, while cancel,
        // back or any other button drops the request.
        this.pendingMediaType = mediaType;
        this.pendingTrackPosition = position;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int selection) {
                switch (selection) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio71279.this.pendingMediaType = -1;
                        Radio71279.this.pendingTrackPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        Radio71279.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio71279.this.pendingMediaType = -1;
                        Radio71279.this.pendingTrackPosition = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio71279.this.pendingMediaType = -1;
                Radio71279.this.pendingTrackPosition = -1;
            }
        };
        this.showChoiceDialog(message, clickListener, cancelListener);
    }

    private SharedPreferences getPrefs() {
        // Preference file with a fixed name, so any code opening the same name shares REPEAT_MODE
        // and PLAYLIST_MODE.
        return this.getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved preference wins; without it the mode comes from the playlist, then the
        // service, then SEQUENTIAL. A saved string that is not a ShuffleMode name makes valueOf
        // throw IllegalArgumentException.
        String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void startRefreshSpinner() {
        // With the refresh item present its action view is expanded and the request cleared;
        // without it the request is kept in refreshSpinning for onCreateOptionsMenu to replay.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }

    }

    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        // The request is cleared even without an item, so a pending replay is cancelled too.
        this.refreshSpinning = false;
    }

    private void resumeTimeDisplay() {
        // Ends the paused blink and leaves the time visible; used on Preparing, Playing and
        // Stopped.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void pauseTimeDisplay() {
        // Starts the blink; called when the service is paused on this playlist.
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void resetSeekBar() {
        // Looks the bar up again when onStop has cleared it, then zeroes bar and time text
        // together.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    private void updateNowPlayingUi() {
        // Acts only when the service holds this playlist. The title is rewritten only while the
        // title view reference is null, which holds on a first start, after onStop and after
        // playTrack; otherwise broadcasts keep it current.
        if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    String title = this.audioService.getNowPlayingText();
                    this.setTrackTitle(title);
                }

                int position = this.audioService.getPosition();
                String current;
                if (position != -1) {
                    current = TimeFormatter.format(position);
                    this.setCurrentTimeText(current);
                } else {
                    current = "0:00";
                    this.setCurrentTimeText(current);
                }

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing before posting keeps a single polling chain even when this runs
                    // repeatedly.
                    this.currentTimeView.removeCallbacks(this.progressRunnable);
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            boolean isPlaying = this.audioService.isPlaying();
            this.updatePlayPauseButtons(isPlaying);
        }

    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A service playing another playlist counts as not playing, so the play button shows; when
        // both buttons exist exactly one is visible.
        isPlaying = isPlaying && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }

    }

    private void setTrackTitle(String text) {
        // statusText is recorded even if the view is missing, so the text is still saved and shown
        // after recreation.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void playTrack(int position) {
        if (this.playlist != null) {
            // The index is set on the playlist even when playback does not start. Playback needs
            // the adapter to yield an item for the position and a bound service, which then gets
            // this playlist and a play intent for that index.
            this.playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropping the title view makes the next updateNowPlayingUi write the new track's
            // title.
            this.trackTitleView = null;
            // Without a connection the same intent is used to bind; onServiceConnected then
            // refreshes the UI, so the update here is skipped.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updateNowPlayingUi();
        }

    }

    private void setAsRingtoneType(final int position, final int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index with an item, not a
        // live stream, and telephony for type 1; each failure shows its own toast. Otherwise
        // SetRingtoneService gets the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = this.getRingtoneTypeName(ringtoneType);
                        String message = this.getString(R.string.unable_to_set_live_stream, new Object[]{typeName});
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = this.getRingtoneTypeName(ringtoneType);
            String message = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{typeName});
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    private String getRingtoneTypeName(int ringtoneType) {
        int displayNameResId;
        // Types 1, 2 and 4 are the ones setAsRingtoneType receives from this class; any other
        // value throws IllegalArgumentException.
        switch (ringtoneType) {
            case 1:
                displayNameResId = R.string.ringtone;
                break;
            case 2:
                displayNameResId = R.string.notification_sound;
                break;
            case 4:
                displayNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return this.getString(displayNameResId);
    }

    private boolean hasTelephony() {
        boolean telephonyAvailable = false;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means
        // absent.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            telephonyAvailable = true;
        }

        return telephonyAvailable;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // mounted is the value of Environment.MEDIA_MOUNTED, so read-only or removed storage fails
        // the check.
        return "mounted".equals(state);
    }

    private void requestPlaylistLoad(long maxAgeMillis) {
        // playlistManagerReceiver handles the answer: PLAYLIST_LOADED adopts the loaded playlist
        // and PLAYLIST_NOT_LOADED starts an expansion from the resource arrays.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.action.LOAD", null, this, Radio71279_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71279_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static setLastPlaylist, stored before
        // the service is started; onStop and the PLAYLIST_LOADED handler call this.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.action.SAVE", null, this, Radio71279_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71279_playlist.json");
        Radio71279_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    private void applyToolbarTheme(int textColor) {
        // -1 asks for the theme's primary colour; if the toolbar theme attribute resolves to 0,
        // tintColor keeps its previous value. Any other value is used as given.
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.tintColor = textColor;
            }
        } else {
            this.tintColor = textColor;
        }

        // The blend starts as the tint and becomes the theme's secondary colour when the toolbar
        // theme resolves.
        this.tintColorBlend = this.tintColor;
        int mainTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (mainTheme != 0) {
            this.tintColorBlend = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, mainTheme), this.tintColor);
        }

        // The tint goes to play, pause, stop, the title and the elapsed time; each view is looked
        // up afresh on every call.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.tintColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.tintColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Background pass that reconciles the cache service's record for every track with the files on
     * storage and with the current playback, returning whether any record changed; onPostExecute
     * then redraws the list. It reads everything through activity, which must be assigned before
     * execute, and stops early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio71279 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean updated = false;
            // Needs a playlist and the cache service; otherwise nothing is checked and false is
            // returned.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cacheUsable = NetworkState.isStorageReadable();
                boolean connected = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            // A record flagged downloaded whose file is missing, or whose storage
                            // is unreadable, loses the flag. A record in state DOWNLOADED without
                            // the flag gains it when the file exists and drops to NONE when it
                            // does not.
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheUsable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // While connected, queued downloadable non-live tracks start
                                // downloading; a record showing PLAYING or STREAMING that is not
                                // the service's current track becomes STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when stopped it is left
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(uri, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int size = this.activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheUsable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for an uncancelled pass that changed something.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the manager's answers to the load, expand and save requests sent by this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when a service exists and holds
                // either no playlist or one the same as the activity's current one. For example a
                // service with no playlist gives true, and one holding a different playlist gives
                // false.
                boolean updateService = !(Radio71279.this.audioService == null || Radio71279.this.audioService.getPlaylist() != null && !Radio71279.this.audioService.getPlaylist().isSameAs(Radio71279.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio71279.this.getPlaylistMode();
                Playlist playlist = Radio71279_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    // The loaded playlist replaces the activity's with repeat reset to OFF and the
                    // saved shuffle mode, is synced into the service, shown, and saved again.
                    Radio71279.this.playlist = playlist;
                    Radio71279.this.playlist.repeatMode = repeatMode;
                    Radio71279.this.playlist.shuffleMode = shuffleMode;
                    Radio71279.this.syncServicePlaylist(Radio71279.this.playlist);
                    Radio71279.this.setupPlaylistAdapter();
                    Radio71279.this.savePlaylist();
                    if (updateService) {
                        Radio71279.this.audioService.setPlaylist(Radio71279.this.playlist);
                        Radio71279.this.audioService.playerType = 3;
                    }

                    Radio71279.this.updateNowPlayingUi();
                    // A service paused on this playlist starts the blinking time display.
                    if (Radio71279.this.audioService != null && Radio71279.this.isCurrentPlaylistPlaying() && Radio71279.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio71279.this.pauseTimeDisplay();
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so the playlist is expanded from the resource arrays
                // instead.
                Radio71279.this.refreshPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without the save and UI refresh; the spinner is
                // stopped even when no playlist is available.
                boolean updateService = !(Radio71279.this.audioService == null || Radio71279.this.audioService.getPlaylist() != null && !Radio71279.this.audioService.getPlaylist().isSameAs(Radio71279.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio71279.this.getPlaylistMode();
                Playlist playlist = Radio71279_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Radio71279.this.playlist = playlist;
                    Radio71279.this.playlist.repeatMode = repeatMode;
                    Radio71279.this.playlist.shuffleMode = shuffleMode;
                    Radio71279.this.syncServicePlaylist(Radio71279.this.playlist);
                    Radio71279.this.setupPlaylistAdapter();
                    if (updateService) {
                        Radio71279.this.audioService.setPlaylist(Radio71279.this.playlist);
                        Radio71279.this.audioService.playerType = 3;
                    }
                }

                Radio71279.this.stopRefreshSpinner();
            } else {
                String errString;
                // PLAYLIST_SAVED is ignored; an ERROR whose status is ERROR_EXPANDING stops the
                // spinner and other statuses are ignored. A status string that is not a
                // PlaylistStatus name makes valueOf throw.
                if (!"com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.broadcast.ERROR".equals(action) && (errString = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS")) != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio71279.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into updates of title, time, seek bar, buttons and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist.
            if (Radio71279.this.isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; a null or unknown value
                    // makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stateText)) {
                        // Preparing shows the new title, the pause button and a steady zero time
                        // before any position arrives.
                        case Preparing:
                            if (Radio71279.this.audioService != null) {
                                Radio71279.this.setTrackTitle(Radio71279.this.audioService.getNowPlayingText());
                            }

                            Radio71279.this.updatePlayPauseButtons(true);
                            Radio71279.this.resumeTimeDisplay();
                            if (Radio71279.this.seekBar != null) {
                                Radio71279.this.seekBar.setProgress(0);
                            }

                            Radio71279.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped zeroes bar and time and shows play; the title is blanked unless
                        // it already reads no_track.
                        case Stopped:
                            Radio71279.this.resetSeekBar();
                            Radio71279.this.updatePlayPauseButtons(false);
                            Radio71279.this.resumeTimeDisplay();
                            if (Radio71279.this.statusText != null && !Radio71279.this.statusText.equals(Radio71279.this.getString(R.string.no_track))) {
                                Radio71279.this.setTrackTitle("");
                            }
                            break;
                        // Playing runs the full refresh, which also restarts position polling.
                        case Playing:
                            Radio71279.this.updateNowPlayingUi();
                            Radio71279.this.updatePlayPauseButtons(true);
                            Radio71279.this.resumeTimeDisplay();
                            break;
                        // Paused shows play and starts the blinking time display.
                        case Paused:
                            Radio71279.this.updatePlayPauseButtons(false);
                            Radio71279.this.pauseTimeDisplay();
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so their contents reflect the new
                    // state.
                    RecyclerView.Adapter adapter = Radio71279.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio71279.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                        Radio71279.this.seekBar.setProgress(position);
                        String current = TimeFormatter.format(position);
                        Radio71279.this.setCurrentTimeText(current);
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                        String current = TimeFormatter.format(position);
                        Radio71279.this.setCurrentTimeText(current);
                    }
                } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A missing or empty text shows no_track; a non-empty one is blanked while the
                    // service is stopped and the title does not read no_track.
                    String title = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                    if (title != null && title.length() != 0) {
                        if (Radio71279.this.audioService != null && Radio71279.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio71279.this.statusText != null && !Radio71279.this.statusText.equals(Radio71279.this.getString(R.string.no_track))) {
                            title = "";
                        }
                    } else {
                        title = Radio71279.this.getString(R.string.no_track);
                    }

                    Radio71279.this.setTrackTitle(title);
                } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
                    ;
                } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a null message is ignored.
                    String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Radio71279.this.setTrackTitle(message);
                    }
                }

            }
        }
    }
}
