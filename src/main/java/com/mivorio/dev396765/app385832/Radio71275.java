/*
 * Lists a radio playlist in a RecyclerView and drives playback through a bound AudioService. Each
 * row's context menu offers sharing, track info, caching, and setting the track as a ringtone,
 * notification or alarm sound. The playlist is either built directly from resource arrays or, when
 * expandable, loaded and expanded by Radio71275_PlaylistManager; that result arrives as a local
 * broadcast and is then handed to the service so both work on the same Playlist object. Service
 * state reaches the UI through AudioServiceReceiver, while a self-rescheduling runnable ticks the
 * time and seek bar each second and a blink timer flashes the time while paused. Binding and
 * receiver registration happen in onStart and are undone in onStop. Track info is fetched by
 * background tasks and shown in a dialog whose contents survive recreation through the saved
 * state.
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
 * The same instance handles the player control buttons, row clicks and row context menus, so every
 * entry point sees the same playlist, service and permission fields.
 */
public class Radio71275 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean analyticsEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
     * for the "material" key.
     */
    private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();

    /**
     * Status bar colour from the last toolbar swatch that was not -1; it also becomes the
     * background of the music_controls view.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared against R.string.no_track before the title is cleared.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most playback paths
     * check it for null, because clicks can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * Non-null only between onStart and onStop; a null value tells onStart it must register again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true when the cache service connects and false when it disconnects; cacheService itself
     * is not cleared on disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * Used directly for downloads, cancels, deletes and progress resets when present; otherwise
     * several actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart registers the three receivers on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * When non-null, onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState only while
     * the dialog is showing, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 for
     * each new track info result.
     */
    int trackInfoScrollY;
    /**
     * Track info fields are filled by showTrackInfoFields and read by onPrepareDialog. They are
     * saved under the "TrackInfo..." keys so a recreated dialog shows the same text without
     * another fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), saved as
     * "GettingTrackInfo", and cleared once results arrive, the fetch is cancelled or the asset
     * cannot be opened.
     */
    AudioItem pendingItem;
    /**
     * Task currently fetching track info. Cancelling the progress dialog and onDestroy both cancel
     * it with interruption and clear it.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Uri of the last live stream whose info fetch returned StreamInfo.empty(). It is written from
     * a task listener and read on the main thread, and it is persisted as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays describe a playlist that Radio71275_PlaylistManager must
     * expand. It drives loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first service connection or refreshList starts track 0 once; it is cleared
     * after use and set false in onCreate.
     */
    private boolean playFirstOnConnect;
    private boolean retainingInstance;
    /**
     * The current activity's list view, if any
     */
    protected RecyclerView recyclerView;

    /**
     * The RecyclerView's layout manager.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, or null when the menu removed it. showRefreshProgress and
     * hideRefreshProgress expand and collapse its action view as a progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request that arrived before the options menu existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the menu; onCreate sets it whenever the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible. The OK button and cancel clear it,
     * and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Current playlist shown by the adapter. It may be replaced by the service's instance or by
     * the playlist manager's result, so code holding an old reference sees stale state.
     */
    private Playlist playlist;

    private TrackInfoTask trackInfoTask;

    /**
     * Player views are looked up lazily. onStop nulls trackTitleView and seekBar, so later calls
     * find them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unresolved; onCreate replaces it with AppUtils.getThemeId, and the app name lookup
     * in share text uses it.
     */
    int themeId = -1;


    /**
     * Sound kind from the context menu (1 ringtone, 2 notification, 3 alarm), kept while a
     * permission prompt is open. The value doubles as the runtime permission request code, and -1
     * means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position of the track waiting for a permission; setSound receives it as its
     * position argument, and -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;

    /**
     * Parent screen class names come from the R.array.activity_000_classes resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so a new shuffle or repeat message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the player icons and text; applyToolbarColor overwrites it from the theme or a
     * toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound reflects a live connection, while bindRequested marks a bind already issued.
     * onStart binds only when both are false, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate both the context menu entries and the handling of their selections; only
     * sharing and the share action start enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Toggled on every blink tick to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity and used to post dialog changes from track info callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It is consumed once, either by the
     * first service connection or by refreshList, and reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService; connecting reconciles the activity's playlist with the
     * service's before any autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through serviceRef.get() on the binder; the following null
            // checks cover a missing result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the null check because updatePlaybackUi guards on audioService itself.
            updatePlaybackUi();
            if (audioService != null) {
                // A service already paused on this playlist resumes the paused-state blink, which
                // no state broadcast would trigger.
                if (isPlaybackOfPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            // Three cases: a service with no tracks receives this playlist; a service holding the
            // same playlist lends its instance, so current index and state are shared and the
            // adapter is repointed; any other service playlist is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist other = audioService.getPlaylist();
                if (other == null || other.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(other)) {
                    playlist = other;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(other);
                    }
                }
                // An explicit autoplay index wins over playFirstOnConnect. Both are cleared here
                // so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at "audio_cache.dat" and asked to merge and delete
     * "Radio71275_cache.dat".
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio71275_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops trackInfoTask.
            cacheServiceBound = false;
            trackInfoTask = null;
        }
    };

    /**
     * Each tick flips the time view's visibility. startBlinking and stopBlinking drive it, and
     * stopBlinking restores visibility afterwards.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time from the service position and reposts itself every 1000 ms
     * while the service is playing. A position of -1 shows "0:00" and also pushes -1 into the seek
     * bar. It posts through the seek bar when one exists and otherwise through the time view, and
     * both are removed in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text: "<title> (<album>, <artist>, <year>)", omitting empty parts and the
     * brackets when all three are empty. Remote items append " <uri>". For example, title "Song",
     * album "A" and year "1999" give "Song (A, 1999)". Without a title the uri alone is used, and
     * with neither the text is empty. A non-empty result is passed through R.string.listening_to;
     * an empty one, as for a null item, is returned as "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

    /**
     * Each entry's item id is the row position and its group id selects the action;
     * onContextItemSelected depends on this pairing. An invalid position adds nothing, not even a
     * header.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only when the row has an item; a null item shows a
                    // generic header instead.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires a phone radio, or no TelephonyManager at all,
                // as checked by hasTelephony.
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
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // Sound setting first needs the system write-settings grant on M and
                        // later, and then storage permission. Without the grant,
                        // setSoundWithSettingsPermission opens the settings screen and
                        // onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            setSoundWithSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            setSoundWithSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            setSoundWithSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        // errorId stays -1 when an intent was built; otherwise it names the toast
                        // to show.
                        int errorId = -1;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // Tracks with neither title nor uri are shared as the listening-to
                                // text built around the app name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } else if (errorId != -1){
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The progress dialog's onPrepareDialog reads pendingItem to start the
                            // fetch, so the item must be stored before showDialog(3).
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads the track and then plays it. A PendingIntent carrying the PLAY action,
                // track index, player type 3, playlist id, manager prefs name, optional title, and
                // a nested PendingIntent that reloads "Radio71275_playlist.json" is passed to the
                // cache service, or to a started DOWNLOAD intent when the service is not bound.
                // Live streams and non-downloadable items are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // PendingIntents that differ only in extras are treated as the same,
                            // so RequestCodes.next gives each one its own request code to keep the
                            // track index and title from being overwritten.
                            int cacheCode = RequestCodes.next();
                            Playlist playlistToUse = playlist;
                            String title = audioItem.title;
                            Intent autoplayIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                            autoplayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            if (playlistToUse != null) {
                                autoplayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlistToUse.id);
                            }
                            autoplayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71275_PlaylistManager.getPrefsName());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                            }
                            final Intent playlistIntent = Radio71275_PlaylistManager.buildLoadIntent(this, "Radio71275_playlist.json");
                            autoplayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            PendingIntent cacheIntent = PendingIntent.getService(this, cacheCode, autoplayIntent, 0);
                            // A null PendingIntent means the play request cannot be built, so the
                            // user sees the service error toast instead.
                            if (cacheIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, cacheIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", cacheIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio71275");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                    }
                // Plain download with autoplay off; the same live stream and downloadability
                // checks apply.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                    }
                case 13: {
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71275");
                    break;
                // Pause and stop act only when this row is the service's current track of this
                // same playlist, so a menu opened on another row does nothing.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Clears the saved playback progress for the row, first stopping playback if the
                // row is the track playing now. The list is redrawn only if something changed, and
                // nothing changes without a cache service unless the row was playing.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service or, failing that, through a
                // DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71275_activity_title);

        // Hook up play controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View buttonBar = viewStub.inflate();
            if (buttonBar == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up after inflation so views from the inflated controls can be found.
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

        // Set up recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // 0xffffffff is the int -1 that themeId starts with, so the theme id is resolved
        // only while still unset.
        if (themeId == 0xffffffff) {
            themeId = AppUtils.getThemeId(this);
        }
        boolean gotTrackInfo = false;
        // gotTrackInfo is true when the dialog was showing or a fetch was in progress; either case
        // asks the playlist load for a maximum age of 0.
        if (savedInstanceState != null) {
            gotTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gotTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gotTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text straight away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is honoured only on a fresh start, so rotation does not replay
            // the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;
        // When the playlist manager is idle, an expandable playlist is loaded from
        // "Radio71275_playlist.json" with a maximum age of one day (86,400,000 ms). A fixed
        // playlist is instead built here from the resource arrays and shown at once.
        if (!Radio71275_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71275_track_types, R.array.Radio71275_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS; // 24 hours
                if (showingTrackInfo || gotTrackInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Produces "Radio71275/radio_playlist_23"; expandPlaylist builds the same name,
                // and the two must stay equal.
                builder.name = "Radio71275/radio_playlist_" + 23;
                builder = builder.fromResources(this, R.array.Radio71275_track_files, R.array.Radio71275_track_titles, R.array.Radio71275_track_descriptions, R.array.Radio71275_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio71275_track_types, R.array.Radio71275_track_files);
            }
            boolean inProgress = Radio71275_PlaylistManager.isExpanding(this);
            if (inProgress) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Get display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the primary colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                handled = true;
                String track = "";
                // The service's now-playing text is used unless it is empty or equals
                // R.string.no_track. It is wrapped with R.string.listening_to, and a remote item's
                // uri is appended after a space, so "Song" with a remote uri gives the
                // listening-to text followed by " " and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    track = audioService.getNowPlayingText();
                    if (track == null || track.length() == 0 || track.equals(getString(R.string.no_track))) {
                        track = "";
                    }
                    if (track.length() > 0) {
                        track = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    track = buildNowPlayingText(currentItem);
                }
                if (track.length() == 0) {
                    track = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved first because the expanded playlist replaces the
                // adapter contents.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71275");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return handled;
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared helper for the "material" key.
        return appHelper.isReachable(this, "material");
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Get playlist if expandable
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71275_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS; // 24 hours
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start audio service if needed
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The START action carries player type 3; BIND_AUTO_CREATE creates the service if it
            // is not running.
            Intent startIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // The receivers are registered on the local broadcast manager, so only broadcasts sent
            // through LocalBroadcastManager in this process reach them.
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Register set ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Register playlist loader receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update playback display
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist if expandable and not yet saved
        if (playlistExpandable && !Radio71275_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Checking bindRequested too covers a bind that was issued but never connected.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unregister receivers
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
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Drop playlist item views
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a stale progress request is not replayed in the
        // next options menu.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onTrackClick(final int position) {
        // Negative positions are ignored; playTrack relies on the adapter for the item.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71275");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Handles input from the player control buttons.
     *
     * @param v the view that was clicked
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist with its current index, which may be -1
                // when nothing is selected; without a playlist the index is 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71275");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it plays this playlist. Otherwise only
                // the local selection moves and the list is redrawn, with no playback started.
                if (isPlaybackOfPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                if (isPlaybackOfPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                // Toggles between SEQUENTIAL and SHUFFLE, using the stored preference as the
                // current mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from OFF when
                // there is no playlist.
                Playlist.RepeatMode noMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (noMode) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71275_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    // Creates dialog
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingItem = null;
                            // Removing the dialog makes the next showDialog(3) build a fresh one.
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String title = trackInfoTitle;
                            // A missing or empty title falls back to R.string.track_has_no_title.
                            if (title == null || title.length() == 0) {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleText.setText(title);
                        }
                        View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // Each section's heading, divider line and text are shown together when
                        // its field is non-empty and hidden together otherwise; the same pattern
                        // repeats for album, year, stream info and description.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistLabel != null) {
                                artistLabel.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistLabel != null) {
                                artistLabel.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumLabel != null) {
                                albumLabel.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumLabel != null) {
                                albumLabel.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearLabel != null) {
                                yearLabel.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearLabel != null) {
                                yearLabel.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastLabel != null) {
                                shoutcastLabel.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastLabel != null) {
                                shoutcastLabel.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionLabel != null) {
                                descriptionLabel.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The restore is posted so it runs after layout has measured the
                                // text; it is applied only when a description exists.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                            if (descriptionLabel != null) {
                                descriptionLabel.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        break;
                    }
                }
                break;
            case 3: { // Getting info
                // Live streams are fetched with ShoutcastInfoTask unless their uri equals
                // lastBadHtml, which shows empty info at once. Other items use AssetInfoTask for
                // assets and StreamInfoTask otherwise, and every task reports through
                // showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            ShoutcastInfoTask liveTask = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo streamInfo) {
                                    // A failed fetch gives the empty StreamInfo. It records the
                                    // failed uri so the next request for the same stream skips
                                    // the network. This value survives recreation through the
                                    // saved state.
                                    if (streamInfo == StreamInfo.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, streamInfo);
                                }
                            });
                            pendingTrackInfoTask = liveTask;
                            liveTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo streamInfo) {
                            showTrackInfo(item, streamInfo);
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when it is non-empty, so
                    // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTrackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    pendingTrackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }
                // A null pending item, as after a cancel, removes the progress dialog in a posted
                // runnable and records an analytics error.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    // Gets result from the write settings screen
    @Override
    public void onActivityResult(int requestType, int resultCode, Intent intent) {
        if (requestType == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestType, resultCode, intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int primaryColor) {
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout playButtons = (LinearLayout) findViewById(R.id.music_controls);
            if (playButtons != null) {
                playButtons.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(primaryColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Helper methods

    // Gets audio preferences
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
    }

    // Gets playlist mode using current settings
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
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

    // Refreshes list of audio items
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71275));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay or playFirstOnConnect the method returns before the
                // flag reset below.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    private void expandPlaylist() {
        // A named, empty playlist with the current modes goes to the manager through its static
        // holder before the EXPAND intent is sent. The intent carries the four resource array ids
        // and the file name, and asks for a save after expanding; the result returns as
        // PLAYLIST_EXPANDED.
        Intent expandPlaylistIntent = new Intent("com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71275_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        String nameToUse = "Radio71275/radio_playlist_" + 23;
        playlistBuilder.name = nameToUse;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio71275_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandPlaylistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71275_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71275_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71275_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71275_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71275_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        showRefreshProgress();
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static holder before the SAVE service
        // starts.
        Intent savePlaylistIntent = new Intent("com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.action.SAVE", null, this, Radio71275_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71275_playlist.json");
        Radio71275_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private void startPlaylistLoad(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand instead.
        Intent getPlaylistIntent = new Intent("com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.action.LOAD", null, this, Radio71275_PlaylistManager.class);
        getPlaylistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71275_playlist.json");

        getPlaylistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(getPlaylistIntent);
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Get first visible index
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Save to preferences
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        // Only "listIndex" is read back; a missing value scrolls to the top.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    // Plays selected audio item
    private void playTrack(int position) {
        // The selection moves even when nothing can play, so the list reflects the tap. Playback
        // needs both an adapter item at the position and a service; when unbound, the play intent
        // is also used to bind.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
            startService(intent);

            // Track title view is looked up again later
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Hands newPlaylist to the service. When the service's playlist differs from the current one but
     * matches newPlaylist, the playing position is carried over. If the service's playlist matches
     * neither, it is left alone.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Player has a playlist
            Playlist other = audioService.getPlaylist();
            if (other != null) {
                Playlist.prepare();
                // When the service's playlist matches the current one, its index stands and only
                // the player state is copied over.
                if (!other.matches(playlist)) {
                    if (!other.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = other.getCurrentIndex();
                    // The stored index is trusted only if it still points at the item the service
                    // is playing. Otherwise the item is looked up in newPlaylist, first as an object
                    // and then by uri.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(other.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // newPlaylist takes the service's player state whenever the service had a playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service always ends up holding newPlaylist, whether or not it had a playlist
            // before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view cannot be found, so the saved state still
        // has the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateControls(boolean playing) {
        // Pause replaces play only while the service is playing this playlist; the stop button is
        // never hidden here.
        boolean disablePlay = playing && isPlaybackOfPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (disablePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (disablePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service plays this playlist. The title is refreshed only when
        // the view reference was dropped, and the ticker is removed before reposting so at most
        // one copy runs.
        if (audioService != null && isPlaybackOfPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    // Stops the paused-state blinking and shows the time again
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Blinks the time display while paused
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private boolean canWriteSettings() {
        // Before Android M the write-settings grant does not exist, so the check always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void setSoundWithSettingsPermission(final int type, final int index) {
        // Stores the request, then asks for confirmation. OK opens the system write-settings
        // screen for this package with request code 50. Cancel, any other button or dismissing
        // clears the stored request.
        pendingPermissionRequest = type;
        pendingPermissionType = index;

        // Explain need for permission and request it
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setSoundWithPermission(int type, int index) {
        // With storage permission granted, the sound is set at once, mapping kinds 1, 2 and 3 to
        // setSound types 1, 2 and 4, and the pending fields are cleared. Otherwise they stay set
        // for onRequestPermissionsResult, and the request code equals the kind.
        pendingPermissionRequest = type;
        pendingPermissionType = index;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);

        if (permissionState == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setSound(index, 1);
                    break;
                case 2:
                    setSound(index, 2);
                    break;
                case 3:
                    setSound(index, 4);
                    break;
                default:
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        } else {
            // When the system wants a rationale, a confirmation dialog comes first and its OK
            // button requests the permission using the stored kind as the code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                // Explain need for permission and request it
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio71275.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    private void setSound(int position, final int type) {
        // Each failed precondition shows its own toast: no mounted external storage, no playlist,
        // invalid position, a live stream, or a ringtone request on a device without telephony.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Type 1 is the ringtone; notification and alarm sounds do not require
                        // telephony.
                        if (hasTelephony() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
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

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE
        // reports its absence.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isPlaybackOfPlaylist() {
        // True only when the service's playlist is the same as the one shown; most UI updates and
        // receiver handling depend on it.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean isCachedFile(String file) {
        // Needs the bound cache service to resolve the path, and a non-empty name.
        return cacheService != null && file != null && file.length() > 0 && new File(cacheService.getFilePath(file)).exists();
    }

    private String getSoundTypeName(int type) {
        // Accepts only the setSound types 1, 2 and 4 and throws IllegalArgumentException for
        // anything else.
        String result;
        switch (type) {
            case 1:
                result = getString(R.string.ringtone);
                break;
            case 2:
                result = getString(R.string.notification_sound);
                break;
            case 4:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return result;
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Sets the mode on both the local playlist and the service's playlist, and persists its
        // name as "PLAYLIST_MODE" for getPlaylistMode. A toast appears only when a message is
        // given, so the menu items change the mode silently.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, the local playlist and the "REPEAT_MODE" preference all receive the new
        // mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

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

    private void showRefreshProgress() {
        // Without a refresh item yet, the request is remembered in startProgressWhenReady for
        // onCreateOptionsMenu.
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reconciles the cache service's per-track records with the files and the service's playback
     * in the background, and redraws the list if anything changed. Its activity field must be set
     * before execute, because doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio71275 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            Object result = false;
            Playlist playlist = activity.playlist;
            if (playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                return result;
            }
            // networkAvailable holds NetworkState.isStorageReadable(); when it is false, every
            // downloaded entry is marked not downloaded.
            boolean networkAvailable = NetworkState.isStorageReadable();
            boolean wifiConnected = NetworkState.isConnected();
            boolean changed = false;
            if (activity.audioService != null) {
                boolean playbackOfPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another playlist, every item is compared against
                // AudioItem.empty(), so no row counts as the current item.
                AudioItem currentItem = playbackOfPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int playlistSize = activity.playlist.size();
                for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                    AudioItem playlistItem = activity.playlist.getItem(i);
                    if (playlistItem != null) {
                        String audioFile = playlistItem.uri;
                        boolean sameItem = playlistItem.isSameAs(currentItem);
                        if (activity.cacheService.isDownloaded(audioFile)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(audioFile);
                            // A record marked downloaded whose file is missing is cleared. A
                            // record in DOWNLOADED state without the flag is either reset to NONE
                            // or flagged downloaded, depending on whether the file exists.
                            if (cacheItem.downloaded) {
                                if (!networkAvailable || !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(audioFile, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!networkAvailable || !activity.isCachedFile(cacheItem.fileName)) {
                                    // Cached file not found
                                    activity.cacheService.setStatus(audioFile, CacheItem.CacheState.NONE);
                                } else {
                                    // Cached file found
                                    activity.cacheService.setDownloaded(audioFile, true);
                                }
                                changed = true;
                            }
                            // Check queued or playing
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are requeued only while connected, and only if
                            // downloadable and not live.
                            if (wifiConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                // Requeue pending download
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(playlistItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playbackOfPlaylist || !sameItem)) {
                                // Not playing item
                                activity.cacheService.setStatus(audioFile, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Update status if current item
                        if (playbackOfPlaylist && sameItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(audioFile, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(audioFile, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(audioFile, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a service only the file checks run; playback states are left as they
                // are.
                int playlistSize = activity.playlist.size();
                for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                    AudioItem playlistItem = activity.playlist.getItem(i);
                    if (playlistItem != null) {
                        String audioFile = playlistItem.uri;
                        if (activity.cacheService.isDownloaded(audioFile)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(audioFile);
                            if (cacheItem.downloaded) {
                                if (!networkAvailable || !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(audioFile, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check cached file
                                if (!networkAvailable ||
                                        !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setStatus(audioFile, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setDownloaded(audioFile, true);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            result = changed;
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground triggers a full redraw only when something changed
            // and the task was not cancelled.
            boolean changed = (Boolean)result;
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
        }
    }

    /**
     * -1 takes the primary colour from the toolbar theme attribute; if that theme does not
     * resolve, the previous primaryColor stays. The secondary colour derives from the primary, and
     * the play, pause and stop icons, the title and the time are tinted with the primary colour.
     */
    private void applyToolbarColor(final int primaryColor) {
        if (primaryColor == -1) {
            int themeToUse = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeToUse != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeToUse));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        int themeToUse = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeToUse != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeToUse), this.primaryColor);
        }
        final ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }
        final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }
        final ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this playlist, so another
            // screen's playback does not change this UI.
            if (!isPlaybackOfPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                // Preparing, stopped, paused, playing
                String newState = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf; Preparing, Stopped, Paused and Playing
                // each set the controls, blinking and progress. The list is redrawn after every
                // state change.
                AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(newState);
                switch (serviceState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();

                        // Reset progress UI
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Reset progress display
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        // The title is cleared when stopped unless it already shows
                        // R.string.no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    case Playing:
                        // Make sure UI is restored
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text follows the reported position; a missing
                // extra counts as 0.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                String trackText;
                // An empty text shows R.string.no_track. While the service is stopped, a non-empty
                // text blanks the title unless the title already shows R.string.no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    trackText = nowPlayingText;
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                trackText = "";
                            }
                        }
                    }
                } else {
                    trackText = getString(R.string.no_track);
                }
                setTrackTitle(trackText);
            } else if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results. Loaded and expanded playlists replace the local one
         * with repeat OFF and the stored shuffle mode, and are handed to the service. A failed
         * load starts an expansion, and an expansion error hides the progress.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist other;
                // Computed before the playlist is replaced, so it tells whether the service had no
                // playlist or held the old one; only then does the service switch to the new one.
                boolean playbackOfPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                other = Radio71275_PlaylistManager.getCurrentPlaylist();
                if (other != null) {
                    playlist = other;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    // A freshly loaded playlist is saved back at once; the expanded one is not,
                    // because expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (playbackOfPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaybackOfPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist other;
                boolean playbackOfPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                other = Radio71275_PlaylistManager.getCurrentPlaylist();
                if (other != null) {
                    playlist = other;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    if (playbackOfPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager had no playlist to give.
                hideRefreshProgress();
            } else if ("com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra is parsed with valueOf; only ERROR_EXPANDING ends the
                    // refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The pending state is cleared at once, while the dialog work is posted to the handler because
     * task listeners call this from their callbacks. The posted code swaps the progress dialog for
     * the info dialog with its scroll reset to the top, and records whether the uri differs from
     * lastBadHtml.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        pendingTrackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfoFields(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    String label = isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", label);
                }
            });
        }
    }

    private void showTrackInfoFields(AudioItem audioItem, StreamInfo streamInfo) {
        // Without usable stream info the dialog shows only the item title and an empty stream
        // section. Otherwise a non-empty song title is appended after two line separators, so
        // "Station" and "Song" become "Station", a blank line, then "Song".
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            final String NEWLINE = System.getProperty("line.separator");
            String titleToUse = audioItem.title;
            if (streamInfo.getSongTitle().length() > 0) {
                titleToUse = audioItem.title + NEWLINE + NEWLINE + streamInfo.getSongTitle();
            }
            trackInfoTitle = titleToUse;
            String listenersStr = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + NEWLINE +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + NEWLINE +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + NEWLINE +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
            String streamInfoStr;
            // A non-zero status reads as online. The listener lines and bitrate follow, one per
            // line.
            if (streamInfo.status != 0) {
                streamInfoStr = getString(R.string.metadata_status_online);
            } else {
                streamInfoStr = getString(R.string.metadata_status_offline);
            }
            streamInfoStr += NEWLINE + listenersStr;
            trackInfoShoutcast = streamInfoStr;
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides those sections; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private boolean isNewBadHtml(String html) {
        // A null uri is never new; any other uri is new unless it equals the last one that failed.
        return html != null && !html.equals(lastBadHtml);
    }

}
