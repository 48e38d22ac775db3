/*
 * Screen that lists a playlist built from array resources in a RecyclerView and controls playback
 * through a bound AudioService. In onCreate the list is either built directly from the resources
 * or, when Playlist.isExpandable reports true, requested from Radio71261_PlaylistManager. That
 * service answers with local broadcasts handled by PlaylistManagerReceiver, and both sides pass
 * the Playlist object through the manager's static shared-playlist slot rather than through intent
 * extras. onStart binds AudioService and registers three local receivers, and onStop saves an
 * expandable playlist, unbinds and unregisters them, so UI updates only arrive between those two
 * calls. Row context menus lead to ringtone assignment behind storage and settings permissions,
 * sharing, track-info dialogs, and cache download, play and delete commands. Track info is fetched
 * by background tasks and shown in managed dialogs whose text is carried through the saved
 * instance state.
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
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener. The adapter is built in updateList with this activity passed in those
 * listener roles.
 */
public class Radio71261 extends MivorioActivity implements
    View.OnClickListener,
    TrackListAdapter.TrackClickListener,
    TrackListAdapter.ContextMenuListener
    {
    /**
     * Bundle keys used only by onSaveInstanceState and the restore block in onCreate. Both sides
     * must use the same key for a value to survive recreation.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Intent extra keys shared with AudioService and the cache service. The receiving service
     * reads extras by these exact strings, so a changed value here silently drops the extra on the
     * other side.
     */
    private static final String AUDIO_TRACK_INDEX = "com.mivorio.dev396765.app385832.extra.TRACK_INDEX";
    private static final String AUDIO_PLAYER_TYPE = "com.mivorio.dev396765.app385832.extra.PLAYER_TYPE";
    private static final String AUDIO_PLAYLIST_ID = "com.mivorio.dev396765.app385832.extra.PLAYLIST_ID";
    private static final String AUDIO_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String AUDIO_TITLE = "com.mivorio.dev396765.app385832.extra.TITLE";
    private static final String CACHE_PLAYLIST_LOAD_INTENT = "com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT";
    private static final String AUDIO_STATE = "com.mivorio.dev396765.app385832.extra.STATE";
    private static final String SEEK_POSITION_EXTRA = "com.mivorio.dev396765.app385832.extra.SEEK_POSITION";
    private static final String NOW_PLAYING_TEXT_EXTRA = "com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT";
    private static final String BROADCAST_ERROR_MESSAGE_EXTRA = "com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE";
    private static final String FROM_URI = "com.mivorio.dev396765.app385832.extra.FROM_URI";
    private static final String AUTOPLAY = "com.mivorio.dev396765.app385832.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT = "com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT";

    /**
     * Intent actions for starting AudioService and AudioCacheService. ACTION_START is used for the
     * bind in onStart, ACTION_PLAY for the deferred play intent in context group 11, and the two
     * cache actions when no bound cache service is available.
     */
    private static final String ACTION_PLAY = "com.mivorio.dev396765.app385832.audio.action.PLAY";
    private static final String ACTION_START = "com.mivorio.dev396765.app385832.audio.action.START";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev396765.app385832.AudioCache.action.DELETE";

    /**
     * Local broadcast actions from the audio side. onStart registers AudioServiceReceiver for all
     * five, and that receiver ignores them unless this screen's playlist is the one the service
     * holds.
     */
    private static final String STATE_CHANGED_ACTION = "com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_ACTION = "com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_ACTION = "com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR_ACTION = "com.mivorio.dev396765.app385832.broadcast.ERROR";

    /**
     * Actions and extras for SetRingtoneService. setRingtoneFromItem fills the three extras, and
     * onStart registers SetRingtoneReceiver for the two result actions.
     */
    private static final String RINGTONE_SET_ACTION = "com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION = "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR";
    private static final String RINGTONE_AUDIO_ITEM = "com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_AUDIO_FOLDER = "com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Actions, extras and result broadcasts for Radio71261_PlaylistManager. loadPlaylist,
     * expandPlaylist and savePlaylist send the actions, and PlaylistManagerReceiver handles the
     * five result actions registered in onStart.
     */
    private static final String PLAYLIST_ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71261.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71261.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71261.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_FILENAME_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev396765.app385832.Radio71261.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev396765.app385832.Radio71261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev396765.app385832.Radio71261.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev396765.app385832.Radio71261.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = "com.mivorio.dev396765.app385832.Radio71261.PlaylistManager.broadcast.ERROR";

    private static boolean initialized = true;

    /**
     * Static, so every instance of this screen shares one checker. isParentReachable asks it about
     * the "material" parent.
     */
    private static ParentChecker mParentChecker = new ParentChecker();

    private LocalBroadcastManager broadcastManager;

    /**
     * -1 until onCreate resolves it through AppUtils.getThemeId.
     */
    int themeId = -1;
    /**
     * Background color for the playback controls, set by onToolbarSwatchReady when it receives a
     * theme value other than -1.
     */
    private int toolbarColor;

    /**
     * Text shown in the track-info dialog. setTrackInfo or the asset-failure path in
     * onPrepareDialog fills these fields, and onPrepareDialog copies them into the views. All of
     * them are written to the saved state so the dialog can be refilled after recreation.
     */
    String trackTitle;
    int trackInfoScrollY;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    boolean showingTrackInfo;

    /**
     * The item whose details are being fetched; non-null means a fetch is in progress. It is saved
     * under GETTING_TRACK_INFO, and on restore a non-null value counts as pending track info in
     * onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml treats a uri equal to this value as already known and not worth fetching again. It
     * is restored from and written to the saved state, and volatile makes a write on one thread
     * visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Root view of the track-info dialog, kept from onCreateDialog so onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent so it can be
     * saved and shown again after recreation.
     */
    private String statusText;
    /**
     * Views looked up lazily through findViewById. titleView and seekBar are set to null in
     * onStop, and titleView also in playTrack, so the next use looks them up again.
     */
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Background cache-state sync task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Refresh menu item whose action view shows progress. It is null before the menu exists or
     * when onCreateOptionsMenu removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made while refreshItem was still null. onCreateOptionsMenu shows
     * the progress once the item exists, and this flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from Radio71261_PlaylistManager rather than straight from
     * resources. It gates onRestart's reload and onStop's save.
     */
    private boolean playlistExpandable;

    /**
     * Each receiver is non-null only while it is registered with broadcastManager. onStart creates
     * and registers it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * bindRequested is set as soon as bindService is called and serviceBound only once the
     * connection callback runs. onStop unbinds when either is true, so a bind that has not yet
     * connected is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Stays set after onServiceDisconnected and after onStop, and only onDestroy clears it. Code
     * that checks audioService != null can therefore still reach a service that is no longer
     * bound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * This screen's list. It can be replaced by the service's own instance in the connection
     * callback, or by the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    /**
     * Switches for the row context-menu entries. onCreateTrackContextMenu adds an entry only when
     * its flag is set, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu shows the share item as an always-visible action with an
     * icon. Otherwise it removes the item.
     */
    private boolean shareAsAction = true;
    /**
     * Carry a ringtone request across permission dialogs, where -1 means none pending. Despite its
     * name, the "type" slot holds the row position that onContextItemSelected passed along.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult. They
     * also select the sound type, so each code maps to one RingtoneManager type.
     */
    private static final int PERMISSION_SAVE_RINGTONE_REQUEST = 1;
    private static final int PERMISSION_SAVE_NOTIFICATION_REQUEST = 2;
    private static final int PERMISSION_SAVE_ALARM_REQUEST = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * When true, track 0 starts once both the service and the list are ready. Both the connection
     * callback and updateList clear it after acting.
     */
    private boolean startPlaybackPending;
    /**
     * Visibility the blinker applies to the time view on its next tick; it is flipped on every
     * tick.
     */
    private boolean blinkVisible;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * PLAYLIST_FILENAME is the file the manager loads and saves. PLAYLIST_PATH is the playlist
     * name given to the builders, and the two cache names are handed to the cache service when it
     * connects.
     */
    private static final String PLAYLIST_FILENAME = "Radio71261_playlist.json";
    private static final String PLAYLIST_PATH = "Radio71261/radio_playlist_9";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String TRACK_INFO_CACHE_NAME = "Radio71261_cache.dat";
    /**
     * 86,400,000 ms is 24 hours. It is sent as the max-age extra on a normal load, while onCreate
     * sends 0 instead when track info is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Keys in the getPrefs file for the saved shuffle and repeat modes, stored as enum names.
     */
    private static final String PLAYBACK_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private TrackInfoTask metadataTask;

    /**
     * Created during construction on the main thread, so runnables posted from task callbacks run
     * on the UI thread where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Row to play once the service and list are ready, taken from the "AutoPlayTrack" intent extra
     * only on a fresh start. It is reset to -1 after one use by either the connection callback or
     * updateList.
     */
    private int autoPlayTrack = -1;

    /**
     * Single reused toast, so a new message replaces the one showing instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Maps a RingtoneManager type to its label. For example, TYPE_ALARM gives
     * R.string.alarm_sound, while any value other than the three handled types throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String typeLabel(int ringtoneType) {
        int stringResId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
        }
        if (stringResId == -1) throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        return getString(stringResId);
    }

    /**
     * Colors for the control icons and text. applyToolbarTheme replaces them with colors taken
     * from the toolbar theme.
     */
    private int iconTint = 0xdfffffff;
    private int textTint = 0xdfffffff;

    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Runs when the bind started in onStart or playTrack completes. It takes the service out of
     * the binder, refreshes the UI, shares or hands over the playlist, and then starts any pending
     * autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through a reference whose get() can return null, and
            // the later checks allow for a null audioService.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A service already paused on this list has to resume the blinking time display that
            // onStop turned off.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If the service already plays an equal list, its instance replaces ours so both sides
            // share one current index and playback state. If the service's queue is empty it takes
            // our list. If it plays a different list, that list is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceQueue = audioService.getPlaylist();
                if (serviceQueue != null && serviceQueue.size() != 0) {
                    if (playlist.isSameAs(serviceQueue)) {
                        // already playing this list
                        playlist = serviceQueue;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)  adapter.setPlaylist(playlist);
                    }
                } else {
                    // queue not set, set it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A pending autoplay row takes precedence over startPlaybackPending, and both are
                // consumed here so updateList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. audioService still holds the old reference
            // until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding. It points the service at CACHE_FILENAME before asking it
     * to merge TRACK_INFO_CACHE_NAME, and clears metadataTask when the connection drops.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile(CACHE_FILENAME);
            cacheService.requestMergeAndDelete(TRACK_INFO_CACHE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataTask = null;
        }
    };

    /**
     * Builds the "listening to" text for the given item.
     */
    private String trackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                // Despite its name, this local holds the item's year.
                String genre = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                label = item.title;
                if (hasArtist || hasAlbum || hasGenre) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += (", " + album);
                            if (hasGenre) label += (", " + genre);
                        } else if (hasGenre) {
                            label += (", " + genre);
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasGenre) label += (", " + genre);
                    } else {
                        if (hasGenre) label += genre;
                    }
                    label += ")";
                }
                // The uri is appended only in the titled branch; an untitled item already shows
                // the uri as its whole label.
                if (item.isRemote()) {
                    if (label.length() > 0) label += " ";
                    label += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) label = item.uri;
            }
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Applies the toolbar theme colors to the title, icons, and buttons of the controls.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                iconTint = toolbarColor;
            }
        } else {
            iconTint = toolbarColor;
        }
        textTint = iconTint;
        // textTint is recomputed from the same toolbar theme, with iconTint passed in alongside
        // the themed context.
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            textTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), iconTint);
        }


        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) titleTextView.setTextColor(iconTint);
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) timeTextView.setTextColor(iconTint);
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Requests permission to WRITE_EXTERNAL_STORAGE
     */
    private void applyRingtoneWithPermission(int requestCode, int ringtoneType) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the user confirms first. OK requests the
            // permission with the stored code, while Cancel, any other button, or dismissing the
            // dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio71261.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // The request code picks the sound type. For example, PERMISSION_SAVE_ALARM_REQUEST
            // sets TYPE_ALARM from the recorded row.
            switch (requestCode) {
                case PERMISSION_SAVE_RINGTONE_REQUEST:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_SAVE_NOTIFICATION_REQUEST:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_SAVE_ALARM_REQUEST:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Requests permission to WRITE_SETTINGS
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = ringtoneType;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name in this uri must match the installed application id, or
                        // the settings screen will not show this app's toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
            });
    }

    /**
     * @return true if the app can write system settings
     */
    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so this returns true
        // there without asking Settings.System.
        return Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Assign the given track as the specified type of sound
     * @param index the index of the track to use as notification, alarm, or ringtone
     * @param ringtoneType the type (TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM) of sound
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // can't set live stream as ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony; only TYPE_RINGTONE is refused there.
                        if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra(RINGTONE_AUDIO_ITEM, item);
                            serviceIntent.putExtra(RINGTONE_AUDIO_FOLDER, playlist.folder);
                            serviceIntent.putExtra(RINGTONE_TYPE, ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the elapsed play time
     * @param timeText in m:ss format
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Play the specified track of this activity's playlist
     * @param trackIndex the index of the track to play
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = (AudioItem) adapter.getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            serviceIntent.putExtra(AUDIO_TRACK_INDEX, trackIndex);
            startService(serviceIntent);
            // Clearing the cached title view makes the next updatePlaybackUi call setTrackTitle
            // with the service's now-playing text, because that method only sets the title when
            // titleView is null.
            titleView = null;
            // A service reference can outlive the binding, since onServiceDisconnected leaves
            // audioService set. In that case the service is bound again, and the connection
            // callback refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sets the title displayed in the ui
     * @param text to use as title
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Shows a simple confirmation dialog with positive and negative buttons
     * @param prompt to display to the user
     * @param listener to notify of the dialog result
     */
    private void showConfirmDialog(String prompt,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * Blinks the elapsed time while playback is paused
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows or hides the play and pause buttons depending on the playback state
     * @param playing whether or not pause should be shown as opposed to play
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean threadPlaying = (playing && isPlayingThisPlaylist());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (threadPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (threadPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null is never new; any non-null string that differs from lastBadHtml is.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * False whenever the service or the list is missing; otherwise the two lists are compared with
     * isSameAs, not by reference.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onTrackClick(int slot) {
        if (slot < 0) return;
        playTrack(slot);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71261");
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony-capable device, matching the check in
            // setRingtoneFromItem.
            if (ringtoneAllowed && isPhoneDevice()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71261_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static checker shared by all instances to decide, with the "material" key,
        // whether the parent screen can be reached.
        return mParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected void onToolbarSwatchReady(int theme, int swatch) {
        if (theme != -1) {
            toolbarColor = theme;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(swatch);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71261_activity_title);
        // The controls come from a ViewStub. Giving the inflated view NO_ID lets later
        // findViewById(R.id.music_controls) calls return the inflated layout, and the stub is
        // hidden if inflation returned nothing.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.radio_controls);
            controlsView.setInflatedId(View.NO_ID);
            View view = controlsView.inflate();
            if (view == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) stopButton.setOnClickListener(this);

        // get the list view to display the queue
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        boolean trackInfoPending;
        // Restores the dialog text and flags. A saved trackInfoItem means a fetch was running, so
        // track info counts as pending even if the dialog itself was not showing.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved status text is put back straight away so the title shows before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay row is taken only on a fresh start; on recreation it is -1, so rotating
            // the screen does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // see if we should load or expand playlist
        if (!Radio71261_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio71261_track_types,
                    R.array.Radio71261_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start asks for a saved file no older than 24 hours. If track info is
                // showing or pending, 0 is passed as the max age instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ?
                    PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays,
                // using the saved shuffle mode and repeat OFF, and shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_PATH;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                    R.array.Radio71261_track_files,
                    R.array.Radio71261_track_titles,
                    R.array.Radio71261_track_descriptions,
                    R.array.Radio71261_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // update UI
                updateList();
            }
        } else {
            // Only a fresh start recomputes the flags; a recreated screen keeps the values
            // restored from the bundle. showRefreshProgress waits for the menu if it does not
            // exist yet.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Radio71261_track_types,
                        R.array.Radio71261_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio71261_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE))
            .getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * The manager answers with a loaded or not-loaded broadcast. PlaylistManagerReceiver takes the
     * list from the shared slot on success and calls expandPlaylist on failure.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(PLAYLIST_ACTION_LOAD, null,
            this, Radio71261_PlaylistManager.class);
        loadIntent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        loadIntent.putExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, maxAge);
        startService(loadIntent);
    }

    /**
     * Update the recycler adapter with the current playlist.
     */
    private void updateList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio71261));
        } else {
            TrackListAdapter adapter =
                (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Without both a list and a service nothing is consumed, so the connection callback can
        // still start the pending autoplay later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isListPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isListPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending start request the method returns here, leaving
                // startPlaybackPending untouched.
                if (!startPlaybackPending) return;
                boolean isListPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isListPlaying)) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Named preference file that holds the shuffle and repeat modes. It is separate from
     * getPreferences(), which stores the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode to use for the playlist
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString(PLAYBACK_MODE, null);
        if (savedMode != null) mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topEntry = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topEntry);
            }
        }
    }

    /**
     * Saves the list position before going into the background
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int topEntryPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topEntryPosition == RecyclerView.NO_POSITION) {
                topEntryPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", topEntryPosition);
                    if (playlist != null) {
                        edit.putString("playerState",
                            playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    applyRingtoneWithPermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int entry = item.getItemId();
        if (entry != -1) {
            Intent intent = null;
            String uri = "";
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need write-settings access. When it is missing they go
                // through the system settings screen, and when present they go on to the
                // storage-permission step.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(PERMISSION_SAVE_RINGTONE_REQUEST, entry);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SAVE_RINGTONE_REQUEST, entry);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(PERMISSION_SAVE_NOTIFICATION_REQUEST, entry);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SAVE_NOTIFICATION_REQUEST, entry);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(PERMISSION_SAVE_ALARM_REQUEST, entry);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SAVE_ALARM_REQUEST, entry);
                        }
                    }
                    break;
                // Shares the same text as trackLabel, or "listening to" plus the app name when
                // that text is empty.
                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(entry);
                            if (audioItem != null) {
                                uri = trackLabel(audioItem);
                                if (uri.length() == 0) {
                                    uri = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, uri);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(entry);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Queues a cache download that plays the track when finished. The play intent is
                // wrapped in a PendingIntent and carries a second PendingIntent that reloads the
                // saved playlist.
                case 11:
                    // download to the cache and play when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(entry);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            PendingIntent loadPendingIntent, autoPlayIntent;
                            Intent serviceIntent;

                            // create the audio intent responsible for autoplay
                            int code = RequestCodes.next();
                            // Local copy shadowing the field, so the field's value is used for the
                            // playlist id extra.
                            Playlist playlist = this.playlist;
                            uri = audioItem.title;
                            serviceIntent = new Intent(ACTION_PLAY, null, this,
                                AudioService.class);
                            serviceIntent.putExtra(AUDIO_TRACK_INDEX, entry);
                            serviceIntent.putExtra(AUDIO_PLAYER_TYPE, 3);
                            if (playlist != null) {
                                serviceIntent.putExtra(AUDIO_PLAYLIST_ID, playlist.id);
                            }
                            serviceIntent.putExtra(AUDIO_PLAYLIST_MANAGER_PREFIX,
                                Radio71261_PlaylistManager.getActionPrefix());
                            if (uri != null && !uri.isEmpty()) {
                                serviceIntent.putExtra(AUDIO_TITLE, uri);
                            }
                            intent = Radio71261_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            loadPendingIntent =
                                PendingIntent.getService(this, RequestCodes.next(), intent, 0);
                            serviceIntent.putExtra(CACHE_PLAYLIST_LOAD_INTENT, loadPendingIntent);
                            autoPlayIntent =
                                PendingIntent.getService(this, code, serviceIntent, 0);
                            if (autoPlayIntent != null) {
                                // With a bound cache service the download is requested directly.
                                // Otherwise the same request goes to the service as an
                                // ACTION_DOWNLOAD intent carrying the uri, the autoplay flag and
                                // the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    // make service call and bundle autoPlayIntent
                                    intent = new Intent(ACTION_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(FROM_URI, audioItem.uri);
                                    intent.putExtra(AUTOPLAY, true);
                                    intent.putExtra(AUTOPLAY_INTENT, autoPlayIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio71261");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, with no autoplay. Live streams and items that are not
                // downloadable are skipped, as in group 11.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(entry);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent(ACTION_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(FROM_URI, audioItem.uri);
                                intent.putExtra(AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent-based fallback
                // here.
                case 13:
                    // cancel the download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(entry);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            cacheService.cancelDownload(key);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(entry);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71261");
                    break;
                // Pauses only when the service plays this list and this row is its current track.
                // Any other row is ignored.
                case 16:
                    // send pause
                    if (audioService != null && playlist != null) {
                        Playlist current = audioService.getPlaylist();
                        intent = null;
                        if (playlist.isSameAs(current)) {
                            // is this the playing track?
                            if (playlist.isCurrentIndex(entry)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            }
                        }
                        if (intent != null) startService(intent);
                    }
                    break;
                case 17:
                    // send stop
                    if (audioService != null && playlist != null) {
                        Playlist current = audioService.getPlaylist();
                        intent = null;
                        if (playlist.isSameAs(current)) {
                            // is this the playing track?
                            if (playlist.isCurrentIndex(entry)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            }
                        }
                        if (intent != null) startService(intent);
                    }
                    break;
                // Stops playback first when this row is the current track of this list, then
                // resets its cached progress to 0 if the cache service is bound. The list is
                // redrawn only when a reset actually happened.
                case 18:
                    // stop playback if this is the playing track, then reset its cache entry
                    if (audioService != null && playlist != null) {
                        Playlist current = audioService.getPlaylist();
                        boolean markNotCurrent = false;
                        if (playlist.isSameAs(current) && playlist.isCurrentIndex(entry)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                uri = playlist.getUri(entry);
                                cacheService.setProgress(uri, 0);
                            }
                            markNotCurrent = true;
                        } else if (cacheService != null) {
                            uri = playlist.getUri(entry);
                            cacheService.setProgress(uri, 0);
                            markNotCurrent = true;
                        }
                        if (markNotCurrent) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file directly when the cache service is bound, and otherwise
                // through an ACTION_DELETE intent carrying the uri.
                case 19:
                    // delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(entry);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                intent = new Intent(ACTION_DELETE, null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(FROM_URI, audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int sid = v.getId();
            Intent serviceIntent;
            if (sid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) trackIndex = playlist.getCurrentIndex();
                    serviceIntent.putExtra(AUDIO_TRACK_INDEX, trackIndex);
                    serviceIntent.putExtra(AUDIO_PLAYER_TYPE, 3);
                    startService(serviceIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71261");
                }
            } else if (sid == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (sid == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (sid == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // go to previous track
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) (adapter).notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (sid == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) (adapter).notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (sid == R.id.indicator_shuffle) {
                // The current mode comes from getPlaybackMode, so the saved preference decides
                // what the toggle flips from.
                Playlist.ShuffleMode mode = getPlaybackMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (sid == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, treating a
                // missing list or mode as OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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

    /**
     * Applies the mode to the service and the playlist, then saves it by name. Menu callers pass a
     * null message so no toast appears, while the indicator button passes one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE, mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on both this list and the service's list, which may be the same object, then
     * saves it. getPlaybackMode reads the saved value first, so the preference decides the mode
     * for later lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist loadedList = null;
        if (audioService != null) loadedList = audioService.getPlaylist();
        if (loadedList != null) {
            loadedList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYBACK_MODE, mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71261");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text, ignoring the no_track placeholder, and
                // appends the uri of a remote track. Without a loaded service track it falls back
                // to the list's current item, and finally to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = trackLabel(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                    ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SAVE_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_SAVE_NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_SAVE_ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Reloads or re-expands the playlist when the activity restarts
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71261_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position when the activity is paused
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_SHOW_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    View heading;
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // Empty or null titles show the track_has_no_title text instead of a blank
                        // line.
                        textView.setText((trackTitle != null && trackTitle.length() > 0) ?
                            trackTitle : getString(R.string.track_has_no_title));
                    }

                    // set artist field or hide if not found
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // set album field or hide if not found
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // set year field or hide if not found
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // set Shoutcast field or hide if not found
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // set description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the text was just set and the
                                // ScrollView has no laid-out height yet, which would clamp an
                                // immediate scrollTo.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // A live stream whose uri equals lastBadHtml skips the fetch and shows the
                    // dialog with empty stream info. Any other uri starts the stream-info task.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String base = audioItem.uri;
                                // Assets live under the playlist folder when it is set. For
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3",
                                // while a null or empty folder opens "a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                String filename = (folder != null && !"".equals(folder)) ?
                                    folder + "/" + base : base;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog falls back to the
                                // item's title and description only. It is posted because dialogs
                                // should not be swapped from inside onPrepareDialog.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackTitle = audioItem.title;
                                            trackShoutcast = "";

                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackDescription = audioItem.description;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so the progress dialog is removed
                    // on the next loop pass and the failure is recorded in analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }

                    Analytics.trackEvent("Radio", "Show Track Info",
                        "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE is treated as a device
     * without telephony.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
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
        if (trackInfoItem != null) outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        String html = lastBadHtml;
        outState.putString(LAST_BAD_7_HTML, html);
        boolean showing = this.showingTrackInfo;
        outState.putBoolean(SHOWING_TRACK_INFO, showing);
        if (showing && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!(serviceBound) && !(bindRequested)) {
            bindRequested = true;
            Intent serviceIntent = new Intent(ACTION_START, null, this, AudioService.class);
            serviceIntent.putExtra(AUDIO_PLAYER_TYPE, 3);
            bindService(serviceIntent, audioConnection,
                Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(POSITION_CHANGED_ACTION);
            filter.addAction(TRACK_CHANGED_ACTION);
            filter.addAction(BROADCAST_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Takes effect right away only when a reference from an earlier binding remains, because
        // audioService is only cleared in onDestroy. Otherwise the connection callback refreshes
        // the UI later.
        updatePlaybackUi();
    }

    /**
     * The playlist goes to the manager through its static shared slot, which must be filled before
     * startService so the manager can find it.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(PLAYLIST_ACTION_SAVE, null, this, Radio71261_PlaylistManager.class);
        saveIntent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        Radio71261_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any remembered request too, so a stopped screen does not reopen with a spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this list. The title is taken from the service only
     * when no title view is cached, and a position of -1 shows "0:00". Earlier callbacks are
     * removed before the one-second tick is scheduled, so only one update chain runs at a time.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
                if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
                int currentTime = audioService.getPosition();
                String szCurrent = (currentTime != -1) ? TimeFormatter.format(currentTime) : "0:00";
                setTimeText(szCurrent);
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the seek bar and time once per second and reschedules itself only while the service
     * reports playing, so pausing or stopping ends the chain. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio71261_PlaylistManager.isSavingOrExpanding(this)) {
            // save playlist state
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Covers a bind that was requested but never connected as well as an established one, and
        // resets both flags so onStart binds again.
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
        if (blinker != null) blinker.stop();
        if (timeView != null) timeView.removeCallbacks(progressUpdater);
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the result of setting the (notification/alarm/ringtone) sound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET_ACTION.equals(action)) {
                RINGTONE_ERROR_ACTION.equals(action);
            }
        }
    }

    /**
     * Receives the playback broadcasts required to update the ui
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if (STATE_CHANGED_ACTION.equals(action)) {
                String value;
                value = intent.getStringExtra(AUDIO_STATE);
                intent.getIntExtra(AUDIO_PLAYER_TYPE, 0);
                switch (AudioService.PlaybackState.valueOf(value)) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so per-row playback indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if (POSITION_CHANGED_ACTION.equals(action)) {
                if (seekBar != null) {
                    int time = intent.getIntExtra(SEEK_POSITION_EXTRA, 0);
                    seekBar.setProgress(time);
                    setTimeText(TimeFormatter.format(time));
                } else {
                    int time = intent.getIntExtra(SEEK_POSITION_EXTRA, 0);
                    setTimeText(TimeFormatter.format(time));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                // An empty text becomes the no_track string. While the service is stopped, a real
                // title is blanked unless the title already shows no_track, so a stopped player
                // does not keep showing an old track name.
                String value = intent.getStringExtra(NOW_PLAYING_TEXT_EXTRA);
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        value = "";
                    }
                }
                setTrackTitle(value);
            } else if (TRACK_CHANGED_ACTION.equals(action)) {
                // nothing to update
            } else if (BROADCAST_ERROR_ACTION.equals(action)) {
                String errorMessage = intent.getStringExtra(BROADCAST_ERROR_MESSAGE_EXTRA);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the status messages from the playlist manager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean shouldPlay;
            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;
                // Decided before the list is replaced, so it compares the service's queue with the
                // old list. shouldPlay can only be true with a service present, which keeps the
                // later setPlaylist call from hitting a null service.
                shouldPlay = false;
                if (audioService != null) {
                    Playlist queue = audioService.getPlaylist();
                    shouldPlay = (queue == null || queue.isSameAs(playlist));
                }
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaybackMode();
                newPlaylist = Radio71261_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // sync with AudioService list
                    syncPlaylists(playlist);
                    updateList();
                    // A loaded list is saved again right away. The expanded branch below does not
                    // do this, because expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service paused on the new list needs the blinking time display restarted.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // expand the file asset
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;
                shouldPlay = false;
                if (audioService != null) {
                    Playlist queue = audioService.getPlaylist();
                    shouldPlay = (queue == null || queue.isSameAs(playlist));
                }
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaybackMode();
                newPlaylist = Radio71261_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // sync with AudioService list
                    syncPlaylists(playlist);

                    updateList();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {

            } else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                String value = intent.getStringExtra(PLAYLIST_STATUS);
                if (value != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw;
                    // only ERROR_EXPANDING has a visible effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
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
     * Keeps the audio service's current track and state when it plays the same playlist, then
     * hands the new playlist to the audio service.
     * @param newPlaylist new playlist that will replace the current instance
     */
    private void syncPlaylists(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) return;
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.prepare();
            if (!serviceList.matches(playlist)) {
                // A service playing some other list returns here without being handed the new
                // list.
                if (!serviceList.isSameAs(newPlaylist)) return;
                int newIndex = serviceList.getCurrentIndex();
                if (newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex),
                    audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        newIndex = newPlaylist.indexOf(item);
                        if (newIndex == -1) {
                            newIndex = newPlaylist.indexOfUri(item.uri);
                        }
                    } else {
                        newIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(newIndex)) newPlaylist.setCurrentIndex(newIndex);
            }
            // The new list takes on the service's playback state before the service receives it.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Called from a task callback. It clears the task state at once and posts the dialog swap to
     * the handler so the dialogs are changed on the UI thread.
     */
    private void showTrackInfo(
        final AudioItem item, final StreamInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    // The analytics label depends on whether the uri differs from lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info",
                        (isNewHtml(item.uri)) ?
                            "Valid 7.html" : "Invalid 7.html");
                }
            }
            );
        }
    }

    /**
     * Fills the track info fields from the item and the stream status.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        if (info != null && info != StreamInfo.empty()) {
            String crlf = System.getProperty("line.separator");
            // for a live stream the playing title goes below the item title
            trackTitle = (info.getSongTitle().length() > 0) ?
                (item.title + crlf + crlf + info.getSongTitle()) : item.title;
            trackShoutcast = getString((info.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + crlf +
                getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + crlf +
                getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + crlf +
                getString(R.string.metadata_max_listeners,
                    info.maxListeners) + crlf +
                getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        // Artist, album and year are always cleared, because this screen's items never fill them
        // in track info.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Starts the playlist manager expanding the playlist from its resources.
     */
    private void expandPlaylist() {
        Intent expandIntent =
            new Intent(PLAYLIST_ACTION_EXPAND, null,
                this.getApplicationContext(), Radio71261_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // set the playlist here to pass it into the service
        Radio71261_PlaylistManager.setSharedPlaylist(builder.build());
        expandIntent.putExtra(FILES_RES_ID_EXTRA,
            R.array.Radio71261_track_files);
        expandIntent.putExtra(TITLES_RES_ID_EXTRA,
            R.array.Radio71261_track_titles);
        expandIntent.putExtra(DESCRIPTIONS_RES_ID_EXTRA,
            R.array.Radio71261_track_descriptions);
        expandIntent.putExtra(TRACK_TYPES_RES_ID_EXTRA,
            R.array.Radio71261_track_types);
        expandIntent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        expandIntent.putExtra(SAVE_AFTER_EXPANDING_EXTRA, true);
        startService(expandIntent);
        showRefreshProgress();
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch(dialogId) {
            case DIALOG_SHOW_TRACK_INFO:
                final LayoutInflater inflater =
                    LayoutInflater.from(this);
                final View layout = inflater.inflate(R.layout.audio_track_info, null);
                this.trackInfoView = layout;
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(layout)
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Syncs the cache states of the playlist items with the cache and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio71261 owner;

        @Override
        protected final void onPostExecute(Object result) {
            // The result is a Boolean from doInBackground, and a cancelled task never redraws.
            Boolean update = (Boolean) result;
            if (!isCancelled() && update && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean update = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean canReadCache = NetworkState.isStorageReadable();
                boolean canQueue = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean isThreadPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another list is playing, rows are compared against AudioItem.empty()
                    // rather than the service's track.
                    AudioItem playingItem = (isThreadPlaying) ?
                        owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isActiveTrack = item.isSameAs(playingItem);
                            String filename;
                            // A row marked downloaded whose file is gone or unreadable is marked
                            // not downloaded. A row in the DOWNLOADED state without the flag gets
                            // the flag when its file exists and is reset to NONE otherwise.
                            if (owner.cacheService.isDownloaded(key)) {
                                CacheItem m = owner.cacheService.getCacheItem(key);
                                if (m.downloaded) {
                                    filename = m.fileName;
                                    boolean fileExists = (canReadCache && owner.cacheService != null &&
                                        (filename != null && filename.length() > 0) &&
                                        new File(owner.cacheService.getFilePath(filename)).exists());
                                    if (!fileExists) {
                                        update = true;
                                        owner.cacheService.setDownloaded(key, false);
                                    }
                                } else {
                                    CacheItem.CacheState state = m.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        filename = m.fileName;
                                        update = true;
                                        boolean fileExists = (canReadCache && owner.cacheService != null &&
                                            (filename != null && filename.length() > 0) &&
                                            new File(owner.cacheService.getFilePath(filename)).exists());
                                        if (fileExists) {
                                            owner.cacheService.setDownloaded(key, true);
                                        } else {
                                            owner.cacheService.setStatus(key,
                                                CacheItem.CacheState.NONE);
                                        }
                                    }
                                }
                                CacheItem.CacheState state = m.state;
                                // Rows still marked PLAYING or STREAMING that are not the
                                // service's active track become STOPPED. QUEUED rows download
                                // again while the network is connected.
                                if (!canQueue || state != CacheItem.CacheState.QUEUED) {
                                    // stop tracks marked as playing that are not playing
                                    if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                        if (!isThreadPlaying || !isActiveTrack) {
                                            update = true;
                                            owner.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        }
                                    }
                                } else {
                                    // restart queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                }
                            }
                            // now sync this item with the playback state
                            if (isThreadPlaying && isActiveTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(key,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                update = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file check runs. continue skips rows that are
                    // already consistent, so update is set only when a row was corrected.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            String filename;
                            if (owner.cacheService.isDownloaded(key)) {
                                CacheItem m = owner.cacheService.getCacheItem(key);
                                if (m.downloaded) {
                                    filename = m.fileName;
                                    boolean isOk = (canReadCache && owner.cacheService != null &&
                                        (filename != null && filename.length() > 0) &&
                                        new File(owner.cacheService.getFilePath(filename)).exists());
                                    if (!isOk) {
                                        owner.cacheService.setDownloaded(key, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    CacheItem.CacheState state = m.state;
                                    if (state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    filename = m.fileName;
                                    boolean isOk = (canReadCache && owner.cacheService != null &&
                                        (filename != null && filename.length() > 0) &&
                                        new File(owner.cacheService.getFilePath(filename)).exists());
                                    if (isOk) {
                                        owner.cacheService.setDownloaded(key, true);
                                    } else {
                                        owner.cacheService.setStatus(key,
                                            CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return update;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
