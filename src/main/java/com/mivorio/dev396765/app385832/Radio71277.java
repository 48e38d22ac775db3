/*
 * Runs a radio screen that lists a playlist's tracks, plays them through a bound AudioService and
 * downloads them through AudioCacheService, keeping its controls in step with both services' local
 * broadcasts. onCreate either builds the playlist from resource arrays or asks
 * Radio71277_PlaylistManager to load or expand a saved one, and the manager's broadcasts then
 * replace the playlist field, sync it into the service and rebuild the RecyclerView adapter.
 * onStart binds the audio service and registers three receivers, and onStop undoes both after
 * asking the manager to save an expandable playlist. Buttons, row taps and context menu items
 * reach the services as action intents, while track-info lookups run as tasks whose results come
 * back through a posted dialog.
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
 * The activity is its own click, row-tap and context-menu listener; refreshAdapter passes this for
 * each of the adapter's listener arguments.
 */
public class Radio71277 extends MivorioActivity
                        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
    // region Constants

    private static final String PREFERENCES_NAME = "com.mivorio.dev396765.app385832.AudioActivity";
    /**
     * Keys in the PREFERENCES_NAME file; each stores an enum's name(), and getPlaybackOrder turns
     * PLAYLIST_MODE back into a ShuffleMode with valueOf, which throws for a stored name that no
     * longer matches a constant.
     */
    private static final String PLAYBACK_ORDER_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    // endregion

    // region Static Fields

    private static boolean sFirstLaunch = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // endregion

    // region Fields

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Tint colors for the controls; applyThemeColor overwrites both at the end of onCreate, so
     * these start values only last until then.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last text given to setTrackTitle. It is saved and shown again in onCreate, and the Stopped
     * and NOW_PLAYING_TEXT_CHANGED handlers compare it with R.string.no_track to decide whether to
     * blank the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showMessage and then reused, so a new message replaces the text of
     * the visible toast instead of queueing another one behind it.
     */
    private Toast toast = null;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; the three receivers are registered with it in onStart and unregistered
     * in onStop, so they only hear broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * Set when bindService is called and cleared in onStop. Together with serviceBound it keeps
     * onStart from binding a second time while a connection is still pending, and tells onStop
     * that unbindService is needed.
     */
    private boolean bindingInProgress = false;
    /**
     * Toolbar background color from onToolbarSwatchReady, also painted behind the music_controls
     * area.
     */
    private int swatchColor;
    /**
     * Content view of the DIALOG_TRACK_INFO dialog, inflated once in onCreateDialog and filled
     * from the trackInfo fields in onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is saved across recreation and applied by
     * a posted scrollTo, and showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog's sections. A null or empty value hides that section's heading,
     * divider and text; showTrackInfo sets artist, album and year to "", so after a lookup here
     * those three sections stay hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 until onCreate reads AppUtils.getThemeId; share messages use it to get the app name when
     * a track gives no text.
     */
    int themeId = -1;
    /**
     * True when Playlist.isExpandable says the resource tracks need expanding. The playlist then
     * goes through Radio71277_PlaylistManager (load, expand, save) instead of being built directly
     * in onCreate, and onStop and onRestart act on it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the service and the playlist are ready. onCreate sets it
     * false, and onServiceConnected and refreshAdapter clear it after one attempt.
     */
    private boolean autoPlayFirst;
    /**
     * Refresh action from the options menu. It is null before the menu is built and when
     * needRefreshAction is false, and startRefreshSpinner then only records the request in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner start that came before refreshMenuItem existed; onCreateOptionsMenu
     * starts the spinner when it finds the flag set. The flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the activity is being retained for a configuration change, and cleared in onPause.
     * Track-info listeners and the posted error runnables check it, so a result arriving then
     * opens no dialog or toast.
     */
    private boolean retaining;
    /**
     * True while the track-info dialog is open, cleared by its OK button or by cancelling it. Once
     * saved, it makes the next onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being looked up; onPrepareDialog reads it to choose the task. It is saved
     * as a parcelable so that a recreated screen knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. Cancelling the progress dialog cancels it, as does onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of a live stream whose lookup gave nothing; isNewBadHtml compares against it, and a
     * matching stream skips the ShoutcastInfoTask. Being volatile, each write is seen at once by
     * other threads.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Playlist shown in the list. It may be replaced by the service's copy in onServiceConnected
     * or by the manager's loaded playlist in PlaylistManagerReceiver, and most handlers check it
     * for null first.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; it is null before the
     * first connection.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection arrives. While it is null, the download and delete menu items
     * start AudioCacheService with intents instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private TrackInfoTask infoLoaderTask;
    /**
     * Pending ringtone request kept across the permission dialogs. The request code is the menu
     * group (1 ringtone, 2 notification, 3 alarm), and the ringtone-type field actually holds the
     * track index, because the menu handler passes itemId in that position. -1 in either field
     * means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRingtoneType = -1;
    /**
     * Context-menu switches: ringtone, notification and alarm items are off, share is on, and
     * track info is added whenever the row has an item.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped by titleBlinker on each tick to alternate the time view between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it from task listeners touch dialogs and views there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

// Track whether to play a track when audio service is bound
    private int autoPlayTrack = -1;

    // endregion

    // region ServiceConnection Implementations

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Gets the service from the binder's serviceRef and reconciles playlists. A service with
        // no playlist, or an empty one, receives this screen's playlist. If the service already
        // plays a playlist that isSameAs this one, the screen and its adapter adopt the service's
        // copy, so the list shows its current index and state. Only after that does any pending
        // autoplay run, since playTrack needs the service.
        public void onServiceConnected(ComponentName comp, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();

            // A paused playlist restarts the blinking time display after reconnecting, matching
            // what the Paused broadcast would have done.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist activePlaylist = audioService.getPlaylist();
                if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // The same fixed player type 3 is set wherever this screen hands a playlist to
                    // the service or sends it a play intent.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(activePlaylist)) {
                    // Adopt the service's copy of the playlist
                    playlist = activePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    // The adapter is pointed at the adopted object as well, so the rows and the
                    // service share a single Playlist.
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                // A track index from the launching intent takes precedence over autoPlayFirst, and
                // both are cleared after one attempt so that a later reconnect does not play
                // again. Example: an intent extra AutoPlayTrack of 4 plays index 4, then resets
                // the field to -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName comp) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. When it is connected, the menu handlers call the service
     * directly; otherwise they fall back to DOWNLOAD or DELETE intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName comp, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file, then passes this screen's own cache file name to
            // requestMergeAndDelete.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71277_cache.dat");
        }

        public void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            // The info loader task is dropped together with the connection.
            infoLoaderTask = null;
        }
    };

    // endregion

    // region Events

    public void onClick(View view)
    {
        // Dispatches on view id. Play, pause and stop need a connected service. Prev and next send
        // the service an action only when it plays this playlist; otherwise they move the local
        // playlist's index, so the highlighted row still changes.
        if (view == null) return;

        final int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play first hands this screen's playlist to the service, so a press replaces
                // whatever it was playing, and then starts the playlist's current index; a null
                // playlist gives index 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71277");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // isPlayingPlaylist already requires audioService to be non-null, so the action
            // strings below can be read without another check.
            final boolean playingPlaylist = isPlayingPlaylist();
            if (playingPlaylist)
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    // Only the local index moves here. notifyDataSetChanged redraws every row
                    // because the old and new positions are not tracked.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles: SEQUENTIAL switches to SHUFFLE, and any other mode switches to
            // SEQUENTIAL. The toast confirms the new state, and the mode is stored for later
            // launches.
            final Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
            if (playbackOrder == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
            // counts as OFF, so the first press gives ONE_TRACK, and any other mode falls into
            // default and changes nothing.
            final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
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

    @Override
    public void onTrackClick(final int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71277");
    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position)
    {
        // Each item's group id names the action and its item id carries the track position, which
        // onContextItemSelected passes back to playlist.getItem. Group 6 is track info, and groups
        // 1 to 4 are ringtone, notification, alarm and share.
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;

        final AudioItem track = playlist.getItem(position);
        if (track != null)
        {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone item also needs a phone radio; hasTelephony treats a missing
        // TelephonyManager as having one.
        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // -1 is not a track position, so such items go to the superclass unhandled.
        final int itemId = item.getItemId();
        if (itemId == -1) return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        // Track info stores the track in pendingItem before showDialog, because onPrepareDialog
        // reads it from there to choose and start the lookup task. The group is consumed even when
        // no playlist or item exists.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                final AudioItem track = playlist.getItem(itemId);
                if (track != null)
                {
                    pendingItem = track;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        // Groups 1 to 3 pass through two permission steps: without WRITE_SETTINGS the user is
        // first offered the system settings screen, and onActivityResult continues to the storage
        // check once it is granted. itemId goes in as the ringtone-type argument and later reaches
        // setAsRingtoneType as the track index.
        switch (groupId)
        {
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings()) requestStorageAndSet(1, itemId);
                    else requestWriteSettingsAndSet(1, itemId);
                }
                break;
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings()) requestStorageAndSet(2, itemId);
                    else requestWriteSettingsAndSet(2, itemId);
                }
                break;
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings()) requestStorageAndSet(3, itemId);
                    else requestWriteSettingsAndSet(3, itemId);
                }
                break;
            case 4:
                if (shareMenuEnabled)
                {
                    // intent stays null on every failure path, so at most one toast appears and no
                    // share sheet opens.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        final AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            final String text = buildNowPlayingText(track);
                            // Empty text falls back to the app's share name; buildNowPlayingText
                            // returns "" when the track has neither title nor URI.
                            final String message = (text.length() == 0)
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId))
                                    : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null) startActivity(intent);
                }
                break;
            // Download-and-play builds a PendingIntent that will start AudioService with PLAY for
            // this index, carrying the playlist id, the manager's name prefix, the title and a
            // second PendingIntent that reloads the playlist file, and hands it to the cache
            // download as its autoplay intent.
            case 11:
                if (playlist != null)
                {
                    final AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(). With
                        // flags 0, an existing PendingIntent with the same code and an equal
                        // intent would be returned with its old extras, so fresh codes keep this
                        // track's index and title.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = track.title;
                        final Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71277_PlaylistManager.getNamePrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio71277_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // With the cache service connected, the download is requested
                            // directly; otherwise a DOWNLOAD intent with AUTOPLAY true carries the
                            // same PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(track.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                final Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71277");
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    final AudioItem track = playlist.getItem(itemId);
                    // Live streams and items that are not downloadable are skipped without a
                    // message; AUTOPLAY false below downloads the file without playing it.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            final Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                            audioCacheService.downloadFile(track.uri);
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the connected cache service; this group has no
                // intent fallback.
                if (playlist != null && audioCacheService != null)
                {
                    final AudioItem track = playlist.getItem(itemId);
                    if (track != null) audioCacheService.cancelDownload(track.uri);
                }
                break;
            case 14:
            // Groups 14 and 15 both play the chosen track and log the same event as a row tap.
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71277");
                break;
            case 16:
                // Pause and stop act only when the row is the current item of the playlist the
                // service is playing, so choosing them on any other row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Reset stops the service when this row is the one playing, and in that case and
                // every other case with a connected cache service it sets the row URI's saved
                // progress to 0. The list is redrawn only if one of those happened; without the
                // cache service, a row that is not playing is left as it is.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null)
                {
                    final AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        if (audioCacheService == null)
                        {
                            final Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                        else
                            audioCacheService.deleteFile(track.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // endregion

    // region Base Class Overrides
    // region Methods Called When MivorioActivity Is Created

    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout; onCreate finds the stub, buttons and list in it after
        // super.onCreate returns.
        setContentView(R.layout.audio_main);
    }

    /**
     * Finds the controls and the list, restores saved state, then chooses how to get the playlist.
     * If the manager is already loading, it waits for the broadcast. If the resource tracks are
     * expandable, it asks the manager to load the saved file. Otherwise it builds the playlist
     * here from the resource arrays and shows it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71277_activity_title);

        // The stub is replaced with the radio controls layout. setInflatedId(View.NO_ID) leaves the
        // inflated root with the id it has in that layout. A null inflation hides the stub.
        final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            final View controlsLayout = musicControlsStub.inflate();
            if (controlsLayout == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached; after the stub inflates they are
        // part of the activity's view tree.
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
        // setHasFixedSize tells RecyclerView that changes to the items do not change its own size,
        // so adapter updates need no relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) themeId = AppUtils.getThemeId(this);

        // startedTask records that a lookup was pending before recreation; it and showingTrackInfo
        // make loadPlaylist pass a max age of 0 instead of DateUtils.DAY_IN_MILLIS.
        boolean startedTask = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle key differs from the field name, and onSaveInstanceState writes the same
            // key, so the two must change together.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) startedTask = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown at once, before the service reconnects and sends
            // fresh text.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // While the manager is already loading, its result arrives as a broadcast, so no second
        // request starts. A fresh start still recomputes expandability for the menu, and an
        // expansion in progress restarts the refresh spinner.
        if (!Radio71277_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71277_track_types, R.array.Radio71277_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || startedTask ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name, source, modes and owner are set in expandPlaylist, so both paths
                // produce a playlist with the same identity.
                builder.name = "Radio71277/radio_playlist_25";
                final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio71277_track_files, R.array.Radio71277_track_titles, R.array.Radio71277_track_descriptions, R.array.Radio71277_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaybackOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();
                // The adapter is built at once here because no manager broadcast is needed for a
                // playlist made from resources.
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio71277_track_types, R.array.Radio71277_track_files);
            }
            if (Radio71277_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the toolbar theme's primary color.
        applyThemeColor(-1);
    }
   // endregion

    // region Methods Called By MivorioActivity When It Resumes, Stops, Etc.

    @Override
    public void onStart()
    {
        // Binds the audio service unless it is bound or a bind is pending, registers the three
        // receivers, then refreshes the now-playing area from what the service reports.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            // The START intent is used only to bind. bindService with BIND_AUTO_CREATE creates the
            // service if needed but does not deliver the intent to onStartCommand.
            Intent intent = new Intent(
                    "com.mivorio.dev396765.app385832.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "com.mivorio.dev396765.app385832.extra.PLAYER_TYPE",
                    3);
            bindService(
                    intent,
                    audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null, and onStop nulls the field after
        // unregistering, so repeated onStart calls register each receiver once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // It does nothing while audioService is null; onServiceConnected calls it again once the
        // connection arrives.
        updateNowPlaying();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept for a configuration change, so track-info results
        // arriving now stay silent.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position and playback state are written on every pause, so refreshAdapter can
        // scroll back to the same row.
        saveListPosition();

        retaining = false;
    }

    @Override
    public void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // task, unbinds the service, unregisters the receivers and stops the timers that update
        // the time view. trackTitleView and seekBar are dropped so the next use looks them up
        // again.
        super.onStop();

        if (playlistExpandable && !Radio71277_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only when bound or a bind is pending avoids the IllegalArgumentException that
        // unbindService throws for a connection that is not bound.
        if (serviceBound || bindingInProgress)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null)
        {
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

        // Stopping the blinker and removing progressRunnable from both views ends the repeating
        // callbacks. The time view is made visible again in case a blink left it hidden.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // setTrackTitle, updateNowPlaying and the Stopped handler look these views up again when
        // they are needed.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and the pending-start flag is cleared; onRestart or the
        // manager's broadcasts start it again.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running lookup and drops the service reference; the connection itself was
        // already unbound in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves the lookup, the track-info dialog and the refresh state under the keys onCreate
        // reads. When the dialog is showing, its scroll offset is read from the view first, so a
        // rotation keeps the reading position.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
        {
            // Left out when null, so getParcelable returns null and onCreate sees no lookup
            // pending.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            final View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart()
    {
        // Coming back from stopped with an expandable playlist: an EXPANDED status runs expansion
        // again, and a SAVED status reloads the saved file with a one-day max age. Any other
        // status starts nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            final PlaylistStatus status = Radio71277_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen. If the permission is now granted, the saved
        // request continues to the storage check; otherwise the pending request is forgotten. The
        // result code is not consulted, because canWriteSettings asks the system directly.
        if (requestCode == REQUEST_CODE_SET_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionRingtoneType != -1)
                {
                    requestStorageAndSet(permissionRequestCode, permissionRingtoneType);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the context-menu groups and map to the ringtone, notification
        // and alarm types, while permissionRingtoneType holds the track index. Example: storage
        // granted for request 2 with a saved index of 5 sets track 5 as the notification sound. An
        // empty grantResults counts as denied.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneType(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneType(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneType(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, including those handed to the
        // superclass.
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced to show as an action with its icon when enabled, and removed otherwise.
        // The refresh item stays only when needRefreshAction is set, and a spinner requested
        // before the menu existed starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            final MenuItem item = menu.findItem(R.id.share);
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

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled is set by each branch that consumes the item; the shuffle items leave it false,
        // so those also go on to the superclass.
        boolean handled = false;

        final int id = item.getItemId();
        if (id == R.id.refresh)
        {
            // The scroll position is saved before expansion, so the rebuilt adapter's
            // restoreListPosition returns to the same row.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio71277");
            Analytics.trackEvent("Radio", "Refresh", null);
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off)
        {
            // Repeat items are consumed only when a playlist exists; without one they fall through
            // to the superclass.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.goto_current_track)
        {
            // This item only shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }
        else if (id == R.id.share)
        {
            // Prefers the service's now-playing text plus a remote item's URI. When the service
            // has no track, it uses the playlist's current item, and an empty result falls back to
            // the app name. Example: now-playing text "News" on a remote stream gives
            // listening_to("News") followed by a space and the stream URI.
            String message = "";

            // Share current song if track is playing
            if (audioService != null && audioService.hasTrack())
            {
                final String title = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as if it were a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    message = getString(R.string.listening_to, title);
                }

                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (message.length() > 0) message += " ";
                    message += currentItem.uri;
                }
            }
            else
            {
                // buildNowPlayingText returns "" for a track with neither title nor URI, and the
                // generic fallback below then applies.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
            }

            if (message.length() == 0)
            {
                message = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
            }

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);

            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time a managed dialog is shown. For DIALOG_TRACK_INFO it fills each section from
     * the trackInfo fields and hides the heading, divider and text of empty ones. For
     * DIALOG_GET_TRACK_INFO it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textTitle != null)
                {
                    // An empty title shows track_has_no_title instead of a blank line.
                    final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textTitle.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (textArtist != null)
                    {
                        textArtist.setText(trackInfoArtist);
                        textArtist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (textArtist != null) textArtist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView textAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (textAlbum != null)
                    {
                        textAlbum.setText(trackInfoAlbum);
                        textAlbum.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (textAlbum != null) textAlbum.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView textYear = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (textYear != null)
                    {
                        textYear.setText(trackInfoYear);
                        textYear.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (textYear != null) textYear.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastStatus = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastStatus != null)
                    {
                        shoutcastStatus.setText(trackInfoShoutcast);
                        shoutcastStatus.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastStatus != null) shoutcastStatus.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView textDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (textDescription != null)
                    {
                        textDescription.setText(trackInfoDescription);
                        textDescription.setVisibility(View.VISIBLE);
                        // scrollTo is posted so it runs after layout; before layout the ScrollView
                        // has no content height and would clamp the offset to 0.
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            scrollview.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (textDescription != null) textDescription.setVisibility(View.GONE);
                }
            }
        }
        else if (id == Radio71277.DIALOG_GET_TRACK_INFO)
        {
            // Live streams use ShoutcastInfoTask unless their URI equals lastBadHtml, in which
            // case the empty info is shown at once. Assets open their file descriptor from the
            // APK, and all other items use StreamInfoTask.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    final boolean newHtml = isNewBadHtml(item.uri);
                    if (newHtml)
                    {
                        pendingItem = item;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            public void onTrackInfo(final StreamInfo info)
                            {
                                // A non-empty result clears pendingItem and an empty or null one
                                // keeps it. showTrackInfo clears it again when it runs, which
                                // happens only for a non-null result while the activity is not
                                // being retained.
                                if (info != null && info != StreamInfo.empty()) pendingItem = null;
                                else pendingItem = item;
                                trackInfoTask = null;
                                if (!retaining && info != null)
                                {
                                    showTrackInfo(item, info);
                                }
                            }
                        };

                        final ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    // Same handling as the live-stream listener; it serves both the asset task and
                    // the stream task below.
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        public void onTrackInfo(final StreamInfo info)
                        {
                            if (info != null && info != StreamInfo.empty()) pendingItem = null;
                            else pendingItem = item;
                            trackInfoTask = null;
                            if (!retaining && info != null)
                            {
                                showTrackInfo(item, info);
                            }
                        }
                    };

                    if (item.isAsset())
                    {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String trackPath = item.uri;
                            // Example: folder "radio" and URI "a.mp3" open "radio/a.mp3"; a null
                            // or empty folder uses the URI as it is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                trackPath = folder + "/" + trackPath;
                            }

                            // openFd throws IOException for a missing asset or one stored
                            // compressed in the APK; the catch then clears the lookup state and,
                            // through the handler, closes the progress dialog and shows an error.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            // Removal is posted so that it runs after the current showDialog call
                            // has finished showing the dialog.
                            if (handler != null) handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    if (!retaining) Toast.makeText(getApplicationContext(), R.string.track_info_failed, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    else
                    {
                        final StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to look up, so the progress dialog is
                // closed, a failure toast appears unless the activity is being retained, and the
                // error is logged.
                if (handler != null) handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        if (!retaining) Toast.makeText(getApplicationContext(), R.string.unable_to_read_track_info, Toast.LENGTH_LONG).show();
                    }
                });
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are built once per id until removeDialog. The info dialog keeps
        // trackInfoView for onPrepareDialog, and both its OK button and cancel clear
        // showingTrackInfo, so the saved state no longer records it as open.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Radio71277.this.showingTrackInfo = false;
                                }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                Radio71277.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case Radio71277.DIALOG_GET_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                final ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next showDialog builds a new one; with no task running, cancelling only
                // dismisses it.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(final DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio71277_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the content ad again once delayed ad loading is triggered, in the same container
        // onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Paints the controls background with the toolbar swatch unless bgColor is -1, and tints the
     * controls with fgColor; an fgColor of -1 makes applyThemeColor fall back to the theme's
     * primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, final int fgColor)
    {
        if (bgColor != -1) {
            swatchColor = bgColor;
            android.widget.LinearLayout llBg = (android.widget.LinearLayout)this.findViewById(R.id.music_controls);
            if (llBg != null) llBg.setBackgroundColor(swatchColor);
        }

        applyThemeColor(fgColor);
    }


    // endregion

    // endregion

    // region Inner Classes

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Copies service state into the controls. Every broadcast is ignored unless the service is
     * playing this screen's playlist, so playback of another playlist leaves this screen's title,
     * time and buttons alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) return;

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra(
                        "com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev396765.app385832.extra.PLAYER_TYPE",
                        0);

                // stateName must be a PlaybackState constant name: valueOf throws
                // NullPointerException for null and IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing resets the seek bar and time to 0:00 and shows the pause button,
                    // because updatePlayPauseButtons(true) checks isPlayingPlaylist, which holds
                    // inside this receiver.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    }

                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused starts the blinker, which alternates the time view's visibility until
                    // Preparing, Playing, Stopped or onStop stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // On stop, a real title is blanked to "", while the no_track placeholder
                        // is left showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar may have been dropped by onStop; the time text is updated either
                // way.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A real text that arrives while the service is stopped
                // and the title shows something other than no_track becomes "", so a stopped
                // player's title stays blank.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action))
            {
                final String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both take the manager's loaded playlist,
     * reset repeat to OFF and shuffle to the saved order, sync it with the service and rebuild the
     * list; LOADED also saves it and refreshes the now-playing area. NOT_LOADED falls back to
     * expanding from resources, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replacing is computed before playlist changes, so it compares the service's
                // playlist with the old one: the service is handed the new playlist below only if
                // it had none or was playing the old one.
                final boolean replacing = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = getPlaybackOrder();
                final Playlist newPlaylist = Radio71277_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncWithService(playlist);

                    refreshAdapter();

                    // savePlaylist hands this playlist to the manager through setLoadedPlaylist
                    // before sending SAVE.
                    savePlaylist();

                    if (replacing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file cannot be loaded, the playlist is expanded from the resource
                // arrays, and expandPlaylist asks the manager to save the result afterwards.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean replacing = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = getPlaybackOrder();
                final Playlist newPlaylist = Radio71277_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncWithService(playlist);

                    refreshAdapter();

                    if (replacing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returns no playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name outside PlaylistStatus; of the valid statuses,
                    // only ERROR_EXPANDING changes the screen.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Background pass that reconciles the cache service's records for each track URI with the
     * files on storage and with the service's playback state. It returns whether anything changed,
     * so onPostExecute redraws the list only then. radio must be assigned before execute, because
     * doInBackground reads it first.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio71277 radio;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(final Object[] params)
        {
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null)
            {
                String url;
                CacheItem.CacheState state;
                CacheItem item;
                // Both checks are read once per pass: storage readability decides whether a file
                // counted as downloaded still exists, and connectivity decides whether queued
                // items may start.
                final boolean cacheEnabled = NetworkState.isStorageReadable();
                final boolean downloadEnabled = NetworkState.isConnected();

                if (radio.audioService != null)
                {
                    // currentItem is AudioItem.empty() when the service plays another playlist, so
                    // no row of this playlist counts as current.
                    final boolean playingPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int numTracks = radio.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i)
                    {
                        final AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) continue;

                        url = audioItem.uri;
                        final boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        // A record flagged downloaded whose file is missing, or whose storage is
                        // unreadable, is unflagged. A record in state DOWNLOADED but not flagged
                        // is flagged when its file exists and reset to NONE otherwise. Example: a
                        // cached file deleted from storage turns downloaded true into false and
                        // marks the pass changed.
                        if (radio.audioCacheService.isDownloaded(url))
                        {
                            item = radio.audioCacheService.getCacheItem(url);
                            if (item.downloaded)
                            {
                                if (!(cacheEnabled && radio.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(item.fileName)).exists()))
                                {
                                    radio.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && radio.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(item.fileName)).exists())
                                {
                                    radio.audioCacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            state = item.state;

                            // Queued items start downloading only with a connection. Rows left
                            // PLAYING or STREAMING that are not the current item of the playing
                            // playlist are set to STOPPED.
                            if (downloadEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    radio.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrentItem))
                            {
                                radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item's state follows the service: STREAMING or PLAYING while
                        // it plays, PAUSED while it is paused. In any other service state,
                        // continue skips setting the change flag.
                        if (playingPlaylist && isCurrentItem)
                        {
                            if (radio.audioService.isPlaying())
                            {
                                if (radio.audioService.isStreaming())
                                {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (radio.audioService.isPaused())
                            {
                                radio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            else
                            {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the downloaded-file checks run; continue
                    // skips the change flag for records that are already consistent.
                    final int numTracks = radio.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i)
                    {
                        final AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) continue;
                        url = audioItem.uri;

                        if (radio.audioCacheService.isDownloaded(url))
                        {
                            item = radio.audioCacheService.getCacheItem(url);
                            if (item.downloaded)
                            {
                                if (!(cacheEnabled && radio.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(item.fileName)).exists()))
                                {
                                    radio.audioCacheService.setDownloaded(url, false);
                                }
                                else
                                {
                                    continue;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && radio.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(item.fileName)).exists())
                                {
                                    radio.audioCacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            else
                            {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected void onPostExecute(final Object result)
        {
            final Boolean changed = (Boolean)result;
            // A cancelled pass, or one with no changes, leaves the list alone.
            if (isCancelled() || !changed) return;
            if (radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    // endregion

    private SharedPreferences getAudioPreferences() {
        // This named file is shared by every instance of the screen, unlike getPreferences, which
        // holds the list position per activity class.
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * A saved order takes precedence. Without one, the mode comes from the playlist, then from the
     * service, then defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        final String savedOrder = getAudioPreferences().getString(PLAYBACK_ORDER_KEY, null);
        if (savedOrder != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedOrder);
        }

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

    /**
     * Applies the mode to both this screen's playlist and the service's active one, which may be
     * different objects, then stores it so getPlaybackOrder returns it from then on. A null or
     * empty message, as the menu items pass, shows no toast.
     */
    private void setPlaybackOrder(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
        }

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYBACK_ORDER_KEY, mode.name());
                // commit writes synchronously and returns only after the value is on disk.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showMessage(message);
    }

    /**
     * The service gets the mode through its own setRepeatMode, the local playlist gets it through
     * its field, and the mode is stored under REPEAT_MODE; as with shuffle, a null or empty
     * message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showMessage(message);
    }

    /**
     * Both buttons report to confirmListener, which tells them apart by its which argument; back
     * or a touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                     DialogInterface.OnClickListener confirmListener,
                                     DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    // Shows the pause button while this playlist is playing and the play button otherwise.
    private void updatePlayPauseButtons(final boolean animate) {
        // animate doubles as a playing flag: false always shows play, and true shows pause only
        // when the service plays this playlist.
        final boolean playing = (animate && isPlayingPlaylist());

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null URI other than lastBadHtml; a null URI counts as not new.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * From API level M on, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; earlier levels grant it at install.
     */
    private boolean canWriteSettings() {
        boolean canSet;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        } else {
            canSet = true;
        }
        return canSet;
    }

    /**
     * Defaults to true when no TelephonyManager is returned; a device whose phone type is
     * PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending request, then either sets the sound at once when WRITE_EXTERNAL_STORAGE
     * is granted, or asks for it, showing a rationale dialog first when the system says one is
     * due. The answer arrives in onRequestPermissionsResult under requestCode, and declining or
     * cancelling the rationale clears the pending request.
     */
    private void requestStorageAndSet(final int requestCode, final int ringtoneType) {
        permissionRequestCode = requestCode;
        permissionRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission from the user
                                        ActivityCompat.requestPermissions(Radio71277.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                            }
                        });
            } else {
                // Request permission from the user
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Groups 1, 2 and 3 map to the ringtone, notification and alarm types, and
            // ringtoneType here is the track index.
            switch (requestCode) {
                case 1:
                    setAsRingtoneType(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionRingtoneType = -1;
        }
    }

    /**
     * Stores the pending request and offers the system screen where the user can grant
     * WRITE_SETTINGS to this package; onActivityResult continues the request under
     * REQUEST_CODE_SET_WRITE_SETTINGS_PERMISSION, and declining or cancelling clears it.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int ringtoneType) {
        // Request the write settings permission
        permissionRequestCode = requestCode;
        permissionRingtoneType = ringtoneType;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission from the user
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the setting for this app directly instead
                                // of the list of all apps.
                                manageIntent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(manageIntent, REQUEST_CODE_SET_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                    }
                });
    }

    /**
     * Clears the task and the pending item, then on the handler's thread closes the progress
     * dialog, fills the trackInfo fields and shows the info dialog. A non-empty StreamInfo adds
     * the current song under the item title and builds a five-line status block; an empty one
     * leaves only the item title and description.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler == null) return;
        handler.post(
                new Runnable()
                {
                    public void run()
                    {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        final String shoutcast;
                        if (info != null && info != StreamInfo.empty())
                        {
                            final String endl = System.getProperty("line.separator");

                            // Example: item title "Jazz FM" and song "Blue" give "Jazz FM", two
                            // line separators, then "Blue"; an empty song title leaves just "Jazz
                            // FM".
                            trackInfoTitle = (info.getSongTitle().length() > 0)
                                    ? item.title + endl + endl + info.getSongTitle() :
                                    item.title;
                            // A status of 0 picks the offline string and any other value the
                            // online one; the listener, peak, maximum and bitrate figures are
                            // formatted by their string resources, one per line.
                            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                        }
                        else
                        {
                            shoutcast = "";
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = shoutcast;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        // The event label is chosen by whether the URI differs from lastBadHtml.
                        Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                    }
                });
    }

    /**
     * Makes the service play newPlaylist while keeping its selection. If the service's playlist
     * does not match the current one but isSameAs the new one, its selected index carries over; if
     * that index does not hold the playing item, the item is found by object, then by URI. A
     * service playlist that matches neither is left untouched, and otherwise the new playlist
     * takes the service's playback state.
     */
    private void syncWithService(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            final Playlist backgroundPlaylist = audioService.getPlaylist();
            if (backgroundPlaylist != null) {
                Playlist.prepare();
                if (!backgroundPlaylist.matches(playlist)) {
                    if (!backgroundPlaylist.isSameAs(newPlaylist)) return;

                    // Carry over the selection of the playlist the service is playing
                    int selectedIndex = backgroundPlaylist.getCurrentIndex();
                    if (selectedIndex == -1 || !AudioItem.areSame(backgroundPlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service plays a track at URI u; if indexOf finds no
                            // equal object, indexOfUri finds the row with u, and -1 from both
                            // leaves the new playlist's index unchanged.
                            selectedIndex = newPlaylist.indexOf(currentItem);
                            if (selectedIndex == -1) selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            selectedIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(selectedIndex)) newPlaylist.setCurrentIndex(selectedIndex);
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the TrackListAdapter on first use and otherwise swaps its playlist, then scrolls to
     * the saved row. With a service and a playlist present, a pending autoplay runs only if the
     * service is stopped, or paused on another playlist, so a paused track of this playlist is not
     * restarted.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            final TrackListAdapter adapter = new TrackListAdapter(
                    this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_radio71277);
            recyclerView.setAdapter(adapter);
        } else {
            final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist == null || audioService == null) return;

        if (autoPlayTrack >= 0)
        {
            final boolean replacing = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !replacing)) playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else if (autoPlayFirst)
        {
            final boolean replacing = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !replacing)) playTrack(0);
        }

        // Both requests are dropped after one attempt, even when the service state blocked
        // playback; without a service or playlist the method returns earlier and they stay for
        // onServiceConnected.
        autoPlayFirst = false;
    }

    /**
     * Any other value throws IllegalArgumentException, so callers must pass one of the three
     * RingtoneManager types.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String result;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return result;
    }

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reads the row stored by saveListPosition, or 0 when none was stored, and scrolls there.
     */
    private void restoreListPosition() {
        int listIndex = 0;

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, such as for an empty list or a row taller than the list; 0 is stored then.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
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
     * Asks the manager to load PLAYLIST_FILENAME with maxAge passed as MAX_AGE_MILLISECS: 0 from
     * onCreate after an info dialog or lookup, DateUtils.DAY_IN_MILLIS otherwise. The result comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.action.LOAD", null, this, Radio71277_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager, through setLoadedPlaylist, with a playlist that has this screen's name,
     * source, modes and owner but no resource tracks. It then sends the resource array ids for the
     * manager to expand and save, and runs the spinner until EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71277_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71277/radio_playlist_25";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio71277_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71277_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71277_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71277_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71277_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The playlist reaches the manager through its static setLoadedPlaylist, not through the
     * intent; the intent carries only the file name.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.action.SAVE", null, this, Radio71277_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio71277_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing unless the service plays this playlist. The title is set only while
     * trackTitleView is null, which is the case after onStop and playTrack. The time shows the
     * service position, and while playing, progressRunnable is removed and posted again one second
     * out, so only one chain runs.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * False when the service or the playlist is null; otherwise whatever isSameAs decides for the
     * service's playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void showMessage(final String message) {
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
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(final String message)
    {
        statusText = message;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(message);
    }

    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    /**
     * A color of -1 means use the toolbar theme's primary color; if the theme attribute is
     * missing, primaryColor keeps its previous value. The secondary color is derived from the
     * primary through the same theme, but only the primary tints the play, pause and stop icons
     * and the title and time text.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            final int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }
        secondaryColor = primaryColor;

        final int resPrimary = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resPrimary != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resPrimary), primaryColor);
        }

        final ImageView imageViewPlay = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and replaces all of its color with the tint.
        if (imageViewPlay != null) imageViewPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView imageViewPause = (ImageView)findViewById(R.id.pause);
        if (imageViewPause != null) imageViewPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final TextView textViewTitle = (TextView)findViewById(R.id.track_title);
        if (textViewTitle != null) textViewTitle.setTextColor(primaryColor);

        final TextView textViewTime = (TextView)findViewById(R.id.time_current);
        if (textViewTime != null) textViewTime.setTextColor(primaryColor);

        final ImageView imageViewStop = (ImageView)findViewById(R.id.stop);
        if (imageViewStop != null) imageViewStop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for the ringtone type only, the device has a phone radio;
     * each failing check shows its own toast. Passing all of them sends the item, the folder and
     * the type to SetRingtoneService.
     */
    private void setAsRingtoneType(final int itemId, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem track = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", track);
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
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the index, then reads the item through the adapter rather than the playlist; nothing
     * is sent when the adapter has no item there or audioService is null. The PLAY intent starts
     * the service and, when not bound, is reused to bind. trackTitleView is nulled so that
     * updateNowPlaying sets the title again.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Updates the seek bar and time once, then posts itself again one second later while the
     * service plays, so the chain ends by itself when playback pauses or stops. It posts on the
     * seek bar when one exists, otherwise on the time view, and onStop removes it from both.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService == null) return;

            long delayMs = 1000;

            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the bar receives -1, which setProgress
                // clamps to its minimum, and the text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, delayMs);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, delayMs);
                }
            }
        }
    };

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote
     * track appends " " and its URI. An untitled track uses its URI alone. A non-empty result is
     * wrapped in R.string.listening_to; an empty one, as for a null track, is returned as "".
     */
    private String buildNowPlayingText(final AudioItem track) {
        String message = "";
        if (track != null) {
            final String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                final String artistName = track.artist;
                final String albumName = track.album;
                final String year = track.year;

                final boolean hasArtist = artistName != null && artistName.length() > 0;
                final boolean hasAlbum = albumName != null && albumName.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parts present are joined with ", " inside the parentheses in the order
                // artist, album, year; with none of them, the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    message = trackTitle + " (";
                    if (hasArtist) {
                        message += artistName;
                        if (hasAlbum) message += ", " + albumName;
                        if (hasYear) message += ", " + year;
                    } else if (hasAlbum) {
                        message += albumName;
                        if (hasYear) message += ", " + year;
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = trackTitle;
                }

                if (track.isRemote()) {
                    // message is non-empty at this point because the title is, so the ternary
                    // always puts a space between it and the URI.
                    message += (message.length() > 0 ? " " : "" ) + track.uri;
                }
            } else {
                final String filename = track.uri;
                if (filename != null && filename.length() > 0) {
                    message = track.uri;
                }
            }
        }
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Each tick flips the time view between visible and invisible. It is started on Paused and
     * when reconnecting to a paused playlist, and stopped on Preparing, Playing, Stopped and in
     * onStop.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // endregion

    // region Static Constants

    private final static String PLAYLIST_FILENAME = "Radio71277_playlist.json";
    /**
     * Request code matched in onActivityResult when the write-settings screen returns.
     */
    private final static int REQUEST_CODE_SET_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Ids for the managed dialogs passed to showDialog and handled in onCreateDialog and
     * onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GET_TRACK_INFO = 3;

    // endregion
}
