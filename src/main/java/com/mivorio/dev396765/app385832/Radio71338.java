/*
 * Shows a radio track list in a RecyclerView and drives a bound AudioService to play it, with
 * play, pause and stop buttons, a current-time text and track context menus. The playlist is
 * either built straight from resource arrays or loaded and expanded through
 * Radio71338_PlaylistManager, whose local broadcasts install it here and hand it to the service.
 * AudioServiceReceiver mirrors service state into the controls, and only while the activity is
 * started, since onStart binds and registers and onStop undoes both. Context menu actions set
 * ringtones, share text, manage cached downloads or open a track-info dialog filled by background
 * info tasks. Shuffle and repeat choices go to both copies of the playlist and into shared
 * preferences.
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
 * Acts as the click listener for the inflated control buttons and as the adapter's track-click and
 * context-menu listener, so row taps and long-presses come back into playTrack and the
 * context-menu methods here.
 */
public class Radio71338 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    //---------------------------------------------------------------------------------------------
    // PlaylistManagerReceiver

    /**
     * Receives broadcasts from {@link Radio71338_PlaylistManager}.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the broadcast action: a loaded list is installed, pushed to the service
         * and saved; a failed load starts an expansion from resources; an expanded list is
         * installed without a save, because expandPlaylist already asks the manager to save after
         * expanding; an expansion error only stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist playlist;
            String status;

            boolean samePlaylist;

            // samePlaylist is computed before the playlist field is replaced, so it compares the
            // service's list with the previous list; it is false whenever audioService is null.
            if ("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The service only takes the loaded list if it has none or already holds this one.
                samePlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Radio71338.this.playlist)));

                // Set play modes
                repeatMode = Playlist.RepeatMode.OFF;
                // Repeat is forced to OFF on every load, while shuffle comes from
                // resolvePlaylistMode, so a stored PLAYLIST_MODE preference wins over the mode
                // carried in the loaded list.
                shuffleMode = resolvePlaylistMode();

                // The manager passes the list through its static current-playlist slot rather than
                // the intent; a null there means nothing is installed and the UI stays as it was.
                playlist = Radio71338_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio71338.this.playlist = playlist;

                    Radio71338.this.playlist.repeatMode = repeatMode;
                    Radio71338.this.playlist.shuffleMode = shuffleMode;

                    // Pushed to the service before the adapter is refreshed so the service's
                    // current index and playback state are copied onto the new list first.
                    syncServicePlaylist(Radio71338.this.playlist);

                    refreshAdapter();

                    // Only the loaded path saves here; savePlaylist puts this list into the
                    // manager's current slot and starts a SAVE.
                    savePlaylist();

                    // samePlaylist can only be true with a non-null audioService, so the calls
                    // below always have a service to work on.
                    if (samePlaylist) {
                        // It is enough to reset the list in the service.
                        audioService.setPlaylist(Radio71338.this.playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // When the service holds this playlist but is paused, the time text starts
                    // blinking again, the same as on a Paused state broadcast.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing falls through to an expansion built from the resource
                // arrays, which also starts the refresh animation.
                expandPlaylist();

            } else if ("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same comparison as on the loaded path, again taken before the playlist field
                // changes.
                samePlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Radio71338.this.playlist)));

                // Set play modes
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = resolvePlaylistMode();

                playlist = Radio71338_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio71338.this.playlist = playlist;

                    Radio71338.this.playlist.repeatMode = repeatMode;
                    Radio71338.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio71338.this.playlist);

                    refreshAdapter();

                    if (samePlaylist) {
                        // It is enough to reset the list in the service.
                        audioService.setPlaylist(Radio71338.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a list came back, so the animation started by expandPlaylist
                // always ends on this broadcast.
                stopRefreshAnimation();

            } else if (!"com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only the ERROR action reaches this branch. The status extra must be a
                // PlaylistStatus constant name, since valueOf throws IllegalArgumentException for
                // any other non-null string.
                status = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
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

    //---------------------------------------------------------------------------------------------
    // AudioCacheServiceReceiver

    /**
     * Receives broadcasts from {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //---------------------------------------------------------------------------------------------
    // AudioServiceReceiver

    /**
     * Receives broadcasts from {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action, including errors, is dropped unless the service is playing this
            // activity's playlist; isPlayingThisPlaylist also returns false when the service or
            // playlist is null.
            String action = intent.getAction();

            // If this isn't the playlist being controlled, ignore the broadcast.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) { // state (enum) & playerType

                String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws
                // NullPointerException when the extra is missing and IllegalArgumentException for
                // an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the service's now-playing text, shows the pause button,
                    // stops any blink with the time made visible, and resets the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Make sure that the time isn't dimmed.
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset time to zero
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar field is only looked up in this branch; elsewhere a null
                    // seekBar just means only the time text is updated.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Make sure that the time isn't dimmed.
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player clears the title unless it already reads the no-track
                        // text, so that message stays on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi also restarts the one-second progressUpdater chain
                        // while the service reports it is playing.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        // Make sure that the time isn't dimmed.
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and blinks the time text through
                        // titleBlinker instead of advancing it.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so the adapter picks up the new playback
                // state; recyclerView is set in onCreate before any receiver is registered in
                // onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) { // seekPosition

                if (seekBar != null) {
                    // Position extra defaults to 0 when absent; TimeFormatter turns it into the
                    // time text, and the seek bar follows only when it has been looked up.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));

                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { // nowPlayingText

                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string; a real text is blanked only
                // while the service is stopped and the title does not already show the no-track
                // string, matching the Stopped state handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);

                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) { // errorMessage

                // TRACK_CHANGED is registered in onStart but the condition above excludes it, so
                // only ERROR reaches here; a null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // SetRingtoneReceiver

    /**
     * Receives broadcasts from {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The results are not shown.
            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Creation, Saving & Restoring State

    private static final String CACHE_FILE_NAME = "Radio71338_cache.dat";
    /**
     * The cache service is told to use this file as its current cache and to merge the
     * activity-named cache file into it, then delete that file.
     */
    private static final String CACHE_FILE_FOR_MERGE = "audio_cache.dat";
    /**
     * One file name is shared by load, expand and save requests so all three act on the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio71338_playlist.json";

    /**
     * Used as the playlist name by both builders, the resource-based one in onCreate and the seed
     * list in expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Radio71338/radio_playlist_81";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; passed as the load request's MAX_AGE_MILLISECS extra.
     */
    private static final long DAY_INTERVAL = 24 * 60 * 60 * 1000;  // (24 hours in msecs)

    /**
     * Bundle keys for the track-info dialog state; written in onSaveInstanceState and read back in
     * onCreate so the dialog content survives recreation.
     */
    private static final String SAVED_IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // Start the refresh animation once the menu item exists.
    private boolean startProgressWhenReady;

    // Show the refresh action in the menu.
    private boolean needRefreshAction;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean waitingForTrackInfo;

        // Must be set here, before onStart registers the three local receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71338_activity_title);

        // The radio_controls layout is inflated into the music_controls stub; NO_ID leaves the
        // inflated root with the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are found after the stub is inflated, since they live in radio_controls; each
        // click arrives in onClick and is dispatched by view id.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // layoutManager is kept in a field because restoreScrollPosition and saveScrollPosition
        // scroll and read positions through it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId is later used to look up the app name for share text; -1 means not yet resolved.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // waitingForTrackInfo becomes true when the info dialog was showing or an info fetch was
        // in progress; either case shortens the load max age below to 0.
        if (savedInstanceState != null) {
            waitingForTrackInfo = savedInstanceState.getBoolean(SAVED_IS_SHOWING_TRACK_INFO);
            showingTrackInfo = waitingForTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                waitingForTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);

            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

            // The last title text is put back on screen right away so a rotation does not blank it
            // before the service reports again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh-menu flags and expandability come from the bundle so a recreated activity
            // rebuilds the same menu without asking the manager again while it is loading.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            waitingForTrackInfo = false;
        }

        Intent autoStartIntent = getIntent();
        if (autoStartIntent != null) {
            // The auto-play track is only taken from the launching intent on a fresh create; a
            // recreated activity gets -1, so the same track is not started a second time.
            autoPlayTrack = savedInstanceState == null ? autoStartIntent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;

            autoStartIntent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        startPlaybackPending = false;

        // When the manager is not already loading, an expandable playlist is loaded through the
        // manager and a fixed one is built here; when it is loading, its result arrives later
        // through PlaylistManagerReceiver.
        if (!Radio71338_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71338_track_types, R.array.Radio71338_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: with no info dialog state maxAge is 86,400,000 ms; with the dialog
                // showing or pending it is 0.
                long maxAge = !showingTrackInfo && !waitingForTrackInfo ? DAY_INTERVAL : 0;
                startPlaylistLoad(maxAge);

            } else {
                // A non-expandable list is built from the four resource arrays with the same name,
                // source, modes and class-name id that expandPlaylist uses, then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = PLAYLIST_KEY;

                builder = builder.fromResources(this, R.array.Radio71338_track_files, R.array.Radio71338_track_titles, R.array.Radio71338_track_descriptions, R.array.Radio71338_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = resolvePlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }

        } else {
            // While a load is running, only a fresh create recomputes expandability; a recreated
            // activity keeps the flags restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio71338_track_types, R.array.Radio71338_track_files);
            }

            // If the menu is not built yet, startRefreshAnimation only records the request in
            // startProgressWhenReady.
            if (Radio71338_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the text color from the toolbar theme instead of a
        // palette swatch.
        applyToolbarColor(-1);
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; separate from getPreferences,
     * which stores scroll and player state.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    //---------------------------------------------------------------------------------------------
    // Management

    /**
     * Determines if the service is playing this playlist.
     *
     * @return {@code true} if this playlist is playing, {@code false} if not.
     */
    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the playlist exist and the service's list isSameAs
        // this one; most receivers and controls use it to decide whether to act.
        return ((audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    //----

    private int displayRotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * True when the track resources describe a list that needs expansion through the manager; it
     * drives the refresh action, onRestart reloads and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter or service connection starts track 0 if the service is
     * idle or paused on another list, then clears it.
     */
    private boolean startPlaybackPending;

    // Request waiting for a permission result
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Track position from the launching intent to start once both playlist and service exist; -1
     * means none.
     */
    private int autoPlayTrack = -1;

    /**
     * The list shown by the adapter and handed to the service; onServiceConnected may replace it
     * with the service's own copy of the same list.
     */
    private Playlist playlist;

    /**
     * Play and pause swap visibility: pause shows only when isPlaying is true and the service
     * holds this playlist, otherwise play shows, so exactly one of the two is visible when both
     * exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the manager's LOAD action with the shared playlist file and a maximum age; the
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.action.LOAD", null, this, Radio71338_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // The application context is used for the intent, so the request is not tied to this
        // activity instance.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71338_PlaylistManager.class);

        // The seed list carries name, source, modes and id but no tracks; the manager reads it
        // from its current-playlist slot, and the resource array ids travel in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolvePlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();

        Radio71338_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71338_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71338_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71338_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71338_track_types);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);     // Let the manager save the expanded playlist

        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives through
        // PlaylistManagerReceiver.
        startRefreshAnimation();
    }

    /**
     * Sets the shuffle mode on the activity's list and on the service's list, which may be
     * different objects, then commits it to PLAYLIST_MODE so resolvePlaylistMode returns it later.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }

        Playlist currentPlaylist;

        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();

        } else {
            currentPlaylist = null;
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = playlistMode;
        }

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so the value is stored before resolvePlaylistMode
                // can next read it.
                editor.commit();
            }
        }

        // A null or empty message skips the toast, as the options-menu callers pass null.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the activity's list directly, then
     * is committed under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Brings the service's playlist in line with the given one, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Example: the service list points at index 2; if that entry is not the
                    // service's current item, the item is looked up in newPlaylist by identity and
                    // then by URI, and a miss (-1) leaves newPlaylist's index unchanged.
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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Playback state is copied whenever the service already has a list, so saved state
                // and the adapter see whether it is playing.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached whenever both the service and newPlaylist exist, except on the early return
            // above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Set Track Info

    String trackInfoTitle;

    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll of the info dialog's description; saved only while the dialog is showing and
     * reapplied after layout.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * The track whose info is being fetched; group 6 sets it before showDialog(3), and
     * showTrackInfo or a cancel clears it.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL for which isNewHtml returns false; live streams with that URL skip the fetch and show
     * empty info.
     */
    volatile String lastBadHtml;

    boolean showingTrackInfo;

    //---------------------------------------------------------------------------------------------
    // Titles

    private String statusText;

    //---------------------------------------------------------------------------------------------
    // Menu & Button Creation and Management

    private MenuItem refreshMenuItem;

    //---------------------------------------------------------------------------------------------
    // Context Menus

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTrackClick(int trackItemPos) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (trackItemPos < 0) {
            return;
        }

        playTrack(trackItemPos);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71338");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackItemPos) {
        // Item ids are the track position and group ids select the action (6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share); onContextItemSelected reads both back.
        if ((playlist != null) && playlist.isValidIndex(trackItemPos)) {
            AudioItem audioItem = playlist.getItem(trackItemPos);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackItemPos, Menu.NONE, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is only offered when allowed and the device has phone service;
            // hasPhoneService also returns true when no telephony manager is available.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, trackItemPos, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, trackItemPos, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, trackItemPos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, trackItemPos, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track position, so it goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6 only records the item and shows progress dialog 3; the fetch itself starts in
        // onPrepareDialog when that dialog is prepared.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Sound-setting groups first need write-settings access, then storage permission;
                // either path may end in setAsSound with the item id as track position.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(REQUEST_CODE_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, itemId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(REQUEST_CODE_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, itemId);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // An empty result from formatNowPlaying falls back to the listening_to
                            // text with the app name.
                            String shareText = formatNowPlaying(audioItem);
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

            case 11:
                // Download, then play.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Downloadable tracks that are not live streams are downloaded, and a pending
                    // PLAY intent is handed along so playback of itemId starts when the download
                    // completes.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep PendingIntent from returning an earlier
                        // matching intent with stale extras, since extras are not part of
                        // PendingIntent matching and flags are 0.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71338_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }

                        // A second pending intent that reloads the playlist file travels in the
                        // play intent under PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Radio71338_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same URI,
                            // autoplay flag and pending intent are sent as a DOWNLOAD service
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);

                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71338");

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download only.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download without autoplay, through the bound cache service if there is
                        // one or a DOWNLOAD intent with AUTOPLAY false if not.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(downloadIntent);

                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; without one the item is ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71338");
                break;

            case 16:
                // Pause and stop apply only when the service holds this list and itemId is its
                // current index; autoStart is turned off before the action is sent.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Resets the stored progress of the track's URI to 0. If the track is the one
                // playing from this list, playback is stopped first; the list is redrawn only if
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }

                        changed = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            // Deletion goes through a DELETE intent when the cache service is not
                            // bound, or straight to deleteFile when it is.
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);

                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true so the menu event stops here.
        return true;
    }

    //---------------------------------------------------------------------------------------------
    // Common Routines

    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when it returns.
     */
    private static final int REQUEST_CODE_WRITE_PERMISSION_RESULT = 50;

    //---------------------------------------------------------------------------------------------
    // Menu & Button Enabling

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71338));

        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 4 with the service paused on a different list plays track 4;
            // on the same paused list nothing starts. Either way autoPlayTrack returns to -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else {
                if (!startPlaybackPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            // Cleared after an attempt, so a pending start is tried at most once per refresh with
            // a service present.
            startPlaybackPending = false;
        }
    }

    //---------------------------------------------------------------------------------------------
    // File Access

    private void setAsSound(int trackPos, int ringtoneType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackPos)) {
                    audioItem = playlist.getItem(trackPos);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);    // Parcelable
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity; the saved list index defaults to 0 when
        // never written.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        int listIndex;

        if (prefs != null) {
            listIndex = prefs.getInt(LIST_INDEX_PREFERENCE, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, for example with an empty list,
            // is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREFERENCE, listIndex);

                    // Player state and current index are stored beside the scroll position
                    // whenever a playlist exists.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREFERENCE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Common Utilities

    static final String LIST_INDEX_PREFERENCE = "listIndex";
    static final String PLAYER_STATE_PREFERENCE = "playerState";
    static final String CURRENT_TRACK_PREFERENCE = "currentTrack";

    /**
     * Intent extras read in onCreate; AUTO_PLAY_TRACK gives the track position to start.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    //---------------------------------------------------------------------------------------------
    // Audio Implementation

    private PlayerType streamMode = PlayerType.STREAM;

    // Audio Service

    private AudioService audioService;
    /**
     * On connect, the service and this activity settle on one list object: a non-empty service
     * list that isSameAs this one is adopted here, and a missing or empty service list is replaced
     * by this one.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // The binder's reference may yield null; the checks below and in updatePlaybackUi
            // tolerate a null service.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // A service already playing a different non-empty list is left untouched; only
            // same-list adoption or an empty service list changes anything.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of this playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A launch-intent track wins over a pending start of track 0, and both flags are
                // cleared once one runs.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                    return;
                }

                if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * serviceBinding is true from bindService until onStop, so onStart does not bind a second time
     * while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which context-menu entries are added and which selections act; shareOption
     * decides whether the share item stays in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOption = true;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private int toolbarColor;
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * Moves the list's current index to trackPos, then hands the list to the service and sends a
     * PLAY intent with that index. With no adapter item or no service, only the index moves.
     */
    private void playTrack(int trackPos) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackPos);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackPos) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackPos);
            startService(intent);

            // Null out the text view so that it will be looked up again on the updates broadcast during start.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                // The PLAY intent doubles as the binding intent; the connection callback then runs
                // the same playlist adoption as in onStart.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the title view is not found, so the text is still saved in
     * the bundle.
     */
    private void setTrackTitle(String currentTitleText) {
        statusText = currentTitleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(currentTitleText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException, and callers only pass the three handled types.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName;
        int soundType;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                soundType = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        soundTypeName = getString(soundType);

        return soundTypeName;
    }

    /**
     * Builds share text from an item, then wraps it in listening_to; an item with neither title
     * nor URI gives an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Examples: artist A, album B, year 1999 gives Song (A, B, 1999); album B and year
                // 1999 give Song (B, 1999); only year 1999 gives Song (1999); none of the three
                // leaves Song.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }

                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }

                    } else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // The title is non-empty at this point, so a remote item always gets a space and
                // its URI appended.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;

            } else {
                // With no title the URL alone is used; with neither, the result is empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    //---------------------------------------------------------------------------------------------
    // Mivorio Activity Attributes

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71338_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must supply the recycler, music_controls stub, contentAdLayout and
        // the ids looked up elsewhere in this activity.
        setContentView(R.layout.audio_main);
    }

    //---------------------------------------------------------------------------------------------
    // Parent Navigation Methods

    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        String classNames[];

        // Parent activity class names come from a string array resource.
        classNames = getResources().getStringArray(R.array.activity_000_classes);

        return classNames;
    }

    @Override
    protected boolean isParentReachable() {
        boolean isParentReachable = parentResolver.isReachable(this, "material");

        return isParentReachable;
    }

    //---------------------------------------------------------------------------------------------
    // Activity Method Overrides

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load refills the same content ad layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor) {
        // -1 keeps the current color; any other swatch color is stored and painted behind the
        // music controls before the text color is applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(primaryTextColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the system write-settings screen, the pending sound request goes on to the storage
        // step if access was granted and is dropped otherwise.
        if (requestCode == REQUEST_CODE_WRITE_PERMISSION_RESULT) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    applyWithStoragePermission(pendingRequestCode, pendingRequestType);
                }

            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        // The superclass always receives the result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean(SAVED_IS_SHOWING_TRACK_INFO, showingTrackInfo);

        // The dialog's scroll is only read while it is showing; otherwise the bundle keeps
        // whatever scroll was stored before.
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);

        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);


        // Refresh animation and menu flags are saved so onCreate and onCreateOptionsMenu can
        // restore the refresh action state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();

        // Scroll, player state and current index are saved on every pause, so
        // restoreScrollPosition sees the latest values when the adapter is next refreshed.
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react: an EXPANDED manager status starts a new expansion, and a
        // SAVED status reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio71338_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DAY_INTERVAL);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Binding starts the service with START and player type 3; the callback runs
        // onServiceConnected, and serviceBinding blocks a second bind before it arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so one registration exists per started period.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls in line with a service that may already be bound from an earlier
        // start.
        updatePlaybackUi();
    }

    /**
     * Only assigned in the Stopped branch of AudioServiceReceiver and cleared in onStop, so seek
     * updates depend on a Stopped broadcast having arrived since the last start.
     */
    private SeekBar seekBar;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {

        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio71338_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is skipped when neither bound nor binding, since unbinding a connection that
        // was never bound throws.
        if (serviceBound || serviceBinding) {
            this.unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Null out the views
        trackTitleView = null;
        seekBar = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Stops the refresh animation and clears any deferred start.
        stopRefreshAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean success;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned as an always-visible action with its icon when shareOption is true and
        // removed from the menu otherwise.
        if (shareOption) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a refresh requested before the
        // menu existed starts its animation now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {                   // Start after on create options
                startRefreshAnimation();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        success = super.onCreateOptionsMenu(inflater, menu, true);

        return success;
    }

    /**
     * The manager takes the list from its static current-playlist slot, so the slot is set before
     * the SAVE service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.action.SAVE", null, this, Radio71338_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        Radio71338_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onDestroy() {

        // A running info task is cancelled so it does not post results after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    //---------------------------------------------------------------------------------------------
    // Response Receivers

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    //---------------------------------------------------------------------------------------------
    // Blink Support

    private boolean titleBlinkOn = false;
    private TextView trackTitleView;
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each tick flips the current-time text between visible and invisible, so while paused the
     * time blinks.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);

                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Posts itself again after 1000 ms while the service is playing, so the time text and seek bar
     * update once a second until playback stops or callbacks are removed.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            int currentPosition;

            if (audioService != null) {
                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    // A position of -1 shows 0:00 instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));

                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));

                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Acts only when the service holds this playlist: sets the title if the view was never found,
     * shows the position, restarts the one-second updater while playing and sets the play/pause
     * buttons.
     */
    private void updatePlaybackUi() {

        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();

                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single updater chain running even when
                        // this method is called many times.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }

            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private TextView currentTimeView;

    /**
     * Looks up the time view lazily, since it is nulled on stop and the controls come from an
     * inflated stub.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing.
     */
    private Toast toast = null;

    private CacheSyncTask cacheSyncTask;

    /**
     * Expands the refresh item's action view, or records the request when the menu has not been
     * created yet.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;

        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred-start flag, even when there is no menu item.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(state);

        return isMounted;
    }

    private boolean hasPhoneService() {
        TelephonyManager deviceManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as having phone service; otherwise the phone type
        // must not be PHONE_TYPE_NONE.
        boolean hasPhoneService = (deviceManager == null) || (deviceManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasPhoneService;
    }

    private boolean canWriteSettings() {
        boolean granted;

        // Write-settings access is only checked on API 23 and later; earlier versions report it as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);

        } else {
            granted = true;
        }

        return granted;
    }

    /**
     * Checks that a downloaded file is present on storage.
     */
    private boolean downloadExists(String fileName) {
        // Requires a bound cache service and a non-empty name; the file path comes from the cache
        // service.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewHtml(String url) {
        // A null URL counts as not new, so callers skip or report it like lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // On connect the cache service is pointed at the shared cache file and asked to merge
            // the activity's own cache file into it.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile(CACHE_FILE_FOR_MERGE);

            audioCacheService.requestMergeAndDelete(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            loadTask = null;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private TrackInfoTask loadTask;

    /**
     * Empty or null messages are ignored.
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
     * Picks the control text color: -1 means take the toolbar theme's primary color, any other
     * value is used as given. An accent color is then derived from the theme, and the play, pause
     * and stop icons and the title and time text are tinted.
     */
    private void applyToolbarColor(int primaryTextColor) {
        // When the theme has no toolbar_theme attribute and -1 is passed, toolbarThemeColor keeps
        // its earlier value.
        if (primaryTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));

                toolbarThemeColor = primaryTextColor;
            }

        } else {
            toolbarThemeColor = primaryTextColor;
        }

        toolbarAccentColor = toolbarThemeColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarThemeColor);
        }

        ImageView playButton;
        ImageView pauseButton;

        playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN replaces the icon's colors with the tint while keeping its shape.
            playButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarThemeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarThemeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the sound type codes, so a grant for code 1, 2 or 3 sets the
        // matching sound for the stored track position.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Stores the sound type and track position, then asks for confirmation; OK opens the system
     * write-settings screen for this package, and cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int typeCode, int trackPos) {
        pendingRequestCode = typeCode;
        pendingRequestType = trackPos;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_PERMISSION_RESULT);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Stores the pending request, then either sets the sound at once when storage permission is
     * held, or asks for it, first through a rationale dialog when the platform says one should be
     * shown.
     */
    private void applyWithStoragePermission(int typeCode, int trackPos) {
        pendingRequestCode = typeCode;
        pendingRequestType = trackPos;

        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio71338.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });

                return;
            }

            // The sound type code is used as the permission request code so
            // onRequestPermissionsResult can tell which sound was asked for.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeCode);
            return;
        }

        switch (typeCode) {
            case REQUEST_CODE_RINGTONE:
                setAsSound(trackPos, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_CODE_NOTIFICATION_SOUND:
                setAsSound(trackPos, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_CODE_ALARM_SOUND:
                setAsSound(trackPos, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared only after the direct path, because the request paths above still need the
        // pending values in the permission callback.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * The same handler receives both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener eventHandler, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, eventHandler);
        builder.setNegativeButton(android.R.string.cancel, eventHandler);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 is the progress dialog shown during a
     * fetch; removeDialog(3) discards it so the next show creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        AlertDialog.Builder builder;
        ProgressDialog progDlg;

        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case 3:
                progDlg = new ProgressDialog(this);

                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);

                // Cancelling the progress dialog stops a running info task and discards the
                // dialog; with no task it stays as it is.
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progDlg;

                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return(dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View heading;
        View divider;

        TextView item;

        // Dialog 2 is filled only while showingTrackInfo is set; each section is shown when its
        // field is non-empty and hidden otherwise, with the title falling back to the no-title
        // string.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {

                item = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (item != null) {
                    item.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist

                heading = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                item = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);

                    if (item != null) {
                        item.setText(trackInfoArtist);
                        item.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (item != null) item.setVisibility(View.GONE);
                }

                // Album

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                item = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);

                    if (item != null) {
                        item.setText(trackInfoAlbum);
                        item.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (item != null) item.setVisibility(View.GONE);
                }

                // Year

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                item = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);

                    if (item != null) {
                        item.setText(trackInfoYear);
                        item.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (item != null) item.setVisibility(View.GONE);
                }

                // Shoutcast

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                item = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);

                    if (item != null) {
                        item.setText(trackInfoShoutcast);
                        item.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (item != null) item.setVisibility(View.GONE);
                }

                // Description

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                item = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);

                    if (item != null) {
                        item.setText(trackInfoDescription);
                        item.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once laid out.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting waits until the scroll view is laid out, because scrolling
                        // before layout has no content height to scroll through.
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (item != null) item.setVisibility(View.GONE);
                }

            }

        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch. Live streams use ShoutcastInfoTask, assets use
            // AssetInfoTask on a file descriptor, and other items use StreamInfoTask; each result
            // goes to showTrackInfo.
            final AudioItem itemToCheck = gettingTrackInfoItem;

            if (itemToCheck != null) {
                // Live streams use ShoutcastInfoTask unless the URL equals lastBadHtml. In that case
                // empty info is shown at once.
                if (itemToCheck.type.isLiveStream()) {
                    if (isNewHtml(itemToCheck.uri)) {
                        gettingTrackInfoItem = itemToCheck;

                        ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(StreamInfo trackInfo) {
                                showTrackInfo(itemToCheck, trackInfo);
                            }
                        });

                        trackInfoTask = task;
                        task.execute(itemToCheck.uri);
                        return;

                    } else {
                        showTrackInfo(itemToCheck, StreamInfo.empty());
                        return;
                    }

                } else {
                    gettingTrackInfoItem = itemToCheck;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo trackInfo) {
                            showTrackInfo(itemToCheck, trackInfo);
                        }
                    };

                    if (itemToCheck.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String url = itemToCheck.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder audio and URI a.mp3 open audio/a.mp3; a null or
                            // empty folder opens the URI as given.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;

                            task.execute(getAssets().openFd(path));

                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        Toast.makeText(Radio71338.this, "Error opening asset '" + itemToCheck.title + "'", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(itemToCheck.uri);
                    }
                }

            } else {
                // With no item to fetch, the progress dialog is removed on the next message loop
                // pass and an error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);

                            Toast.makeText(Radio71338.this, "Could not get track item", Toast.LENGTH_LONG).show();
                        }
                    });
                }

                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Clears the fetch state, then on the main thread removes the progress dialog, fills the
     * track-info fields from the item and stream info, and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {

        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast;

                    // Empty info is compared by reference with StreamInfo.empty(), so only that
                    // shared instance or null gets the title-only form.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;

                        shoutcast = "";

                    } else {
                        String rn = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // A song title from the stream goes under the item title after a blank
                            // line.
                            trackInfoTitle = item.title + rn + rn + info.getSongTitle();

                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online; listener counts and bitrate follow on
                        // separate lines.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + rn;

                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + rn;

                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + rn;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + rn;

                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are cleared, so those dialog sections are hidden for
                    // every fetched item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Background reconciliation of the cache service's records with the playlist: download flags
     * are checked against files on storage, queued items restart when connected, and play states
     * are updated for the player's current track. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Radio71338 activity;

        @Override     // Running inside a background thread
        protected Boolean doInBackground(Object... params) {
            boolean downloadListChanged = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean onWiFi = NetworkState.isStorageReadable();
                boolean onNetwork = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // See if the player is playing the playlist displayed in the list.
                    boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem playerAudioItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem currentAudioItem = activity.playlist.getItem(i);
                        if (currentAudioItem != null) {
                            String audioUri = currentAudioItem.uri;

                            boolean isPlayerTrack = currentAudioItem.isSameAs(playerAudioItem);

                            if (activity.audioCacheService.isDownloaded(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);

                                // A record flagged downloaded keeps the flag only while storage is
                                // readable and the file exists; a DOWNLOADED state without the
                                // flag gets the flag if the file exists, or is reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(onWiFi && activity.downloadExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(audioUri, false);
                                        downloadListChanged = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWiFi && activity.downloadExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(audioUri, true);

                                    } else {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }

                                    downloadListChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads restart only with a network connection and only
                                // for downloadable tracks that are not live streams.
                                if (onNetwork && (state == CacheItem.CacheState.QUEUED)) {  // Item is queued
                                    if (currentAudioItem.isDownloadable() && !currentAudioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(currentAudioItem.uri);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSameList || !isPlayerTrack)) {
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);

                                    downloadListChanged = true;
                                }
                            }

                            // The player's track gets STREAMING or PLAYING while playing and
                            // PAUSED when paused; any other player state leaves its status as it
                            // is.
                            if (isSameList && isPlayerTrack) {
                                CacheItem.CacheState updatedState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        updatedState = CacheItem.CacheState.STREAMING;

                                    } else {
                                        updatedState = CacheItem.CacheState.PLAYING;
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    updatedState = CacheItem.CacheState.PAUSED;

                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setStatus(audioUri, updatedState);
                                downloadListChanged = true;
                            }
                        }
                    }

                } else {
                    // Without a service, only the download flags are reconciled; tracks whose
                    // records need no change skip the changed flag.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem currentAudioItem = activity.playlist.getItem(i);
                        if (currentAudioItem != null) {
                            String audioUri = currentAudioItem.uri;

                            if (activity.audioCacheService.isDownloaded(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);

                                if (cacheItem.downloaded) {
                                    if (onWiFi && activity.downloadExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(audioUri, false);

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWiFi && activity.downloadExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(audioUri, true);

                                    } else {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }

                                } else {
                                    continue;
                                }

                                downloadListChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return downloadListChanged;
        }

        @Override     // Running back on UI thread
        protected void onPostExecute(Boolean downloadListChanged) {
            // The list is redrawn only when the task was not cancelled and a record changed.
            if (!isCancelled() && downloadListChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the list to the service and starts the current index, or index 0 when there
        // is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71338");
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
            // Previous and next go to the service when it holds this list; otherwise only the
            // list's own index moves and the rows are redrawn.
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
            // The toggle reads resolvePlaylistMode, so a stored preference decides the current
            // mode before the list's own field.
            if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no list, OFF is
            // assumed and the next mode is ONE_TRACK.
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
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // Items not marked handled, including both shuffle choices, are also passed to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            // Refresh saves the scroll position and starts a new expansion with its animation.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71338");
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a list; without one they fall through to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String nowPlayingText = "";
                Intent intent;

                // With a track in the service, the text is its now-playing text unless it is empty
                // or the no-track string, followed by the URI for remote items; otherwise it comes
                // from the list's current item, and the app name is the last fallback.
                if ((audioService != null) && audioService.hasTrack()) {
                    String serviceText = audioService.getNowPlayingText();

                    if (serviceText != null && serviceText.length() > 0 &&
                            !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    String appName = AppUtils.getAppName(this, themeId);

                    nowPlayingText = getString(R.string.listening_to, appName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Resolved from AppUtils in onCreate; -1 until then.
     */
    int themeId = -1;

    /**
     * A stored PLAYLIST_MODE wins, then the list's own mode, then the service's mode, then
     * SEQUENTIAL. A stored value that names no ShuffleMode makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        Playlist.ShuffleMode shuffleMode;

        String storedMode = getAppPrefs().getString("PLAYLIST_MODE", null);
        shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;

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

    //---------------------------------------------------------------------------------------------
    // Recycler View Support

    protected RecyclerView recyclerView;

    /**
     * Kept as a field so scroll positions can be saved and restored through it.
     */
    protected LinearLayoutManager layoutManager;
}
