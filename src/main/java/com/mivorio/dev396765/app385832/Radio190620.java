/*
 * Runs a radio track list screen whose controls and list drive a bound AudioService through
 * startService intents, while the service's local broadcasts update the title, time and play/pause
 * buttons. The playlist is built straight from resource arrays or is loaded, expanded and saved
 * through Radio190620_PlaylistManager, whose broadcasts replace the shared playlist field. The
 * service connection and the playlist may arrive in either order, so both onServiceConnected and
 * refreshAdapter hand the playlist to the service and consume any pending auto-play. Context menu
 * actions set sounds after permission steps, share text, manage cached downloads, or fetch track
 * details into a dialog.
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

public class Radio190620 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean firstStart = true;
    /**
     * Static, so one checker instance is shared by every instance of this activity; only
     * isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker adHelper = new MivorioActivity.ParentChecker();
    /**
     * Toolbar colour from onToolbarSwatchReady, used as the background of the music controls bar;
     * it keeps its last value when a swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view was not found. It is saved
     * as "StatusText" and reapplied in onCreate, and the receivers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set when the audio service connects and cleared in onDestroy; every use checks it for null
     * because controls and menus can be used before binding finishes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service, or null; download and delete actions fall back to starting
     * AudioCacheService with an intent when it is null, and progress resets and cancels are
     * skipped.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it when one is set.
     */
    private CacheSyncTask trackInfoTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, read from its scroll view in onSaveInstanceState,
     * restored in onCreate and reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text that onPrepareDialog puts into dialog 2; fillTrackInfo
     * sets them and onSaveInstanceState keeps them, so a recreated activity shows the same dialog
     * contents without another fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; onPrepareDialog reads it
     * to pick a loader, and it is saved as "GettingTrackInfo" so a recreated activity knows a
     * lookup was running. It is cleared when the result is shown, the lookup fails or the dialog
     * is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running loader, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URI of the last live stream whose lookup returned the empty StreamInfo; isNewTrackInfoHtml
     * compares against it so that stream is not fetched again and its info dialog opens at once
     * without listener data.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager to expand them; it decides whether
     * onCreate loads through the manager, whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both playlist and service are present; consumed by
     * onServiceConnected or refreshAdapter, whichever runs first with both available.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in the options menu, or null before the menu exists or when the item was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before the menu item existed, so onCreateOptionsMenu
     * can expand the item once it finds it; it is also saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel clear
     * it, and onPrepareDialog fills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCache trackInfoRequest;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it in from AppUtils.getThemeId.
     */
    int themeId = -1;
    /**
     * Permission chain state: the request code (1, 2 or 3) and the track position to set as a
     * sound, kept while the user passes a confirmation dialog, the system settings screen or the
     * permission prompt. -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Single reused toast, so a new message replaces the text of the one on screen instead of
     * queuing another.
     */
    private Toast toast = null;
    private int themeColor = 0xDFFFFFFF;
    private int themeAccentColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next tick; each tick shows or hides the time and then
     * flips this flag.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * there; loader callbacks use it before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state so recreation does not replay it; -1 means none. It takes precedence over
     * autoPlayPending.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            Radio190620.this.audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            Radio190620.this.serviceBound = true;
            // Refreshes time and buttons before the playlist sync; updatePlaybackUi only acts when
            // the service already plays this playlist.
            Radio190620.this.updatePlaybackUi();
            // When the service sits paused on this playlist, stopTimeBlink starts the blinker so
            // the time flashes just as after a Paused broadcast.
            if (Radio190620.this.audioService != null && Radio190620.this.isPlayingThisPlaylist()
                    && Radio190620.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio190620.this.stopTimeBlink();
            }
            // Three outcomes: if the service has a non-empty playlist equal to this one, the
            // service's instance is adopted here and in the adapter so both share one current
            // index and state; if the service has none or an empty one, this playlist is handed
            // over; if it plays a different playlist, it is left alone.
            if (Radio190620.this.playlist != null && Radio190620.this.audioService != null) {
                Playlist audioServicePlaylist = Radio190620.this.audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (Radio190620.this.playlist.isSameAs(audioServicePlaylist)) {
                        Radio190620.this.playlist = audioServicePlaylist;
                        Radio190620.this.audioService.playerType = 3;
                        Radio190620.this.audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) Radio190620.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    Radio190620.this.audioService.setPlaylist(Radio190620.this.playlist);
                    Radio190620.this.audioService.playerType = 3;
                    Radio190620.this.audioService.setAutoStart(false);
                }
                // A specific track from the launching intent wins over the request for track 0,
                // and both requests are cleared so refreshAdapter will not play again.
                if (Radio190620.this.autoPlayTrackIndex >= 0) {
                    Radio190620.this.playTrack(Radio190620.this.autoPlayTrackIndex);
                    Radio190620.this.autoPlayTrackIndex = -1;
                    Radio190620.this.autoPlayPending = false;
                    return;
                }
                if (Radio190620.this.autoPlayPending) {
                    Radio190620.this.playTrack(0);
                    Radio190620.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Radio190620.this.serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at "audio_cache.dat" and asks it to merge and delete
     * "Radio190620_cache.dat"; on disconnect the flag and trackInfoRequest are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Radio190620.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio190620.this.cacheBound = true;
            Radio190620.this.cacheService.setCurrentFile("audio_cache.dat");
            Radio190620.this.cacheService.requestMergeAndDelete("Radio190620_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio190620.this.cacheBound = false;
            Radio190620.this.trackInfoRequest = null;
        }
    };

    // Toggles the visibility of the current time text to make it blink
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio190620.this.timeCurrentView != null) {
                Radio190620.this.timeCurrentView.setVisibility(Radio190620.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio190620.this.titleBlinkVisible = !Radio190620.this.titleBlinkVisible;
            }
        }
    });

    /**
     * Self-reposting ticker: each run copies the service position to the seek bar and time text,
     * then schedules itself one second later only while the service is playing, so the chain ends
     * by itself after pause or stop. updatePlaybackUi starts it and onStop removes pending runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio190620.this.audioService != null) {
                if (Radio190620.this.seekBar != null) {
                    int position = Radio190620.this.audioService.getPosition();
                    // getPosition gives -1 when there is no position; the time then shows "0:00"
                    // while the raw -1 still goes to the seek bar.
                    if (position != -1) {
                        Radio190620.this.seekBar.setProgress(position);
                        Radio190620.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio190620.this.seekBar.setProgress(position);
                        Radio190620.this.setTimeText("0:00");
                    }
                    if (Radio190620.this.audioService.isPlaying()) {
                        // Update UI in 1 second
                        Radio190620.this.seekBar.postDelayed(Radio190620.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                int position = Radio190620.this.audioService.getPosition();
                if (position != -1) {
                    Radio190620.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio190620.this.setTimeText("0:00");
                }
                if (Radio190620.this.audioService.isPlaying()) {
                    // Update UI in 1 second
                    Radio190620.this.timeCurrentView.postDelayed(Radio190620.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text. Title "Song", artist "A", no album and year "1999" give "Song (A,
     * 1999)"; for a stream the URL follows after a space. With no title the URL alone is used, and
     * with neither the argument is empty. A non-empty result is wrapped in the listening_to
     * string; an empty one is returned as is.
     */
    private String describeTrack(AudioItem currentItem) {
        String description = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String rawTitle = title;
                // The parenthesised part is added only when at least one of artist, album or year
                // is present, so a bare title stays unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    title = rawTitle + " (";
                    // Fields are joined in artist, album, year order with ", ", skipping missing
                    // ones; artist "A" and album "B" with no year give "Song (A, B)".
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                description = currentItem.isRemote() ? (title.length() > 0 ? title + " " : title) + currentItem.uri : title;
            } else {
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    description = currentItem.uri;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Starts or continues setting a track as a sound. The request code and position are stored
     * first so the dialog listeners and onRequestPermissionsResult can find them. When storage
     * permission is missing, a rationale dialog or the system prompt is shown and the work resumes
     * in onRequestPermissionsResult; when it is already granted the sound is set now and the
     * pending values are cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // showConfirmDialog passes this listener for both buttons,
                                        // so the default branch handles Cancel by dropping the
                                        // pending request.
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE: {
                                                // Uses the stored field rather than the parameter,
                                                // since this listener runs later; the answer arrives
                                                // in onRequestPermissionsResult.
                                                ActivityCompat.requestPermissions(Radio190620.this,
                                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio190620.this.pendingPermissionRequest);
                                                break;
                                            }
                                            default:
                                                Radio190620.this.pendingPermissionRequest = -1;
                                                Radio190620.this.pendingPermissionTrack = -1;
                                                break;
                                        }
                                    }
                                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio190620.this.pendingPermissionRequest = -1;
                                Radio190620.this.pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to sound types: 1 to 1 (ringtone), 2 to 2 (notification sound), 3
            // to 4 (alarm sound), the same mapping onRequestPermissionsResult uses.
            switch (requestCode) {
                case 1:
                {
                    setAsRingtone(trackIndex, 1);
                    break;
                }
                case 2:
                {
                    setAsRingtone(trackIndex, 2);
                    break;
                }
                case 3:
                {
                    setAsRingtone(trackIndex, 4);
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra; onCreate sends one day, or 0 when the track info dialog was open,
     * and onRestart sends one day. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.action.LOAD", null, this,
                Radio190620_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190620_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Final step of a track info lookup, called by both loader listeners. Clearing loader and
     * pending item first means a later cancel or save no longer sees a lookup in progress. The
     * dialog work is posted to the handler: it removes progress dialog 3, fills the trackInfo
     * fields, resets the scroll, marks the dialog shown and shows dialog 2, whose contents
     * onPrepareDialog sets from those fields.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoLoader = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio190620.this.removeDialog(3);
                    Radio190620.this.fillTrackInfo(item, info);
                    Radio190620.this.trackInfoScrollY = 0;
                    Radio190620.this.showingTrackInfo = true;
                    Radio190620.this.showDialog(2);
                    // The analytics label depends on isNewTrackInfoHtml for the item's URI, which
                    // TrackLoadListener may just have recorded as bad.
                    Analytics.trackEvent("Radio", "Show Track Info", Radio190620.this.isNewTrackInfoHtml(item.uri)
                            ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, which may be the same
     * object after a sync, then stores the mode name under "PLAYLIST_MODE" so getPlaylistMode and
     * later playlist builds pick it up. commit writes synchronously. Menu items pass a null
     * message and get no toast; the shuffle button passes text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist playlistToSave;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (this.audioService != null) {
            playlistToSave = this.audioService.getPlaylist();
        } else {
            playlistToSave = null;
        }
        if (playlistToSave != null) {
            playlistToSave.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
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
     * Same pattern for repeat mode: the service is updated through setRepeatMode, this playlist
     * directly, and the mode name is stored under "REPEAT_MODE"; a non-empty message is shown as a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the fields the track info dialog shows. With real stream info the title gains the
     * current song after a blank line, so item title "Radio X" and song "Track 5" give "Radio X",
     * an empty line, then "Track 5"; an empty song title leaves the item title alone. The listener
     * block has five lines: status, current and unique listeners, peak, maximum, bitrate. Artist,
     * album and year are always emptied, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Compared by reference with the shared empty instance that loaders use to report a failed
        // lookup.
        if (info != null && info != StreamInfo.empty()) {
            String line = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + line + line + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(line)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(line)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(line)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(line)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Builds an OK/Cancel dialog in which one click listener serves both buttons, told apart by
     * the which argument; dismissal by back or an outside touch goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * The pause button shows only while playing and while the service's playlist is this one;
     * otherwise play shows. Each view is looked up lazily and skipped when absent from the
     * inflated controls.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlayingUi = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPlayingUi) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPlayingUi) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved path exists on
     * disk.
     */
    private boolean cacheFileExists(String filePath) {
        return this.cacheService != null && filePath != null && filePath.length() > 0
                && new File(this.cacheService.getFilePath(filePath)).exists();
    }

    /**
     * True when the URI is non-null and differs from the last URI that gave empty stream info;
     * null counts as not new.
     */
    private boolean isNewTrackInfoHtml(String contents) {
        return contents != null && !contents.equals(this.lastBadHtml);
    }

    /**
     * Used when system settings cannot be written. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult then continues with the storage
     * permission step using the pending values kept here. Cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                        Radio190620.this.startActivityForResult(intent, 50);
                                        break;
                                    }
                                    default:
                                        Radio190620.this.pendingPermissionRequest = -1;
                                        Radio190620.this.pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio190620.this.pendingPermissionRequest = -1;
                        Radio190620.this.pendingPermissionTrack = -1;
                    }
                });
    }

    // Makes the service play this activity's playlist, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist already matches this one, its index is not examined;
                // otherwise the sync continues only when the service's playlist is the same as the
                // new one, and any other playlist on the service is left untouched.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted when it points at the item the service is
                    // playing. Otherwise that item is searched in the new playlist by item, then
                    // by URI; a reloaded list where the playing stream moved from position 2 to 4
                    // ends with index 4. A miss gives -1, and an invalid index leaves the new
                    // playlist's current index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets themeColor and themeAccentColor and tints the controls. -1 means derive the colour from
     * the toolbar theme's primary colour; if that attribute resolves to 0, themeColor keeps its
     * previous value. The accent is the toolbar theme's secondary colour with themeColor as
     * fallback argument, or themeColor itself without a toolbar theme. Play, pause and stop icons
     * get an SRC_IN filter, and the title and time texts the same colour.
     */
    private void applyThemeColor(int customColor) {
        if (customColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                customColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                this.themeColor = customColor;
            }
        } else {
            this.themeColor = customColor;
        }
        this.themeAccentColor = this.themeColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.themeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.themeColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.themeColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int customColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(customColor);
    }

    /**
     * Checks run in order, each failure ending in a long toast: external storage mounted, a
     * playlist present, a valid position, not a live stream, and for type 1 a device with
     * telephony. Only then is SetRingtoneService started with the item, the playlist folder and
     * the type. type must be 1, 2 or 4, since ringtoneTypeName throws for other values on the
     * error paths.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the time view on first use; later calls reuse it.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is written even when the view is missing, so saved state keeps the latest title.
     */
    private void setTitleText(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Marks the position as current in this playlist, then needs both an adapter item at that
     * position and a service. The playlist goes to the service and a play intent with TRACK_INDEX
     * starts it. trackTitleView is cleared because updatePlaybackUi only rewrites the title while
     * that view is null, so the new track's text appears. When not yet bound, the same intent
     * binds and onServiceConnected refreshes the UI.
     */
    private void playTrack(int itemPosition) {
        Intent intent;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(itemPosition);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemPosition) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemPosition);
            startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case 1: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case 2: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return typeName;
    }

    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it to the JSON file afterwards. A fresh playlist shell with this screen's id, the
     * stored shuffle mode, repeat OFF and the owner class is registered as the manager's current
     * playlist first. The refresh item shows progress at once; PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status collapses it.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio190620_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio190620/radio_playlist_111";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio190620_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio190620_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio190620_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio190620_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio190620_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190620_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * saved scroll position. With both playlist and service present it runs a pending auto-play,
     * but only when the service is stopped or paused on another playlist, so running playback and
     * a pause on this list are not replaced. The index request is cleared either way and the
     * track-0 request after its check; without a service both stay for onServiceConnected.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new TrackListAdapter(this,
                        this, this, this.playlist,
                        R.layout.audio_list_row_radio190620));
            }
            else {
                TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrackIndex >= 0) {
                    boolean playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(this.autoPlayTrackIndex);
                    }
                    this.autoPlayTrackIndex = -1;
                } else if (this.autoPlayPending) {
                    boolean playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named private preferences file, apart from the
     * per-activity preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Prefers the stored mode name; valueOf throws IllegalArgumentException for a stored name that
     * is not a ShuffleMode constant. Without a stored name it falls back to this playlist, then
     * the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads "listIndex" from the activity's own preferences, defaulting to 0, and scrolls the list
     * to that row.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedListIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedListIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the manager
     * reports -1, together with the playlist's playback state name and current index.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int scrollPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the blinker and forces the time visible so it does not stay hidden from the last tick;
     * the Preparing, Playing and Stopped paths call it.
     */
    private void startTimeBlink() {
        if (this.titleBlinker != null && this.timeCurrentView != null) {
            this.titleBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is bound and its playlist is the same as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant to check, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes it and the time text.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means no phone, which
     * hides the ringtone menu entry and blocks type 1.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise progressRunning stays
     * true so onCreateOptionsMenu repeats this once the menu is built.
     */
    private void showRefreshAction() {
        boolean needsStart = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            needsStart = false;
        }
        this.progressRunning = needsStart;
    }

    /**
     * Collapses the item when present and clears the deferred request, so a later menu creation
     * does not show progress.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRunning = false;
    }

    /**
     * Starts the blinker; the Paused broadcast and the paused checks after connecting or loading
     * call it.
     */
    private void stopTimeBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * Does nothing unless the service plays this playlist. The title is rewritten only while
     * trackTitleView is null, which holds after playTrack or onStop cleared it, so a title from a
     * broadcast is not overwritten on every call. The ticker is removed before being posted again
     * so only one chain runs.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    // Update UI in 1 second
                    if (this.timeCurrentView != null) {
                        this.timeCurrentView.removeCallbacks(this.progressUpdater);
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Registers this playlist as the manager's current playlist before asking it to save, since
     * the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.action.SAVE", null, this,
                Radio190620_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190620_playlist.json");
        Radio190620_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int itemPosition) {
        if (itemPosition < 0) {
            return;
        }
        playTrack(itemPosition);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio190620");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int menuSourcePosition) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(menuSourcePosition)) {
                AudioItem item = this.playlist.getItem(menuSourcePosition);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, menuSourcePosition, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneEnabled && hasTelephony()) {
                    menu.add(1, menuSourcePosition, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationSoundEnabled) {
                    menu.add(2, menuSourcePosition, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmSoundEnabled) {
                    menu.add(3, menuSourcePosition, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, menuSourcePosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio190620_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return adHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and a request
     * is pending, the storage permission step continues with the saved code and position;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                        this.requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
                    }
                } else {
                    this.pendingPermissionRequest = -1;
                    this.pendingPermissionTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed() {
        super.onBackPressed();
	}

    /**
     * Play, pause and stop go to the service as intents and do nothing before it is bound. Play
     * hands over this playlist first and starts at its current index, or 0 without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {

            int id = view.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio190620");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next are sent to it; otherwise
                // only this playlist's cursor moves and the list redraws to mark the new current
                // row.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Without a playlist the current mode
                // reads as OFF, so ONE_TRACK goes to the service only.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track position and the group id the action; -1 and unknown groups go
     * to super, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Stores the item and shows progress dialog 3; its onPrepareDialog starts the
                // loader.
                case 6: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Ringtone, notification and alarm follow one path: the write-settings screen
                // first when that access is missing, then the storage permission check, which
                // finally sets the sound.
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                // Uses describeTrack, falling back to the listening_to string with the app name
                // when the item has neither title nor URI; a missing playlist or item shows a
                // toast and no share sheet.
                case 4: {
                    Intent intent = null;
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem currentItem = this.playlist.getItem(position);
                            if (currentItem != null) {
                                String description = describeTrack(currentItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, this.themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Starts a download of a downloadable, non-live item with a play PendingIntent
                // attached: it targets AudioService with the position, player type, playlist id,
                // the manager's action prefix, the title, and a second PendingIntent that reloads
                // the playlist file. Each PendingIntent takes its own code from
                // RequestCodes.next() so it does not match an existing one with the same code. The
                // bound cache service downloads directly; otherwise a DOWNLOAD intent with
                // AUTOPLAY carries it.
                case 11: {
                    if (this.playlist != null) {
                        AudioItem artworkItem = this.playlist.getItem(position);
                        if (artworkItem != null && artworkItem.isDownloadable() && !artworkItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = artworkItem.title;
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev396765.app385832.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio190620_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                            }
                            Intent refreshIntent = Radio190620_PlaylistManager.createLoadIntent(this,
                                    "Radio190620_playlist.json");
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), refreshIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(artworkItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                            "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", artworkItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio190620");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Same download without a play intent, through the bound cache service or a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (this.cacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                this.cacheService.downloadFile(downloadItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem downloadItem = this.playlist.getItem(position);
                        if (downloadItem != null) {
                            this.cacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    break;
                }
                // Both groups play the track the same way as a row tap.
                case 14:
                case 15: {
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio190620");
                    break;
                }
                // Pause and stop act only when the service's playlist is this one and the position
                // is its current track, so a menu opened on another row leaves playback alone.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Resets the track's saved progress to 0. If it is the service's current track,
                // playback stops first; otherwise only the cache progress changes, which needs the
                // bound cache service. The list redraws only when something changed.
                case 18: {
                    boolean updated = false;
                    if (this.audioService != null && this.playlist != null) {
                        boolean playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (playingThisPlaylist) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.stopPlayback();
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service or a DELETE intent.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        final Intent deleteIntent;
                        if (audioItem != null) {
                            if (this.cacheService == null) {
                                deleteIntent = new Intent(
                                        "com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                this.cacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls into the ViewStub, wires the buttons, sets up the list and restores
     * dialog, title and refresh state from the bundle, then obtains a playlist. When the manager
     * is idle, an expandable playlist is loaded through it and any other one is built directly
     * from resources and shown at once; when the manager is busy, its later broadcast supplies the
     * playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio190620_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppUtils.getThemeId(this);
        }
        boolean wasShowingTrackInfo = false;
        // A saved pending lookup counts as the dialog showing, which makes the playlist load below
        // pass 0 instead of one day.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            // The refresh flags come back so onCreateOptionsMenu rebuilds the same refresh item
            // and progress.
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // Auto-play comes only from a fresh launch; a recreated activity has saved state and
            // skips it.
            this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Radio190620_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio190620_track_types, R.array.Radio190620_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Track info open or being fetched gives 0 instead of one day.
                long maxAgeMillis = !this.showingTrackInfo && !wasShowingTrackInfo ?
                        DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored shuffle mode and repeat OFF.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio190620/radio_playlist_111";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio190620_track_files,
                        R.array.Radio190620_track_titles,
                        R.array.Radio190620_track_descriptions,
                        R.array.Radio190620_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy the flags come from the bundle after recreation, so they
            // are recomputed only on a fresh start; a running expansion shows refresh progress.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio190620_track_types, R.array.Radio190620_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio190620_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdBar = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdBar);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 derives the colour from the toolbar theme before any swatch arrives.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: 2 shows track info, with its inflated view kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; 3 is the indeterminate progress shown during a
     * lookup. Closing dialog 2 by OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio190620.this.showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio190620.this.showingTrackInfo = false;
                    }
                })
                .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling mid-lookup cancels the loader, forgets the item and removes
                        // dialog 3 so the activity no longer manages or restores it.
                        if (Radio190620.this.trackInfoLoader != null) {
                            Radio190620.this.trackInfoLoader.cancel(true);
                            Radio190620.this.trackInfoLoader = null;
                            Radio190620.this.pendingTrackInfoItem = null;
                            Radio190620.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar with its icon when enabled, and removed otherwise. The
     * refresh item stays only while refreshNeeded is set; a progress request made before the menu
     * existed is replayed here through progressRunning.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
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
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdBar = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdBar);
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so the rebuilt list returns to the same row.
                saveScrollPosition();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio190620");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            // Builds the share text from the service when it has a track: the now-playing text
            // unless it is the no_track placeholder, then the URI for remote items. Otherwise this
            // playlist's current item is described, and when all else is empty the app name is
            // used.
            case R.id.share: {
                String description = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = describeTrack(this.playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle items leave handled false, so super.onOptionsItemSelected also sees them.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so restoreScrollPosition can return to it
        // after a reload.
        saveScrollPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills dialog 2 from the trackInfo fields each time it is shown. The title falls back
            // to track_has_no_title; the artist, album, year, trackInfoShoutcast and description
            // sections each show heading, line and text only when their field is non-empty and are
            // hidden with GONE otherwise.
            case 2: {
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    boolean hasArtist = false;
                    boolean hasAlbum = false;
                    boolean hasYear = false;
                    boolean hasShoutcast = false;
                    boolean hasDescription = false;

                    TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleText = this.trackInfoTitle;
                        if (titleText == null || titleText.length() <= 0) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(titleText);
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistTrackDividerText = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        hasArtist = true;
                    }
                    if (hasArtist) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistTrackDividerText != null) {
                            artistTrackDividerText.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(this.trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistTrackDividerText != null) {
                            artistTrackDividerText.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumTrackDividerText = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        hasAlbum = true;
                    }
                    if (hasAlbum) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumTrackDividerText != null) {
                            albumTrackDividerText.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumTrackDividerText != null) {
                            albumTrackDividerText.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View trackDividerText = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        hasYear = true;
                    }
                    if (hasYear) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackDividerText != null) {
                            trackDividerText.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (trackDividerText != null) {
                            trackDividerText.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastTrackDividerText = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        hasShoutcast = true;
                    }
                    if (hasShoutcast) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTrackDividerText != null) {
                            shoutcastTrackDividerText.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(this.trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastTrackDividerText != null) {
                            shoutcastTrackDividerText.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionTrackDividerText = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        hasDescription = true;
                    }
                    if (hasDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTrackDividerText != null) {
                            descriptionTrackDividerText.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(this.trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout by posting to the
                            // scroll view, and only when the description section is shown.
                            final ScrollView scrollView =
                                    (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Radio190620.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionTrackDividerText != null) {
                            descriptionTrackDividerText.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Picks a lookup by item kind. Live streams get ShoutcastInfoTask, assets are read
                // from the app's assets, anything else goes to StreamInfoTask by URL. The loader
                // is kept in trackInfoLoader so cancelling the dialog or destroying the activity
                // can cancel it.
                final AudioItem currentItem = this.pendingTrackInfoItem;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        // A stream whose URI last failed skips the fetch and opens the dialog
                        // straight away with empty info.
                        if (isNewTrackInfoHtml(currentItem.uri)) {
                            this.pendingTrackInfoItem = currentItem;
                            ShoutcastInfoTask task =
                                    new ShoutcastInfoTask(new TrackLoadListener(this, currentItem));
                            this.trackInfoLoader = task;
                            task.execute(new String[]{currentItem.uri});
                            return;
                        }
                        showTrackInfo(currentItem, StreamInfo.empty());
                        return;
                    }
                    this.pendingTrackInfoItem = currentItem;
                    MetadataLoadListener listener = new MetadataLoadListener(this, currentItem);
                    if (currentItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.trackInfoLoader = task;
                        try {
                            String uri = currentItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The playlist folder prefixes the asset path: folder "radio" and URI
                            // "a.mp3" open "radio/a.mp3"; an empty or missing folder uses the URI
                            // alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoLoader = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio190620.this.removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask task = new StreamInfoTask(listener);
                    this.trackInfoLoader = task;
                    task.execute(new String[]{currentItem.uri});
                    return;
                }
                // Without a pending item the progress dialog is closed through the handler and an
                // error event is logged.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio190620.this.removeDialog(3);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage permission prompt: codes 1, 2 and 3 set the pending track as type 1, 2
     * or 4 when granted, and denial does nothing. The pending values are cleared for every code,
     * including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist follows the manager's status:
     * EXPANDED runs the expansion again, SAVED reloads the file with a one-day maximum age, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio190620_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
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
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The dialog scroll offset is read from the live view
     * only while the dialog is shown; otherwise no offset is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the service once: bindPending blocks a second bind before the connection arrives
     * and lets onStop unbind a bind still in progress. Each of the three receivers is registered
     * only when onStop has cleared it, keeping one registration per start. The final
     * updatePlaybackUi covers a service that is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent audioServiceIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The cached title view and seek bar are dropped so the next start looks them up
     * again, and refresh progress is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio190620_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        // Unbinding also when only a bind is pending releases the connection even if
        // onServiceConnected never ran.
        if (this.serviceBound || this.bindPending) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Listener for live stream lookups started by onPrepareDialog; it keeps the item so the result
     * can be shown for the right track.
     */
    private class TrackLoadListener implements TrackInfoTask.Listener {

        protected Context context;
        protected AudioItem item;

        protected TrackLoadListener(Context context, AudioItem item) {
            this.context = context;
            this.item = item;
        }

        @Override
        public void onTrackInfo(StreamInfo info) {
            // A failed fetch gives the empty StreamInfo and marks this stream's page as bad.
            if (info == StreamInfo.empty()) {
                Radio190620.this.lastBadHtml = item.uri;
            }
            Radio190620.this.showTrackInfo(item, info);
        }
    }

    /**
     * Listener for asset and URL metadata lookups started by onPrepareDialog, holding the item the
     * result belongs to.
     */
    private class MetadataLoadListener implements TrackInfoTask.Listener {

        protected Context context;
        protected AudioItem item;

        protected MetadataLoadListener(Context context, AudioItem item) {
            this.context = context;
            this.item = item;
        }

        @Override
        public void onTrackInfo(StreamInfo info) {
            // A failed lookup gives the empty StreamInfo: the progress dialog is only closed.
            if (info != StreamInfo.empty()) {
                Radio190620.this.showTrackInfo(item, info);
                return;
            }
            Radio190620.this.trackInfoLoader = null;
            Radio190620.this.pendingTrackInfoItem = null;
            if (Radio190620.this.handler != null) {
                Radio190620.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio190620.this.removeDialog(3);
                    }
                });
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: loaded and expanded playlists replace this screen's
     * playlist, a failed load triggers expansion, and expansion errors collapse the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            Playlist playlist;
            boolean synced = true;

            if ("com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // synced is computed against the old playlist before it is replaced: true only
                // when the service exists and either has no playlist or plays the one this screen
                // showed.
                if (Radio190620.this.audioService == null || (Radio190620.this.audioService.getPlaylist() != null
                        && !Radio190620.this.audioService.getPlaylist().isSameAs(Radio190620.this.playlist))) {
                    synced = false;
                }
                // Loaded playlists always get repeat OFF and the stored shuffle mode.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Radio190620.this.getPlaylistMode();
                playlist = Radio190620_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio190620.this.playlist = playlist;
                    Radio190620.this.playlist.repeatMode = repeatMode;
                    Radio190620.this.playlist.shuffleMode = shuffleMode;
                    Radio190620.this.syncServicePlaylist(Radio190620.this.playlist);
                    Radio190620.this.refreshAdapter();
                    // The adopted playlist is written back to the file after the service and list
                    // are updated.
                    Radio190620.this.savePlaylist();
                    if (synced) {
                        Radio190620.this.audioService.setPlaylist(Radio190620.this.playlist);
                        Radio190620.this.audioService.playerType = 3;
                    }
                    Radio190620.this.updatePlaybackUi();
                    if (Radio190620.this.audioService != null && Radio190620.this.isPlayingThisPlaylist()
                            && Radio190620.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio190620.this.stopTimeBlink();
                    }
                }
                return;
            }
            // When no saved playlist could be loaded, the playlist is expanded from the resource
            // arrays instead.
            if ("com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio190620.this.refreshPlaylist();
                return;
            }
            // Same adoption as LOADED but without saving, since refreshPlaylist's EXPAND request
            // already carries SAVE_AFTER_EXPANDING. The refresh progress collapses even when no
            // playlist came back.
            if ("com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio190620.this.audioService == null || (Radio190620.this.audioService.getPlaylist() != null
                        && !Radio190620.this.audioService.getPlaylist().isSameAs(Radio190620.this.playlist))) {
                    synced = false;
                }
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Radio190620.this.getPlaylistMode();
                playlist = Radio190620_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio190620.this.playlist = playlist;
                    Radio190620.this.playlist.repeatMode = repeatMode;
                    Radio190620.this.playlist.shuffleMode = shuffleMode;
                    Radio190620.this.syncServicePlaylist(Radio190620.this.playlist);
                    Radio190620.this.refreshAdapter();
                    if (synced) {
                        Radio190620.this.audioService.setPlaylist(Radio190620.this.playlist);
                        Radio190620.this.audioService.playerType = 3;
                    }
                }
                Radio190620.this.hideRefreshAction();
                return;
            }
            // Only an ERROR broadcast whose status is ERROR_EXPANDING collapses the refresh
            // progress; valueOf throws for an unknown status name.
            if (!"com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Radio190620.this.hideRefreshAction();
                            break;
                        }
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
        }
    }

    /**
     * Follows the audio service's broadcasts; all of them are ignored while the service plays a
     * different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Radio190620.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button and a zeroed time before playback begins.
                    case Preparing:
                        if (Radio190620.this.audioService != null) {
                            Radio190620.this.setTitleText(Radio190620.this.audioService.getNowPlayingText());
                        }
                        Radio190620.this.updatePlayPauseButtons(true);
                        Radio190620.this.startTimeBlink();
                        if (Radio190620.this.seekBar != null) {
                            Radio190620.this.seekBar.setProgress(0);
                        }
                        Radio190620.this.setTimeText("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no_track placeholder.
                    case Stopped:
                        Radio190620.this.resetSeekBar();
                        Radio190620.this.updatePlayPauseButtons(false);
                        Radio190620.this.startTimeBlink();
                        if (Radio190620.this.statusText != null
                                && !Radio190620.this.statusText.equals(Radio190620.this.getString(R.string.no_track))) {
                            Radio190620.this.setTitleText("");
                        }
                        break;
                    // Playing goes through updatePlaybackUi, which also starts the one-second
                    // ticker.
                    case Playing:
                        Radio190620.this.updatePlaybackUi();
                        Radio190620.this.updatePlayPauseButtons(true);
                        Radio190620.this.startTimeBlink();
                        break;
                    // Paused is the only state in this switch that starts the time blinking.
                    case Paused:
                        Radio190620.this.updatePlayPauseButtons(false);
                        Radio190620.this.stopTimeBlink();
                        break;
                    default:
                        break;
                }
                // After any state change the list redraws so the row indicators follow the new
                // state.
                RecyclerView.Adapter adapter = Radio190620.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                if (Radio190620.this.seekBar != null) {
                    Radio190620.this.seekBar.setProgress(position);
                }
                Radio190620.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder. While stopped, a real title is
                // replaced by blank unless the current title is the placeholder.
                String displayText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                if (displayText != null && displayText.length() != 0) {
                    if (Radio190620.this.audioService != null
                            && Radio190620.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio190620.this.statusText != null
                            && !Radio190620.this.statusText.equals(Radio190620.this.getString(R.string.no_track))) {
                        displayText = "";
                    }
                } else {
                    displayText = Radio190620.this.getString(R.string.no_track);
                }
                Radio190620.this.setTitleText(displayText);
                return;
            }
            // A service error message replaces the title.
            if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio190620.this.setTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of each playlist track in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, services and list the task reads; it must be set before the
         * task runs.
         */
        Radio190620 activity;

        /**
         * Walks every playlist item on a background thread, stopping early if cancelled, and
         * returns whether any cache entry changed. online comes from storage readability and
         * streamable from connectivity. With a bound audio service it reconciles download flags,
         * starts queued downloads and updates play states; without one it only reconciles download
         * flags.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist playlist = this.activity.playlist;

            boolean updated = false;

            if (playlist != null && this.activity.cacheService != null) {

                boolean online = NetworkState.isStorageReadable();
                boolean streamable = NetworkState.isConnected();

                if (this.activity.audioService != null) {

                    boolean playing = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // Play states are written only when the service plays this playlist, with its
                    // current item taken as the current row.
                    AudioItem currentItem = playing ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = this.activity.playlist.size();

                    updated = false;

                    for (int index = 0; index < count && !isCancelled(); index++) {

                        AudioItem item = this.activity.playlist.getItem(index);

                        if (item != null) {

                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (this.activity.cacheService.isDownloaded(uri)) {

                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);

                                // The downloaded flag is kept only if storage is readable and the
                                // file exists. A DOWNLOADED state without the flag is settled by
                                // the same test: the flag is set, or the state drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(online && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (online && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloadable, non-live items start downloading once
                                // connected; a PLAYING or STREAMING entry that is not the
                                // service's current item becomes STOPPED.
                                if (streamable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item's state comes from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other service state
                            // leaves the entry as it is.
                            if (playing && isCurrent) {

                                CacheItem.CacheState state;

                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(uri, state);
                                updated = true;
                            }
                        }
                    }

                } else {
                    int count = this.activity.playlist.size();

                    updated = false;

                    for (int index = 0; index < count && !isCancelled(); index++) {

                        AudioItem item = this.activity.playlist.getItem(index);

                        if (item != null) {

                            String uri = item.uri;

                            if (this.activity.cacheService.isDownloaded(uri)) {

                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);

                                // Same download reconciliation without play states; continue skips
                                // unchanged entries so updated marks only real changes.
                                if (cacheItem.downloaded) {
                                    if (online && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (online && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and some entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && this.activity.recyclerView != null) {

                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
