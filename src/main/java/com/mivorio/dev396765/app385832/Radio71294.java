/*
 * An Android screen that lists a fixed set of radio tracks, drives a separately running audio
 * service through start and bind intents, and shows per-track info dialogs. The playlist reaches
 * the screen in one of two ways: onCreate builds it directly from resource arrays, or it asks
 * Radio71294_PlaylistManager to load or expand it and later picks up the manager's static current
 * playlist in PlaylistManagerReceiver. In both cases the list is then handed to the audio service
 * and the RecyclerView adapter. onStart binds the audio service and registers three local
 * broadcast receivers whose callbacks keep the title, time, seek bar, play/pause buttons and list
 * rows in step with the service, and onStop undoes all of that and saves the playlist. The
 * playlist, audioService, and the pendingRequestCode/pendingTrackIndex pair are shared across
 * these callbacks, and the pair carries a ringtone request through the write-settings,
 * storage-permission and dialog round trips.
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

public class Radio71294 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
    /**
     * Ids for the deprecated showDialog flow: the preparing dialog starts the track-info loader
     * from onPrepareDialog, and the loader's callback swaps it for the info dialog, which
     * onPrepareDialog fills from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_PREPARING_MESSAGE_ID = 3;

    /**
     * Codes 1 to 4 serve both as runtime-permission request codes and, through the constants
     * below, as context-menu group ids, so one number carries the chosen action from the menu
     * through the permission result.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_SHARE_TRACK = 4;
    /**
     * Request code for the system write-settings screen, answered in onActivityResult, kept apart
     * from the small permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group id for the track-info menu entry; it differs from groups 1 to 4 and from the 11 to 19
     * groups handled in onContextItemSelected.
     */
    private static final int METADATA_CONTEXT_MENU_GROUP = 0x06;
    private static final int RINGTONE_CONTEXT_MENU_GROUP = REQUEST_RINGTONE;
    private static final int NOTIFICATION_SOUND_CONTEXT_MENU_GROUP = REQUEST_NOTIFICATION_SOUND;
    private static final int ALARM_SOUND_CONTEXT_MENU_GROUP = REQUEST_ALARM_SOUND;
    private static final int SHARE_CONTEXT_MENU_GROUP = REQUEST_SHARE_TRACK;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, saved only while the dialog is
     * showing and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, shown by onPrepareDialog and carried
     * across recreation in the saved-state bundle; an empty or null value hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before the preparing dialog is shown and cleared when
     * the info arrives, the load is cancelled or the asset cannot be opened. A restored non-null
     * value makes onCreate request the playlist with a zero max age.
     */
    AudioItem pendingItem;
    /**
     * Running info loader, kept so the preparing dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Uri compared against by isNewTrackHtml; it is restored from and saved to the bundle under
     * its own key.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the service and playlist are both ready; the
     * connection callback and refreshPlaylistView each clear it after acting.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh animation was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask cacheStatusListener;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils and the share paths use it to
     * look up the app name.
     */
    int themeId = -1;
    /**
     * The pending pair is -1 when no ringtone request is in flight; it is set by saveAudioAs and
     * requestWriteSettingsPermission and reset on decline, cancel and permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colors until applyToolbarColors assigns theme or swatch colors.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound turns true only when the connection arrives, while bindRequested turns true as
     * soon as bindService is called. onStart skips binding if either is set, and onStop unbinds if
     * either is set, so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Only shareEnabled starts true, so as initialised the context menu offers track info and
     * share, and the ringtone, notification and alarm entries stay hidden.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled on each blinker tick; starting false makes the first tick hide the time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts onto the main thread; the info loader's callback uses
     * it to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track to start automatically, read from the launching intent's AutoPlayTrack extra on a
     * fresh start only; -1 means none, and whichever of the connection callback or
     * refreshPlaylistView runs with both pieces ready uses it and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Bound in onStart and playTrack; on connection it stores the service, refreshes the
     * now-playing display and reconciles the service's playlist with this screen's.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service is reached through the binder's serviceRef; the later checks still allow
            // for a null result here.
            Radio71294.this.audioService = ((AudioService)((ServiceBinder)service).serviceRef.get());
            Radio71294.this.serviceBound = true;
            isTimeDisplayEnabled();
            Radio71294.this.updateNowPlaying();
            // A paused service playing this list makes the time display blink right away, matching
            // what the Paused broadcast would do.
            if ((Radio71294.this.audioService != null) && (Radio71294.this.isPlayingCurrentPlaylist()) &&
                (Radio71294.this.audioService.getState() == AudioService.PlaybackState.Paused))
            {
                Radio71294.this.startBlinking();
            }
            if ((Radio71294.this.playlist != null) && (Radio71294.this.audioService != null))
            {
                // If the service already holds a non-empty list equal to this one, the screen
                // adopts the service's instance so both share one current index and state. If the
                // service holds nothing, it is given this list. If it holds a different non-empty
                // list, that list is left playing untouched.
                Playlist other = Radio71294.this.audioService.getPlaylist();
                if ((other != null) && (other.size() != 0))
                {
                    if (Radio71294.this.playlist.isSameAs(other))
                    {
                        Radio71294.this.playlist = other;
                        Radio71294.this.audioService.playerType = 3;
                        Radio71294.this.audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        TrackListAdapter adapter = (TrackListAdapter)Radio71294.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(other);
                    }
                }
                else
                {
                    Radio71294.this.audioService.setPlaylist(Radio71294.this.playlist);
                    Radio71294.this.audioService.playerType = 3;
                    Radio71294.this.audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                // An explicit auto-play index wins over pendingAutoPlay; the early return skips
                // the generic start, and both flags are cleared so auto-play fires only once per
                // request.
                if (Radio71294.this.autoPlayTrack >= 0)
                {
                    Radio71294.this.playTrack(Radio71294.this.autoPlayTrack);
                    Radio71294.this.autoPlayTrack = -1;
                    Radio71294.this.pendingAutoPlay = false;
                    return;
                }
                if (Radio71294.this.pendingAutoPlay)
                {
                    Radio71294.this.playTrack(0);
                    Radio71294.this.pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; bindRequested stays set, so onStop still calls
            // unbindService.
            Radio71294.this.serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. cacheService is read by context-menu cases 11 to 19 and by
     * CacheSyncTask, and each of those falls back to a startService intent or skips work while it
     * is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = ((AudioCacheService)((ServiceBinder)service).serviceRef.get());
            cacheBound = true;
            // On connect the service is pointed at its shared data file and asked, through
            // requestMergeAndDelete, to handle this screen's own cache file name.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio71294_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The cacheService reference itself is kept after disconnection; only the bound flag
            // and listener are cleared.
            cacheBound = false;
            cacheStatusListener = null;
            isCacheEnabled();
        }
    };

    /**
     * Each tick flips the time view between visible and invisible, so running the timer makes the
     * elapsed time blink; it does nothing until the view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays and reposts itself on the same view it
     * updates, so it stops by itself once isPlaying turns false; onStop removes it from both
     * views. With a seek bar present both bar and text are updated, otherwise only the text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet; the text then shows 0:00,
                    // and the bar receives -1, which a SeekBar clamps into its range.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time_string = TimeFormatter.format(position);
                        setTimeText(time_string);
                    } else {
                        seekBar.setProgress(position);
                        String time_string = "0:00";
                        setTimeText(time_string);
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Reposting on the seek bar, not the time view, is why onStop removes
                        // callbacks from both views.
                        seekBar.postDelayed(this, 1000L); //every second
                    }
                    return;
                }
                isTimeDisplayEnabled();
                int position = audioService.getPosition();
                if (position != -1) {
                    String time_string = TimeFormatter.format(position);
                    setTimeText(time_string);
                } else {
                    String time_string = "0:00";
                    setTimeText(time_string);
                }
                boolean playing = audioService.isPlaying();
                if (playing) {
                    timeCurrentView.postDelayed(this, 1000L); //every second
                }
            }
        }
    };

    /**
     * Fixed switches for this screen: seeking off, time display on, now-playing text on, cache
     * off. getRepeatMode's OFF is written onto every playlist PlaylistManagerReceiver adopts.
     */
    private static boolean isSeekEnabled()
    {
        return false;
    }

    private static boolean isTimeDisplayEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds the sharing sentence for a track. With title Song, artist A, no album and year 1999
     * it gives "Song (A, 1999)"; with album B and year 1999 but no artist, "Song (B, 1999)"; with
     * only year, "Song (1999)". Remote items get a space and their uri appended. An untitled item
     * falls back to its bare uri. A null item, or one with neither title nor uri, yields "".
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // The three 0/1 flags say which optional parts are non-empty; the parenthesised
                // suffix is added only if at least one is set.
                int hasArtist;
                if ((artist != null) && (artist.length() > 0))
                    hasArtist = 1;
                else
                    hasArtist = 0;
                int hasAlbum;
                if ((album != null) && (album.length() > 0))
                    hasAlbum = 1;
                else
                    hasAlbum = 0;
                int hasYear;
                if ((year != null) && (year.length() > 0))
                    hasYear = 1;
                else
                    hasYear = 0;

                if ((hasArtist != 0) || (hasAlbum != 0) || (hasYear != 0))
                {
                    String details = title + " (";
                    if (hasArtist != 0)
                    {
                        details = details + artist;
                        if (hasAlbum != 0)
                            details = details + ", " + album;
                        if (hasYear != 0)
                            details = details + ", " + year;
                    }
                    else if (hasAlbum == 0)
                    {
                        if (hasYear != 0)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear != 0)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Remote tracks get their address after the title so the shared text points at the
                // stream.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title = title + " ";
                    text = title + item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                text = item.uri;
            }
        }

        // A non-empty text is passed through the listening_to string; an empty one gives "".
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the request and track before any dialog, because the permission answer arrives in a
     * later callback. Without storage permission it either shows a rationale dialog whose OK
     * requests it, or requests it directly, and onRequestPermissionsResult finishes the job. With
     * permission it calls setRingtone at once, mapping codes 1, 2 and 3 to ringtone types 1, 2 and
     * 4.
     */
    private void saveAudioAs(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                // -1 is DialogInterface.BUTTON_POSITIVE; showConfirmDialog gives
                                // both buttons this listener, so Cancel lands in default and
                                // clears the pending request.
                                switch (which)
                                {
                                    case -1:
                                        // Uses the stored pendingRequestCode so the permission
                                        // result can be matched back to ringtone, notification or
                                        // alarm.
                                        ActivityCompat.requestPermissions(Radio71294.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return;
        }
        // Any code other than the three sound requests, such as the share code, does nothing here
        // except clear the pending pair below.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setRingtone(trackIndex, 1);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                setRingtone(trackIndex, 2);
                break;
            case REQUEST_ALARM_SOUND:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as an
     * extra; onCreate passes one day or zero. The outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter triggers loadDefaultPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71294.PlaylistManager.action.LOAD", null, this, Radio71294_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71294_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the info loader's listener. The loader and pending item are cleared at once so
     * nothing restarts the fetch, and the dialog swap is posted to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoLoader = null;
        this.pendingItem = null;
        if (this.handler != null)
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the data and showingTrackInfo must be set before showDialog,
                    // because onPrepareDialog fills the info view only when that flag is true. The
                    // scroll offset is reset so a new track starts at the top.
                    Radio71294.this.removeDialog(DIALOG_PREPARING_MESSAGE_ID);
                    Radio71294.this.setTrackInfo(item, info);
                    Radio71294.this.trackInfoScrollY = 0;
                    Radio71294.this.showingTrackInfo = true;
                    Radio71294.this.showDialog(DIALOG_TRACK_INFO_ID);
                    // The analytics label depends on whether the uri differs from lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info", Radio71294.this.isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
    }

    /**
     * A null StreamInfo, or the shared StreamInfo.empty() instance (compared by reference), yields
     * only the item title and no statistics. Otherwise the song title goes under the item title
     * after a blank line, followed by five stats lines: online when status is non-zero, current
     * and unique listeners, peak, maximum, and bitrate.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if ((info != null) && (info != StreamInfo.empty())) {
            String eol = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(eol)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(eol)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(eol)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked so onPrepareDialog hides those sections; the
        // description comes straight from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the local playlist and, separately, to the service's playlist, since
     * they may be different objects. It then persists the mode under PLAYLIST_MODE, which
     * getShuffleMode reads first. commit writes synchronously, and a null or empty message skips
     * the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (this.playlist != null)
            this.playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist;
        if (this.audioService != null)
            servicePlaylist = this.audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Same pattern as setShuffleMode, except the service is told through setRepeatMode and the
     * value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The same click listener serves OK and Cancel and must tell them apart by its which argument;
     * back or outside-touch dismissal goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when playing is true and the service's playlist is this one;
     * otherwise the reverse. Views are looked up lazily and skipped if absent from the layout.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingThisList = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null)
            this.playButton = ((ImageButton)findViewById(R.id.play));
        if (this.playButton != null)
        {
            if (playingThisList)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = ((ImageButton)findViewById(R.id.pause));
        if (this.pauseButton != null)
        {
            if (playingThisList)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False while no cache service is known or the name is empty; otherwise the name is resolved
     * to a path by the cache service and checked on disk. CacheSyncTask calls this off the main
     * thread.
     */
    private boolean cacheFileExists(String path)
    {
        return (this.cacheService != null) && (path != null) && (path.length() > 0)
                && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * True for every non-null uri except the one stored in lastBadHtml; with lastBadHtml null, any
     * non-null uri passes.
     */
    private boolean isNewTrackHtml(String uri)
    {
        return (uri != null) && (!uri.equals(this.lastBadHtml));
    }

    /**
     * OK opens the system screen where the user grants this package write-settings access; the
     * return comes to onActivityResult with REQUEST_WRITE_SETTINGS, which resumes from the stored
     * pending pair. Cancel or dismissal clears that pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                Radio71294.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            default:
                                Radio71294.this.pendingRequestCode = -1;
                                Radio71294.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        Radio71294.this.pendingRequestCode = -1;
                        Radio71294.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service's
     * list does not match the current local one, the sync goes ahead only when it is the same as
     * the new list; otherwise the method returns without touching the service. Called from
     * PlaylistManagerReceiver after the field has already been set to newPlaylist, so both
     * comparisons are made against the same list.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if ((this.audioService != null) && (newPlaylist != null))
        {
            Playlist radioPlaylist = this.audioService.getPlaylist();
            if (radioPlaylist != null)
            {
                Playlist.prepare();
                if (!radioPlaylist.matches(this.playlist))
                {
                    if (!radioPlaylist.isSameAs(newPlaylist))
                        return;
                    // The service list's own current index is trusted only if its item is the
                    // service's current item. Otherwise the service's current item is looked up in
                    // the new list, first as an item and then by uri; a result of -1 leaves the
                    // new list's index alone.
                    int foundIndex = radioPlaylist.getCurrentIndex();
                    if ((foundIndex == -1) || (!AudioItem.areSame(radioPlaylist.getItem(foundIndex), this.audioService.getCurrentItem())))
                    {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null)
                        {
                            foundIndex = newPlaylist.indexOf(item);
                            if (foundIndex == -1)
                                foundIndex = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                        {
                            foundIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(foundIndex))
                        newPlaylist.setCurrentIndex(foundIndex);
                }
                // The playback state is copied so the new list reports the service's real state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored; otherwise the single cached Toast is updated and reshown.
     */
    private void showToast(String message)
    {
        if ((message == null) || (message.length() <= 0))
            return;
        if (this.toast == null)
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (this.toast != null)
        {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * A customColor of -1 means no swatch colour, so the primary colour is read from the
     * toolbar_theme attribute; if that attribute resolves to 0, primaryColor keeps its previous
     * value. The accent defaults to the primary and is replaced by the theme's secondary colour
     * when one is found. Only the primary colour tints the play, pause and stop icons and the
     * title and time text.
     */
    private void applyToolbarColors(int customColor)
    {
        if (customColor == -1)
        {
            int themeRef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRef != 0)
            {
                customColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRef));
                this.primaryColor = customColor;
            }
        }
        else
        {
            this.primaryColor = customColor;
        }
        this.accentColor = this.primaryColor;
        int themeRef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRef != 0)
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRef), this.primaryColor);
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(this.primaryColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(this.primaryColor);
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index with a non-null item,
     * not a live stream, and, for type 1, a phone radio. Each failing check shows its own long
     * toast, and only when all pass is SetRingtoneService started with the item, the playlist
     * folder and the type. getRingtoneTypeName throws for any type but 1, 2 or 4.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted())
        {
            if (this.playlist != null)
            {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex))
                    item = this.playlist.getItem(trackIndex);
                else
                    item = null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    else if (!isPhoneCapable() && (type == 1))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text)
    {
        if (this.timeCurrentView == null)
            this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
        if (this.timeCurrentView != null)
            this.timeCurrentView.setText(text);
    }

    /**
     * Moves the playlist's current index even when nothing is played. Playback starts only if the
     * adapter returns an item and the service is connected: the service gets this playlist with
     * auto-start off and a play intent for the index.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);
        // The item is read from the adapter rather than the playlist, so the adapter must already
        // have been built by refreshPlaylistView.
        TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);
        if ((item != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying rewrite the title, since it
            // sets the title only when that view is null.
            this.trackTitleView = null;
            // When no connection exists yet, the same play intent is used to bind, and the
            // connection callback then refreshes the display.
            if (!this.serviceBound)
            {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * statusText keeps the last title so it survives recreation through the saved-state bundle.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null)
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    /**
     * Turns a ringtone type into its display name for error toasts; types other than 1, 2 and 4
     * throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
        case 1:
            resId = R.string.ringtone;
            break;
        case 2:
            resId = R.string.notification_sound;
            break;
        case 4:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    private static String getEventName()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty automatic playlist with the saved shuffle mode through the manager's
     * static setter, then asks the manager to EXPAND it from the four track resource arrays and
     * save the result to the JSON file. The result arrives as PLAYLIST_EXPANDED, and the refresh
     * animation runs until then.
     */
    private void loadDefaultPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71294.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio71294_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71294/radio_playlist_41";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio71294_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71294_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71294_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71294_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71294_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71294_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved list position. Auto-play fires only if the service is stopped, or paused on a
     * different list, so a paused track of this same list is not restarted.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView == null)
            return;
        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio71294));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }
        restoreScrollPosition();
        if ((this.playlist != null) && (this.audioService != null))
        {
            // The explicit index is consumed whether or not it played; the generic pendingAutoPlay
            // path starts at track 0 and returns early when not requested, leaving the flag
            // untouched.
            if (this.autoPlayTrack >= 0)
            {
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same))
                    playTrack(this.autoPlayTrack);
                this.autoPlayTrack = -1;
            }
            else
            {
                if (!this.pendingAutoPlay)
                    return;
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same))
                    playTrack(0);
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * Named store for shuffle and repeat modes, separate from the activity-private getPreferences
     * store that holds scroll position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins; otherwise the local playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null)
        {
            if (this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                shuffleMode = this.audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        // Defaults to the top row when nothing was saved.
        int listIndex = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null)
            this.layoutManager.scrollToPosition(listIndex);
    }

    private void saveScrollPosition()
    {
        if (this.layoutManager == null)
            return;
        // -1 means no row is fully visible, as with an empty list, and is stored as 0 so restoring
        // scrolls to the top.
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putInt("listIndex", listIndex);
        // Along with the scroll row, the playlist's playback state name and current index are
        // stored when a playlist exists.
        if (this.playlist != null)
        {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Acts only once the time view is known, and forces it visible so stopping mid-blink cannot
     * leave it hidden.
     */
    private void stopBlinking()
    {
        if ((this.blinker != null) && (this.timeCurrentView != null))
        {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (this.blinker != null)
            this.blinker.start();
    }

    /**
     * Gate for most service-driven display changes: true only when both sides exist and the
     * service's playlist isSameAs this one.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (this.audioService != null) && (this.playlist != null)
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime write-settings grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Puts the bar at 0 and the text at 0:00, looking up the bar on first use.
     */
    private void resetSeekBar()
    {
        if (this.seekBar == null)
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
            this.seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * PHONE_TYPE_NONE marks a device without a phone radio; a missing TelephonyManager counts as
     * capable. It hides the ringtone menu entry and blocks ringtone type 1.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(state);
    }

    /**
     * With the refresh item present its action view is expanded now; otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        boolean startWhenReady;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Also clears the deferred-start flag so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshItem != null)
            MenuItemCompat.collapseActionView(this.refreshItem);
        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is connected and playing this list. It sets the time from
     * the service position, and restarts the one-second updater while playing, removing any queued
     * copy first so only one chain runs.
     */
    private void updateNowPlaying()
    {
        if ((this.audioService == null) || (!isPlayingCurrentPlaylist()))
            return;
        if (this.audioService.hasTrack())
        {
            if (this.trackTitleView == null)
                setTrackTitle(this.audioService.getNowPlayingText());
            int position = this.audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (this.audioService.isPlaying() && (this.timeCurrentView != null))
            {
                this.timeCurrentView.removeCallbacks(this.progressUpdater);
                this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
            }
        }
        else
        {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Publishes the current playlist through the manager's static setter, since the intent carries
     * only the file name, then asks the manager to SAVE it.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71294.PlaylistManager.action.SAVE", null, this,
                Radio71294_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71294_playlist.json");
        Radio71294_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int trackIndex)
    {
        // Negative positions are ignored.
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71294");
    }

    /**
     * Every entry's item id is the track position and its group selects the action;
     * onContextItemSelected reads both. An invalid position produces an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if ((this.playlist == null) || (!this.playlist.isValidIndex(position)))
            return;
        AudioItem item = this.playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(METADATA_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a phone radio; the other optional entries depend only
        // on their flags.
        if ((this.ringtoneEnabled) && (isPhoneCapable()))
            menu.add(RINGTONE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        if (this.notificationEnabled)
            menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        if (this.alarmEnabled)
            menu.add(ALARM_SOUND_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        if (this.shareEnabled)
            menu.add(SHARE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio71294_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted; the permission is re-checked directly. If granted, the
        // stored request resumes through saveAudioAs, which goes on to the storage-permission
        // step; if not, the pending pair is dropped.
        if (REQUEST_WRITE_SETTINGS == requestCode) {
            if (canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    saveAudioAs(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        // Play hands this playlist to the service and starts from the playlist's current index, or
        // 0 without a playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int firstTrack = 0;
                if (this.playlist != null)
                    firstTrack = this.playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", firstTrack);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71294");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null)
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        } else if (id == R.id.stop) {
            if (this.audioService != null)
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        } else if (id == R.id.prev) {
            // While the service plays this list, previous and next go to the service; otherwise
            // only the local index moves and the list is redrawn so its highlight follows.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else {
            if (id != R.id.indicator_repeat) {
                return;
            }
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
            // local playlist's mode, or OFF when there is none.
            Playlist.RepeatMode currentRepeat = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentRepeat) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position; -1 means the entry did not come from the track
        // menu, so the superclass handles it.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        AudioItem savedItem;
        Intent intent;
        switch (groupId) {
            // Only records the item and shows the preparing dialog; onPrepareDialog starts the
            // actual fetch.
            case METADATA_CONTEXT_MENU_GROUP:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        showDialog(DIALOG_PREPARING_MESSAGE_ID);
                    }
                }
                break;
            case RINGTONE_CONTEXT_MENU_GROUP:
                // Each sound entry rechecks its flag, then goes through write-settings permission
                // first and storage permission second, with saveAudioAs doing the second.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveAudioAs(REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        saveAudioAs(REQUEST_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case ALARM_SOUND_CONTEXT_MENU_GROUP:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        saveAudioAs(REQUEST_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            // Shares the describeTrack text, or a sentence naming the app when that is empty,
            // through a plain-text SEND intent.
            case SHARE_CONTEXT_MENU_GROUP:
                if (this.shareEnabled) {

                    intent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackText = describeTrack(audioItem);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", trackText);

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
                break;
            // Downloads a downloadable, non-live track and plays it afterwards. A PendingIntent is
            // built that starts AudioService for this index with this playlist's id, the manager
            // prefix, an optional title and a nested PendingIntent that reloads the JSON playlist.
            // It is handed to the bound cache service, or sent in a DOWNLOAD intent with AUTOPLAY
            // true when no service is bound.
            case 11:
                // Download the track and play it once it is cached
                if (this.playlist != null) {
                    savedItem = this.playlist.getItem(trackIndex);
                    if ((savedItem != null) && (savedItem.isDownloadable()) && (!savedItem.type.isLiveStream())) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = savedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71294_PlaylistManager.getPackagePrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio71294_PlaylistManager.createLoadIntent(this, "Radio71294_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(savedItem.uri, false, true, service);
                            } else {
                                intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", savedItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", service);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71294");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without auto-play, through the bound cache service or a DOWNLOAD
            // intent.
            case 12:
                if (this.playlist != null) {
                    savedItem = this.playlist.getItem(trackIndex);
                    if ((savedItem != null) && (savedItem.isDownloadable()) && (!savedItem.type.isLiveStream())) {
                        if (this.cacheService == null) {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", savedItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.cacheService.downloadFile(savedItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if ((this.playlist != null) && (this.cacheService != null)) {
                    savedItem = this.playlist.getItem(trackIndex);
                    if (savedItem != null) {
                        this.cacheService.cancelDownload(savedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71294");
                break;
            // Pause and stop act only when this track is the current one of the list the service
            // is playing.
            case 16:
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets the stored progress to 0. If the track is playing in this list, playback is
            // stopped first, and the progress reset then needs a bound cache service. The list
            // redraws only if something changed.
            case 18:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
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
            // Deletes the cached copy through the bound service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    savedItem = this.playlist.getItem(trackIndex);
                    if (savedItem != null) {
                        if (this.cacheService == null) {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", savedItem.uri);
                            startService(intent);
                        } else {
                            this.cacheService.deleteFile(savedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71294_activity_title);

        // Fills the controls stub with the radio layout; NO_ID as the inflated id keeps the id the
        // layout gives its root, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (this.playButton == null)
            this.playButton = ((ImageButton)findViewById(R.id.play));
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = ((ImageButton)findViewById(R.id.pause));
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        if (this.stopButton == null)
            this.stopButton = ((ImageButton)findViewById(R.id.stop));
        if (this.stopButton != null)
            this.stopButton.setOnClickListener(this);

        // The RecyclerView is required: later code calls it without a null check.
        this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1)
            this.themeId = AppUtils.getThemeId(this);

        // Restores track-info, title, refresh and expandability state. A pending info fetch or an
        // open info dialog forces a fresh playlist load further down.
        boolean mustGetPlaylist = false;
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
            if (this.pendingItem != null)
                mustGetPlaylist = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // The auto-play extra is read only on a fresh start, so recreation does not replay the
            // track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // With no manager work in progress, an expandable playlist is loaded from file with a
        // one-day max age, or zero when track info must be rebuilt. A non-expandable one is built
        // here from the resource arrays and shown immediately. With work already in progress,
        // expandability is recomputed only on a fresh start, and the animation restarts if
        // expansion is running; its result arrives through the receiver registered in onStart.
        if (!Radio71294_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71294_track_types, R.array.Radio71294_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if ((mustGetPlaylist) || (this.showingTrackInfo)) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71294/radio_playlist_41";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio71294_track_files, R.array.Radio71294_track_titles, R.array.Radio71294_track_descriptions, R.array.Radio71294_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71294_track_types, R.array.Radio71294_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio71294_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout =
                ((LinearLayout) findViewById(R.id.contentAdLayout));
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.lastRotation = display.getRotation();
        // -1 asks applyToolbarColors to take colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The Activity calls this once per id and reuses the dialog until removeDialog, so
     * trackInfoView belongs to the live info dialog and onPrepareDialog refills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId)
        {
            case DIALOG_PREPARING_MESSAGE_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancel aborts the running loader and discards the dialog; if no loader
                        // is running, the dialog just closes and is kept for reuse.
                        if (Radio71294.this.trackInfoLoader != null)
                        {
                            Radio71294.this.trackInfoLoader.cancel(true);
                            Radio71294.this.trackInfoLoader = null;
                            Radio71294.this.pendingItem = null;
                            Radio71294.this.removeDialog(DIALOG_PREPARING_MESSAGE_ID);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO_ID:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is
                                // neither refilled nor saved afterwards.
                                Radio71294.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                Radio71294.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share shows as an always-visible toolbar icon when enabled, otherwise it is removed.
        if (this.shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; keeping its reference lets a
        // deferred animation request start now.
        if (this.needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
                startRefreshAnimation();
            return super.onCreateOptionsMenu(menuInflater, menu, true);
        }
        this.refreshItem = null;
        menu.removeItem(R.id.refresh);
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running info fetch and drops the service reference before the activity goes
        // away.
        if (this.trackInfoLoader != null)
        {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
        // Always answers with the no-current-track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // Saves the scroll position first, then rebuilds the playlist by re-expanding the
            // resource defaults.
            saveScrollPosition();
            loadDefaultPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio71294");
            Analytics.trackEvent("Radio", "Refresh", null);
            handled = true;
            break;
        case R.id.repeat_mode_all:
            // Repeat choices need a playlist; without one they fall through to the superclass.
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share:
        {
            String shareText = "";
            // Sharing prefers the service's now-playing text, unless it is the no-track
            // placeholder, and appends the uri for remote items. Otherwise it describes the local
            // current item, and finally falls back to a sentence naming the app.
            if ((this.audioService != null) && (this.audioService.hasTrack()))
            {
                String title = this.audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                    shareText = getString(R.string.listening_to, title);
                AudioItem currentItem = this.audioService.getCurrentItem();
                if ((currentItem != null) && (currentItem.isRemote()))
                {
                    if (shareText.length() > 0)
                        shareText = shareText + " ";
                    shareText = shareText + currentItem.uri;
                }
            }
            else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
            {
                shareText = describeTrack(this.playlist.getCurrentItem());
            }
            String text = shareText.length() == 0
                    ? getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId)) : shareText;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Shuffle choices are applied but reported unhandled, so the superclass also receives
            // them.
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (this.audioService != null)
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        // The superclass is consulted only for items not handled here.
        return (handled) || (super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stores the first fully visible row so the next refresh returns to it.
        saveScrollPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO_ID) {
            // Fills each section and hides its heading, divider and text when the value is empty;
            // nothing is filled unless showingTrackInfo is set and the view exists.
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {

                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String trackTitle;
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        trackTitle = this.trackInfoTitle;
                    } else {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(trackTitle);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View headingLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist == null) || (this.trackInfoArtist.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }


                heading = this.trackInfoView.findViewById(R.id.album_heading);
                headingLine = this.trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum == null) || (this.trackInfoAlbum.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }


                heading = this.trackInfoView.findViewById(R.id.year_heading);
                headingLine = this.trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear == null) || (this.trackInfoYear.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }


                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast == null) || (this.trackInfoShoutcast.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }


                heading = this.trackInfoView.findViewById(R.id.description_heading);
                headingLine = this.trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription == null) || (this.trackInfoDescription.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it applies after the dialog lays out the
                            // description text; only a non-empty description restores the offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio71294.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                return;
            }
        } else if (dialogId == DIALOG_PREPARING_MESSAGE_ID) {
            // Picks the loader by item kind. A live stream whose uri passes isNewTrackHtml gets a
            // network stream-info task; one that fails it goes straight to the info dialog with
            // empty stats. Assets are read from a file descriptor, and anything else from its uri.
            // A null item closes the dialog and logs an error event.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                Radio71294.this.showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        this.trackInfoLoader = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo info) {
                        Radio71294.this.showTrackInfo(item, info);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.trackInfoLoader = task;
                    try {
                        String filename = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets live under the playlist's folder when one is set, for example
                        // folder/track instead of track.
                        String assetName = ((folder != null) && (!"".equals(folder))) ? folder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoLoader = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio71294.this.removeDialog(DIALOG_PREPARING_MESSAGE_ID);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(callback);
                this.trackInfoLoader = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio71294.this.removeDialog(DIALOG_PREPARING_MESSAGE_ID);
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 resume setRingtone with the stored index only if the first result is a
        // grant; an empty results array counts as refusal.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes handed to the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are rechecked on return. An EXPANDED status re-expands the
        // defaults, SAVED reloads the file with a one-day max age, and other statuses leave the
        // list as is.
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio71294_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                loadDefaultPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags the hand-over of a non-configuration instance before delegating.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // omitted and onCreate restores 0.
        if ((this.showingTrackInfo) && (this.trackInfoView != null))
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type is re-read from PodcastPreferences on each start.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // Binding uses a START intent carrying the player type extra; both flags are checked so a
        // bind still in progress is not repeated.
        if ((!this.serviceBound) && (!this.bindRequested))
        {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null, and onStop nulls it after
        // unregistering, so registrations stay paired.
        if (this.audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
        }
        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }
        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71294.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71294.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71294.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
        }
        // Refreshes from an already connected service; until the connection arrives this does
        // nothing.
        updateNowPlaying();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if ((this.playlistExpandable) && (!Radio71294_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();
        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Releases the binding, whether it completed or is still pending, and resets both flags
        // for the next onStart.
        if (this.serviceBound || this.bindRequested)
        {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.blinker != null)
            this.blinker.stop();
        if (this.timeCurrentView != null)
        {
            this.timeCurrentView.setVisibility(View.VISIBLE);
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null)
            this.seekBar.removeCallbacks(this.progressUpdater);
        // Forgetting the title view and seek bar makes them be looked up again, and lets
        // updateNowPlaying rewrite the title on return.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int tintColor, int defaultColor)
    {
        // A tintColor of -1 means no swatch colour, leaving the controls background unchanged; the
        // default colour is still passed on, where -1 again selects the theme colours.
        if (tintColor != -1)
        {
            this.toolbarColor = tintColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColors(defaultColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Handles the playlist manager's results. For LOADED and EXPANDED it first decides whether the
     * service should receive the new list: only when it is connected and either holds no list or
     * holds one equal to the current local list, a check made before that list is replaced.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean player_updated = true;
            if ("com.mivorio.dev396765.app385832.Radio71294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((Radio71294.this.audioService == null)
                        || ((Radio71294.this.audioService.getPlaylist() != null) && !Radio71294.this.audioService.getPlaylist().isSameAs(Radio71294.this.playlist))) {
                    player_updated = false;
                }

                // Repeat and shuffle are fetched before the field is replaced, so getShuffleMode's
                // fallback still sees the old list; the loaded list then gets repeat OFF and that
                // shuffle mode.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = Radio71294.this.getShuffleMode();
                Playlist playlist = Radio71294_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio71294.this.playlist = playlist;
                    Radio71294.this.playlist.repeatMode = currentRepeat;
                    Radio71294.this.playlist.shuffleMode = currentShuffle;
                    Radio71294.this.syncPlaylist(Radio71294.this.playlist);
                    Radio71294.this.refreshPlaylistView();
                    // The adopted list is written back to the JSON file right after loading.
                    Radio71294.this.savePlaylist();

                    if (player_updated) {
                        Radio71294.this.audioService.setPlaylist(Radio71294.this.playlist);
                        Radio71294.this.audioService.playerType = 3;
                    }
                    isSeekEnabled();
                    isTimeDisplayEnabled();
                    Radio71294.this.updateNowPlaying();
                    // Ensure we are blinking if we're paused.
                    if ((Radio71294.this.audioService != null) && (Radio71294.this.isPlayingCurrentPlaylist()) &&
                            (Radio71294.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                        Radio71294.this.startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            // A failed load falls back to expanding the resource defaults.
            if ("com.mivorio.dev396765.app385832.Radio71294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio71294.this.loadDefaultPlaylist();
                return;
            }
            // Same adoption as LOADED but without saving, since expansion was requested with
            // SAVE_AFTER_EXPANDING; the refresh animation stops even when no playlist came back.
            if ("com.mivorio.dev396765.app385832.Radio71294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((Radio71294.this.audioService == null)
                        || ((Radio71294.this.audioService.getPlaylist() != null) && !Radio71294.this.audioService.getPlaylist().isSameAs(Radio71294.this.playlist))) {
                    player_updated = false;
                }

                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = Radio71294.this.getShuffleMode();
                Playlist playlist = Radio71294_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio71294.this.playlist = playlist;
                    Radio71294.this.playlist.repeatMode = currentRepeat;
                    Radio71294.this.playlist.shuffleMode = currentShuffle;
                    Radio71294.this.syncPlaylist(Radio71294.this.playlist);
                    Radio71294.this.refreshPlaylistView();

                    if (player_updated) {
                        Radio71294.this.audioService.setPlaylist(Radio71294.this.playlist);
                        Radio71294.this.audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                Radio71294.this.stopRefreshAnimation();
                return;
            }
            // Of the remaining actions only ERROR is examined, and an ERROR_EXPANDING status stops
            // the refresh animation; valueOf throws on an unknown status name.
            if (!"com.mivorio.dev396765.app385832.Radio71294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app385832.Radio71294.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);

                    switch (ps) {
                        case ERROR_EXPANDING:
                            Radio71294.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Called when the audio service sends a broadcast; the status is only updated while
         * the current playlist is the one being played.
         * @param context the context
         * @param intent the broadcast intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // Each playback state sets buttons, blinking and title; Playing restarts the position
            // updater through updateNowPlaying. Every state ends with a list redraw so row
            // indicators follow.
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it is the no-track placeholder,
                        // which stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekEnabled();
                        isTimeDisplayEnabled();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String posStr = TimeFormatter.format(seekPos);
                    setTimeText(posStr);
                    return;
                }
                isTimeDisplayEnabled();
                int seekPos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                String posStr = TimeFormatter.format(seekPos);
                setTimeText(posStr);
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. While the service is stopped and
                // the title is not already that placeholder, a new text blanks the title instead,
                // matching the Stopped handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                String error_msg = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (error_msg != null) {
                    setTrackTitle(error_msg);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist track's cache record with the files on disk.
     * activity must be set before execute, since every field is read through it, and cancellation
     * is checked between tracks. It returns whether any record changed, and onPostExecute redraws
     * the list only then and only if not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio71294 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheUsable = NetworkState.isStorageReadable();
                boolean canDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item that isCurrent is compared with.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            // For tracks the cache reports as downloaded: a record flagged
                            // downloaded whose file is missing, or whose storage is unreadable, is
                            // unflagged. A record in DOWNLOADED state without the flag is flagged
                            // when its file exists, and reset to NONE otherwise.
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(cacheUsable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With a connection, queued downloadable non-live tracks start
                                // downloading; PLAYING or STREAMING records for tracks that are
                                // not current in the playing list become STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the playing list is marked STREAMING or
                            // PLAYING, or PAUSED, from the service state.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused keeps
                                        // its recorded status and does not count as a change.
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service connected, only the downloaded-file reconciliation runs.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheUsable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.cacheFileExists(cacheItem.fileName)) {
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
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // The change flag from doInBackground decides whether the adapter is told to redraw.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
