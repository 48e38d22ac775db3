/*
 * Shows a radio track list in a RecyclerView and drives playback through a bound AudioService,
 * keeping the play and pause buttons, seek bar, elapsed time and title in step with that service
 * through local broadcasts. The list comes either straight from resource arrays or, when
 * Playlist.isExpandable says so, from Radio71335_PlaylistManager. That manager is started with
 * LOAD, EXPAND or SAVE intents and answers with broadcasts, whose handler swaps in the new list
 * and hands it to the service. onStart binds the service and registers three receivers and onStop
 * undoes both, so screen updates only flow between those two calls. Per-track context menu actions
 * set system sounds behind a write-settings then storage permission chain, share text, manage
 * AudioCacheService downloads and open a track info dialog. That dialog is filled by a background
 * task whose progress survives recreation through the saved instance state.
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
 * The activity listens for clicks on its own control buttons and takes track clicks and
 * context-menu building from TrackListAdapter. refreshList passes this activity three times when
 * it creates that adapter, so every row event comes back into the methods below.
 */
public class Radio71335 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view could not be found.
     * It is saved under "StatusText", restored in onCreate, and compared with the no_track string
     * to decide whether a Stopped state or a new now-playing text may overwrite the title.
     */
    private String statusText;
    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getThemeId only while it is still
     * -1, and the share fallbacks use it to look up the app name.
     */
    int themeId = -1;
    /**
     * Kind of sound waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The
     * same number is used as the runtime permission request code, so onRequestPermissionsResult
     * can switch on it.
     */
    private int pendingPermissionKind = -1;
    /**
     * Playlist index of the track waiting for that permission, or -1; every path that clears the
     * kind clears this too, and onActivityResult only resumes when both are set.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences.getPlayerType at every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, its text replaced on each call, so shuffle and
     * repeat messages share one Toast object.
     */
    private Toast toast = null;
    /**
     * Background colour given to the music controls when onToolbarSwatchReady gets a toolbar theme
     * other than -1.
     */
    private int toolbarColor;
    /**
     * -1 ^ 0x20000000 clears bit 29 of an all-ones int, giving 0xDFFFFFFF until applyThemeColor
     * replaces it; the buttons and texts are tinted with this value.
     */
    private int accentColor = -1 ^ 0x20000000;
    /**
     * Starts equal to the accent default and is recomputed from the toolbar theme's secondary
     * colour each time applyThemeColor runs.
     */
    private int accentColorDark = -1 ^ 0x20000000;
    /**
     * True once audioConnection has connected; together with bindRequested it keeps onStart and
     * playTrack from binding twice and tells onStop whether to unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives, so a second onStart or
     * a playTrack in the gap does not bind again; onStop clears it with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Gates the ringtone context entry and its handler; it starts false.
     */
    private boolean ringtoneEnabled = false;
    /**
     * Gates the notification-sound context entry and its handler; it starts false.
     */
    private boolean notificationEnabled = false;
    /**
     * Gates the alarm-sound context entry and its handler; it starts false.
     */
    private boolean alarmEnabled = false;
    /**
     * Gates the share context entry; with these starting values share and track info are the
     * entries a valid track shows.
     */
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar; when false it removes
     * the share item from the menu.
     */
    private boolean shareInToolbar = true;

    /**
     * Phase of the paused-time blink: the blink runnable shows the time when this is true, hides
     * it when false, then flips it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity and tied to the thread that built it; track info callbacks post
     * their dialog changes through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index asked for through the "AutoPlayTrack" extra, or -1. It is read only when
     * onCreate has no saved state, so recreation does not replay it, and whichever of refreshList
     * or audioConnection first has both a playlist and a service consumes and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Obtained in onCreate; all three receivers are registered and unregistered through it, so
     * only broadcasts sent within this app through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    private static boolean autoStartEnabled = true;

    /**
     * Non-null only after cacheConnection connects; the cache menu actions call it directly when
     * set and otherwise send an AudioCacheService intent with the same request.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection on connect and cleared on disconnect.
     */
    private boolean cacheBound;

    /**
     * onStop cancels and drops this task so a sync pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask trackInfoLoader;

    /**
     * Connection for AudioCacheService; the cast assumes the binder is a ServiceBinder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder's serviceRef, and the next two calls use
            // it without a null check, so it must resolve here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Passes the cache two file names in this order: first audio_cache.dat as the current
            // file, then Radio71335_cache.dat for requestMergeAndDelete.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71335_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Found in onCreate and used unchecked by playTrack, the service receiver and several menu
     * actions, so those paths rely on onCreate having run.
     */
    protected RecyclerView recyclerView;

    /**
     * Kept so saveListPosition can read the first fully visible row and restoreListPosition can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It is replaced by manager broadcasts, built from resources in
     * onCreate, or swapped for the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Non-null only while the options menu kept the refresh item; the refresh animation expands
     * and collapses its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later; it is also saved and restored across recreation.
     */
    private boolean progressRunning;
    /**
     * True when the playlist can be expanded from the manager, in which case the options menu
     * keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes through the manager; onStop and onRestart only save, load or
     * re-expand when it is true.
     */
    private boolean playlistExpandable;

    /**
     * Receives the playlist manager's broadcasts; onStart registers it and onStop unregisters it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced below: it is true when the
                // service has no list yet or holds the same playlist as the old one, so a service
                // busy with another list is not taken over.
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Each load resets repeat to OFF and takes shuffle from getPlaylistMode, so the
                // saved preference wins over whatever the loaded list held.
                Playlist.RepeatMode savedRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffle = getPlaylistMode();
                Playlist loaded = Radio71335_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    // Order matters: the service is synced before refreshList so the adapter and
                    // the service see the same current track, and savePlaylist then publishes this
                    // list back to the manager and writes it to file.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        // playerType 3 is written at every hand-over of the playlist to the
                        // service in this class.
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A paused player makes the time readout blink.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // Only the Paused state needs work here; the time readout starts blinking
                        // until a later state broadcast stops it.
                        AudioService.PlaybackState pbs = audioService.getState();
                        switch (pbs) {
                            case Paused:
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                                break;
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, the list is rebuilt from the resource
                // arrays through an EXPAND request.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED but without savePlaylist or updateNowPlaying;
                // the EXPAND intent built in refreshPlaylist already carries SAVE_AFTER_EXPANDING.
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffle = getPlaylistMode();
                Playlist expanded = Radio71335_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no expanded list came back, so the refresh spinner never stays on
                // after an EXPANDED broadcast.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name and is turned back with valueOf; only
                // ERROR_EXPANDING has an effect, stopping the refresh spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, carrying over the current track when both lists match
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both a bound service and a new list exist; this screen's own list is
        // compared below, so the call must come before the playlist field stops describing the old
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Reached only when the service holds a different list object than this screen's.
                // If that list isn't the same playlist as the new one, the service keeps its own list and
                // nothing is handed over. If it does match, the current track is carried across so
                // the new list continues from the same item.
                if (!servicePlaylist.matches(playlist)) {
                    // Here the service list differs in content from this screen's list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is tried first and is applied to
                    // newPlaylist unchanged, so the two lists are taken to share their order. If
                    // it is -1 or points at a different item than the service is playing, the
                    // playing item is looked up in newPlaylist, first by item and then by uri.
                    // Example: the service plays an item whose uri sits at row 4 of the new list,
                    // so row 4 becomes current; when no lookup succeeds, isValidIndex rejects -1
                    // and the new list keeps its own index.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The playback state is copied whenever the service already held a list, including
                // when that list matched this screen's, so the rows can draw the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no list at all, in which case the new list is
            // handed over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Sound files are only set while external storage reports MEDIA_MOUNTED; setSoundFromItem
     * checks this first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" and leaves out empty parts. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". Without a title the uri is used
     * alone, or "" if the uri is null or empty. Titled items that show their location get the uri
     * appended after a space. A non-empty result is wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        // Without an artist the album leads: album "B" and year "2001" turn "Song"
                        // into "Song (B, 2001)".
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                name = title;
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            } else {
                String filepath = item.uri;
                if (filepath != null && filepath.length() > 0) {
                    name = item.uri;
                } else {
                    name = "";
                }
            }
        }

        return name.length() > 0 ? getString(com.mivorio.dev396765.app385832.R.string.listening_to, name) : "";
    }

    /**
     * Stores kind and track first, because the dialog callbacks and onRequestPermissionsResult
     * only get them back from the fields. Without WRITE_EXTERNAL_STORAGE it either shows a
     * rationale dialog, whose OK button requests the permission, or requests it at once, using the
     * kind as request code. With the permission it maps 1, 2 and 3 to the ringtone, notification
     * and alarm types and clears the pending pair. Other kinds do nothing but clear it.
     */
    private void applySoundWithPermission(int kind, int track) {
        pendingPermissionKind = kind;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(com.mivorio.dev396765.app385832.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio71335.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionKind);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button forgets the pending sound, so
                                        // a later onActivityResult finds -1 and does not resume
                                        // the request.
                                        pendingPermissionKind = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionKind = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // The permission result comes back in onRequestPermissionsResult under the same 1,
                // 2 or 3 code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, kind);
            }
        } else {
            // Permission already held: apply the sound right away, then clear the pending pair
            // since no callback will use it.
            switch (kind) {
                case 1:
                    setSoundFromItem(track, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(track, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(track, android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionKind = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the manager to read Radio71335_playlist.json, passing the maximum age the caller
     * accepts. onCreate passes 0 while restoring track info and a day otherwise. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        final Intent loadIntent = new Intent("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.action.LOAD",
                null,
                this,
                Radio71335_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71335_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the audio service's local broadcasts while this screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing this screen's playlist, so
            // playback started from another list never touches these controls.
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // The state must arrive as a valid PlaybackState name, since valueOf throws for a
                // missing or unknown one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stopped, Preparing and Playing all stop the blink timer and make the
                        // time visible. Only Paused starts it.
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it shows something other than the
                        // no_track text; a null or no_track status is left as it is.
                        if (statusText == null || statusText.equals(getString(com.mivorio.dev396765.app385832.R.string.no_track))) {
                            break;
                        }
                        setTrackTitle("");
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the service's own text and the pause button, and
                            // resets the time to 0:00 while the track loads.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing refreshes title and time through updateNowPlaying, which also
                    // restarts the one-second progress loop.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the time; the time is made
                    // visible again when Stopped, Preparing or Playing stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                }
                // Every state change redraws all rows so the playing row's indicator follows the
                // service; recyclerView is used without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is absent; the time text is updated
                // with or without a seek bar.
                int pos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty text turns into no_track. A real text is blanked while the service is
                // Stopped and the title is not no_track. Example: after a stop the title is "" and
                // an incoming "Song" becomes "", so the cleared title stays clear.
                if (text == null || text.length() == 0) {
                    text = getString(com.mivorio.dev396765.app385832.R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(com.mivorio.dev396765.app385832.R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // Service errors replace the title with their message; a broadcast without a
                // message leaves the title untouched.
                String errorText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible. Paused states start the
     * timer, and other states and onDestroy stop it; the tick interval lives in BlinkTimer.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Request codes 1, 2 and 3 are the sound kinds sent by applySoundWithPermission. The sound is
     * applied only when the first result is a grant, and the pending pair is cleared afterwards
     * for every code, including the ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPermissionTrack, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPermissionTrack, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPermissionTrack, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        pendingPermissionKind = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Pause is shown only when the caller reports playing and the service holds this screen's
     * playlist; every other case shows play. Both buttons are looked up lazily because they may
     * not have been found yet.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lowercases "Radio", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty base playlist with the screen's name, AUTOMATIC source, saved shuffle mode
     * and repeat OFF, and stores it in the manager before the intent is sent. The resource array
     * ids in the intent describe the tracks to add. The result comes back through
     * PLAYLIST_EXPANDED, whose handler reads it with getLoadedPlaylist.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio71335_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71335/radio_playlist_78";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        final Playlist initial = builder.build();
        Radio71335_PlaylistManager.setLoadedPlaylist(initial);

        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev396765.app385832.R.array.Radio71335_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev396765.app385832.R.array.Radio71335_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev396765.app385832.R.array.Radio71335_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev396765.app385832.R.array.Radio71335_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71335_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner is started after the request goes out; if the menu is not built yet,
        // progressRunning makes onCreateOptionsMenu start it.
        startRefreshAnimation();
    }

    /**
     * Attaches a new adapter the first time and afterwards only swaps its playlist, then scrolls
     * back to the saved row. A pending auto-play starts only if the service is stopped, or paused
     * on a different list, so current playback of this list is not interrupted. Both auto-play
     * markers are reset either way once a playlist and a service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this,
                    this,
                    this,
                    playlist,
                    com.mivorio.dev396765.app385832.R.layout.audio_list_row_radio71335));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the row saved by saveListPosition, so a refresh or reload does not jump back to
        // the top.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameList = playlist.isSameAs(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * With the menu item present its action view is expanded and the flag cleared; without it the
     * flag is kept so onCreateOptionsMenu can replay the request.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }

    }

    /**
     * Clears the flag in both cases, so a stopped animation is not replayed when the menu is
     * rebuilt.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Reads the "listIndex" written by saveListPosition from the activity's own preferences, using
     * 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True only when a service and a local list both exist and isSameAs reports the service's list
     * as this one; every control update here is gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when the service plays this list. The title is rewritten only while trackTitleView
     * is null, which playTrack and onStop arrange. The elapsed time comes from the service
     * position, with -1 shown as 0:00.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                int position = -1;
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing any queued updater before posting keeps a single one-second loop
                    // even when this method runs repeatedly.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the seek bar and time from the service once a second and reposts itself only while
     * the service is playing, so the loop ends on its own after pause or stop. It reposts on the
     * seek bar when one exists and on the time view otherwise, which is why onStop removes it from
     * both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekBarPos = audioService.getPosition();
                    if (seekBarPos != -1) {
                        seekBar.setProgress(seekBarPos);
                        setTimeText(TimeFormatter.format(seekBarPos));
                    } else {
                        seekBar.setProgress(seekBarPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekBarPos = audioService.getPosition();
                    if (seekBarPos != -1) {
                        setTimeText(TimeFormatter.format(seekBarPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The intent carries only the file name; the list to save is handed to the manager through
     * setLoadedPlaylist just before the intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.action.SAVE",
                null,
                this,
                Radio71335_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71335_playlist.json");
        Radio71335_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative positions, such as -1 from a row without a position, are ignored before anything is
     * played or logged.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        Analytics.trackEvent("Radio", "Play", "Radio71335");
    }

    /**
     * Finds the time view lazily because onCreate does not look it up; the text is dropped while
     * the view is missing.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the track current in the local list, then resolves the item through the adapter, and
     * goes on only when the adapter returns one. The playlist is handed to the service with
     * autostart off before the play intent is sent. trackTitleView is reset so the next
     * updateNowPlaying rewrites the title. If not bound, the connection callback calls
     * updateNowPlaying once it binds.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        TrackListAdapter adapter = (TrackListAdapter)(recyclerView.getAdapter());
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                final Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", pos);
                startService(playIntent);

                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // Binding with the play intent lets audioConnection pick up the service again
                    // after a disconnect, while bindRequested stops onStart from binding a second
                    // time.
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Connection to AudioService: it caches the service, refreshes the controls and restarts the
     * blink when this list is paused.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkHelper != null) {
                blinkHelper.start();
            }
            // Reconciles lists: an empty service gets this list, a service holding the same
            // playlist lends its own instance to this screen and its adapter, and a service busy
            // with a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here the activity and the service share one Playlist object, so
                        // index and state changes the service makes are seen by the rows.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Unlike refreshList, a pending auto-play here starts without checking whether the
                // service is already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedLocal) {
        super.onRestoreInstanceState(savedLocal);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index and item, not a
     * live stream, and telephony for ringtones only. The first failing check shows its own toast.
     * When all pass, SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setSoundFromItem(int pos, int mode) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds skip the telephony test; a ringtone needs
                        // a device that hasTelephony accepts.
                        if (hasTelephony() || mode != android.media.RingtoneManager.TYPE_RINGTONE) {
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", mode);
                            startService(setIntent);
                        } else {
                            Toast.makeText(this, com.mivorio.dev396765.app385832.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(com.mivorio.dev396765.app385832.R.string.unable_to_set_live_stream,
                                        getSoundTypeName(mode)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            com.mivorio.dev396765.app385832.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev396765.app385832.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.mivorio.dev396765.app385832.R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(mode)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each entry's group id says which action it is and its item id carries the track position,
     * which onContextItemSelected decodes the same way. Group 6 is track info, 1 ringtone, 2
     * notification, 3 alarm and 4 share. An invalid position adds no entries at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, com.mivorio.dev396765.app385832.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.mivorio.dev396765.app385832.R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, com.mivorio.dev396765.app385832.R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, com.mivorio.dev396765.app385832.R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, com.mivorio.dev396765.app385832.R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, com.mivorio.dev396765.app385832.R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Treats a missing TelephonyManager as a phone, so only a device reporting PHONE_TYPE_NONE
     * counts as without telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android M no write-settings grant is needed, so true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Saves the pending sound, then asks the user to allow system-settings changes; OK opens the
     * system screen with request code 50 and the answer comes back through onActivityResult.
     */
    private void requestWriteSettingsPermission(int kind, int track) {
        pendingPermissionKind = kind;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(com.mivorio.dev396765.app385832.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri makes the settings screen open on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionKind = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionKind = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Code 50 is the write-settings screen. resultCode is not read; the permission is checked
     * again instead. If granted and a sound is pending, the storage step runs through
     * applySoundWithPermission; otherwise the pending pair is dropped. super receives every
     * result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionKind != -1 && pendingPermissionTrack != -1) {
                        applySoundWithPermission(pendingPermissionKind, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionKind = -1;
                    pendingPermissionTrack = -1;
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its display string for the toasts; other values throw, and
     * setSoundFromItem only ever passes the three known types.
     */
    private String getSoundTypeName(int kind) {
        int textId;
        switch (kind) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                textId = com.mivorio.dev396765.app385832.R.string.ringtone;
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                textId = com.mivorio.dev396765.app385832.R.string.notification_sound;
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                textId = com.mivorio.dev396765.app385832.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + kind);
        }
        return getString(textId);
    }

    /**
     * The group id picks the action and the item id is the playlist index set in
     * onCreateTrackContextMenu. An id of -1 or an unknown group goes to super; every other handled
     * group returns true even when its feature flag turned the action into a no-op.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        Intent intent;
        switch (group) {
            case 1: // set ringtone
                // Two gates in a row: write-settings first, then, inside applySoundWithPermission,
                // the storage permission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2: // set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3: // set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 6: // show track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // The item is stored before showDialog because onPrepareDialog for
                        // PROGRESS_DLG reads it to start the fetch.
                        pendingAudioItem = audioItem;
                        showDialog(PROGRESS_DLG);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Shares the formatted track text; an item with neither title nor uri
                            // gives "", which is replaced by listening_to with the app name.
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(com.mivorio.dev396765.app385832.R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, com.mivorio.dev396765.app385832.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev396765.app385832.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 14: // play online
                playTrack(id);
                Analytics.trackEvent("Radio", "Play", "Radio71335");
                break;
            case 15: // play offline
                playTrack(id);
                Analytics.trackEvent("Radio", "Play", "Radio71335");
                break;
            case 12: // save/cache download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Only downloadable, non-live items are cached. The bound cache is called
                        // directly; otherwise a DOWNLOAD intent with AUTOPLAY false starts the
                        // cache service.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 11: // save/cache download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Builds a PLAY intent for AudioService wrapped in a PendingIntent, so
                            // the cache can start playback of this track once the download
                            // finishes. Each PendingIntent gets a request code from
                            // RequestCodes.next(), and Android tells PendingIntents apart by
                            // request code plus intent.
                            int playReqId = RequestCodes.next();
                            Playlist cachePlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            // The playlist id and the manager's action prefix travel with the play
                            // intent.
                            if (cachePlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", cachePlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71335_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                            }

                            // A second PendingIntent, asking the manager to load
                            // Radio71335_playlist.json, rides inside the play intent as
                            // PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Radio71335_PlaylistManager.createLoadIntent(this,
                                    "Radio71335_playlist.json");
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    playReqId,
                                    playIntent,
                                    0);

                            if (pendingIntent != null) {
                                // With the cache bound it is called directly with the play
                                // PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY true
                                // carries the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                Analytics.trackEvent("Radio", "Play", "Radio71335");
                            } else {
                                Toast.makeText(this, com.mivorio.dev396765.app385832.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Deletes the cached copy directly when the cache is bound, or through a
                        // DELETE intent otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 16: // pause
                // Pause only reaches the service when it plays this list and the chosen row is the
                // current track; other rows are ignored.
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingThis && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop
                // Stop has the same guard as pause: this list, and only the current track.
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingThis && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // reset
                // For the current track, playback stops and its saved progress is set to 0 when
                // the cache is bound. For any other row only the progress is reset, and only with
                // the cache. The rows are redrawn whenever either happened.
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isPlayingThis = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(id);
                    boolean playlistChanged = false;
                    if (isPlayingThis) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        playlistChanged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            playlistChanged = true;
                        }
                    }
                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the track-info fetch and dialog state, the refresh flags and the title, which onCreate
     * reads back under the same keys. The scroll offset is captured only while the info dialog is
     * showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle saveLocal) {
        super.onSaveInstanceState(saveLocal);
        if (pendingAudioItem != null) {
            saveLocal.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        saveLocal.putString("LastBad7Html", lastBadHtml);
        saveLocal.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveLocal.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveLocal.putString("TrackInfoTitle", trackInfoTitle);
        saveLocal.putString("TrackInfoAlbum", trackInfoAlbum);
        saveLocal.putString("TrackInfoArtist", trackInfoArtist);
        saveLocal.putString("TrackInfoYear", trackInfoYear);
        saveLocal.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveLocal.putString("TrackInfoDescription", trackInfoDescription);
        saveLocal.putBoolean("StartProgressWhenActionReady", progressRunning);
        saveLocal.putBoolean("NeedRefreshAction", needRefreshAction);
        saveLocal.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveLocal.putString("StatusText", statusText);
    }

    /**
     * Share is pinned to the toolbar or removed, and refresh is kept only when the list can be
     * expanded. A spinner requested before the menu existed is started now that refreshMenuItem is
     * set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev396765.app385832.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the options menu; super is consulted only when result ends up false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                // The list position is saved first, so refreshList can scroll back to it after the
                // expanded list arrives.
                saveListPosition();
                refreshPlaylist();
                Analytics.trackEvent("Radio", "Refresh", "Radio71335");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            case R.id.goto_current_track:
                // Always shows the no_current_track toast.
                Toast.makeText(Radio71335.this, com.mivorio.dev396765.app385832.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the repeat items return false and fall through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_on:
                // Shuffle is set, but the item still returns false, so super also sees it.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Prefers the service's own now-playing text, skipping it when it equals no_track,
                // and appends the uri for remote items. Without a service track, the local current
                // item is formatted instead. Example: text "Song" on a remote item gives
                // listening_to("Song") followed by a space and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(com.mivorio.dev396765.app385832.R.string.no_track))) {
                        nowPlayingText = getString(com.mivorio.dev396765.app385832.R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Nothing to share about a track, so the text names the app instead.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.mivorio.dev396765.app385832.R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean retainingInstance;
    /**
     * Set when the framework asks for a non-configuration instance; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Item whose info is being fetched; non-null tells onPrepareDialog to start a task, and it is
     * saved as "GettingTrackInfo" so onCreate can resume after recreation.
     */
    AudioItem pendingAudioItem;
    /**
     * Running info task, if any; a cancelled progress dialog and onDestroy cancel it, and the
     * result callbacks clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value skips the network fetch; it is saved and restored
     * across recreation.
     */
    volatile String lastBadHtml = null;
    /**
     * Passed to showDialog for the info dialog and matched by case 2 in onCreateDialog.
     */
    private final static int DESC_DLG = 2;
    /**
     * Passed to showDialog for the progress dialog and matched by case 3 in onCreateDialog.
     */
    private final static int PROGRESS_DLG = 3;
    /**
     * True while the info dialog is meant to be visible; OK and cancel reset it, and onCreate uses
     * it to load the playlist with a max age of 0.
     */
    boolean showingTrackInfo = false;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved while it shows and reapplied after its description
     * is set.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog, filled by showTrackInfo or restored in onCreate; an empty or null
     * field hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * For DESC_DLG, fills the info view from the trackInfo fields. For PROGRESS_DLG, starts the
     * fetch that will later open DESC_DLG.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DESC_DLG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;
                View line;
                TextView text;
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows track_has_no_title rather than hiding the
                    // row.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.mivorio.dev396765.app385832.R.string.track_has_no_title);
                    textView.setText(title);
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional field drives three views together, heading, divider and text, so
                // an empty value leaves no stray heading.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll is applied in a posted runnable so it runs once the
                            // new text has been laid out; it is reapplied only when a description
                            // is present.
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
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Picks the fetcher by item type. A live stream is queried with ShoutcastInfoTask
            // unless its uri equals lastBadHtml, which shows the info right away with empty stream
            // data. An asset is opened through AssetManager, and anything else goes to
            // StreamInfoTask. A result identical to StreamInfo.empty() counts as failure and only
            // closes the progress dialog.
            if (id == PROGRESS_DLG) {
                if (pendingAudioItem != null) {
                    AudioItem audioItem = pendingAudioItem;
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingAudioItem = audioItem;
                            TrackInfoTask.Listener infoReceiver = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo streamInfo) {
                                    if (streamInfo == StreamInfo.empty())
                                        onProcessError(audioItem, null);
                                    else
                                        onProcessFinish(audioItem, streamInfo);
                                }

                                public void onProcessFinish(final AudioItem audioItem, final StreamInfo streamInfo) {
                                    showTrackInfo(audioItem, streamInfo);
                                }

                                public void onProcessError(final AudioItem item, final String errorMessage) {
                                    trackInfoTask = null;
                                    pendingAudioItem = null;
                                    // Dialog removal is posted through mainHandler so it runs on
                                    // the activity's thread, whichever thread delivers the
                                    // callback.
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(PROGRESS_DLG);
                                            }
                                        });
                                    }
                                }
                            };
                            ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(infoReceiver);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingAudioItem = audioItem;
                        TrackInfoTask.Listener infoReceiver = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                if (streamInfo == StreamInfo.empty())
                                    onProcessError(audioItem);
                                else
                                    onProcessFinish(audioItem, streamInfo);
                            }

                            public void onProcessFinish(final AudioItem audioItem, final StreamInfo streamInfo) {
                                showTrackInfo(audioItem, streamInfo);
                            }

                            public void onProcessError(final AudioItem audioItem) {
                                trackInfoTask = null;
                                pendingAudioItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DLG);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoReceiver);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filepath = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder plus the uri: folder
                                // "radio" and uri "a.mp3" open "radio/a.mp3", while a null or
                                // empty folder uses the uri alone.
                                if (folder != null && !"".equals(folder)) {
                                    filepath = folder + "/" + filepath;
                                }
                                assetInfoTask.execute(getAssets().openFd(filepath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingAudioItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DLG);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask fileInfoTask = new StreamInfoTask(infoReceiver);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // No pending item, such as a progress dialog re-prepared with nothing to
                    // fetch: the dialog is closed and an error event is logged.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DLG);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }

    }

    /**
     * Case 2 inflates the info view and keeps it in trackInfoView for onPrepareDialog, and its OK
     * and cancel both reset showingTrackInfo. Case 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.mivorio.dev396765.app385832.R.layout.audio_track_info, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev396765.app385832.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.mivorio.dev396765.app385832.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts a running fetch and removes the dialog so the next showDialog
                // builds a fresh one; without a task the dialog is only cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(PROGRESS_DLG);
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
     * False for a null uri or for the uri stored in lastBadHtml; true for any other uri.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only with the cache service available, a non-empty name, and an existing file at the
     * path the cache maps that name to.
     */
    private boolean public_fileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Clears the task and pending item first, so a save after this point does not restart the
     * fetch on recreation. The rest runs on mainHandler: it removes the progress dialog, builds
     * the texts, stores them in the trackInfo fields and shows DESC_DLG, which onPrepareDialog
     * then fills.
     */
    private void showTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingAudioItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DLG);
                    String shoutcast = "";
                    String title = "";
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        title = audioItem.title;
                        shoutcast = "";
                    } else {
                        // The stream's song title is joined under the item title with two line
                        // separators: "Jazz" and song "Tune" give "Jazz", a blank line, then
                        // "Tune".
                        String eol = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            title = audioItem.title + eol + eol + streamInfo.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }
                        // A non-zero status reads online, zero offline, followed by current and
                        // unique listeners, peak, maximum and bitrate, each on its own line.
                        shoutcast = getString(streamInfo.status != 0 ? com.mivorio.dev396765.app385832.R.string.metadata_status_online : com.mivorio.dev396765.app385832.R.string.metadata_status_offline) + eol +
                                getString(com.mivorio.dev396765.app385832.R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + eol +
                                getString(com.mivorio.dev396765.app385832.R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol +
                                getString(com.mivorio.dev396765.app385832.R.string.metadata_max_listeners, streamInfo.maxListeners) + eol +
                                getString(com.mivorio.dev396765.app385832.R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    trackInfoTitle = title;
                    // Artist, album and year are always emptied here, so their rows stay hidden in
                    // the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DESC_DLG);
                    Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Views looked up lazily by id; onStop sets seekBar and trackTitleView to null, so they are
     * found again after a restart.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Non-null only while registered: onStart creates and registers it if null, and onStop
     * unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set by audioConnection and cleared in onDestroy; every use checks it for null.
     */
    private AudioService audioService;

    private TextView timeCurrentView;
    /**
     * Null also works as a signal: updateNowPlaying rewrites the title only while this is null.
     */
    private TextView trackTitleView;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev396765.app385832.R.string.Radio71335_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The allowed parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, and then obtains the
     * playlist. If the manager is idle, an expandable list is loaded from file, while any other
     * list is built from the resource arrays at once. If the manager is already busy, its
     * broadcast will deliver the list, and the spinner resumes when it is expanding.
     */
    @Override
    public void onCreate(Bundle savedLocal) {
        super.onCreate(savedLocal);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev396765.app385832.R.string.Radio71335_activity_title);
        final ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The stub is filled with radio_controls; View.NO_ID keeps the inflated layout's own
            // root id instead of replacing it.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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

        recyclerView = findViewById(R.id.recycler);
        // The row count is set through the adapter, so a fixed size lets RecyclerView skip
        // relayout when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        boolean showTrackInfo = false;
        if (savedLocal != null) {
            showingTrackInfo = savedLocal.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedLocal.getString("LastBad7Html");

            pendingAudioItem = (AudioItem) savedLocal.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was interrupted, which forces a fresh playlist
            // load below.
            showTrackInfo = pendingAudioItem != null;
            trackInfoTitle = savedLocal.getString("TrackInfoTitle");
            trackInfoAlbum = savedLocal.getString("TrackInfoAlbum");
            trackInfoArtist = savedLocal.getString("TrackInfoArtist");
            trackInfoYear = savedLocal.getString("TrackInfoYear");
            trackInfoShoutcast = savedLocal.getString("TrackInfoShoutcast");
            trackInfoDescription = savedLocal.getString("TrackInfoDescription");
            trackInfoScrollY = savedLocal.getInt("TrackInfoScrollY", 0);
            statusText = savedLocal.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedLocal.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedLocal.getBoolean("NeedRefreshAction");
            playlistExpandable = savedLocal.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh start reads AutoPlayTrack; with saved state it stays -1, so rotating
            // does not restart the track.
            autoPlayTrack = savedLocal == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (!Radio71335_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev396765.app385832.R.array.Radio71335_track_types,
                    com.mivorio.dev396765.app385832.R.array.Radio71335_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed while track info is being restored; otherwise
                // DAY_IN_MILLIS, 86,400,000 ms.
                loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71335/radio_playlist_78";
                builder = builder.fromResources(this,
                        com.mivorio.dev396765.app385832.R.array.Radio71335_track_files,
                        com.mivorio.dev396765.app385832.R.array.Radio71335_track_titles,
                        com.mivorio.dev396765.app385832.R.array.Radio71335_track_descriptions,
                        com.mivorio.dev396765.app385832.R.array.Radio71335_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedLocal == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev396765.app385832.R.array.Radio71335_track_types,
                        com.mivorio.dev396765.app385832.R.array.Radio71335_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio71335_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev396765.app385832.R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the accent from the toolbar theme; onToolbarSwatchReady
        // may later pass a swatch colour.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev396765.app385832.R.id.contentAdLayout));
    }

    /**
     * Dispatches the control buttons by view id; each branch returns, so at most one action runs
     * per click.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == com.mivorio.dev396765.app385832.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // Plays the list's current index, or 0 when there is no list.
                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                Analytics.trackEvent("Radio", "Play", "Radio71335");
            }
            return;
        }
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
            return;
        }
        if (id == com.mivorio.dev396765.app385832.R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
            return;
        }
        if (id == com.mivorio.dev396765.app385832.R.id.prev) {
            // When the service plays this list, prev asks the service; otherwise only the local
            // current index moves back and the rows redraw, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {

                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev396765.app385832.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        if (id == com.mivorio.dev396765.app385832.R.id.next) {
            // Next works like prev: a service action when this list is playing, or only a local
            // MANUAL advance with a redraw otherwise.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev396765.app385832.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (id == com.mivorio.dev396765.app385832.R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved preference, not on the
            // list field alone.
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev396765.app385832.R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev396765.app385832.R.string.audio_shuffle_is_off));
            }
            return;
        }

        if (id == com.mivorio.dev396765.app385832.R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each;
            // no list counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev396765.app385832.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev396765.app385832.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev396765.app385832.R.string.repeat_is_off));
                    break;
            }

            return;
        }
    }

    /**
     * The saved "PLAYLIST_MODE" name wins, then the list's mode, then the service's, and finally
     * SEQUENTIAL. A stored name that is no longer an enum constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Shuffle and repeat live in this named preferences file, apart from the activity's own
     * preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean autoPlayPending;

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * list's playback state and current index. commit writes synchronously before returning.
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
     * Sets the mode on both the local list and the service list, which may be the same object, and
     * persists it so getPlaylistMode returns it next time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the local list and stores it under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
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
     * Empty or null messages are ignored; otherwise the shared Toast's text is replaced and shown.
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

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause lets restoreListPosition bring the list back to this row after
        // recreation or a refresh.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Cancels any info fetch and stops the blink before releasing the service reference, so
     * neither touches views after destruction.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only expandable lists react, based on the manager's stored status: EXPANDED re-expands,
     * SAVED reloads with a day's max age, and any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71335_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds with a START intent carrying player type 3 unless already bound or requested. It then
     * registers the three receivers with CATEGORY_DEFAULT and refreshes the controls for a service
     * that is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);


        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable list unless the manager is busy saving or expanding. It cancels the
     * cache sync, unbinds when a bind was made or requested, and unregisters the receivers. The
     * progress loop is removed from both views it may be posted on, and the cached views and the
     * spinner are reset.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio71335_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev396765.app385832.R.layout.audio_main);
    }

    /**
     * A toolbar theme of -1 leaves the controls background as it is; the swatch colour is always
     * passed on to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarTheme, int swatchColor) {
        if (toolbarTheme != -1) {
            toolbarColor = toolbarTheme;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(swatchColor);
    }

    /**
     * -1 means derive the accent from the toolbar theme's primary colour, keeping the current
     * value when no theme is found; any other value is used as the accent. The dark accent is the
     * theme's secondary colour for that accent. SRC_IN tints keep each icon's shape and replace
     * its colour.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, com.mivorio.dev396765.app385832.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context theme = ThemeUtils.getThemedContext(this, toolbarTheme);
                accentColor = ThemeUtils.getPrimaryColor(theme);
                themeColor = accentColor;
            }
        } else
            accentColor = themeColor;
        accentColorDark = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, com.mivorio.dev396765.app385832.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context theme = ThemeUtils.getThemedContext(this, toolbarTheme);
            accentColorDark = ThemeUtils.getSecondaryColor(theme, accentColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }

        ImageView stop = findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The text is recorded in statusText even when the view is missing, so it is saved and the
     * Stopped checks in the receiver still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Runs in the background and reconciles each playlist item's cache record with the files on
     * disk and the service's playback. It reads everything through its activity field, which must
     * be set before execute. The result says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio71335 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updatePlaylist = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // File checks only count while isStorageReadable is true; otherwise every
                // downloaded record fails the existence test.
                boolean isOnWifi = NetworkState.isStorageReadable();
                boolean isOnline = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another list is playing, so no row matches
                    // as the playing item.
                    AudioItem playItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    updatePlaylist = false;
                    for (int ii = 0; ii < count; ++ii) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(ii);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isPlaying = playlistItem.isSameAs(playItem);

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                // update status or delete cache item
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged downloaded whose file is gone loses the flag. A
                                // record in state DOWNLOADED without the flag gets the flag when
                                // the file exists, or drops back to NONE.
                                if (cacheItem.downloaded) {
                                    boolean exists = isOnWifi && activity.public_fileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updatePlaylist = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = isOnWifi && activity.public_fileExists(cacheItem.fileName);
                                        if (exists) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updatePlaylist = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Online, a QUEUED item restarts its download. Otherwise a PLAYING
                                // or STREAMING record that is not the item actually playing is set
                                // to STOPPED.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isPlayingThisPlaylist || !isPlaying) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            updatePlaylist = true;
                                        }
                                    }
                                }
                            }

                            // The playing item takes STREAMING or PLAYING from the service, or
                            // PAUSED when paused.
                            if (isPlayingThisPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updatePlaylist = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        updatePlaylist = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; no playback state is written.
                    int count = activity.playlist.size();
                    updatePlaylist = false;
                    for (int ii = 0; ii < count; ++ii) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(ii);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                // update status or delete cache item
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = isOnWifi && activity.public_fileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updatePlaylist = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = isOnWifi && activity.public_fileExists(cacheItem.fileName);
                                        if (exists) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updatePlaylist = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updatePlaylist;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when the pass was not cancelled and changed at least one
            // record.
            Boolean updatePlaylist = (Boolean)result;
            if (!isCancelled() && updatePlaylist && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


}
