/*
 * Shows a list of radio tracks in a RecyclerView and drives playback through a bound AudioService,
 * whose local broadcasts update the play and pause buttons, seek bar, elapsed time and title text.
 * The playlist is either built at once from four resource arrays or, when expandable, loaded,
 * expanded and saved through Radio71299_PlaylistManager. The manager returns results by broadcast,
 * and each new playlist is pushed to the adapter and the service. The playlist, service reference
 * and cached views are shared by the receivers, the service connection and the click handlers.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and unregisters
 * them. Context menu entries lead to a ringtone flow gated by write-settings and storage
 * permissions, to sharing, to a track info dialog filled by background tasks, and to cache
 * download actions.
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
 * Serves as click listener for the control buttons and as the TrackListAdapter callback for row
 * taps and row context menus. Each TrackListAdapter is built with this activity passed as context
 * and as both listeners.
 */
public class Radio71299 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable queries it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


    /**
     * Obtained in onCreate, which runs before onStart, so the register calls in onStart and the
     * unregister calls in onStop have a manager to use.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Both are created in onCreate. layoutManager is also read by saveScrollPosition and
     * restoreScrollPosition, which skip their list work while it is null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh action only after onCreateOptionsMenu has kept it. While it is null,
     * startRefreshAnimation can only record a pending request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation asked for before the options menu existed, so
     * onCreateOptionsMenu can replay it. It is also saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressActionPending;

    /**
     * Set in onCreate from the resource arrays. It gates saving the playlist in onStop and
     * reloading or re-expanding it in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; when false the
     * item is removed and refreshMenuItem is nulled.
     */
    private boolean refreshActionPending;

    /**
     * Current playlist shown by the adapter. The playlist manager receiver, onCreate and
     * onServiceConnected replace it, and most handlers check it for null first.
     */
    private Playlist playlist;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested turns true as soon as
     * bindService is called, so onStop unbinds even when the connection has not been delivered
     * yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Track index to play once both playlist and service are ready, or -1 for none. It is read
     * from the "AutoPlayTrack" extra only on a fresh create and cleared after use by
     * refreshAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once the service and playlist are ready. onCreate sets it
     * false, and refreshAdapter and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy, so every use checks it
     * for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The view fields are looked up lazily by id and cached. onStop and playTrack null some of
     * them so that the next access looks them up again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * Created with the thread that constructs the activity; showTrackInfo and onPrepareDialog post
     * dialog work to it.
     */
    private final Handler handler = new Handler();
    private boolean titleBlinkState = false;
    /**
     * Toggles the elapsed-time view between visible and invisible on each BlinkTimer tick. It is
     * started while playback is paused and stopped, with the view forced visible, on Preparing,
     * Stopped, Playing and in onStop.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // The flag holds the visibility the next tick applies. For example, true shows the
                // view and flips to false, so the following tick hides it.
                if (titleBlinkState)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    /**
     * The cache service reference is set only by cacheServiceConnection. CacheSyncTask,
     * isCachedFileOf and the download context actions check it for null and fall back to starting
     * AudioCacheService by intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCache cacheClient;
    private PlayerType streamingMode = PlayerType.STREAM;
    private boolean shareInMenu = true;
    private CacheSyncTask cacheSyncTask;

    /**
     * Polls the service once a second while it plays. Each run writes the position to the seek
     * bar, when one is cached, and to the time text, then reposts itself only if isPlaying is
     * still true. The chain therefore ends by itself after playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (null != audioService) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the time then reads "0:00"
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The seek bar, when present, carries the repost, so removeCallbacks on the
                    // time view in onStop and updatePlaybackUi only cancels chains posted on that
                    // view.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True only when both the service and the playlist exist and the activity's playlist isSameAs
     * the one the service holds. The control buttons, the service receiver and the UI refresh all
     * gate on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Looks up the time view on first use. The text is dropped when the layout has no such view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(com.mivorio.dev396765.app385832.R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * statusText is recorded even when the view is missing. This is why onSaveInstanceState can
     * save it and the Stopped and NOW_PLAYING_TEXT branches can compare it against no_track.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(com.mivorio.dev396765.app385832.R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The playlist travels through the manager's static setter; the SAVE intent carries only the
     * file name, so setCurrentPlaylist has to run before startService.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.action.SAVE", null, Radio71299.this,
            Radio71299_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71299_playlist.json");
        Radio71299_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity-private getPreferences file that holds the scroll index and player state.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, plus the playback state name and current index when a
     * playlist exists. Nothing is written while layoutManager is null. commit writes
     * synchronously, which matters because onPause calls this just before the activity may be
     * stopped.
     */
    private void saveScrollPosition() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back, for example, when the list is empty or no row is completely
            // visible, and it is stored as 0 so restoring scrolls to the top.
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads back the index written by saveScrollPosition, defaulting to 0. refreshAdapter calls it
     * after each adapter update.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Passing -1 means the color comes from the toolbar theme's primary color. With -1 and no
     * toolbar theme attribute, toolbarColor keeps its previous value, initially 0xdfffffff. The
     * resulting color tints the play, pause and stop icons and colors the title and time text.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
                swatchColor = ThemeUtils.getPrimaryColor(toolbarTheme);
                toolbarColor = swatchColor;
            }
        } else {
            toolbarColor = swatchColor;
        }
        // accentColor falls back to toolbarColor and is replaced by the theme's secondary color
        // only when a toolbar theme attribute exists.
        accentColor = toolbarColor;
        int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
            accentColor = ThemeUtils.getSecondaryColor(toolbarTheme, toolbarColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (null != imageView)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (null != imageView)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (null != textView)
            textView.setTextColor(toolbarColor);

        textView = findViewById(R.id.time_current);
        if (null != textView)
            textView.setTextColor(toolbarColor);

        imageView = findViewById(R.id.stop);
        if (null != imageView)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Registers a fresh, automatically sourced playlist shell with the manager, then asks the
     * manager to fill it from the four track resource arrays and save the result to
     * Radio71299_playlist.json. The refresh animation started here is stopped by the
     * PLAYLIST_EXPANDED or ERROR_EXPANDING branches of PlaylistManagerReceiver, or by onStop.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio71299_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Radio71299/radio_playlist_46";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from the saved preference through getPlaylistMode, while repeat starts at
        // OFF, matching what the receiver applies to loaded playlists.
        pb.shuffleMode = getPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = this.getClass().getName();
        Radio71299_PlaylistManager.setCurrentPlaylist(pb.build());
        playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
            com.mivorio.dev396765.app385832.R.array.Radio71299_track_files);
        playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
            com.mivorio.dev396765.app385832.R.array.Radio71299_track_titles);
        playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            com.mivorio.dev396765.app385832.R.array.Radio71299_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            com.mivorio.dev396765.app385832.R.array.Radio71299_track_types);
        playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71299_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into it, then restores the
     * scroll position. After that it runs any pending autoplay request, but only once both a
     * playlist and a service exist. Otherwise the request flags stay set for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71299));
        else
            ((TrackListAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
        restoreScrollPosition();
        if ((null != playlist) && (null != audioService)) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The requested track starts only if the service is stopped, or is paused on a
                // different playlist. Playing audio, or a pause on this same playlist, is left
                // alone. autoPlayTrack is cleared in every case, so the request is used once.
                if (audioService.isStopped())
                    playTrack(autoPlayTrack);
                else if (audioService.isPaused() && !playingThisPlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped())
                    playTrack(0);
                else if (audioService.isPaused() && !playingThisPlaylist)
                    playTrack(0);
            } else
                return;
            autoPlayPending = false;
        }
    }

    /**
     * Refreshes the title, time and play/pause buttons from the service, but only while the
     * service is on this playlist. It is called from onStart, onServiceConnected, playTrack and
     * the Playing and PLAYLIST_LOADED handlers.
     */
    private void updatePlaybackUi() {
        if ((null != audioService) && (isPlayingThisPlaylist())) {
            if (audioService.hasTrack()) {
                // The title is rewritten only when no title view is cached, for example after
                // onStop or playTrack has nulled it. Otherwise the text set by broadcasts is kept.
                if (null == trackTitleView)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                // Removing pending callbacks before posting keeps a single progressUpdater chain
                // on the time view, even when this method runs several times in a row.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else
                setTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load Radio71299_playlist.json and passes maxAgeMillis as the
     * MAX_AGE_MILLISECS extra. Callers pass 86,400,000 (24 × 60 × 60 × 1000) normally and 0 when
     * track info is being restored. PlaylistManagerReceiver handles the replies, and
     * PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.action.LOAD", null, Radio71299.this,
            Radio71299_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71299_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * When the refresh item does not exist yet, the request is remembered in progressActionPending
     * and replayed by onCreateOptionsMenu. When it exists, the item's action view is expanded
     * immediately.
     */
    private void startRefreshAnimation() {
        boolean needRefresh = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needRefresh = false;
        }
        progressActionPending = needRefresh;
    }

    /**
     * Also clears the pending flag, so a later onCreateOptionsMenu does not restart an animation
     * whose work has ended.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActionPending = false;
    }

    /**
     * Yields "radio_event" by lowercasing the type name.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The reachability check uses the shared static checker; parent class names come from the
     * activity_000_classes array below.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev396765.app385832.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71299_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * audio_main must contain the music_controls stub, the recycler and contentAdLayout that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev396765.app385832.R.layout.audio_main);
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause is chosen only when asked for and the
     * service is on this playlist. For example, shouldPause true while the service plays a
     * different playlist still shows the play button.
     */
    private void updatePlayPauseButtons(boolean shouldPause) {
        boolean pause = shouldPause && isPlayingThisPlaylist();
        if (null == playButton)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (pause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (null == pauseButton)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (pause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Assumes a phone radio when no TelephonyManager is available and reports none only for
     * PHONE_TYPE_NONE. The ringtone menu entry and setTrackAsRingtone both check it.
     */
    private boolean hasPhoneRadio() {
        boolean hasPhoneRadio = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasPhoneRadio = false;
        }
        return hasPhoneRadio;
    }

    // Hands a newly loaded playlist to the service, carrying over its current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and the new playlist exist. When the service
        // holds no playlist, the new one is set on it directly, without index or state carried
        // over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // In both callers the playlist field already refers to newPlaylist, so this tests
                // the service's playlist against the new one. A mismatching service playlist that
                // is not isSameAs the new one makes the method return without handing anything
                // over.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist))
                        return;
                    // The old index is kept while it still points at the service's current item.
                    // Otherwise the item is searched in the new list, first by item and then by
                    // URI. For example, if the old index is 3 but the playing item now sits at 5
                    // in the new list, indexOf yields 5.
                    int currentTrack = oldPlaylist.getCurrentIndex();
                    boolean needTrackIndex = (currentTrack == -1) || (!AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem()));
                    if (needTrackIndex) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            currentTrack = newPlaylist.indexOf(track);
                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUri(track.uri);
                        } else
                            currentTrack = -1;
                    }
                    // An index of -1, or one past the new list's end, leaves the new playlist's
                    // own current index untouched.
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }
                // The new playlist takes the service's playback state, so saving it keeps the
                // state that is actually live.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The value 3 is the same one sent as PLAYER_TYPE in the play, autoplay and start
            // intents of this activity.
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Reacts to manager replies: a loaded or expanded playlist replaces the current one, a failed
     * load starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the previous playlist. A service holding no playlist counts as playing this one.
                boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                // Each loaded playlist gets repeat OFF and the saved shuffle mode, whatever modes
                // the stored file carried.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist pl = Radio71299_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // The order matters. The service is synced first, then the adapter is
                    // refreshed, which may autoplay, and only then is the playlist saved, so the
                    // saved copy carries the index and state copied from the service.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service on this playlist resumes the blinking time display after
                    // the reload.
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so it is rebuilt from resources. The reply then
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case, but without savePlaylist, because the expand
                // request already asked the manager to save after expanding. The animation stops
                // even when no playlist was returned.
                boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist pl = Radio71299_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, because valueOf rejects
                // unknown names. Only ERROR_EXPANDING changes anything here.
                String value = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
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

    /**
     * Every broadcast is ignored unless the service is playing this playlist, and that includes
     * the case where audioService is still null.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant, because
                // valueOf rejects anything else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // The title is read from the service, the pause button is shown and the
                    // progress is reset before any position arrives, so a newly chosen track
                    // starts from "0:00".
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if ((titleBlinker != null) && (timeCurrentView != null)) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // The seek bar is looked up again because onStop nulls it. The title is
                    // blanked unless it already reads no_track, so that placeholder survives a
                    // stop.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((titleBlinker != null) && (timeCurrentView != null)) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    case Playing:
                        {
                            // updatePlaybackUi restarts the one-second progress chain on the time
                            // view.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if ((titleBlinker != null) && (timeCurrentView != null)) {
                                titleBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    case Paused:
                        // The play button returns and the time display starts blinking until
                        // another state arrives.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    default:
                        break;
                }
                // After any state change the whole list is rebound so the rows can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text becomes no_track. For a stopped service the text is
                // blanked instead, unless the title already reads no_track. For example, "Song"
                // arriving after a stop with title "Song" shows an empty title.
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    text = "";
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // Service error messages replace the title text; a broadcast without a message
                // changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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


    /**
     * toolbarSwatchColor is set by onToolbarSwatchReady. themeId is -1 until onCreate resolves it
     * through AppUtils, and it is later used to pick the app name in share texts.
     */
    private int toolbarSwatchColor;
    int themeId = -1;
    /**
     * Both colors start as 0xdfffffff and are replaced by applyToolbarColors.
     */
    private int toolbarColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * These flags decide which context menu entries appear and whether the matching selection is
     * acted on. With these values, only share and track info are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Set true when a configuration-change instance is retained and reset to false in onPause.
     */
    private boolean retainedInstance;
    private String statusText;




    /**
     * Both fields hold -1 when no ringtone request is in flight. They are always set and cleared
     * together, and the pending type holds the track position the flow will act on.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;


    /**
     * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True while the track info dialog should be shown. It is saved across recreation and cleared
     * by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is saved as a parcelable so a recreated activity can
     * resume the fetch, and it is cleared once results arrive, on cancel and on destroy.
     */
    AudioItem pendingTrack;
    /**
     * Text for the track info dialog, written by showTrackInfo, read by onPrepareDialog and saved
     * in onSaveInstanceState so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Compared against a track URI by isNewTrackInfoHtml; volatile makes a write from one thread
     * visible to reads on others.
     */
    volatile String lastBadTrackInfoHtml;
    private View trackInfoView;
    /**
     * One Toast is reused by showToast, so quick successive messages replace each other's text
     * instead of queueing.
     */
    private Toast toast;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Reconciles the cache service's records for every playlist track with the files on disk and
     * with the service's playback, off the main thread. It returns whether any record changed.
     * owner must be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio71299 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean anySynched = false;
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                boolean wantDownload;
                boolean wantStream;
                // wantDownload reflects whether storage is readable and wantStream whether a
                // network is connected; both are sampled once per run.
                wantDownload = NetworkState.isStorageReadable();
                wantStream = NetworkState.isConnected();
                // With a service present, the loop also syncs the playing or streaming status of
                // the current track. Without one, the else branch below only checks downloaded
                // files.
                if (owner.audioService != null) {
                    boolean needNowPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in, so
                    // isNowPlaying stays false for every track.
                    AudioItem nowPlayingTrack = (needNowPlaying) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    // isCancelled is checked on each iteration, so cancel from onStop ends the
                    // loop between tracks.
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (null != track) {
                            String uri = track.uri;
                            boolean isNowPlaying = track.isSameAs(nowPlayingTrack);
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is gone, or cannot be
                                // checked because storage is unreadable, is reset to not
                                // downloaded.
                                if (cacheItem.downloaded) {
                                    boolean connected = ((wantDownload) && (Radio71299.isCachedFileOf(owner, cacheItem.fileName)));
                                    if (!connected) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        anySynched = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    // A DOWNLOADED state without the downloaded flag is settled by
                                    // the disk. An existing file marks it downloaded, and a
                                    // missing file resets it to NONE.
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isFile = (wantDownload) && (Radio71299.isCachedFileOf(owner, cacheItem.fileName));
                                        if (isFile)
                                            owner.audioCacheService.setDownloaded(uri, true);
                                        else
                                            owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        anySynched = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading once a network is connected,
                                // except live streams and tracks that are not downloadable.
                                if ((wantStream) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((track.isDownloadable()) && (!track.type.isLiveStream()))
                                        owner.audioCacheService.downloadFile(track.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!needNowPlaying) || (!isNowPlaying)) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        anySynched = true;
                                    }
                                }
                            }
                            // The current track mirrors the service. A playing service gives
                            // STREAMING or PLAYING, depending on isStreaming, and a paused one
                            // gives PAUSED. Other states leave the record as it is.
                            if (needNowPlaying) {
                                if (isNowPlaying) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        anySynched = true;
                                    } else if (owner.audioService.isPaused()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        anySynched = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = owner.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (null != track) {
                            String uri = track.uri;
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean connected = ((wantDownload) && (Radio71299.isCachedFileOf(owner, cacheItem.fileName)));
                                    if (!connected) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        anySynched = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isFile = ((wantDownload) && (Radio71299.isCachedFileOf(owner, cacheItem.fileName)));
                                        if (isFile)
                                            owner.audioCacheService.setDownloaded(uri, true);
                                        else
                                            owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        anySynched = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return anySynched;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object anySynched) {
            // The list is redrawn only for a finished run that changed something, so a run where
            // nothing changed causes no rebind.
            if ((!isCancelled()) && (((Boolean) anySynched).booleanValue())) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * True only when the cache service is bound, the stored name is non-empty and the service's
     * path for it names an existing file.
     */
    private static boolean isCachedFileOf(Radio71299 owner, String path) {
        return (owner.audioCacheService != null) && (path != null) && (path.length() > 0)
            && new File(owner.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only reports false.
     */
    private static boolean isExternalStorageMounted() {
        boolean isExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            isExternalStorageAvailable = true;
        return isExternalStorageAvailable;
    }

    /**
     * Below API 23 (M) no grant is needed and true is returned. From M on the system setting
     * decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Callers pass the track position as ringtoneType, and requestCode 1, 2 or 3 picks ringtone,
     * notification or alarm. Both are stored before the dialog, so onActivityResult can continue
     * the flow after the settings screen returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK opens the system write-settings screen for this package, with
                            // request code 50, which onActivityResult handles.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                            startActivityForResult(intent, 50);
                            break;
                        // Cancel, and below a back press or outside tap, abandon the flow by
                        // clearing both pending values.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen, the grant is checked again. If granted, the
        // flow continues to the storage step with the saved values; otherwise the request is
        // dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                        requestStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * OK and Cancel share one click listener, so listeners switch on the button id. Dismissing the
     * dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Null or empty messages show nothing; otherwise the shared toast is retargeted and shown
     * again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * This is the second step of the ringtone flow. Without the storage grant it either explains
     * and then asks, or asks directly, and the request code comes back in
     * onRequestPermissionsResult. With the grant it sets the sound at once and clears the pending
     * values. Codes 1, 2 and 3 map to ringtone, notification and alarm.
     */
    private void requestStoragePermissionThenSet(int requestCode, final int ringtoneType) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The field is read at click time. It still holds the request
                                    // code stored on entry, because only Cancel clears it.
                                    ActivityCompat.requestPermissions(Radio71299.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;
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
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setTrackAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and a
     * phone radio when the target is the ringtone. Each failure shows a toast and stops. On
     * success SetRingtoneService receives the track, the playlist folder and the type.
     */
    private void setTrackAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem track = null;
                if (playlist.isValidIndex(position))
                    track = playlist.getItem(position);
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // getRingtoneTypeName accepts only the three RingtoneManager types used in
                        // this activity and throws for any other.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!hasPhoneRadio()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        // Codes 1 to 3 act only on a non-empty result whose first entry is granted. An empty
        // array, as happens when the request is interrupted, does nothing. Pending values are
        // cleared on every path, including codes handed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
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
    protected void onToolbarSwatchReady(int vibrantColor, int strongColor) {
        // Pure opaque white is not used as the controls background. The strong color always goes
        // to applyToolbarColors, where -1 would mean the theme color.
        if (vibrantColor != 0xffffffff) {
            toolbarSwatchColor = vibrantColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (null != layout) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(strongColor);
    }

    /**
     * Writes the mode to the activity playlist and, separately, to the service's playlist, which
     * may be a different object. The mode is then persisted so getPlaylistMode reads it back. The
     * toast appears only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = playlistMode;
        Playlist pl = (audioService != null) ? audioService.getPlaylist() : null;
        if (pl != null)
            pl.shuffleMode = playlistMode;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The service receives the mode through setRepeatMode rather than through its playlist. The
     * persisted REPEAT_MODE is written here, while loaded playlists still get OFF in
     * PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The saved preference wins, then the activity playlist, then the service, then SEQUENTIAL. A
     * saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String savedMode = preferences.getString("PLAYLIST_MODE", null);
            if (savedMode != null)
                playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (null == playlistMode) {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) throws IllegalArgumentException {
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands the activity playlist to the service before starting it, so the
                    // service plays what the list shows. The index is the playlist's current one,
                    // or 0 without a playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio71299.this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio71299");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, Radio71299.this, audioService.getClass()));
                    break;
                case R.id.stop:
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, Radio71299.this, audioService.getClass()));
                    break;
                case R.id.prev:
                    // When the service is on this playlist it moves itself. Otherwise only the
                    // local cursor moves and the list is redrawn, with no playback started.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Radio71299.this, audioService.getClass());
                        startService(intent);
                    } else if (null != playlist) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(Radio71299.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Radio71299.this, audioService.getClass());
                        startService(intent);
                    } else if (null != playlist) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(Radio71299.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.indicator_shuffle:
                    // Toggles against the saved mode, not the playlist field, so the toggle
                    // follows the persisted preference.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat: {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. For example,
                    // a playlist on ONE_TRACK moves to ALL_TRACKS, and without a playlist the
                    // cycle starts from OFF.
                    Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71299");
    }

    /**
     * Each entry's group id names the action and its item id carries the track position, which
     * onContextItemSelected decodes. Entries appear only for a valid position: 6 for track info
     * when the item exists, then 1 to 4 as the allow flags and the phone radio check permit.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((null != playlist) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if ((ringtoneAllowed) && hasPhoneRadio())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The playlist cursor moves first, but the track itself is read from the adapter at the same
     * index. Nothing is sent when no adapter, no such item or no service exists. A successful
     * start nulls the cached title view, so updatePlaybackUi rewrites the title, or binds the
     * service first if it is not bound.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem track = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        track = (adapter != null) ? (AudioItem) ((TrackListAdapter) adapter).getItem(index) : null;
        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // setAutoStart(false) is applied before each explicit play request, and the same call
            // follows every playerType write in the context actions.
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio71299.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            startService(playIntent);
            this.trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlaybackUi();
        }
    }


    /**
     * Builds the share text, for example title "Song", artist "A", genre "G" gives "Song (A, G)".
     * A link track appends " " plus its URI. Without a title the URI is used. A non-empty result is
     * wrapped in listening_to; with neither title nor URI it is an empty string.
     */
    private String describeTrack(AudioItem track) {
        String trackDescription = "";
        if (track != null) {
            String title = track.title;
            if ((null != title) && (title.length() != 0)) {
                String trackArtist = track.artist;
                String trackAlbum = track.album;
                // The year field fills the third slot. For example, title "Song", no artist, album
                // "B" and year "1999" gives "Song (B, 1999)".
                String trackGenre = track.year;
                boolean haveArtist = (trackArtist != null) && (trackArtist.length() != 0);
                boolean haveAlbum = (trackAlbum != null) && (trackAlbum.length() != 0);
                boolean haveGenre = (trackGenre != null) && (trackGenre.length() != 0);
                if (haveArtist || haveAlbum || haveGenre) {
                    title = title + " (";
                    if (haveArtist) {
                        title += trackArtist;
                        if (haveAlbum)
                            title += ", " + trackAlbum;
                        if (haveGenre)
                            title += ", " + trackGenre;
                    } else if (haveAlbum) {
                        title += trackAlbum;
                        if (haveGenre)
                            title += ", " + trackGenre;
                    } else if (haveGenre)
                        title += trackGenre;
                    title += ")";
                }
                // A remote track "Song" with no other fields gives "Song " followed by its URI.
                if (track.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += track.uri;
                }
                trackDescription = title;
            } else {
                title = track.uri;
                if ((null != title) && (title.length() != 0))
                    trackDescription = track.uri;
            }
        }
        String trackText = trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
        return trackText;
    }

    /**
     * Null is never new. Otherwise any URI other than the last recorded bad one counts as new, so
     * an unset record accepts every non-null URI.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return ((html != null) && (!html.equals(lastBadTrackInfoHtml)));
    }


    /**
     * Clears the task and pending track first, so a later save no longer asks for a fetch. The
     * dialog work is posted to the handler, which closes the progress dialog and opens the info
     * dialog on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutCast;
                    // Compared by identity with the shared empty instance, which the fallback
                    // paths pass when no info could be read.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String CRLF = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle += CRLF + CRLF + info.getSongTitle();
                        // A status of 0 reads as offline and any other value as online. Listener
                        // counts and bitrate follow, one per line.
                        String on = (info.status != 0)
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline);
                        shoutCast = on + CRLF +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + CRLF +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + CRLF +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + CRLF +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutCast = "";
                    }
                    trackInfoShoutcast = shoutCast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for every info result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label only records whether the URI differs from the last bad
                    // one; the dialog shows either way.
                    boolean validHtml = isNewTrackInfoHtml(item.uri);
                    if (validHtml)
                        Analytics.trackEvent("Radio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.trackEvent("Radio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Cancelling the progress dialog cancels a running fetch and drops the pending track,
            // so a late result does not open the info dialog.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills five sections and hides each
     * section's heading, divider and text together when its value is empty. For the progress
     * dialog it starts the fetch, so showing that dialog with pendingTrack set is what begins the
     * work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (null != textView)
                    textView.setText((trackInfoTitle == null) || (trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                boolean haveArtist = ((trackInfoArtist != null) && (trackInfoArtist.length() > 0));
                if (!haveArtist) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                boolean haveAlbum = ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0));
                if (!haveAlbum) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                boolean haveYear = ((trackInfoYear != null) && (trackInfoYear.length() > 0));
                if (!haveYear) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                boolean haveShoutcast = ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0));
                if (!haveShoutcast) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                boolean haveDescription = ((trackInfoDescription != null) && (trackInfoDescription.length() > 0));
                if (!haveDescription) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description text has been laid
                        // out. Scrolling earlier would be limited to the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams are queried with the Shoutcast task, except when the URI is the
                // recorded bad one, which goes straight to the dialog with empty info.
                if (track.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(track.uri)) {
                        pendingTrack = track;
                        TrackInfoTask.Listener resultListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                showTrackInfo(track, streamInfo);
                            }
                        };
                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(resultListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(track.uri);
                    } else {
                        showTrackInfo(track, StreamInfo.empty());
                    }
                } else {
                    pendingTrack = track;
                    TrackInfoTask.Listener resultListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo streamInfo) {
                            showTrackInfo(track, streamInfo);
                        }
                    };
                    // Assets are opened from the playlist folder when one is set. For example,
                    // folder "radio" and URI "a.mp3" open "radio/a.mp3".
                    if (track.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(resultListener);
                        trackInfoTask = assetInfoTask;
                        AssetFileDescriptor afd = null;
                        try {
                            String uri = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;
                            afd = getAssets().openFd(uri);
                            assetInfoTask.execute(afd);
                        } catch (IOException ie) {
                            ie.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks are read by URI with the general stream info task.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(resultListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(track.uri);
                    }
                }
            } else {
                // Without a pending track, for example after the fetch finished before a restore,
                // the progress dialog is only dismissed.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        // Entries carrying no track position, item id -1, go to the superclass untouched.
        if (itemId == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm share one route. The write-settings grant comes
            // first when missing, then the storage grant, and the flag check blocks entries shown
            // while not allowed.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestStoragePermissionThenSet(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestStoragePermissionThenSet(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestStoragePermissionThenSet(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                // Shares the described track. An empty description, when the track has neither
                // title nor URI, falls back to listening_to with the app name.
                if (shareAllowed) {
                    intent = null;
                    if (null != playlist) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String trackText = describeTrack(track);
                            if (trackText.length() == 0)
                                trackText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Only stores the track and shows the progress dialog; onPrepareDialog then starts the
            // fetch.
            case 6:
                if (null != playlist) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        pendingTrack = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads the track with an autoplay PendingIntent. When the download finishes, the
            // play intent carries the track index, the playlist id, the manager prefix and a
            // PendingIntent that reloads the saved playlist.
            case 11:
                if (null != playlist) {
                    AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream())) {
                        Intent autoPlayIntent = null;
                        // Each PendingIntent gets its own code from RequestCodes, so the play and
                        // load intents are not matched to one another or to earlier ones.
                        int requestCode = RequestCodes.next();
                        String trackUri = track.uri;
                        String trackTitle = track.title;
                        autoPlayIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
                        autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
                        autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71299_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty()))
                            autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", trackTitle);
                        Intent playlistIntent = Radio71299_PlaylistManager.createLoadIntent(this, "Radio71299_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        PendingIntent autoPlay = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlay != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent with the autoplay
                            // extras.
                            if (audioCacheService != null)
                                audioCacheService.download(trackUri, false, true, autoPlay);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", trackUri);
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71299");
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (null != playlist) {
                    AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream())) {
                        // Same download without autoplay. Live streams and tracks that are not
                        // downloadable are skipped.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(intent);
                        } else
                            audioCacheService.downloadFile(track.uri);
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if ((null != playlist) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(itemId);
                    if (null != track)
                        audioCacheService.cancelDownload(track.uri);
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71299");
                break;
            case 19:
                if (null != playlist) {
                    AudioItem track = playlist.getItem(itemId);
                    if (null != track) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(track.uri);
                        }
                    }
                }
                break;
            // Pause and stop apply only when the row is the current item of the playlist the
            // service holds.
            case 16:
                if ((audioService != null) && (null != playlist) && (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId)))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, Radio71299.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if ((audioService != null) && (null != playlist) && (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId)))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, Radio71299.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Resets the track's stored progress to 0, stopping playback first when the row is
                // the current track. The list is redrawn only when something was reset, which
                // requires the cache service unless the row was playing.
                if ((audioService != null) && (null != playlist)) {
                    boolean stopped = false;
                    boolean nowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (nowPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        stopped = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        stopped = true;
                    }
                    if (stopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The rest of onCreate needs the broadcast manager, the radio control views from the stub,
        // and the recycler and layout manager, which refreshAdapter and the scroll helpers rely
        // on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71299_activity_title);
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id defined in radio_controls on the inflated view instead of
            // overriding it.
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null)
                controls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1)
            themeId = AppUtils.getThemeId(this);

        boolean shouldRestoreTrackInfo = false;
        // Restores the track info dialog state and the menu flags saved by onSaveInstanceState.
        // Either an open dialog or a fetch in progress marks the track info for restoring.
        if (savedInstanceState != null) {
            boolean value = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = value;
            shouldRestoreTrackInfo = value;
            String s = savedInstanceState.getString("LastBad7Html");
            lastBadTrackInfoHtml = s;
            AudioItem track = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrack = track;
            if (track != null) {
                shouldRestoreTrackInfo = true;
            }
            s = savedInstanceState.getString("TrackInfoTitle");
            trackInfoTitle = s;
            s = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoAlbum = s;
            s = savedInstanceState.getString("TrackInfoArtist");
            trackInfoArtist = s;
            s = savedInstanceState.getString("TrackInfoYear");
            trackInfoYear = s;
            s = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoShoutcast = s;
            s = savedInstanceState.getString("TrackInfoDescription");
            trackInfoDescription = s;
            int y = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackInfoScrollY = y;
            String text = savedInstanceState.getString("StatusText");
            statusText = text;
            if (text != null)
                setTrackTitle(text);
            boolean actionBool = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            progressActionPending = actionBool;
            actionBool = savedInstanceState.getBoolean("NeedRefreshAction");
            refreshActionPending = actionBool;
            actionBool = savedInstanceState.getBoolean("PlaylistIsExpandable");
            playlistExpandable = actionBool;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is honoured only on a fresh start, so recreation after rotation
            // does not replay the track.
            int autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlayTrack = autoPlayTrackIndex;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // With no manager load running, an expandable playlist is loaded from the saved file, and
        // a fixed one is built from resources and shown at once. While a load is running, only the
        // menu flags and the refresh animation are set up, and the receiver delivers the playlist.
        if (!Radio71299_PlaylistManager.isLoading(this)) {
            boolean expandable = Playlist.isExpandable(this, R.array.Radio71299_track_types, R.array.Radio71299_track_files);
            playlistExpandable = expandable;
            if (expandable) {
                refreshActionPending = true;
                // A maxAge of 0 is used while track info is being restored; otherwise it is
                // 86,400,000 ms, which is 24 hours.
                long maxAge = ((showingTrackInfo) || (shouldRestoreTrackInfo)) ? 0L : 24L * 60L * 60L * 1000L;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = "Radio71299/radio_playlist_46";
				pb = pb.fromResources(this, R.array.Radio71299_track_files,
                    R.array.Radio71299_track_titles,
                    R.array.Radio71299_track_descriptions,
                    R.array.Radio71299_track_types);
				pb.source = Playlist.PlaylistSource.AUTOMATIC;
				pb.shuffleMode = getPlaylistMode();
				pb.repeatMode = Playlist.RepeatMode.OFF;
				pb.ownerClassName = this.getClass().getName();
                playlist = pb.build();
                refreshAdapter();
            }
        } else {
            if (null == savedInstanceState) {
                boolean value = Playlist.isExpandable(this, R.array.Radio71299_track_types, R.array.Radio71299_track_files);
                playlistExpandable = value;
                refreshActionPending = value;
            }
            if (Radio71299_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The current screen rotation is recorded; it stays -1 when no display is returned.
        if (null != display)
            displayRotation = display.getRotation();
        applyToolbarColors(-1);
    }

    private int displayRotation = -1;

    @Override
    public void onDestroy() {
        // The info fetch is cancelled so it cannot post results to a destroyed activity. The
        // service reference is dropped because the connection will not deliver to it again.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev396765.app385832.R.menu.radio_list_options_menu, menu);
        // The share action is forced into the toolbar with its icon.
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(com.mivorio.dev396765.app385832.R.id.share);
        // The refresh item is kept only for expandable playlists. A refresh requested before the
        // menu existed starts only after refreshMenuItem is assigned.
        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(com.mivorio.dev396765.app385832.R.id.refresh);
            if (progressActionPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev396765.app385832.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSet;
        // isSet true marks the item as handled here. Shuffle choices return false, and the repeat
        // choices do too without a playlist, so the superclass also sees them.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Radio71299.this, audioService.getClass()));
                isSet = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before a manual re-expansion, so restoreScrollPosition
                // returns to the same row afterwards.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71299");
                Analytics.trackEvent("Radio", "Refresh", null);
                isSet = true;
                break;
            case com.mivorio.dev396765.app385832.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev396765.app385832.R.string.no_current_track, Toast.LENGTH_LONG).show();
                isSet = true;
                break;
            case com.mivorio.dev396765.app385832.R.id.share:
                String description = "";
                // Without a current service track, the share text describes the playlist's current
                // item. With one, it uses the now-playing text, unless that is no_track, and
                // appends a remote track's URI. For example, "X" with URI "u" gives
                // listening_to("X") followed by " u".
                if ((audioService == null) || (!audioService.hasTrack())) {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        description = describeTrack(playlist.getCurrentItem());
                } else {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        if (!title.equals(getString(R.string.no_track)))
                            description = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && (track.isRemote()))
                        description = ((description.length() > 0) ? description + " " : description) + track.uri;
                }
                if (description.length() == 0)
                    description = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                isSet = true;
                break;
            case com.mivorio.dev396765.app385832.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                isSet = false;
                break;
            case com.mivorio.dev396765.app385832.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isSet = false;
                break;
            case com.mivorio.dev396765.app385832.R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    isSet = true;
                } else
                    isSet = false;
                break;
            case com.mivorio.dev396765.app385832.R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    isSet = true;
                } else
                    isSet = false;
                break;
            case com.mivorio.dev396765.app385832.R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    isSet = true;
                } else
                    isSet = false;
                break;
            default:
                isSet = false;
                break;
        }
        if (isSet) return(true);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs before the activity can be stopped or destroyed, so the list position and playback
        // index survive.
        saveScrollPosition();
        retainedInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list, an EXPANDED manager status re-expands from resources
        // and a SAVED one reloads the file with a 24-hour max age. Other statuses leave the
        // current playlist.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71299_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(24L * 60L * 60L * 1000L);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key here is read back in onCreate. The scroll offset is taken from the live dialog
        // view only while the dialog is showing; otherwise the saved value from before is not
        // rewritten.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", this.lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressActionPending);
        outState.putBoolean("NeedRefreshAction", this.refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the player type preference, then binds the service at most once per start, sending
        // the START action with player type 3. The bindRequested flag keeps a second bind from
        // being made before the connection arrives.
        streamingMode = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when absent; onStop unregisters them and nulls the fields
        // so the next onStart registers fresh ones.
        if (audioServiceReceiver == null) {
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Refreshes the controls in case the service is already bound and playing this playlist.
        updatePlaybackUi();
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef still holds the service;
            // audioService is null if that reference has been cleared.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }
            // If the service already has a non-empty playlist that isSameAs ours, its object is
            // adopted, so both sides share one playlist. If it has none or an empty one, it is
            // given ours. A different playlist is left playing.
            if ((null != playlist) && (audioService != null)) {
                Playlist pl = audioService.getPlaylist();
                if ((pl != null) && (pl.size() != 0)) {
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            ((TrackListAdapter)adapter).setPlaylist(pl);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A request from the intent or a pending flag is handled here when the playlist
                // arrived before the service did.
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
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at audio_cache.dat and passes this activity's
            // Radio71299_cache.dat to requestMergeAndDelete.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71299_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable) {
            if (!Radio71299_PlaylistManager.isSaving(this))
                savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is needed when a bind was only requested, so a connection still on its way is
        // released too.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Blinking and the progress chain are stopped, and the time view is left visible. The
        // cached title view and seek bar are dropped so they are looked up again after a restart.
        if ((titleBlinker != null) && (timeCurrentView != null)) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh animation and clears its pending flag, so onCreateOptionsMenu does
        // not restart it by itself.
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


}
