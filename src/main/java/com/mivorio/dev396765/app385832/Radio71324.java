/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is either built at once from four resource arrays or,
 * when those arrays mark it as expandable, loaded, expanded and saved by the
 * Radio71324_PlaylistManager service. That service hands the result back through the static
 * getCurrentPlaylist and a local broadcast caught by PlaylistManagerReceiver. The binding to
 * AudioService and the three local receivers are set up in onStart and torn down in onStop, and
 * every service call is guarded by a null check on audioService. A long press opens a context menu
 * for sharing, track info, and setting a track as ringtone, notification or alarm sound; those
 * last three pass through a write-settings step and then a storage-permission step, with the
 * request kept in pendingSoundType and pendingTrackIndex.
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
import android.graphics.Color;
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
 * The activity is the click listener for its own control buttons and for the adapter's row click
 * and context-menu callbacks, so TrackListAdapter is built with this passed in its listener slots.
 */
public class Radio71324 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
    int themeId = -1;

    private static boolean firstLaunch = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Sound type of a set-as-sound request waiting for a permission: 1 ringtone, 2 notification, 3
     * alarm, or -1 for none. The same value is used as the runtime permission request code, and it
     * is reset to -1 once used or refused.
     */
    private int pendingSoundType = -1;

    /**
     * Playlist index of the track waiting to be set as a sound, paired with pendingSoundType; -1
     * means no request is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A running cache-state sync task; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one shown before.
     */
    private Toast toast = null;

    /**
     * Background color taken from the toolbar swatch; it is only updated when the swatch is not
     * white, and it is also painted onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * Starting value only; applyToolbarColor overwrites it from onCreate and from
     * onToolbarSwatchReady, and it tints the control icons and the title and time texts.
     */
    private int primaryColor = -536870913;

    /**
     * Set to primaryColor in applyToolbarColor and then to the theme's secondary color when the
     * toolbar theme attribute resolves.
     */
    private int accentColor = -536870913;

    /**
     * Obtained in onCreate, which runs before onStart registers the receivers and before onStop
     * unregisters them through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Null means not registered: onStart creates and registers it only when null, and onStop
     * unregisters and nulls it, so registration and unregistration stay paired across restarts.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onServiceConnected from the binder and dropped in onDestroy; onStop does not clear
     * it, so after a restart it can still point at the earlier instance until the new connection
     * arrives.
     */
    private AudioService audioService;

    /**
     * True once onServiceConnected has run; onServiceDisconnected and onStop reset it.
     */
    private boolean serviceBound = false;

    /**
     * True from the moment bindService is called until onStop; together with serviceBound it keeps
     * onStart from binding twice and lets onStop unbind even when the connection never arrived.
     */
    private boolean bindRequested = false;

    /**
     * Set by cacheConnection when the cache service connects; every use checks it for null and
     * falls back to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    /**
     * These three flags gate the ringtone, notification and alarm entries of the track context
     * menu and their handlers; with false no such entry is added.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    /**
     * Gates the share entry of the track context menu and its handler.
     */
    private boolean shareEnabled = true;

    /**
     * When true the share item of the options menu is shown as an always-visible action with its
     * icon; otherwise it is removed from the menu.
     */
    private boolean showShareIcon = true;

    /**
     * Last text written to the track title view. It is saved in the instance state and compared
     * with the no_track string to decide whether a stale message should be cleared.
     */
    private String statusText;

    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog; 0 for freshly loaded info, or the saved offset
     * after the activity is recreated.
     */
    int trackInfoScrollY;

    /**
     * These texts feed the track info dialog; an empty or null value hides the matching heading,
     * line and text, except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose track info is being fetched. A non-null value at save time is stored in the
     * bundle, and in onCreate it forces the playlist to be loaded with a zero max age.
     */
    AudioItem trackInfoItem;

    /**
     * Task fetching track info right now; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * Uri of the last live stream whose info could not be loaded, used by isNewHtml to avoid
     * repeating the request and the error toast. It is volatile so a write made by one thread is
     * seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * decides between loading and building in onCreate and drives the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * When set, refreshPlaylistView or onServiceConnected plays track 0 once the service and the
     * playlist are both ready, then clears it; onCreate starts it at false.
     */
    private boolean autoStartPending;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, present only while needRefresh is true; null otherwise, which the
     * spinner methods check before touching it.
     */
    private MenuItem refreshItem;

    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps its refresh action; saved and restored with the instance
     * state.
     */
    private boolean needRefresh;

    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * it survives recreation through the bundle.
     */
    boolean showingTrackInfo;

    /**
     * The playlist being managed
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask infoTask;

    private TextView trackTitleView;

    private TextView currentTimeView;

    private SeekBar seekBar;

    /**
     * Visibility to apply on the next blink tick; the blink timer flips it after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; task
     * callbacks use it to change dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Display rotation recorded in onCreate, -1 until a display is available.
     */
    private int lastRotation = -1;

    /**
     * Track index to start playing automatically, taken from the "AutoPlayTrack" extra on a fresh
     * start only; -1 means none, and it is reset to -1 after one use.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class must have set the content view by now, since recyclerView below is used
        // without a null check.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71324_activity_title);

        // The stub is swapped for the radio_controls layout; with the inflated id set to NO_ID the
        // inflated root keeps the id it has in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up once and cached; the same null-then-find pattern in
        // updatePlayPauseButtons finds it again if it was still missing here.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so the RecyclerView can skip a full
        // relayout when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks themeId as not yet resolved.
        if (themeId == -1)
            themeId = AppUtils.getThemeId(this);

        // Set when a track info fetch was under way at save time; it forces a zero max age for the
        // playlist load below.
        boolean restoreTrackInfo = false;

        // Keys read here mirror those written in onSaveInstanceState; a key must be renamed in
        // both places or the value is lost on rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoreTrackInfo = trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the saved title back in the title view right away so it does not go blank until
            // the service reports again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is honoured only on a fresh start; a recreated activity gets -1
            // so a rotation does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // The notification flag is read but not stored.
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // When the manager is idle, this activity decides how to get its playlist; when it is
        // busy, the playlist will arrive later through PlaylistManagerReceiver.
        if (!Radio71324_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist manager not busy, see if the playlist has to be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71324_track_types,
                    R.array.Radio71324_track_files);
            if (playlistExpandable) {
                // Trigger loading of the saved playlist
                needRefresh = true;
                // DAY_IN_MILLIS is 86,400,000. If the track info dialog is open or was being
                // fetched, 0 is sent instead, so a reload is asked for regardless of the saved
                // file's age.
                final long OneDayInMilliseconds = DateUtils.DAY_IN_MILLIS;
                final long maxAgeMilliseconds =
                        showingTrackInfo || restoreTrackInfo ? 0 : OneDayInMilliseconds;
                loadPlaylistIfStale(maxAgeMilliseconds);
            } else {
                // The non-expandable playlist is built at once from the title, file, description
                // and type arrays, with the same id that refreshPlaylist gives the expanded one,
                // so isSameAs can match either against the service's playlist. Repeat mode starts
                // OFF and shuffle comes from getShuffleMode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio71324/radio_playlist_68";
                builder = builder.fromResources(this, R.array.Radio71324_track_files, R.array.Radio71324_track_titles,
                        R.array.Radio71324_track_descriptions, R.array.Radio71324_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Playlist manager is busy with the playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio71324_track_types, R.array.Radio71324_track_files);
                needRefresh = playlistExpandable;
            }
            // startRefreshSpinner only records the request when the menu is not built yet, and
            // onCreateOptionsMenu starts the spinner later.
            if (Radio71324_PlaylistManager.isExpanding(this)) {
                // Start progress spinner while the manager is expanding the playlist
                startRefreshSpinner();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get the bottom ad control and cause an ad to load
        LinearLayout rr = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // Loads an ad into the content ad layout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, rr);

        // Remember the device rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getDefaultDisplay can return null, in which case lastRotation stays -1.
        if (display != null)
            lastRotation = display.getRotation();

        // Passing white asks applyToolbarColor to take the primary color from the toolbar theme
        // instead of using white.
        applyToolbarColor(Color.WHITE);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type preference is read on every start, so a change made in another screen
        // applies when returning.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is requested only when neither bound nor already requested; onStop resets both
        // flags so the next onStart binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this,
                    AudioService.class);
            // Player type 3 is the value this activity uses in every play intent and assigns to
            // audioService.playerType.
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter covers the five service broadcasts AudioServiceReceiver handles; an action
        // missing here never reaches that receiver.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        // The filter covers the five playlist manager results handled by PlaylistManagerReceiver,
        // including the error broadcast that stops the spinner.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71324.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71324.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71324.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // On a first start audioService is still null, so nothing happens until
        // onServiceConnected; after a restart the old reference refreshes the controls at once.
        updateNowPlaying();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Keeps the list position in this activity's preferences so restoreScrollPosition can
        // return to it after the playlist is rebuilt.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist is reloaded on return: EXPANDED asks the manager to expand
        // it again, SAVED reloads the file when it is more than a day old, and any other status
        // leaves it as is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71324_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its own icon; when sharing is off the
        // item is removed so it cannot be chosen.
        if (showShareIcon) {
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

        // The refresh item exists only while needRefresh is true; a spinner asked for before the
        // menu was built is started now that the item is known.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class overload that also takes the inflater, passing true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Take appropriate action when a menu item is clicked
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;

        // Cases that leave handled false, such as the shuffle modes and the repeat modes without a
        // playlist, fall through to the base class's onOptionsItemSelected.
        switch (item.getItemId()) {

            // No lookup is made for the current track; this always shows the no_current_track
            // toast.
            case R.id.goto_current_track:
                Toast.makeText(Radio71324.this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is replaced, so
                // restoreScrollPosition can go back to it when the expanded playlist arrives.
                saveScrollPosition();
                // Refresh the list of tracks
                refreshPlaylist();
                // Log event
                Radio71324.buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71324");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Sends the service its own stop action, so the same stop path runs as from its
            // controls.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share: {
                // Share text is chosen in order: the service's now-playing text, plus the stream
                // uri when the item is remote; else the text of this playlist's current item; else
                // "listening to" with the app name.
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title. Example: title "Song" on
                    // a remote item gives the listening_to text for "Song", a space, then the uri.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = this.getNowPlayingText(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }
        // Returns true when a case handled the item; otherwise the base class gets a chance to
        // handle it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        // A null view is ignored so the id lookups below cannot fail.
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            // The service is given this activity's playlist before each play, and the intent names
            // the playlist's current index, or 0 when there is no playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(intent);
                Radio71324.buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71324");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null,
                        this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // If the service is playing this playlist, it moves to the previous track itself;
            // otherwise only the playlist's own position moves and the rows are redrawn to show
            // it, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null,
                        this, this.audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Same split as for previous: the service advances when it plays this playlist,
            // otherwise only the playlist position moves, using MANUAL advance.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null,
                        this, this.audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on the stored or current mode, and the
            // toast states the new one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the cycle
            // starts from OFF.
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

    /**
     * Asks the playlist manager to expand the playlist from resources.
     */
    private void refreshPlaylist()
    {
        // The application context is used so the manager's work is not tied to this activity
        // instance.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71324.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio71324_PlaylistManager.class);

        // This builder gets no tracks, only the id and modes; the manager fills it from the
        // resource ids sent in the extras below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio71324/radio_playlist_68";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        // Hand the playlist to the playlist manager as the one being expanded
        Radio71324_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71324_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71324_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71324_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71324_track_types);
        // The same file name is used for loading, saving and expanding, so all three refer to one
        // stored playlist.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71324_playlist.json");
        // Asks the manager to store the result right after expanding, so the next load within a
        // day can use the file.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        // The spinner is stopped again by a PLAYLIST_EXPANDED broadcast or by an ERROR broadcast
        // with status ERROR_EXPANDING.
        startRefreshSpinner();
    }

    /**
     * Refreshes the list view UI from its playlist
     */
    private void refreshPlaylistView()
    {
        // Called before onCreate has set up the list would return here.
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls point it at the new playlist instead of
        // replacing it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio71324));
        } else {
            // Point the existing adapter at the new playlist
            TrackListAdapter mAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (mAdapter != null)
                mAdapter.setPlaylist(playlist);
        }
        // Scrolls back to the index saved by saveScrollPosition, or to the top when none was
        // saved.
        restoreScrollPosition();

        // Autoplay needs both the playlist and the bound service; until both exist, the request
        // waits for a later call from onServiceConnected or from a playlist broadcast.
        if (playlist != null && this.audioService != null) {
            // The requested track plays only when the service is stopped, or paused on another
            // playlist, so playback already running, or paused on this same playlist, is left
            // alone. The index is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean isSamePlaylist = playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    this.playTrack(0);
                }
            } else {
                // No autoplay request is pending, so autoStartPending is left as it is.
                return;
            }
            autoStartPending = false;
        }
    }

    private void loadPlaylistIfStale(long maxAgeMilliSeconds)
    {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver rebuild the playlist through refreshPlaylist.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71324.PlaylistManager.action.LOAD", null,
                this, Radio71324_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71324_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        this.startService(intent);
    }

    /**
     * Returns the shuffle mode to use for playlists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // A stored mode name must match a ShuffleMode constant, since valueOf throws for an
        // unknown name.
        String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        // With no stored mode the order is: this playlist's mode, then the service's mode, then
        // SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes are kept in this named preference file, apart from this
        // activity's own getPreferences file used for the scroll position.
        return this.getSharedPreferences(
                "com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreScrollPosition()
    {
        // Restore scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the scroll position and the playlist state.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, such
            // as with an empty list, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            // getPreferences(Context.MODE_PRIVATE) is this activity's own private file, separate from the getPrefs
            // file. listIndex is read back by restoreScrollPosition.
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before the activity
                    // pauses.
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so onSaveInstanceState still has
        // the latest text.
        this.statusText = title;
        // The view is found lazily; playTrack and onStop clear the cached reference, and
        // updateNowPlaying treats a null reference as the sign to rewrite the title.
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    private void setTimeText(String text)
    {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    /**
     * @return true if this activity is playing the current playlist
     */
    private boolean isPlayingThisPlaylist()
    {
        // The two playlists are compared with isSameAs, so a separate object with the same
        // identity counts as this playlist.
        return this.audioService != null && playlist != null &&
                playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void playTrack(int index)
    {
        // The playlist's current index is moved even when playback cannot start, so the list still
        // marks the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The item is read through the adapter; without an adapter or service nothing is started.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
            // Auto-start is turned off so the service plays only the index sent in the intent.
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Clearing the cached title view makes updateNowPlaying write the new track's title.
            this.trackTitleView = null;
            // When the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Update the UI with the current playback state
     */
    private void updateNowPlaying()
    {
        // Nothing is updated while the service is absent or is playing another playlist.
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title comes from the service only when the cached title view was cleared; in
                // other cases the broadcasts keep it current.
                if (trackTitleView == null)
                    setTrackTitle(this.audioService.getNowPlayingText());
                int position = this.audioService.getPosition();
                // A position of -1 means there is none yet and shows "0:00"; otherwise it is
                // formatted, for example 65000 as TimeFormatter gives it.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing before posting keeps at most one pending progress update on this
                    // view.
                    this.currentTimeView.removeCallbacks(progressRunnable);
                    this.currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when the service is playing this playlist; the stop button
        // is not touched.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist()
    {
        // The playlist is published through the static setter before the service starts, because
        // the manager reads it from there.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71324.PlaylistManager.action.SAVE", null, this,
                Radio71324_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71324_playlist.json");
        Radio71324_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Links the given playlist to the audio service, keeping the current track and state
     * of the playlist the service was playing.
     */
    private void linkServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign this.playlist to newPlaylist before calling, so the matches check below
        // compares the service's playlist with the new one as well.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare runs before the playlists are compared.
                Playlist.prepare();
                // When the service's playlist does not match, the new playlist only takes over if
                // isSameAs says it has the same identity; otherwise the service keeps its own and
                // nothing changes.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item equals the service's current
                    // item. Otherwise that item is searched in the new playlist, first as an item
                    // and then by uri; for example, an item found at index 6 makes 6 the new
                    // current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, so the rows
                // show the right playing or paused mark.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * @return true if the cached file exists on storage
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        // False when the cache service is not bound or the name is null or empty; otherwise true
        // only if the file at the cache service's path exists.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Each tick flips the time text between visible and invisible. It is started while playback is
     * paused and stopped, with the text made visible again, on Stopped, Playing, Preparing and in
     * onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio71324.this.currentTimeView != null) {
                Radio71324.this.currentTimeView.setVisibility(Radio71324.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio71324.this.blinkVisible = !Radio71324.this.blinkVisible;
            }
        }
    });

    private boolean isNewHtml(String html)
    {
        // False for a null uri and for the uri that last failed, so a failing stream is not
        // queried again and its error toast is not repeated.
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Used to update the progress indicator
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (Radio71324.this.seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Radio71324.this.seekBar.setProgress(position);
                        Radio71324.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio71324.this.seekBar.setProgress(position);
                        Radio71324.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Radio71324.this.seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Radio71324.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio71324.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Radio71324.this.currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another screen's playback does not change these controls.
            if (!Radio71324.this.isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state;

                // The state extra must hold a PlaybackState constant name; valueOf throws for an
                // unknown or null name.
                state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Stopped:
                        // The seek bar is looked up lazily here, and onStop clears it again.
                        if (Radio71324.this.seekBar == null)
                            Radio71324.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (Radio71324.this.seekBar != null)
                            Radio71324.this.seekBar.setProgress(0);
                        setTimeText("0:00");
                        // Change the icon to a play arrow
                        Radio71324.this.updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (Radio71324.this.currentTimeView != null) {
                                blinkTimer.stop();
                                Radio71324.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Any other title, such as an error message, is cleared on stop, but the
                        // no_track placeholder stays.
                        if (Radio71324.this.statusText != null && !Radio71324.this.statusText.equals(getString(R.string.no_track))) {
                            // Clear any error messages
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // The title is refreshed as soon as preparing starts, and the pause button is
                    // already shown so the user can interrupt.
                    case Preparing:
                        if (Radio71324.this.audioService != null) {
                            setTrackTitle(Radio71324.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (Radio71324.this.seekBar != null)
                            Radio71324.this.seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // The blinking time text marks paused playback until another state arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter mAdapter = Radio71324.this.recyclerView.getAdapter();
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar position and current time
                if (Radio71324.this.seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    Radio71324.this.seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");

                // Update text of currently playing song.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (Radio71324.this.audioService != null &&
                        Radio71324.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (Radio71324.this.statusText != null && !Radio71324.this.statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title until another title or a stop clears it.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        // Called when the connection to the service is made. Establish the
        // service so that we can interact with it directly.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef; the result may be null, so later
            // steps check audioService again.
            ServiceBinder binder = (ServiceBinder) service;
            Radio71324.this.audioService = (AudioService) binder.serviceRef.get();
            Radio71324.this.serviceBound = true;

            Radio71324.this.updateNowPlaying();

            if (Radio71324.this.audioService != null && Radio71324.this.isPlayingThisPlaylist() &&
                    Radio71324.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // If the service has no tracks it takes this playlist; if it already plays the same
            // playlist, this activity adopts the service's object so both share one current index
            // and state, and the adapter is pointed at it.
            if (playlist != null && Radio71324.this.audioService != null) {
                Playlist servicePlaylist = Radio71324.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio71324.this.audioService.setPlaylist(playlist);
                    Radio71324.this.audioService.playerType = 3;
                    Radio71324.this.audioService.setAutoStart(false);
                } else {
                    // Link to the playlist being managed by the service.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        Radio71324.this.audioService.playerType = 3;
                        Radio71324.this.audioService.setAutoStart(false);
                        TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (trackListAdapter != null)
                            trackListAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending autoplay index is served first, then the start-from-track-0 request;
                // both are cleared once served.
                if (Radio71324.this.autoPlayTrack >= 0) {
                    playTrack(Radio71324.this.autoPlayTrack);
                    Radio71324.this.autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    Radio71324.this.playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its reference, and bindRequested
            // stays set so onStop still calls unbindService.
            Radio71324.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            Radio71324.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Radio71324.this.cacheBound = true;
            // The cache service is pointed at the common cache file and asked to merge this
            // activity's own cache file into it.
            Radio71324.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio71324.this.audioCacheService.requestMergeAndDelete("Radio71324_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Radio71324.this.cacheBound = false;
            Radio71324.this.infoTask = null;
        }
    };

    /**
     * @return true if this app is allowed to modify system settings
     */
    private boolean canWriteSettings()
    {
        // From API 23 (M) changing system sounds needs the separate write-settings permission;
        // below that it is always available.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Dispatches results from actions back to this activity
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult().
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes from requestWriteSettingsAndSetSound. With the permission granted
        // the pending request continues into the storage-permission step; without it the request
        // is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // We were trying to set a sound
                if (pendingSoundType != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // Both this playlist and the service's playlist get the mode directly, then it is stored
        // under PLAYLIST_MODE, where getShuffleMode reads it first.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        // Save the setting
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }
        // A null or empty message shows no toast, which is how the options menu calls switch modes
        // silently.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Unlike shuffle, the repeat mode is passed to the service through its setter, then to
        // this playlist, then stored under REPEAT_MODE.
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Save the setting
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = repeatMode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71324.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only link the audio service if we are playing the loaded playlist
                boolean hasLinkedPlaylist =
                        Radio71324.this.audioService != null && (Radio71324.this.audioService.getPlaylist() == null ||
                                Radio71324.this.audioService.getPlaylist().isSameAs(Radio71324.this.playlist));
                // A loaded playlist always starts with repeat OFF and takes the shuffle mode from
                // getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the result through its static current playlist, not through
                // the intent; a null value leaves the activity unchanged.
                Playlist receivedPlaylist = Radio71324_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    Radio71324.this.playlist = receivedPlaylist;
                    Radio71324.this.playlist.repeatMode = repeatMode;
                    Radio71324.this.playlist.shuffleMode = shuffleMode;
                    Radio71324.this.linkServicePlaylist(Radio71324.this.playlist);
                    Radio71324.this.refreshPlaylistView();
                    // The loaded playlist is saved back right away through the manager.
                    Radio71324.this.savePlaylist();
                    // linkServicePlaylist may have returned early, so the service is handed the
                    // playlist again when it was already on this one or had none.
                    if (hasLinkedPlaylist) {
                        Radio71324.this.audioService.setPlaylist(playlist);
                        Radio71324.this.audioService.playerType = 3;
                    }
                    Radio71324.this.updateNowPlaying();
                    if (Radio71324.this.audioService != null && Radio71324.this.isPlayingThisPlaylist() &&
                            Radio71324.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist was not loaded. Build it from resources.
                Radio71324.this.refreshPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71324.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only link the audio service if we are playing the expanded playlist
                boolean wasPlaying = Radio71324.this.audioService != null &&
                        (Radio71324.this.audioService.getPlaylist() == null ||
                                Radio71324.this.audioService.getPlaylist().isSameAs(Radio71324.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist receivedPlaylist = Radio71324_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    Radio71324.this.playlist = receivedPlaylist;
                    Radio71324.this.playlist.repeatMode = repeatMode;
                    Radio71324.this.playlist.shuffleMode = shuffleMode;
                    Radio71324.this.linkServicePlaylist(Radio71324.this.playlist);
                    Radio71324.this.refreshPlaylistView();
                    if (wasPlaying) {
                        Radio71324.this.audioService.setPlaylist(playlist);
                        Radio71324.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist was received.
                Radio71324.this.stopRefreshSpinner();
            } else if ("com.mivorio.dev396765.app385832.Radio71324.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev396765.app385832.Radio71324.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; other statuses are ignored. A status
                // string that is not a PlaylistStatus name makes valueOf throw.
                String statusStr = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the progress spinner.
                            Radio71324.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Called when a track list item is clicked and playback is needed.
     */
    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions are ignored, so no playback starts for them.
        if (position < 0)
            return;
        this.playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71324");
    }

    /**
     * Called when a track list item is long clicked.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // The item id of every entry is the row position and the group id is the command, which
        // onContextItemSelected decodes. Menu.FIRST is 1, so the groups are 1 ringtone, 2
        // notification, 3 alarm, 4 share and 6 track info.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        // Header
        if (item != null) {
            // Track info
            menu.setHeaderTitle(item.title);
            menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Commands that can be on tracks
        if (ringtoneEnabled && this.hasTelephony())
            menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the row position, and -1 is left to the base class.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);
        // Request codes for the sound permission: 1 ringtone, 2 notification, 3 alarm
        switch (menuItem.getGroupId()) {
            // Each sound entry first needs write-settings access; with it the storage check runs
            // next, without it the user is sent to the settings screen and the request is kept
            // pending.
            case Menu.FIRST: {
                if (ringtoneEnabled) {
                    if (this.canWriteSettings())
                        setSoundWithPermission(1, position);
                    else
                        this.requestWriteSettingsAndSetSound(1, position);
                }
                break;
            }
            case Menu.FIRST + 1: {
                if (notificationEnabled) {
                    if (this.canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettingsAndSetSound(2, position);
                }
                break;
            }
            case Menu.FIRST + 2: {
                if (alarmEnabled) {
                    if (this.canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettingsAndSetSound(3, position);
                }
                break;
            }
            // The share text comes from getNowPlayingText and falls back to the app name when it
            // is empty.
            case Menu.FIRST + 3: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            }
            // The item is stored before the dialog opens, because onPrepareDialog reads
            // trackInfoItem to start the loader.
            case Menu.FIRST + 5: {
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        this.trackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            // Downloads a non-live, downloadable track and then plays it: the play intent names
            // the track, the player type, the playlist id, the manager prefix, the title and a
            // PendingIntent that reloads the playlist.
            case Menu.FIRST + 10: {
                if (this.playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // since the request code is part of what tells PendingIntents apart.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio71324_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio71324_PlaylistManager.createLoadIntent(this,
                                "Radio71324_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playService = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With the cache service bound the download is requested directly;
                        // otherwise the service is started with a DOWNLOAD intent carrying the
                        // same PendingIntent to fire on completion.
                        if (playService != null) {
                            if (this.audioCacheService != null)
                                this.audioCacheService.download(item.uri, false, true, playService);
                            else {
                                Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playService);
                                this.startService(intent);
                            }
                            Radio71324.buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71324");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, with AUTOPLAY false, under the same downloadable and not-live checks.
            case Menu.FIRST + 11: {
                if (this.playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            case Menu.FIRST + 12: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                        this.audioCacheService.cancelDownload(item.uri);
                }
                break;
            }
            case Menu.FIRST + 13:
            case Menu.FIRST + 14: {
                this.playTrack(position);
                Radio71324.buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71324");
                break;
            }
            // Pause is sent only when the service plays this playlist and this row is its current
            // track.
            case Menu.FIRST + 15:
                // Make sure this activity is the one playing this playlist
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case Menu.FIRST + 16: {
                // Make sure this activity is the one playing this playlist
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Resets a track's saved progress to 0; for the track now playing, playback is stopped
            // first, and rows are redrawn only when something was reset.
            case Menu.FIRST + 17: {
                boolean reset = false;
                if (this.audioService != null && this.playlist != null) {
                    // Make sure this activity is the one playing this playlist
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null)
                            this.audioCacheService.setProgress(playlist.getUri(position), 0);
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter mAdapter = this.recyclerView.getAdapter();
                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case Menu.FIRST + 18: {
                if (this.playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (this.audioCacheService != null)
                            this.audioCacheService.deleteFile(item.uri);
                        else {
                            Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                // Unknown groups go to the base class; every handled group returns true below,
                // even when its guard skipped the action.
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio71324_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static checker whether the "material" parent can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Get the strings defining the parent class
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor)
    {
        // A white swatch background leaves toolbarColor and the controls bar as they were; the
        // text color is always applied.
        if (swatchBackgroundColor != Color.WHITE) {
            this.toolbarColor = swatchBackgroundColor;
            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomBar != null)
                bottomBar.setBackgroundColor(this.toolbarColor);
        }
        this.applyToolbarColor(swatchTextColor);
    }

    private void applyToolbarColor(int foregroundColor)
    {
        // White stands for the theme's own primary color; when the toolbar theme attribute does
        // not resolve, the previous primaryColor is kept.
        if (foregroundColor == Color.WHITE) {
            final int ENUM_FOR_ACTION_BAR_THEME = R.attr.toolbar_theme;
            int styleId = ThemeUtils.getThemeResId(this, ENUM_FOR_ACTION_BAR_THEME);
            if (styleId != 0) {
                // Get the value from styles.xml
                Context themedContext = ThemeUtils.getThemedContext(this, styleId);
                foregroundColor = ThemeUtils.getPrimaryColor(themedContext);
                this.primaryColor = foregroundColor;
            }
        } else {
            this.primaryColor = foregroundColor;
        }
        // The accent defaults to the primary color and is then derived from it through the toolbar
        // theme's secondary color when the theme resolves.
        this.accentColor = this.primaryColor;

        // Now blend
        final int ENUM_FOR_ACCENT_THEME = R.attr.toolbar_theme;
        int styleId = ThemeUtils.getThemeResId(this, ENUM_FOR_ACCENT_THEME);
        if (styleId != 0) {
            // Get the value from styles.xml
            Context themedContext = ThemeUtils.getThemedContext(this, styleId);
            this.accentColor = ThemeUtils.getSecondaryColor(themedContext, this.primaryColor);
        }

        // Tint the icons and texts
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.primaryColor);
        TextView timeTitle = (TextView) this.findViewById(R.id.time_current);
        if (timeTitle != null)
            timeTitle.setTextColor(this.primaryColor);
    }


    private void showToast(String text)
    {
        // Null or empty text shows nothing; otherwise the shared Toast gets the new text and is
        // shown again.
        if (text != null && text.length() > 0) {
            if (this.toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private String getNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            // With a title the text is "Title (Artist, Album, Year)" using only the parts present;
            // for example title "Song", no artist, album "Live", year "1999" gives "Song (Live,
            // 1999)".
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasArtist, hasAlbum, hasYear;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle += ")";
                }
                // A remote item also gets its uri after a space; the title is never empty at this
                // point.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
                nowPlaying = trackTitle;
            } else {
                String title = item.uri;
                if (title != null && title.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        // The non-empty text is wrapped in the listening_to string; an empty result makes callers
        // fall back to the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Sets the track as a sound if the storage permission is granted, otherwise asks for it.
     *
     * @param soundType  request code of the sound type (1 ringtone, 2 notification, 3 alarm)
     * @param trackIndex the index of the track to set as a sound
     */
    private void setSoundWithPermission(int soundType, int trackIndex)
    {
        // The request is stored first so the rationale dialog and onRequestPermissionsResult know
        // which sound and track to set.
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        // Without storage permission the sound type doubles as the permission request code, which
        // onRequestPermissionsResult maps back to a ringtone type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons reach this listener, so it tells them apart by
                        // which: only the positive one asks for the permission and any other
                        // choice drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Canceled, reset the pending request
                                Radio71324.this.pendingSoundType = -1;
                                Radio71324.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSoundType and pendingTrackIndex have been saved
                                ActivityCompat.requestPermissions(Radio71324.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Radio71324.this.pendingSoundType);
                                break;
                            default:
                                // Canceled, reset the pending request
                                Radio71324.this.pendingSoundType = -1;
                                Radio71324.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Canceled, reset the pending request
                        Radio71324.this.pendingSoundType = -1;
                        Radio71324.this.pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // We have permission
            switch (soundType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Reset, we have used it.
            this.pendingSoundType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow modifying system settings before setting the sound.
     */
    private void requestWriteSettingsAndSetSound(int soundType, int trackIndex)
    {
        // The request stays pending until onActivityResult sees request code 50 or a dialog choice
        // clears it.
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio71324.this.pendingSoundType = -1;
                        Radio71324.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen that lets the user allow this package to modify
                        // settings, with request code 50 for onActivityResult.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        Radio71324.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        Radio71324.this.pendingSoundType = -1;
                        Radio71324.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio71324.this.pendingSoundType = -1;
                Radio71324.this.pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    private void setTrackAsSound(int trackIndex, int ringtoneType)
    {
        // The checks run in order: external storage mounted, playlist present, valid index, not a
        // live stream, telephony for ringtones. Each failure shows its own toast.
        if (this.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService gets the item, the playlist folder and the
                            // RingtoneManager type, and reports back through the broadcasts
                            // SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // External storage is mounted for read/write.
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, since read-only storage cannot receive a sound file.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request codes are the sound types set in setSoundWithPermission, and only a first
        // result of granted sets the sound.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Reset, we have used it.
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    private static String buildEventName()
    {
        final String baseName = "Radio";
        // Returns "radio_event", the base name in lower case followed by "_event".
        return baseName.toLowerCase() + "_event";
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share the one click listener, which tells them apart by which; back or an
        // outside touch goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private String getSoundTypeName(int soundType)
    {
        int stringId;
        // Takes RingtoneManager types, not the 1 to 3 codes; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a non-configuration instance was handed over; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A pending track info item is saved only while a fetch is under way, and its presence
        // tells onCreate to reload the playlist with zero max age.
        if (this.trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it shows; otherwise the last
        // stored value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View baseView = this.trackInfoView.findViewById(R.id.scrollview);
            if (baseView != null) {
                this.trackInfoScrollY = baseView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onDestroy()
    {
        // A running info task is cancelled here; unbinding was already done in onStop.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        // Dropping the service reference means no later callback can drive a destroyed activity's
        // views through it.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Get the bottom ad control and cause an ad to load
        LinearLayout rr = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // Loads the content ad again once the base class reports the delayed ad load.
        AdManager.loadContentAd(this, rr);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // The loader and item are cleared immediately, since this runs from the task's callback;
        // the dialog work is posted to the handler.
        this.trackInfoLoader = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcastInfo;

                    // With no stream info only the item's title is shown; otherwise the current
                    // song follows the title after a blank line.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        // Valid stream info
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + separator + separator + info.getSongTitle() : item.title;
                        // A nonzero status reads as online; listener counts, peak, maximum and
                        // bitrate follow, one per line.
                        shoutcastInfo = Radio71324.this.getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += separator + Radio71324.this.getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcastInfo += separator + Radio71324.this.getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        shoutcastInfo += separator + Radio71324.this.getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        shoutcastInfo += separator + Radio71324.this.getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Stream info has no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The listener has just updated lastBadHtml, so a stream that failed is
                    // reported as "Invalid 7.html".
                    String eventName = isNewHtml(item.uri) ?
                            "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", eventName);
                }
            });
        }
    }

    static private final int DIALOG_TRACK_INFO = 2;

    static private final int DIALOG_GET_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                final int resId = R.layout.audio_track_info;
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent and kept, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                this.trackInfoView = inflater.inflate(resId, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running loader and forgets the item,
                // so no info dialog opens later.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog, or starts loading the track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // onPrepareDialog runs on each showDialog, so the view is refilled every time the info
            // dialog opens.
            case DIALOG_TRACK_INFO:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                                this.trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section has a heading, a line and a text; all three show only when the
                    // value is non-empty, otherwise all are hidden.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the scroll position once the views are measured.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    // A non-live track is read for tags; a live stream is asked for its status
                    // through ShoutcastInfoTask.
                    if (!item.type.isLiveStream()) {
                        this.trackInfoItem = item;
                        // Not live, read the track's metadata
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final StreamInfo info) {
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                // An empty result only closes the progress dialog; no info dialog
                                // opens.
                                if (info == null || info == StreamInfo.empty()) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GET_TRACK_INFO);
                                            }
                                        });
                                    }
                                } else if (handler != null) {
                                    // Found tags replace the dialog fields, the stream status
                                    // section is cleared, and the info dialog opens scrolled to
                                    // the top.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            trackInfoTitle = info.title;
                                            trackInfoAlbum = info.album;
                                            trackInfoArtist = info.artist;
                                            trackInfoYear = info.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoLoader = assetTask;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder is prefixed to asset paths; for example
                                // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd =
                                        getAssets().openFd(url);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isNewHtml(item.uri)) {
                                                String message = Radio71324.this.getString(R.string.invalid_track) + " 7.html:\n" +
                                                        item.uri;
                                                showToast(message);
                                            }
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset tracks are read from their uri by StreamInfoTask with the
                            // same listener.
                            StreamInfoTask fileTask = new StreamInfoTask(listener);
                            trackInfoLoader = fileTask;
                            fileTask.execute(item.uri);
                        }
                    } else {
                        // A stream that failed last time is not queried again; its info dialog
                        // opens with empty stream info.
                        if (isNewHtml(item.uri)) {
                            this.trackInfoItem = item;

                            TrackInfoTask.Listener streamInfoListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    trackInfoLoader = null;
                                    // Success clears lastBadHtml; a first failure stores the uri
                                    // and shows a toast. In every case showTrackInfo runs, so the
                                    // title alone is shown when no info came back.
                                    if (info != null && info != StreamInfo.empty()) {
                                        lastBadHtml = null;
                                    } else if (isNewHtml(item.uri)) {
                                        lastBadHtml = item.uri;
                                        String message = Radio71324.this.getString(R.string.could_not_load_track_info);
                                        showToast(message);
                                    } else {
                                        lastBadHtml = null;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamInfoListener);
                            trackInfoLoader = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                } else {
                    // Without an item the progress dialog is removed and the failure is logged to
                    // analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Radio71324_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // This unbinds when bound or when a bind is still pending. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(this.audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Pending progress updates are removed from both views they may be posted on.
        if (this.currentTimeView != null)
            this.currentTimeView.removeCallbacks(progressRunnable);
        if (this.seekBar != null)
            this.seekBar.removeCallbacks(progressRunnable);
        // The cached views are cleared so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses any running spinner and drops a deferred spinner request.
        stopRefreshSpinner();
    }

    private void stopRefreshSpinner()
    {
        // Collapsing the refresh item's action view is what hides the spinner.
        if (this.refreshItem != null)
            MenuItemCompat.collapseActionView(this.refreshItem);
        this.startProgressWhenReady = false;
    }

    private void startRefreshSpinner()
    {
        // Without a refresh item yet, the request is recorded so onCreateOptionsMenu can start it.
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the cached files
     * and the player state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it on the background thread.
         */
        Radio71324 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is checked without a playlist and a bound cache service, and the task then
            // reports no change.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean canReadCache = NetworkState.isStorageReadable();
                boolean canDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is a placeholder,
                    // and the isSamePlaylist checks below keep status updates off these rows.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // The downloaded flag is turned off when the cache cannot be read
                                // or the file is missing; a DOWNLOADED state without the flag gets
                                // the flag if the file exists, or falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(canReadCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canReadCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With a network connection, queued downloadable, non-live items
                                // are started; a row left marked playing or streaming that is not
                                // the current track is marked STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused; a stopped service leaves its status as it is.
                            if (isSamePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded flag and the file are reconciled, as
                    // above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (canReadCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canReadCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // True when any status or flag was changed, which makes onPostExecute redraw the list.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task does not touch the list, and an unchanged cache leaves it as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter mAdapter = activity.recyclerView.getAdapter();
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            }
        }
    }
}
