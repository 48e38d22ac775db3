/*
 * Runs the radio screen: a list of tracks with play, pause and stop controls, driven by a bound
 * AudioService that does the playback and reports back through local broadcasts. The playlist is
 * either built at once from resource arrays in onCreate or, when expandable, loaded or expanded by
 * the Radio71300_PlaylistManager service, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts
 * push the result into the list adapter and into the service. onStart binds to the service and
 * registers the three receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * service events only reach this screen between those two calls. The track context menu leads to
 * sharing, a track info dialog filled by a background info task, or setting a ringtone after
 * write-settings and storage-permission steps. pendingType and pendingPosition carry that ringtone
 * request across the dialogs and the system callbacks.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the control buttons and as the list adapter's track-click and
 * context-menu callback, so every user action on a row or a control arrives at one of this class's
 * handlers.
 */
public class Radio71300 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created in onCreate and used both to lay out the list and to read and restore the first
     * fully visible row in saveListState and restoreListScroll.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Assigned in onCreate from R.id.recycler; several handlers call getAdapter on it without a
     * null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;

    /**
     * Set only from a vibrant swatch colour in onToolbarSwatchReady and painted on the music
     * controls strip.
     */
    private int toolbarColor;
    /**
     * Filled when playerConnection connects and cleared in onDestroy; almost every handler checks
     * it for null because broadcasts and clicks can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection as the cache service connects and disconnects.
     */
    private boolean cacheConnected;
    /**
     * Used for download, delete and progress actions when present; when null those actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ImageButton playButton;
    private TextView currentTimeView;
    /**
     * Last text written to the title view, kept even when the view is missing so it can be
     * compared against the no_track text and saved in the instance state.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * Initial value kept until applyToolbarColor assigns a real colour; secondaryColor is later
     * copied from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set when bindService has been called; onStop unbinds when either this or serviceBound is
     * set, so a bind that has not connected yet is also released.
     */
    private boolean bindRequested = false;
    /**
     * True only between onServiceConnected and the unbind in onStop or a disconnect; playTrack
     * binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Holds the REQUEST_PERMISSIONS_* code of a ringtone request waiting on a dialog, the settings
     * screen or a permission answer; -1 means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Track position belonging to pendingType; reset to -1 together with it whenever the request
     * ends or is refused.
     */
    private int pendingPosition = -1;
    private Playlist playlist;
    private AudioCache cacheHelper;
    /**
     * Cancelled and dropped in onStop so a background sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Records that refresh progress should be shown but the refresh menu item did not exist yet;
     * onCreateOptionsMenu turns it into the real progress view.
     */
    private boolean refreshSpinning;
    /**
     * Asks refreshList or the service connection to start track 0 once both the playlist and the
     * service are present; it is consumed by whichever of them starts the track.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;

    /**
     * True when the track resources describe a playlist that the manager service must expand,
     * which switches onCreate, onRestart and onStop to the load, expand and save path.
     */
    private boolean playlistExpandable;

    private LocalBroadcastManager broadcastManager;
    private boolean retainingInstance;

    private MenuItem refreshItem;

    /**
     * -1 means the theme id has not been read yet; onCreate fills it and the share fallbacks use
     * it to get the app name.
     */
    int themeId = -1;
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; the ringtone entry additionally needs telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Chooses between pinning the share item to the action bar and removing it from the options
     * menu.
     */
    private boolean showShareAction = true;

    /**
     * This and the other trackInfo fields hold the text shown in the track info dialog; they are
     * written by showTrackInfo and carried across recreation by the instance-state bundle.
     */
    String trackInfoAlbum;
    /**
     * The inflated track info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key; the result depends only
        // on what that checker reports for this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // The parent class names come from the activity_000_classes string array, so changing the
        // parent chain means editing that resource rather than code.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Picks the control colour and tints the play, pause and stop icons and the title and time
     * texts with it. A colour of -1 means use the primary colour of the theme named by the
     * toolbar_theme attribute; if that attribute is missing, primaryColor keeps its earlier value.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        // secondaryColor starts as a copy of primaryColor and is replaced by the theme's secondary
        // colour only when a toolbar theme exists.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Each view is looked up and checked separately because the controls come from a ViewStub
        // that may not have inflated.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor)
    {
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(mutedColor);
    }

    /**
     * Mirrors the service's playback events in the title, time, seek bar and play/pause buttons.
     * Registered in onStart and removed in onStop, so it only runs while the screen is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Events for a playlist the service took from another screen are ignored here, so this
            // list's controls never show another list's playback.
            if ( ! isPlaylistActive())
                return;

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState
                // constant, so the sender must always include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // A new track is starting: the title comes from the service, the pause button
                    // is shown, a paused-state blink is stopped and left visible, and the time
                    // restarts at 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop drops the cached seek bar, so it is looked up again here before
                        // it is reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared on stop except when it already shows the no_track
                        // text, so that message stays on screen after a stop.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // updateNowPlaying also starts the once-a-second progress updates when the
                        // service reports it is playing.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Paused playback is shown by blinking the current time instead of hiding
                        // it.
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Redrawn after every state change so row indicators follow the service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action))
            {
                // Both branches format the reported position as text; only the seek bar update
                // depends on whether the seek bar is cached.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String s = TimeFormatter.format(seekPosition);
                    setCurrentTime(s);
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    String s = TimeFormatter.format(seekPosition);
                    setCurrentTime(s);
                }
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update the title
                String title = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty title falls back to the no_track text. A non-empty title is blanked
                // while the service is stopped and the screen is not already showing no_track, so
                // a stopped player does not keep showing the last title.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null
                      && audioService.getState() == AudioService.PlaybackState.Stopped
                      && statusText != null && ! statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action))
            {
                // Error text from the service takes the place of the track title; an error without
                // a message changes nothing.
                String errMsg = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errMsg != null)
                    setTrackTitle(errMsg);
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
     * Registered for the ringtone service's result broadcasts in onStart and removed in onStop
     * together with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the answers to the LOAD, EXPAND and SAVE requests sent to the playlist manager
     * service; the playlist itself comes from the manager's static current playlist, not from the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares against this screen's
                // previous playlist: the service takes the new list only when it had none or was
                // holding this screen's old one.
                boolean togglePlayback = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Loaded playlists always start with repeat off, while shuffle follows the stored
                // preference through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio71300.this.getPlaylistMode();

                Playlist loadedPlaylist = Radio71300_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs while the field already holds the loaded list; it copies
                    // the service's current track index and state onto that list before
                    // refreshList redraws it.
                    applyPlaylist(playlist);
                    refreshList();

                    // The loaded list is written back at once through the manager, with the repeat
                    // and shuffle modes just set.
                    savePlaylist();

                    if (togglePlayback)
                    {
                        audioService.setPlaylist(playlist);
                        // The value 3 is the same player type this screen sets everywhere it gives
                        // the service a playlist.
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // The blink for paused playback is restarted, since a fresh list and adapter
                    // would otherwise show the time steadily.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or too-old saved playlist is rebuilt from the track resources; the
                // expand request asks the manager to save afterwards.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as the loaded case without a separate save, because
                // expandPlaylist already requested SAVE_AFTER_EXPANDING.
                boolean togglePlayback = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio71300.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio71300_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();

                    if (togglePlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no playlist, so the refresh progress always
                // stops after an expansion result.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is turned into a PlaylistStatus with valueOf, which throws on a
                // name that is not a constant; only ERROR_EXPANDING changes the UI, by stopping
                // the refresh progress.
                String stringStatus = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (stringStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status)
                    {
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

    /**
     * Gets the AudioService instance through the binder and reconciles playlists once it is
     * available.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // serviceRef.get() can return null, which leaves audioService null; the checks below
            // then skip all playlist work until the next connection.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Returns early unless this screen's playlist is the one in the service, so a
            // connection to a service busy with another list leaves the controls alone.
            updateNowPlaying();

            if (audioService != null && isPlaylistActive())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: an empty service gets this playlist without auto-start; a service
                // holding a different list is left alone; a service holding the same list keeps
                // its instance, which this screen and the adapter then adopt so the current index
                // and state match what is playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if ( ! playlist.isSameAs(servicePlaylist))
                {
                }
                else
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track requested by the AutoPlayTrack extra wins over refreshPending; either
                // request is cleared once started so reconnecting does not start it again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Compared by isNewHtml with a track's uri; a live stream whose uri equals it skips the
     * network fetch. Saved under "LastBad7Html" and read back in onCreate.
     */
    volatile String lastBadHtml;

    /**
     * Connection to the cache service; on connect it selects the current cache file and asks the
     * service to merge and delete this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheConnected = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71300_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheConnected = false;
            // Both the flag and the helper are cleared because a disconnected cache service can no
            // longer back them.
            cacheHelper = null;
        }
    };

    /**
     * Alternates with each blink tick so the time view flips between visible and invisible.
     */
    private boolean blinkOn;
    private final Handler handler = new Handler();

    /**
     * The runnable only toggles the time view when it is cached, so ticks before the view is found
     * change nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * True while the track info dialog is open; it sets the info load age to 0 in onCreate and
     * makes onSaveInstanceState capture the dialog's scroll position.
     */
    boolean showingTrackInfo;
    /**
     * Creates the adapter the first time or hands it the current playlist afterwards, restores the
     * saved scroll position, and may then start a track. Example: with autoPlayTrack 2 and a
     * service paused on another list, track 2 starts; autoPlayTrack becomes -1 even when the
     * service was playing and nothing started.
     */
    private void refreshList()
    {
        // Before onCreate assigns the list there is nothing to fill.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // Attach it to the list view
            TrackListAdapter adapter = new TrackListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio71300);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                // A track is started only when the service is stopped, or paused on a different
                // list, so an already playing or paused list of this screen is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistActive))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (refreshPending)
            {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistActive))
                    playTrack(0);
            }
            else
            {
                // Without an auto-play or refresh request the method ends here, leaving
                // refreshPending untouched.
                return;
            }

            // Reached after either request was handled, even when the service state prevented
            // playback.
            refreshPending = false;
        }
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * per-activity file getPreferences uses for list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode comes from the stored PLAYLIST_MODE first, then the current playlist, then the
     * service, and finally SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (storedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        Playlist.ShuffleMode defaultMode = shuffleMode;
        if (defaultMode == null)
        {
            if (playlist != null)
                defaultMode = playlist.shuffleMode;
            else if (audioService != null)
                defaultMode = audioService.getShuffleMode();
            else
                defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return defaultMode;
    }

    /**
     * Reads the index written by saveListState from the activity's own preferences; with no saved
     * value the list scrolls to row 0.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current
     * index, using commit so the write completes before the method returns.
     */
    private void saveListState()
    {
        if (layoutManager == null)
            return;

        int completeLastVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        // The layout manager reports -1 when no row is fully visible, for example with an empty
        // list; storing 0 keeps restoreListScroll in range.
        if (completeLastVisible == -1)
            completeLastVisible = 0;

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", completeLastVisible);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    int currentTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist isSameAs this screen's one;
     * controls, receivers and now-playing updates all depend on it.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the check only applies
     * from that version on.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Answers true when no TelephonyManager is available, so only a device that reports
     * PHONE_TYPE_NONE is treated as having no phone.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the cache
     * service resolves the name to a path and the file system is asked whether it exists.
     */
    private boolean cacheFileExists(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Checks, in order, external storage, the playlist, the index, live streams and telephony,
     * showing a toast at the first failure. When all pass it sends the item, the playlist folder
     * and the ringtone type to SetRingtoneService, which reports back through the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int position, int type)
    {
        if (! isExternalStorageMounted())
        {
            // getRingtoneTypeName throws for values other than the three RingtoneManager types, so
            // callers must pass one of those.
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG
                          ).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG
                          ).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(position))
            audioItem = playlist.getItem(position);
        if (audioItem == null)
        {
            Toast.makeText(this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG
                          ).show();
            return;
        }

        // A live stream has no file to copy, so it is refused for every ringtone type.
        if (audioItem.type.isLiveStream())
        {
            Toast.makeText(Radio71300.this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
                          ).show();
        }
        else
        {
            // Only the phone ringtone needs telephony; notification and alarm sounds are still
            // allowed on devices without a phone.
            if ( ! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(Radio71300.this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG
                              ).show();
            }
            else
            {
                Intent intent = new Intent(Radio71300.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * The first argument is the REQUEST_PERMISSIONS_* code and the second, despite its name, is
     * the track position; they are stored in pendingType and pendingPosition. Without the storage
     * permission the request continues in onRequestPermissionsResult; with it the code is mapped
     * to a RingtoneManager type and setAsRingtone runs at once.
     */
    private void applyWithPermission(int permissionsRequest, int type)
    {
        pendingType = permissionsRequest;
        pendingPosition = type;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // We don't have permission yet, so ask for it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show explanation
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and Cancel share this listener, so any button other than OK
                                // falls to default and drops the pending request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the system-level dialog
                                        ActivityCompat.requestPermissions(Radio71300.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            }
            else
            {
                // We must ask for permission immediately
                ActivityCompat.requestPermissions(Radio71300.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionsRequest);
            }
        }
        else
        {
            // Example: REQUEST_PERMISSIONS_ALARM maps to TYPE_ALARM and setAsRingtone receives the
            // stored position; an unknown code maps to -1 and nothing is set.
            final int ringtoneType;
            switch (permissionsRequest)
            {
                case REQUEST_PERMISSIONS_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    break;
                case REQUEST_PERMISSIONS_NOTIFICATION:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case REQUEST_PERMISSIONS_ALARM:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    break;
                default:
                    ringtoneType = -1;
            }

            if (ringtoneType != -1)
                setAsRingtone(type, ringtoneType);

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Stores the request, then offers the system write-settings screen; on return onActivityResult
     * checks the grant again and continues through applyWithPermission with the stored values.
     */
    private void requestWriteSettings(int permissionsRequest, int type)
    {
        pendingType = permissionsRequest;
        pendingPosition = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the system settings screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Builds the options menu: the share item is pinned to the action bar with its icon or
     * removed, and the refresh item is kept only while refreshNeeded is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            // The refresh item is kept so showRefreshAction and hideRefreshAction can expand or
            // collapse it; a progress request made before the menu existed is honoured here.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and a true flag as well as the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * The time view is looked up lazily because onStop and the controls stub can leave the cached
     * reference empty.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Sets the playlist index first so the adapter and the service agree on the current track.
     * Nothing is sent unless the adapter returns an item for the index and the service is bound;
     * otherwise only the index changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The play request goes through startService with the track index, so the service also
            // runs independently of this binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio71300.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // updateNowPlaying only writes the title while this field is null, so clearing it
            // makes the next update take the title from the service.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                // When not bound yet, binding uses the same play intent, and the connection
                // callback then refreshes the controls.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * statusText is stored even when no title view exists, so the last title survives into the
     * saved instance state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }


    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        final int resourceId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resourceId);
    }

    private void updatePlayPauseButtons(boolean switchToPauseButton)
    {
        // The pause button is shown only when asked for and this screen's playlist is the active
        // one. Example: with the service playing another screen's list, the play button stays
        // visible.
        boolean switchButtons = switchToPauseButton && isPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (switchButtons)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (switchButtons)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // broadcastManager must be set here because onStart registers the receivers through it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71300_activity_title);

        // Inflate the radio controls into the stub
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // The stub is replaced by the radio controls; View.NO_ID makes the inflated layout
            // keep its own id rather than take one from the stub.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the list's size, so fixed size saves relayouts when the adapter is
        // redrawn on every state broadcast.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppUtils.getThemeId(this);

        boolean isGettingTrackInfo = false;
        if ( savedInstanceState != null)
        {
            // Restores the track info state; a non-null selectedItem means an info fetch was
            // running when the screen was destroyed.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            selectedItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if ( selectedItem != null)
                isGettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // The refresh flags are restored so a progress indicator and the refresh item come
            // back after rotation.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The AutoPlayTrack extra is honoured only on a fresh start; a recreated screen uses
            // -1 so the track is not started a second time.
            int playTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlayTrack = playTrack;

            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // When the manager is idle this screen decides how to get its playlist; when it is loading
        // or expanding, the result will arrive as a broadcast after onStart registers the
        // receiver.
        if ( ! Radio71300_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71300_track_types, R.array.Radio71300_track_files);
            if (playlistExpandable)
            {
                // Saved playlists up to one day old are used: 24*60*60*1000 = 86,400,000 ms. While
                // track info is shown or being fetched, 0 is passed instead.
                long maxAge = showingTrackInfo || isGettingTrackInfo ? 0 : 24*60*60*1000;
                refreshNeeded = true;
                loadPlaylistIfStale(maxAge);
            }
            else
            {
                // A playlist that needs no expansion is built synchronously from the resource
                // arrays, with repeat off and shuffle from preferences, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio71300/radio_playlist_47";
                Playlist.PlaylistBuilder loaded = builder.fromResources(this,
                        R.array.Radio71300_track_files,
                        R.array.Radio71300_track_titles,
                        R.array.Radio71300_track_descriptions,
                        R.array.Radio71300_track_types
                );
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = Radio71300.this.getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = Radio71300.this.getClass().getName();
                playlist = loaded.build();

                refreshList();
            }
        }
        else
        {
            // Expandability is only recomputed on a fresh start; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio71300_track_types, R.array.Radio71300_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio71300_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColor for the theme's colour until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * Screen rotation read in onCreate; -1 means the display could not be read.
     */
    private int displayRotation = -1;

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same container once the delayed ad load fires.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // selectedItem is saved only while set, so a restored screen resumes an info fetch through
        // onPrepareDialog.
        if (selectedItem != null)
            outState.putParcelable("GettingTrackInfo", selectedItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read only while it is open; otherwise no
        // TrackInfoScrollY is written and onCreate reads it back as 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // These three flags let onCreate rebuild the refresh item and its progress without asking
        // the manager again.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Items handled here set bProcessed; the others, including both shuffle items, are also passed
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bProcessed = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This screen has no current-track view, so the item only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bProcessed = true;
                break;

            case R.id.share:
                String toShare = "";
                // The share text prefers the service's now-playing text plus the uri of a remote
                // item, then the playlist's current item via buildNowPlayingText, and finally a
                // listening_to message with the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && ! trackName.equals(getString(R.string.no_track)))
                        toShare = getString(R.string.listening_to, trackName);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (toShare.length() > 0)
                            toShare += " ";
                        toShare += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    toShare = buildNowPlayingText( playlist.getCurrentItem());

                if (toShare.length() == 0)
                {
                    toShare = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(intent);
                bProcessed = true;
                break;

            // The shuffle items leave bProcessed false, so the base class also receives them after
            // the mode is changed.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items change nothing without a playlist and then fall through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bProcessed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bProcessed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bProcessed = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Radio71300.this, audioService.getClass()));
                bProcessed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion so refreshList can restore it when
                // PLAYLIST_EXPANDED arrives.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                // Two events are sent for one refresh: one labelled with this screen's name and
                // one without a label.
                Analytics.trackEvent("Radio", "Refresh", "Radio71300");
                Analytics.trackEvent("Radio", "Refresh", null);

                bProcessed = true;
                break;

        }

        if (!bProcessed) {
            bProcessed = super.onOptionsItemSelected(item);
        }

        return bProcessed;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Reads the player type, binds to AudioService with the START action unless already bound or
     * binding, registers the three receivers once each, and refreshes the controls. onStop clears
     * the receiver fields, so every start registers them anew.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playMode = PodcastPreferences.getPlayerType(this);

        if ( ! serviceBound)
        {
            if ( ! bindRequested)
            {
                bindRequested = true;
                // The START intent carries player type 3, the same value used whenever this screen
                // gives the service its playlist.
                Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null)
        {
            // Setup a broadcast receiver for status changes
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            // Setup a broadcast receiver for ringtone results
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // Setup a broadcast receiver for playlist manager events
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Shows the state of an already connected service at once instead of waiting for the next
        // broadcast.
        updateNowPlaying();
    }

    /**
     * Only expandable playlists are checked: an EXPANDED status triggers a new expansion, a SAVED
     * status reloads the file if it is more than a day old, and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio71300_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the list position and current track each time the screen leaves the foreground, which
     * restoreListScroll later reads.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListState();
        this.retainingInstance = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so two
        // writes to the same file do not overlap.
        if (playlistExpandable && ! Radio71300_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService also runs when a bind was requested but never connected, which keeps the
        // bind count balanced.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The time view is left visible so a stopped blink does not leave it hidden.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Drops pending progress ticks posted on the time view so no update runs while the screen
        // is stopped.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        // Cached views are cleared and looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears the deferred flag so it is not shown again on
        // return.
        hideRefreshAction();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The play button always hands this screen's playlist to the service before
                // playing, taking it over from any other list. The index defaults to 0 without a
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio71300.this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71300");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, Radio71300.this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, Radio71300.this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When this list is playing, previous and next are forwarded to the service; otherwise
            // only the local index moves and the list is redrawn, with no playback started.
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getPreviousAction(), null, Radio71300.this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                                  ).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getNextAction(), null, Radio71300.this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                                  ).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the stored mode, so it follows the preference even when the current
            // playlist holds a different value.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the cycle
            // starts from OFF and leads to ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
            {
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
     * Writes the mode into both this screen's playlist and the service's playlist and stores its
     * name as PLAYLIST_MODE. Menu callers pass a null message, so only the indicator button shows
     * a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String s = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", s);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The mode goes to the service first, then this screen's playlist, and is stored as
     * REPEAT_MODE; playlists built or loaded in this class start with OFF whatever this stored
     * value is.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String s = repeatMode.name();
                editor.putString("REPEAT_MODE", s);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows the refresh progress, or defers it until the refresh menu item exists.
     */
    private void showRefreshAction()
    {
        // Expanding the refresh item's action view shows the progress; without the item the
        // request is kept in refreshSpinning for onCreateOptionsMenu.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    private void hideRefreshAction()
    {
        // Clearing the flag as well as collapsing the item makes sure a deferred request is not
        // shown later.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    /**
     * OK and Cancel call the same listener, which tells them apart by the which argument; back or
     * outside touches reach cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Track index from the AutoPlayTrack extra waiting for both playlist and service; -1 means
     * none, and the first caller that starts it resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Background task that brings the cache service's records for every playlist item in line with
     * the files on disk and with the service's playback, returning whether anything changed;
     * onPostExecute then redraws the list. The radio field must be set before execute because
     * doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio71300 radio;

        @Override
        protected Boolean doInBackground(Void...params)
        {
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null)
            {
                // Update the status of the items in the active list
                boolean canDownload = NetworkState.isStorageReadable();
                boolean canStream = NetworkState.isConnected();

                if (radio.audioService != null)
                {
                    Playlist servicePlaylist = radio.audioService.getPlaylist();
                    boolean playlistActive = radio.playlist.isSameAs(servicePlaylist);
                    // When this playlist is not the one playing, an empty item is used so no row
                    // counts as the active item.
                    AudioItem activeItem = playlistActive ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int n = radio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean isActiveItem = item.isSameAs(activeItem);

                            // A record flagged downloaded whose file is missing or unreadable
                            // loses the flag; a record in DOWNLOADED state without the flag gets
                            // the flag when the file exists or falls back to NONE when it does
                            // not.
                            if (radio.audioCacheService.isDownloaded(key))
                            {
                                CacheItem ci = radio.audioCacheService.getCacheItem(key);

                                if (ci.downloaded)
                                {
                                    boolean fileExists = canDownload && radio.cacheFileExists(ci.fileName);
                                    if (!fileExists)
                                    {
                                        radio.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = canDownload && radio.cacheFileExists(ci.fileName);

                                        if (!fileExists)
                                            radio.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        else
                                            radio.audioCacheService.setDownloaded(key, true);

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState currentState = ci.state;
                                // A connected, QUEUED item starts downloading if it is a
                                // downloadable non-live track. In every other case an item still
                                // marked PLAYING or STREAMING that is not the active item of the
                                // active playlist is set to STOPPED.
                                if (!canStream || currentState != CacheItem.CacheState.QUEUED)
                                {
                                    if (currentState == CacheItem.CacheState.PLAYING
                                            || currentState == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!playlistActive || !isActiveItem)
                                        {
                                            radio.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                else
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        radio.audioCacheService.downloadFile(item.uri);
                                }
                            }

                            // The active item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when the service is neither,
                            // continue skips the item and its record is left as is.
                            if (playlistActive && isActiveItem)
                            {
                                CacheItem.CacheState newState;
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!radio.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                radio.audioCacheService.setStatus(key, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file checks run and no playback
                    // states are touched.
                    int n = radio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;

                            if (radio.audioCacheService.isDownloaded(key))
                            {
                                CacheItem ci = radio.audioCacheService.getCacheItem(key);

                                if (ci.downloaded)
                                {
                                    boolean fileExists = canDownload && radio.cacheFileExists(ci.fileName);
                                    if (!fileExists)
                                    {
                                        radio.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = canDownload && radio.cacheFileExists(ci.fileName);

                                        if (!fileExists)
                                            radio.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        else
                                            radio.audioCacheService.setDownloaded(key, true);

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // A cancelled task does not redraw, and the list is only notified when a record
            // actually changed.
            if (!isCancelled())
            {
                if (changed && radio.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Loads the saved playlist unless it is older than the given age.
     */
    private void loadPlaylistIfStale(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED when the saved file is recent enough and
        // PLAYLIST_NOT_LOADED otherwise; the latter makes PlaylistManagerReceiver call
        // expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.action.LOAD", null, this, Radio71300_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71300_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist()
    {
        // Builds an empty playlist with the same id, modes and owner as the one onCreate builds,
        // hands it to the manager through its static current playlist, and passes the resource ids
        // to fill it. SAVE_AFTER_EXPANDING makes the manager write the result before it broadcasts
        // PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71300_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // playlist id
        String playlistName = "Radio71300";
        String playlistFilename = "radio_playlist_47";
        String playlistId = playlistName + "/" + playlistFilename;

        builder.id = playlistId;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        Playlist playlistToExpand = builder.build();
        // The static hand-over has to happen before startService, because the manager reads the
        // playlist from there rather than from the intent.
        Radio71300_PlaylistManager.setCurrentPlaylist(playlistToExpand);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71300_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71300_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71300_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71300_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71300_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Save the playlist
     */
    private void savePlaylist()
    {
        // The playlist is handed over through the manager's static slot, exactly as for expansion,
        // and then the save request is sent.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.action.SAVE", null, this, Radio71300_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71300_playlist.json");
        Radio71300_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, which can come from a row that is no longer bound, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71300");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // The menu item id carries the track position and the group id carries the action, which
        // is how onContextItemSelected recovers both.
        if (playlist == null || ! playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The info entry is offered only when the item exists; the other entries depend on the
            // enabled flags, and the ringtone one also on telephony.
            menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony())
            menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(CONTEXT_MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The menu item id is the track position set in onCreateTrackContextMenu; -1 belongs to
        // some other menu and goes to the base class.
        int pos = menuItem.getItemId();
        if (pos == -1)
            return super.onContextItemSelected(menuItem);

        Intent intent = null;
        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
            case CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneEnabled)
                {
                    // When system settings may already be written, the flow goes straight to the
                    // storage-permission step; otherwise the settings screen is requested first
                    // and the flow resumes in onActivityResult.
                    if (canWriteSettings())
                        applyWithPermission(REQUEST_PERMISSIONS_RINGTONE, pos);
                    else
                        requestWriteSettings(REQUEST_PERMISSIONS_RINGTONE, pos);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        applyWithPermission(REQUEST_PERMISSIONS_NOTIFICATION, pos);
                    else
                        requestWriteSettings(REQUEST_PERMISSIONS_NOTIFICATION, pos);
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        applyWithPermission(REQUEST_PERMISSIONS_ALARM, pos);
                    else
                        requestWriteSettings(REQUEST_PERMISSIONS_ALARM, pos);
                }
                break;
            case CONTEXT_MENU_SHARE_TRACK:
                // Either a toast explains why nothing can be shared, or a plain-text share intent
                // with the track's text is started.
                if (shareEnabled)
                {
                    int strId = -1;
                    if (playlist == null)
                        strId = R.string.error_no_playlist;
                    else
                    {
                        AudioItem item = playlist.getItem(pos);
                        if (item == null)
                            strId = R.string.error_could_not_get_selected_item;
                        else
                        {
                            String toShare = buildNowPlayingText(item);
                            if (toShare.length() == 0)
                            {
                                toShare = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, toShare);
                        }
                    }

                    if (strId != -1)
                        Toast.makeText(this,
                                       strId,
                                       Toast.LENGTH_LONG
                                      ).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case CONTEXT_MENU_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(pos);
                        if (track != null)
                        {
                            // The chosen track is stored before showDialog, because
                            // onPrepareDialog starts the info fetch from selectedItem.
                            selectedItem = track;
                            showDialog(ID_GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_STREAM_NOW:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null && item.isDownloadable() && ! item.type.isLiveStream())
                    {
                        // Separate request codes keep the play and load PendingIntents from being
                        // treated as the same PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, Radio71300.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);

                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71300_PlaylistManager.getPrefsName());

                        if (title != null && ! title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);

                        // Intent the audio service can use to load the saved playlist
                        Intent loadIntent = Radio71300_PlaylistManager.createLoadIntent(Radio71300.this,
                                "Radio71300_playlist.json");

                        PendingIntent pendingLoadIntent = PendingIntent.getService(Radio71300.this,
                                RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingPlayIntent = PendingIntent.getService(Radio71300.this,
                                requestCode, playIntent, 0);

                        if (pendingPlayIntent != null)
                        {
                            // The cache service is called directly while bound; otherwise it is
                            // started with a DOWNLOAD action carrying the uri and the play
                            // PendingIntent to fire when done.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri, false, true, pendingPlayIntent);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71300");
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                                          ).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null && item.isDownloadable() && ! item.type.isLiveStream())
                    {
                        // Downloading goes through a service start when the cache service is not
                        // bound, with autoplay off.
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_TRANSLATED:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71300");
                break;
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the chosen row is the current track of this
                    // playlist in the service, so another row or another list is never paused or
                    // stopped here.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio71300.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio71300.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case CONTEXT_MENU_RESET:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // The current track is stopped and its saved progress set to 0; any other
                    // track only gets its progress reset, and only while the cache service is
                    // bound. The list is redrawn only when something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(pos), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(pos), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case CONTEXT_MENU_DELETE:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null)
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group returns true, even when a null check made the action do nothing.
        return true;
    }

    /**
     * Called before the menu is shown.
     * <p>
     * You can dynamically add, remove, or change menu items.
     *
     * @param menu The panel's menu.
     * @return True if the menu should be shown; false otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refreshes title, time and buttons from the service, but only while this screen's playlist is
     * the active one. A position of -1 is shown as 0:00.
     */
    private void updateNowPlaying()
    {
        if (audioService == null || ! isPlaylistActive())
            return;

        int seekPosition;
        boolean audioServiceInPlay = audioService.hasTrack();
        if (audioServiceInPlay)
        {
            // The title is only written while the cached title view is null, which playTrack and
            // onStop arrange when a new title should be fetched.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            seekPosition = audioService.getPosition();
            String s = "0:00";
            if (seekPosition != -1)
                s = TimeFormatter.format(seekPosition);
            setCurrentTime(s);

            boolean isPlaying = audioService.isPlaying();
            if (isPlaying && currentTimeView != null)
            {
                // Removing before posting leaves one pending tick however often this method runs.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            setCurrentTime("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Each tick reads the position, updates the seek bar when cached and the time text, and
     * reposts itself after 1000 ms while the service is playing; once playback stops the chain
     * ends.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                String s;
                int seekPosition;
                if (seekBar != null)
                {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        s = TimeFormatter.format(seekPosition);
                        setCurrentTime(s);
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        s = TimeFormatter.format(seekPosition);
                        setCurrentTime(s);
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Creates the track info dialog and the progress dialog shown while track info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id) {
            case ID_GETTING_TRACK_INFO_DIALOG:
            {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running info task and clears the
                // selection; removeDialog makes the next showDialog create a fresh dialog. Nothing
                // happens when no task is running.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface d)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            selectedItem = null;
                            removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            case ID_TRACK_INFO_DIALOG:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both OK and cancel clear the flag so a recreated screen does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Prepare a dialog for display. This method will be called every time a dialog is about to be
     * shown by the activity.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case ID_TRACK_INFO_DIALOG:
            {
                // Fills the dialog from the trackInfo fields each time it is shown. An empty
                // artist, album, year, status or description hides that section's heading, divider
                // line and text.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty title falls back to the track_has_no_title text instead of
                        // hiding the title.
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0)
                            title = getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posting the scroll runs it after the dialog has laid out its text,
                            // so the restored offset can be reached; the restore only happens when
                            // a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                break;
            }
            case ID_GETTING_TRACK_INFO_DIALOG:
            {
                // Runs on each showDialog and when a recreated screen restores the dialog, so a
                // fetch interrupted by recreation starts again from the saved selectedItem.
                final AudioItem item = selectedItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // This is a stream
                        boolean isNew = isNewHtml(item.uri);
                        // A live stream whose uri equals lastBadHtml skips the fetch and shows the
                        // track's own data at once.
                        if (isNew)
                        {
                            selectedItem = item;

                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(StreamInfo streamInfo)
                                {
                                    showTrackInfo(item, streamInfo);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        selectedItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo)
                            {
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        // Assets are read through a file descriptor from the app's assets; other
                        // non-live tracks are fetched by StreamInfoTask from their uri.
                        if (item.isAsset())
                        {
                            // This is a local resource
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;

                            try
                            {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A playlist folder is put in front of the uri; for example folder
                                // "radio" and uri "a.mp3" give "radio/a.mp3", while an empty or
                                // null folder leaves the uri alone.
                                if (folder != null && ! "".equals(folder))
                                    filename = folder + "/" + item.uri;

                                task.execute(getAssets().openFd(filename));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                // When the asset cannot be opened the info dialog still opens with
                                // only the track's own data, posted so it runs after the current
                                // dialog preparation.
                                infoTask = null;
                                selectedItem = null;

                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                            }
                        }
                        else
                        {
                            // This is a media stream
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // The progress dialog is removed in a posted runnable, after the preparation
                    // of that same dialog has finished.
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                                Toast.makeText(Radio71300.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                              ).show();
                            }
                        });

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri always counts as not
     * new.
     */
    private boolean isNewHtml(String html)
    {
        boolean result = html != null && ! html.equals(lastBadHtml);
        return result;
    }

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, restored by the runnable posted in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Called from the info task callbacks and the fallback paths; it clears the task and selection
     * at once, then on the main thread through handler removes the progress dialog, fills the
     * trackInfo fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo si)
    {
        final AudioItem audioItem = item;
        infoTask = null;
        selectedItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(ID_GETTING_TRACK_INFO_DIALOG);

                    // The shared empty instance is compared by reference, so only real fetched
                    // data builds the song title and status block.
                    if (si != null && si != StreamInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Song" give "Station", two
                        // line separators, then "Song"; an empty song title leaves just "Station".
                        trackInfoTitle = si.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + si.getSongTitle() : audioItem.title;
                        // The status block has one line each for online or offline (status
                        // non-zero means online), current and unique listeners, peak listeners,
                        // max listeners and bitrate.
                        String status = getString(si.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, si.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, si.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, si.bitrate);
                        trackInfoShoutcast = status;
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared, which hides those sections; the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO_DIALOG);

                    Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    AudioItem selectedItem;
    TrackInfoTask infoTask;

    /**
     * Dialog ids for the managed dialogs handled by onCreateDialog and onPrepareDialog.
     */
    private static final int ID_GETTING_TRACK_INFO_DIALOG = 3;
    private static final int ID_TRACK_INFO_DIALOG = 2;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the settings screen the grant is checked again: granted resumes the
        // stored ringtone request, refused drops it.
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingPosition != -1)
                        applyWithPermission(pendingType, pendingPosition);
                }
                else
                {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
        }

        // Every result, including REQUEST_WRITE_SETTINGS, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_RINGTONE:
            {
                // grantResults can be empty when the request was interrupted, so the length is
                // checked before the first entry is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_PERMISSIONS_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_PERMISSIONS_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after every result, granted or not, and also for codes
        // passed on to the base class.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Group ids for the track context menu; each menu item's own id holds the track position.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE_TRACK = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    private static final int CONTEXT_MENU_STREAM_NOW = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_TRANSLATED = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Activity result code for the write-settings screen; the REQUEST_PERMISSIONS_* codes belong
     * to permission results, a separate channel, and double as the pendingType values.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_PERMISSIONS_RINGTONE = 1;
    private static final int REQUEST_PERMISSIONS_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSIONS_ALARM = 3;

    private static String getEventName()
    {
        // Returns "radio_event" by lowering "Radio" and adding the suffix.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio71300_activity_title);
    }

    @Override
    public void onDestroy()
    {
        // A running info task is cancelled so its callback does not post to a destroyed screen;
        // unbinding already happened in onStop.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        selectedItem = null;

        // The service reference is dropped because this instance's binding has ended.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A link adds
     * a space and the uri; without a title, the uri alone is used. A non-empty result is wrapped in
     * the listening_to text; with neither title nor uri it is an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String trackText = "";
        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Present fields follow the title in parentheses in the order album, artist, year,
                // joined by ", "; with none of them the title alone is used.
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackText = audioItem.title + " (";
                    if (hasAlbum)
                    {
                        trackText += album;
                        if (hasArtist)
                            trackText += ", " + artist;
                        if (hasYear)
                            trackText += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        trackText += artist;
                        if (hasYear)
                            trackText += ", " + year;
                    }
                    else if (hasYear)
                    {
                        trackText += year;
                    }

                    trackText += ")";
                }
                else
                {
                    trackText = audioItem.title;
                }

                if (audioItem.isRemote())
                {
                    if (trackText.length() > 0)
                        trackText += " ";
                    trackText += audioItem.uri;
                }
            }
            else
            {
                String textResource = audioItem.uri;
                if (textResource != null && textResource.length() > 0)
                    trackText = audioItem.uri;
            }
        }

        String nowPlaying = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
        return nowPlaying;
    }

    /**
     * Hands a new playlist to the service and carries over the current track and playback state
     * when the service holds this screen's list. Returns without change when the service is not
     * bound or the new list is null.
     */
    private void applyPlaylist(Playlist newPlaylist)
    {
        if (this.audioService == null || newPlaylist == null)
            return;
        Playlist servicePlaylist = this.audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            Playlist.prepare();
            // When the service's list does not match the playlist field, it is left alone unless
            // it is the same list as the new one; then the position is taken from the service's
            // index if that row holds the service's current item, otherwise the current item is
            // searched by item and then by uri.
            if (! servicePlaylist.matches(playlist))
            {
                // Leave a different playlist that the service is playing alone
                if (! servicePlaylist.isSameAs(newPlaylist))
                    return;

                // look for the currently playing track
                int position = servicePlaylist.getCurrentIndex();
                if (position == -1 || ! AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))
                {
                    // We couldn't get to the currently playing track index
                    // Search for any matching track
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        position = newPlaylist.indexOf(audioItem);
                        if (position == -1)
                        {
                            // Couldn't find the item, look for its uri
                            position = newPlaylist.indexOfUri(audioItem.uri);
                        }
                    }
                    else
                        position = -1;
                }

                // Example: service index 4 points at a different item, and the current item is
                // found at row 6 of the new list, so 6 becomes the current index; when nothing is
                // found, -1 is not valid and the index is left unchanged.
                if (newPlaylist.isValidIndex(position))
                    newPlaylist.setCurrentIndex(position);
            }

            // The playback state is copied whenever the service holds any playlist, before the new
            // list replaces it.
            newPlaylist.playbackState = audioService.getState();
        }

        this.audioService.setPlaylist(newPlaylist);
        this.audioService.playerType = 3;
    }
}
