/*
 * Runs a playlist screen that keeps a Playlist, shows it in a RecyclerView through
 * TrackListAdapter, and controls playback by sending action intents to a bound AudioService.
 * Loading, expanding and saving the playlist go through Radio259138_PlaylistManager as a started
 * service. The manager answers with local broadcasts; PlaylistManagerReceiver then takes the
 * manager's current playlist and merges it with the one the audio service holds.
 * AudioServiceReceiver turns playback broadcasts into updates of the title, time text, seek bar
 * and play/pause buttons, but only while the service is playing this activity's playlist. onStart
 * binds AudioService and registers the three local receivers, and onStop undoes both. Track
 * context menus dispatch on group id to ringtone setting behind a permission flow, sharing, cache
 * downloads and a track-info dialog that background tasks fill.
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

public class Radio259138 extends MivorioActivity implements android.view.View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * Starts at -1 so that onCreate knows to fetch it from AppUtils.getThemeId. The share actions
     * use it to look up the app name for their fallback text.
     */
    int themeId = -1;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) that is waiting on a permission
     * answer. -1 means no request is pending, and every exit from the permission flow resets it to
     * -1.
     */
    private int pendingPermRequest = -1;
    /**
     * Despite its name, this field holds the track index that goes with pendingPermRequest. It is
     * set and cleared together with that field.
     */
    private int pendingPermType = -1;
    protected LinearLayoutManager layoutManager;
    private ImageButton pauseButton;
    /**
     * When true, the playlist comes from the manager service through load, expand and save. When
     * false, onCreate builds it directly from the resource arrays. onCreate sets it through
     * Playlist.isExpandable, and it is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    private PlayerType playerStyle = PlayerType.STREAM;
    /**
     * True while track-info dialog 2 is meant to be visible. Its OK and cancel handlers clear it.
     * onSaveInstanceState stores it, and onPrepareDialog only fills the dialog while it is set.
     */
    boolean showingTrackInfo;
    /**
     * These track-info fields are the dialog's model. showTrackInfo writes them, onPrepareDialog
     * copies them into the views, and they are saved and restored so the dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and shown again in
     * onCreate. The Stopped state and now-playing handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set when refresh progress was asked for before the refresh menu item existed.
     * onCreateOptionsMenu then replays showRefreshAction.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all. It is true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    private View trackInfoView;
    /**
     * Item whose info dialog 3 is fetching. It is saved as a parcelable, so a lookup that was
     * running during recreation is started again by onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * Background lookup that is running for the info dialog. Cancelling the progress dialog or
     * destroying the activity cancels it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask playlistTask;
    /**
     * A live-stream URL equal to this value skips the network lookup, and the dialog gets empty
     * stream info instead (see isNewTrackInfoUrl).
     */
    volatile String lastBadHtml;
    private ImageButton stopButton;
    private ImageButton playButton;
    private MenuItem refreshMenuItem;
    /**
     * Set as soon as bindService is called, so that onStart does not bind a second time before
     * onServiceConnected sets serviceBound. onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;
    private Playlist playlist;
    private static ParentChecker parentChecker = new ParentChecker();
    private LocalBroadcastManager lbm;
    private SeekBar seekBar;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Asks refreshList or onServiceConnected to start track 0. Whichever of them first sees both a
     * playlist and a service consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It takes
     * priority over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    private TextView currentTimeView;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    private TextView trackTitleView;
    /**
     * Phase of the elapsed-time blink. Each blinkTimer tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    private AudioCache trackInfoTask;
    /**
     * Set only in onServiceConnected. onStop and onServiceDisconnected clear it.
     */
    private boolean serviceBound = false;
    private int themeColorTinted = -536870913;
    /**
     * Last toolbar background color that was not white, from onToolbarSwatchReady.
     */
    private int toolbarColor;

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart registers every receiver on this manager.
        lbm = LocalBroadcastManager.getInstance((android.content.Context) this);
        setToolbarTitle(R.string.Radio259138_activity_title);

        // Inflates the radio controls into the music_controls stub when the layout has one. The
        // stub is hidden if inflation yields no view.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID makes the inflated view keep the id from its own layout rather than take
            // a new one.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, and gets a listener only if found,
        // so a layout without one of them is tolerated.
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

        // There is no null check here, so the layout must contain R.id.recycler; later code
        // dereferences recyclerView freely.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks themeId as not yet set.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // Becomes true when a track-info lookup was in flight at recreation. That forces the
        // playlist reload below to use a max age of 0.
        boolean restoredTrackItem = false;

        // Restores the dialog, status and menu state written by onSaveInstanceState, using the
        // same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoredTrackItem = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            // The restored status text is shown at once, so the track title survives a rotation
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Lets a refresh that was in progress show its progress again once the menu exists.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is read only on first creation. For example, AutoPlayTrack=2 gives
            // autoPlayTrack=2 on a fresh start but -1 after a rotation, so recreation does not
            // restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation, so only an explicit auto-play index can start playback here.
        autoPlayPending = false;

        // When the manager is idle, this activity decides whether to load a saved playlist or to
        // build one from resources.
        if (!Radio259138_PlaylistManager.isLoading(this)) {
            // No playlist loaded or loading yet
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio259138_track_types, R.array.Radio259138_track_files);
            if (playlistExpandable) {
                // Load the saved playlist, which may have expired.
                needRefreshAction = true;
                // The max age is 24*60*60*1000 = 86,400,000 ms normally. It is 0 when a track-info
                // dialog or pending lookup was restored. The answer arrives as a PLAYLIST_LOADED
                // or PLAYLIST_NOT_LOADED broadcast.
                requestPlaylistLoad(!showingTrackInfo && !restoredTrackItem ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // Load default playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio259138/radio_playlist_114";
                Playlist.PlaylistBuilder filled = builder
                        .fromResources(this, R.array.Radio259138_track_files,
                                R.array.Radio259138_track_titles,
                                R.array.Radio259138_track_descriptions,
                                R.array.Radio259138_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle mode comes from preferences if saved. Repeat starts OFF.
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                // Records the owning activity's class name in the playlist.
                filled.ownerClassName = getClass().getName();

                playlist = filled.build();
                refreshList();
            }
        } else {
            // Playlist loaded or currently being loaded.
            if (savedInstanceState == null) {
                // On a fresh create while the manager is busy, expandability is recomputed. After
                // recreation the restored values stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio259138_track_types, R.array.Radio259138_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is still expanding, the refresh progress is shown. It is either
            // applied now or deferred until the menu exists.
            if (Radio259138_PlaylistManager.isExpanding(this)) {
                // Playlist is loading or expanding
                showRefreshAction();
            }
        }

        // Hardware volume buttons adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into the contentAdLayout container. onDelayedAdLoad repeats this.
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Records the display rotation at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Color.WHITE is 0xFFFFFFFF, which is -1 as an int, so this call takes the white branch
        // and uses the toolbar theme's primary color.
        applyToolbarColors(-1);
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist is the
     * same list. This gates every broadcast-driven UI update.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Publishes the playlist through the manager's static slot before starting the SAVE action, so
     * that it is in place when the service starts. The file name matches the one used for LOAD and
     * EXPAND.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.action.SAVE",
                null, this, Radio259138_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio259138_playlist.json");
        Radio259138_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Starts the manager's LOAD action on the same JSON file and passes the maximum acceptable age
     * in milliseconds.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.action.LOAD",
                null, this, Radio259138_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio259138_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * WRITE_SETTINGS only needs a runtime grant from API 23 (M) on, so older versions always
     * report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only an explicit PHONE_TYPE_NONE,
     * for example on a Wi-Fi-only tablet, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Setting a ringtone requires the MEDIA_MOUNTED state; setRingtoneOrSound checks this first.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The refresh item is kept in a field so that showRefreshAction and hideRefreshAction
            // can expand or collapse its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays refresh progress that was requested before this menu existed.
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            // Clearing the field stops the show and hide calls from touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position before expanding, because the playlist is replaced
                // when PLAYLIST_EXPANDED arrives and refreshList scrolls back to the stored row.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                com.mivorio.dev396765.app385832.Analytics.trackEvent("Radio", "Refresh", "Radio259138");

                com.mivorio.dev396765.app385832.Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text and appends the URI for a
                // remote item. For example, "Song" with a remote item becomes listening_to("Song")
                // plus a space and the item's URI.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    title = getTrackLabel(currentItem);
                }

                // If neither source produced text, it shares listening_to with the app name.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(Radio259138.this, themeId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;

            // The menu shuffle items change the mode silently, passing a null toast.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items are reported handled only when a playlist exists to carry the
                // mode.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Sends the service its own stop action, addressed to the service's own class.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // This item only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this playlist to the service and tags it with player type 3.
                        // It plays the playlist's current index, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        com.mivorio.dev396765.app385832.Analytics.trackEvent("Radio", "Play", "Radio259138");
                    }
                    break;
                case R.id.prev:
                    // When the service is playing this playlist, the service moves to the previous
                    // track. Otherwise only the local current index moves, and the list is redrawn
                    // to show it.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // The MANUAL advance mode is passed for a user-initiated next.
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL. Each change shows a confirming toast.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or mode
                    // counts as OFF, so the first tap selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    // Notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    // Alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Shares the chosen track's label. A missing item or playlist shows an error
                // instead, and startActivity runs only when an intent was built.
                case 4:
                    // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String label = getTrackLabel(audioItem);
                                if (label.length() == 0) {
                                    label = getString(R.string.listening_to, AppUtils.getAppName(Radio259138.this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                            } else {
                                Toast.makeText(Radio259138.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio259138.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3. The dialog's onPrepareDialog picks
                // pendingItem up and starts the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play, only for downloadable items that are not live streams. A
                // PLAY intent for AudioService is wrapped in a PendingIntent and handed to the
                // cache, which fires it once the file is ready.
                case 11:
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(trackIndex);
                        if (selItem != null) {
                            if (selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                                boolean doStream = false;
                                // Each PendingIntent gets a new request code from
                                // RequestCodes.next(). Android matches PendingIntents by request
                                // code and intent, not extras, so equal codes would reuse one
                                // PendingIntent.
                                int random = RequestCodes.next();
                                Playlist selPlaylist = playlist;
                                String trackTitle = selItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                                if (selPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", selPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio259138_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", trackTitle);
                                }
                                // A nested PendingIntent to reload the playlist JSON travels with
                                // the play intent, with its own request code.
                                Intent loadIntent = Radio259138_PlaylistManager.createLoadIntent(this, "Radio259138_playlist.json");
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, random, playIntent, 0);
                                if (pendingIntent != null) {
                                    // With the cache service bound, it is called directly.
                                    // Otherwise a DOWNLOAD intent with AUTOPLAY=true starts the
                                    // cache service with the same PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selItem.uri, doStream, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", selItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    com.mivorio.dev396765.app385832.Analytics.trackEvent("Radio", "Play", "Radio259138");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Resets the track's saved progress to 0. If the track is the service's current
                // one, playback stops first with auto-start off. The list is redrawn only when
                // something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Pause applies only when the chosen row is the current track of the playlist the
                // service holds.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Stop has the same current-track condition as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Deletes the cached file, either directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(trackIndex);
                        if (selItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(selItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", selItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service. There is no intent fallback
                // here.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selItem = playlist.getItem(trackIndex);
                        if (selItem != null) {
                            audioCacheService.cancelDownload(selItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track through playTrackAt.
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    com.mivorio.dev396765.app385832.Analytics.trackEvent("Radio", "Play", "Radio259138");
                    break;
                // Download without auto-play, limited to downloadable items that are not live
                // streams. The intent fallback sets AUTOPLAY=false.
                case 12:
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(trackIndex);
                        if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", selItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to super. Every listed group returns true, even when its guard
                // skipped the action.
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreateTrackContextMenu(android.view.ContextMenu contextMenu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem selItem = playlist.getItem(trackIndex);
                if (selItem != null) {
                    contextMenu.setHeaderTitle(selItem.title);
                    // Track info (group 6) is offered only when the item exists. Otherwise a
                    // generic header is used.
                    contextMenu.add(6, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone also requires phone service, matching the refusal in
                // setRingtoneOrSound.
                if (ringtoneEnabled && hasPhoneService()) {
                    contextMenu.add(1, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_share);
                }

            }
        }
    }

    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        com.mivorio.dev396765.app385832.Analytics.trackEvent("Radio", "Play", "Radio259138");
    }

    /**
     * Second step of the permission flow, which needs WRITE_EXTERNAL_STORAGE. The group number is
     * used as the permission request code, so onRequestPermissionsResult can map codes 1–3 back to
     * the sound type.
     */
    private void setRingtoneWithPermission(final int ringtoneType, int trackIndex) {
        pendingPermRequest = ringtoneType;
        pendingPermType = trackIndex;

        if (ContextCompat.checkSelfPermission(Radio259138.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a dialog explains first. Declining or
            // cancelling it clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio259138.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from pendingPermRequest, which
                                        // equals ringtoneType here.
                                        ActivityCompat.requestPermissions(Radio259138.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio259138.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the group to a sound type: 1→1 ringtone, 2→2 notification, 3→4 alarm. The track
            // index comes from pendingPermType.
            switch (ringtoneType) {
                case 1:
                    setRingtoneOrSound(pendingPermType, 1);
                    break;
                case 2:
                    setRingtoneOrSound(pendingPermType, 2);
                    break;
                case 3:
                    setRingtoneOrSound(pendingPermType, 4);
                    break;
            }

            // Cleared only after the call above, because that call reads pendingPermType.
            pendingPermRequest = -1;
            pendingPermType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermType, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermType, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    /**
     * The same click listener serves both buttons; it tells them apart by its which argument. A
     * separate listener handles a back-press cancel.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }

        savedInstanceState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        // Resets the flag that onRetainCustomNonConfigurationInstance sets.
        retainedForConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio259138_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // The saved playlist may have expired; reload it.
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerStyle = PodcastPreferences.getPlayerType(this);

        // bind to Service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The START action carries player type 3. BIND_AUTO_CREATE creates the service if
            // needed; onServiceConnected receives it.
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, Radio259138.this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver field is null after onStop, so each start registers exactly one instance
        // for the five playback broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                lbm.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                lbm.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listens for all five manager outcomes: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                lbm.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Does nothing until the service is connected; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio259138_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also when only bindRequested is set, which covers a bind that has not yet
        // connected.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            lbm.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            lbm.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            lbm.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the progress loop posted on currentTimeView.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Clearing trackTitleView makes updatePlaybackUi look the title up and set it again after
        // the next start. seekBar is looked up again only by the Stopped handler.
        trackTitleView = null;
        seekBar = null;

        // Collapses refresh progress and drops any pending request for it.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. It first publishes a
     * playlist built without them, carrying name, shuffle, repeat and owner. The manager saves
     * after expanding and reports PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio259138_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio259138/radio_playlist_114";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();

        Radio259138_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio259138_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio259138_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio259138_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio259138_track_types);

        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio259138_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Shows refresh progress until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        showRefreshAction();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback state. It returns a Boolean that is true if any record changed. doInBackground
     * reads owner fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Radio259138 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // If storage is not readable, every downloaded record is treated as missing. If
                // the device is offline, queued items are not started.
                boolean keepItemCaches = NetworkState.isStorageReadable();
                boolean downloadMissingItems = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // With another playlist in the service, AudioItem.empty() is compared against
                    // instead, so currentTrack is false for every row.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String trackUrl = item.uri;
                            final boolean currentTrack = item.isSameAs(currentItem);
                            // Only entries the cache reports as downloaded are examined.
                            if (owner.audioCacheService.isDownloaded(trackUrl)) {
                                final CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUrl);
                                if (cacheItem.downloaded) {
                                    // A record flagged downloaded whose file is gone, or whose
                                    // storage is unreadable, loses the flag.
                                    if (!(keepItemCaches && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setDownloaded(trackUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepItemCaches && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(trackUrl, true);
                                    } else {
                                        owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued items start downloading when online, skipping live
                                // streams. A PLAYING or STREAMING record on a row that is not the
                                // current track is marked STOPPED.
                                if (downloadMissingItems && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !currentTrack)) {
                                    owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record mirrors the service: streaming →
                            // STREAMING, playing → PLAYING, paused → PAUSED. A stopped service
                            // leaves the record unchanged through continue.
                            if (samePlaylist && currentTrack) {
                                CacheItem.CacheState status;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(trackUrl, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only the file-versus-flag reconciliation above runs.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            if (owner.audioCacheService.isDownloaded(trackUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUrl);
                                if (cacheItem.downloaded) {
                                    if (keepItemCaches && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(trackUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepItemCaches && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(trackUrl, true);
                                    } else {
                                        owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task does not touch the UI. Otherwise the list is redrawn only if some
         * record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changedVal = (Boolean) result;
            if (!isCancelled()) {
                final boolean changed = changedVal;
                if (changed) {
                    if (owner.recyclerView != null) {
                        final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * A null or empty file name counts as missing. The path comes from the cache service.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Bundle keys shared by onSaveInstanceState and the restore code in onCreate.
     */
    static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Builds share text such as "Song (Album, Artist, 1999)". With only artist and year it is
     * "Song (Artist, 1999)", and a remote item gets a space plus its URL appended. Without a title
     * the URL alone is used. A non-empty result is passed through the listening_to format; an
     * empty one is returned as is.
     */
    private String getTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackLabel = title;
                if (hasAlbum || hasArtist || hasYear) {
                    trackLabel += " (";
                    if (hasAlbum) {
                        trackLabel += album;
                        if (hasArtist) {
                            trackLabel += ", " + artist;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackLabel += artist;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }
                if (item.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            } else {
                final String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }

        if (trackLabel.length() > 0) {
            trackLabel = getString(R.string.listening_to, trackLabel);
        }
        return trackLabel;
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's track selected.
     * If the service holds an unrelated playlist, one that neither matches the current one nor is
     * the same as the new one, it returns without touching the service.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied, so rows can show the service's state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached without a service playlist too, in which case the new list is set directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the previous list.
                // True when the service has no playlist or is playing the old one.
                boolean resumed = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Repeat is reset to OFF and shuffle is taken from preferences, overriding
                // whatever the saved playlist held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist managerPlaylist = Radio259138_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved back at once through savePlaylist.
                    savePlaylist();

                    if (resumed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused service on this playlist starts the blinking time display.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing usable was loaded, it rebuilds from resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resumed = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist managerPlaylist = Radio259138_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshList();

                    if (resumed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress is hidden even if the manager had no playlist to hand over.
                hideRefreshAction();
            } else if ("com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum constant name. A name not in PlaylistStatus makes
                // valueOf throw IllegalArgumentException. Only ERROR_EXPANDING clears the
                // progress.
                String errorString = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes the service from the binder's serviceRef, refreshes the UI, and then settles which
     * playlist object both sides use.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service without tracks gets this playlist without auto-start.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // If the service already holds the same list, the activity adopts the
                    // service's instance, so that index and state changes are shared and the
                    // adapter shows that object.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((TrackListAdapter) adapter).setPlaylist(serviceList);
                        }
                    }
                }

                // Consumes a pending auto-play. An explicit index wins over autoPlayPending, which
                // would play track 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Selects the track locally, then plays it only when the adapter returns an item and the
     * service exists. Otherwise just the index changes.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) ((TrackListAdapter) adapter).getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoStart(false);
            // The play intent carries the index, so the service starts that track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces updatePlaybackUi to look up the title view and set it to the new track's
            // text.
            trackTitleView = null;

            // If not yet bound, it binds with this intent, and onServiceConnected refreshes the
            // UI. Otherwise it refreshes now.
            if (!serviceBound) {
                bindRequested = true;

                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * phone service present for a ringtone (type 1). Any failure shows a toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneOrSound(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem == null) {

                    Toast.makeText(Radio259138.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (audioItem.type.isLiveStream()) {
                        final String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(Radio259138.this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(Radio259138.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(Radio259138.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
            } else {
                Toast.makeText(Radio259138.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(Radio259138.this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only types 1, 2 and 4 and throws for anything else. Group 3 (alarm) therefore has to
     * be mapped to 4 before reaching here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameResId = 0;
        switch (ringtoneType) {
            case 4:
                typeNameResId = R.string.alarm_sound;
                break;
            case 2:
                typeNameResId = R.string.notification_sound;
                break;
            case 1:
                typeNameResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(typeNameResId);
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into it, then restores the
     * scroll position. Auto-play is decided only once both playlist and service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(Radio259138.this, this, this, playlist, R.layout.audio_list_row_radio259138));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !samePlaylist). For example, paused on
                // this same playlist means no auto-play, but autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            } else {
                // With nothing to auto-play, it returns here. Without a service, the request stays
                // for onServiceConnected.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * getPreferences(Context.MODE_PRIVATE) is this activity's private preferences file. With nothing saved, the list
     * scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Maps playback broadcasts onto the controls. Every broadcast is dropped unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                final int sourceServiceId = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant. A missing extra makes
                // Enum.valueOf throw NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the service's title and the pause button, stops the blink
                    // and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused swaps in the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped resets seek and time. The title is blanked unless it is already null
                    // or no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }

                        break;
                }

                // Every state change redraws the rows, so per-track state indicators follow
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // The elapsed time is updated even without a seek bar.
                if (seekBar != null) {
                    final int progress = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while stopped if the title
                // currently shows something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * On connection the cache service is pointed at audio_cache.dat and asked to merge and delete
     * Radio259138_cache.dat.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.requestMergeAndDelete("Radio259138_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoTask = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. Stopping it does not
     * restore visibility, so the state handlers set it to VISIBLE themselves.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Refreshes the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private static boolean autoDetectEnabled = true;

    /**
     * The named preferences file holding shuffle and repeat modes, separate from the
     * activity-private file used for the list index.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_NAMESPACE, Context.MODE_PRIVATE);
    }

    /**
     * A saved preference wins. After that come the playlist's mode, then the service's mode, then
     * SEQUENTIAL. The saved name must be a ShuffleMode constant or valueOf throws.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);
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

    /**
     * Applies the mode to the service and the playlist independently, persists it with a
     * synchronous commit, and shows the toast only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns OFF without reading preferences. This is why the playlist handlers set repeatMode to
     * OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Updates both the local playlist and the service's playlist object, since they may be
     * distinct instances, then persists the mode name.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
            }
        }
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling progress cancels the lookup and removes the dialog, so the next
                // showDialog(3) builds it afresh. This happens only when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio259138.this.playlistTask != null) {
                            playlistTask.cancel(true);
                            playlistTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    View heading;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title;
                        // A null or empty title falls back to track_has_no_title.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        } else {
                            title = trackInfoTitle;
                        }
                        tv.setText(title);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the saved scroll offset is applied after the text
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Dialog 3 starts the lookup that fits pendingItem. It uses ShoutcastInfoTask for
                // live streams, AssetInfoTask for assets and StreamInfoTask otherwise. Each
                // reports to showTrackInfo.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        final String trackUrl = item.uri;
                        // A live-stream URL equal to lastBadHtml skips the network and shows empty
                        // stream info immediately.
                        if (isNewTrackInfoUrl(trackUrl)) {
                            pendingItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }
                            };

                            playlistTask = new ShoutcastInfoTask(listener);
                            playlistTask.execute(new String[]{trackUrl});
                            return;
                        } else {

                            showTrackInfo(item, StreamInfo.empty());

                            return;
                        }
                    }

                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo streamInfo) {
                            showTrackInfo(item, streamInfo);
                        }
                    };

                    if (item.isAsset()) {
                        // From assets folder.
                        playlistTask = new AssetInfoTask(listener);
                        try {
                            final String trackUrl = item.uri;

                            // The asset path joins the playlist folder and the item URI. For
                            // example, folder "music" and uri "a.mp3" give "music/a.mp3". An empty
                            // or missing folder gives "a.mp3".
                            String path = playlist != null ? playlist.folder : null;
                            if (path == null || "".equals(path)) {
                                path = trackUrl;
                            } else {
                                path += "/" + trackUrl;
                            }

                            ((AssetInfoTask) playlistTask).execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and
                            // dialog removal is posted to the handler, so it runs after this
                            // prepare call returns.
                            e.printStackTrace();
                            playlistTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        playlistTask = new StreamInfoTask(listener);
                        playlistTask.execute(new String[]{item.uri});
                    }
                } else {
                    // Without an item there is nothing to look up, so the dialog is removed and
                    // the failure is logged to analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }

                    com.mivorio.dev396765.app385832.Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * A null URL is never treated as new.
     */
    private boolean isNewTrackInfoUrl(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then builds the dialog model on the handler's thread, which
     * is the thread that created the activity, and swaps progress dialog 3 for info dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        playlistTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Compared by reference against StreamInfo.empty(). With a song title, the
                    // dialog title becomes the item title, two line separators, then the song.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five status lines: online or offline (a non-zero status means online),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcast += getString(streamInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    boolean goodHtml = isNewTrackInfoUrl(item.uri);
                    com.mivorio.dev396765.app385832.Analytics.trackEvent("Radio", "Show Track Info", goodHtml ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Reuses one Toast, so quick repeated mode changes replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio259138_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Checks the parent with the "material" argument through the shared static ParentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Shows exactly one of play or pause. Playing counts only when the service is playing this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Syncs title, time and buttons with the service, but only for this playlist. The title is set
     * only when trackTitleView has not been cached yet.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing the callback before reposting keeps exactly one progress loop
                    // running.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stores the first fully visible row in the activity-private preferences, or 0 when none is
     * fully visible (-1). When a playlist exists it also stores its playback state name and
     * current index. Commit is synchronous.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // Stored even if the view is missing, so the text is saved in the instance state and shown
        // again later.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily and cached. A layout without time_current is tolerated.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Shows refresh progress now, or remembers to once the refresh menu item exists.
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressPending = pending;
    }

    /**
     * Safe to call without a menu, and always drops a pending progress request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * White (which is -1) means use the toolbar theme's primary color. If that theme attribute is
     * 0, themeColor keeps its previous value. Any other value is used as is.
     */
    private void applyToolbarColors(final int toolbarColor) {
        if (toolbarColor == android.graphics.Color.WHITE) {
            int themeAttr = com.mivorio.dev396765.app385832.ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                final int bannerColor = ThemeUtils.getPrimaryColor(com.mivorio.dev396765.app385832.ThemeUtils.getThemedContext(this, themeAttr));
                themeColor = bannerColor;
            }
        } else {
            themeColor = toolbarColor;
        }

        // A tinted variant is derived from the themed context, while the controls below are all
        // painted with themeColor.
        themeColorTinted = themeColor;

        int themeAttr = com.mivorio.dev396765.app385832.ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            themeColorTinted = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), themeColor);
        }

        int swatchColor;
        ImageView imageView;
        TextView textView;

        // Play, pause and stop icons get an SRC_IN color filter, and title and time text get the
        // text color. Any view that is missing is skipped.
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            swatchColor = themeColor;
            imageView.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            swatchColor = themeColor;
            imageView.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.track_title);
        if (textView != null) {
            swatchColor = themeColor;
            textView.setTextColor(swatchColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            swatchColor = themeColor;
            textView.setTextColor(swatchColor);
        }

        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            swatchColor = themeColor;
            imageView.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int bgColor, int mutedColor) {
        if (bgColor != android.graphics.Color.WHITE) {
            toolbarColor = bgColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(mutedColor);
    }

    int themeColor = -536870913;
    private Toast toast = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingPermRequest != -1 && pendingPermType != -1) {
                        setRingtoneWithPermission(pendingPermRequest, pendingPermType);
                    }
                } else {
                    pendingPermRequest = -1;
                    pendingPermType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        // Fills the content-ad container once the base class signals a delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        // Uses the audio_main layout, which holds the recycler, the controls stub and the ad
        // container.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * First step of the permission flow. The positive button opens the system write-settings
     * screen for this package with WRITE_SETTINGS_REQUEST_CODE; declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
        pendingPermRequest = ringtoneType;
        pendingPermType = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(permissionIntent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                    }
                });
    }

    /**
     * Request code matched in onActivityResult when the write-settings screen returns.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Action strings that onStart filters on and AudioServiceReceiver dispatches on.
     */
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.broadcast.ERROR";
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED";

    /**
     * Name of the shared preferences file returned by getPrefs.
     */
    private static final String PREF_NAMESPACE = "com.mivorio.dev396765.app385832.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys under which saveListPosition stores the playlist's playback state and current index.
     */
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";

    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected.
     * Share action controls whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Created when the activity is constructed, so posted work runs on the activity's main thread;
     * showTrackInfo and the dialog-removal paths post through it.
     */
    final private Handler handler = new Handler();

    /**
     * Tracks the cache-service connection: set in onServiceConnected and cleared on disconnect.
     */
    private boolean cacheBound;
}
