/*
 * Runs a track-list screen for radio and audio items. It shows the tracks of a Playlist in a
 * RecyclerView, binds to AudioService for playback, and keeps the controls, title and elapsed time
 * in step with the service through local broadcasts. The playlist is either built from resource
 * arrays in onCreate or requested from the Radio114680_PlaylistManager service, whose load, expand
 * and save results arrive at PlaylistManagerReceiver and replace the playlist field. The activity
 * and the bound service hand Playlist objects to each other, so shuffle, repeat and current-index
 * changes made here reach playback. onStart binds and registers receivers and onStop undoes both,
 * while context-menu actions start track-info lookups, cache downloads, or SetRingtoneService
 * after permission checks.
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
import java.lang.ref.WeakReference;

/**
 * Handles the transport buttons through View.OnClickListener, and row taps and row context menus
 * through the two TrackListAdapter callbacks; refreshList passes this activity as all three
 * listener arguments when it creates the adapter.
 */
public class Radio114680
extends MivorioActivity
implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    /**
     * Together with notificationAllowed and ringtoneAllowed, gates both the context-menu entry in
     * onCreateTrackContextMenu and its handler in onContextItemSelected; the constructor sets all
     * three to false.
     */
    private boolean alarmAllowed;
    /**
     * Wraps the runnable built in the constructor that flips the elapsed-time view between visible
     * and invisible; it is started when the service reports Paused for this playlist and stopped
     * on Preparing, Playing, Stopped and in onStop.
     */
    private BlinkTimer blinkRunner;
    /**
     * Holds the visibility the next blink tick applies, then is inverted, so successive ticks
     * alternate visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Set and cleared only by cacheServiceConnection.
     */
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop so a sync pass started for this screen does not outlive it.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean notificationAllowed;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfiguration;
    private ImageButton stopButton;
    /**
     * The trackInfo fields feed dialog 2 in onPrepareDialog and are written to the saved-state
     * bundle, so an open info dialog can be refilled after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a lookup is pending, and
     * onSaveInstanceState stores it so onCreate knows a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it,
     * and the result paths clear it before showing the info dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info lookup failed; isDifferentFromLastBad compares
     * against it so onPrepareDialog shows that stream's info without starting a new lookup.
     */
    volatile String lastBadTrackInfoHtml;
    private TrackInfoTask cacheDownloadTask;
    /**
     * Taken from the binder's weak reference on connect and set to null in onDestroy, so callers
     * check it before use.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered with it in onStart and unregistered
     * in onStop, so they only see broadcasts sent through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    private TextView timeCurrentView;
    /**
     * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it once refreshItem is found, and the value is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable in
     * onCreate.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog (id 2) is meant to be visible; its OK and cancel handlers reset
     * it, and onCreate uses it to load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Together with pendingTrackIndex, keeps a sound request alive across permission prompts; -1
     * means no request, and every outcome path resets both to -1.
     */
    private int pendingRequestCode;
    String trackInfoTitle;
    private int pendingTrackIndex;
    /**
     * The playlist shown in the list; it is replaced when the playlist manager broadcasts a load
     * or expansion, or by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * The refresh menu item whose action view is expanded and collapsed as the refresh animation;
     * null when the menu is not created yet or has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Set when bindService has been called but the connection has not arrived; with serviceBound
     * it stops onStart from binding twice and tells onStop to unbind.
     */
    private boolean serviceBindPending;
    private boolean serviceBound;
    /**
     * Self-reposting one-second tick that updates elapsed time while the service plays.
     */
    private Runnable progressRunnable;
    protected RecyclerView recyclerView;
    /**
     * Asks for track 0 to start once both the service and a playlist are available; set to false
     * in onCreate and consumed by the service connection or refreshList.
     */
    private boolean autoPlayPending;
    private Toast toast;
    private boolean ringtoneAllowed;
    private TextView trackTitleView;
    protected LinearLayoutManager layoutManager;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it decides between loading through the manager and building the playlist directly.
     */
    private boolean playlistExpandable;
    private boolean shareAllowed;
    /**
     * With it true, onCreateOptionsMenu shows share as an always-visible action; with it false the
     * share item is removed.
     */
    private boolean shareActionEnabled;
    private SeekBar seekBar;
    /**
     * -1 until onCreate asks AppUtils for the theme id; used to pick the app name for share text
     * fallbacks.
     */
    int themeId;
    /**
     * accentColor tints the control icons and texts; tintColor is derived from it through the
     * toolbar theme's secondary color.
     */
    private int accentColor;
    private int tintColor;
    /**
     * Last text passed to setTrackTitle; saved across recreation, and compared with the no_track
     * string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Created with the activity on the main thread, so posted runnables update views and dialogs
     * on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and the
     * connection or refreshList resets it after use so it plays once.
     */
    private int autoPlayTrack;
    private int displayRotation;
    /**
     * Root view of the info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;

    /**
     * Sets field defaults and builds the runnables and service connections; they capture this
     * activity and read its fields when they run, not when they are built.
     */
    public Radio114680() {
        this.toast = null;
        // Both colors keep this initial value until applyToolbarColor runs at the end of onCreate.
        this.accentColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.serviceBindPending = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;

        // Updates the seek bar when one has been found, otherwise just the time text; a position
        // of -1 from the service shows "0:00".
        this.progressRunnable = new Runnable() {
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int streamPosition = audioService.getPosition();
                        if (streamPosition != -1) {
                            seekBar.setProgress(streamPosition);
                            setTimeText(TimeFormatter.format(streamPosition));
                        } else {
                            seekBar.setProgress(streamPosition);
                            setTimeText("0:00");
                        }
                        // Reposting only while playing ends the chain on pause or stop;
                        // updateNowPlaying starts a fresh chain when playback resumes.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000L);
                        }
                    } else {
                        int streamPosition = audioService.getPosition();
                        if (streamPosition != -1) {
                            setTimeText(TimeFormatter.format(streamPosition));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
        this.playbackMode = PlayerType.STREAM;
        // On connect stores the service, refreshes the now-playing display, reconciles the
        // service's playlist with this screen's and runs any pending auto-play.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName component, IBinder binder) {
                // serviceRef is a weak reference, so get can return null; the null checks that
                // follow skip the playlist work in that case.
                audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                serviceBound = true;
                updateNowPlaying();
                // Resumes the blinking time display when the service is already paused on this
                // playlist, since no state broadcast will arrive for that.
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkRunner != null) {
                    blinkRunner.start();
                }
                if (playlist != null && audioService != null) {
                    Playlist existingPlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist simply receives this one, with
                    // auto-start turned off so nothing plays until asked.
                    if (existingPlaylist == null || existingPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSameAs(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                    // An explicit auto-play track wins over the generic request for track 0; both
                    // flags are cleared so the auto-play happens only once per launch.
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
            public final void onServiceDisconnected(ComponentName component) {
                serviceBound = false;
            }
        };

        // On connect keeps the cache service and passes it the two cache file names, the second to
        // requestMergeAndDelete; on disconnect clears the flag and the download task.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName component, IBinder binder) {
                audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.requestMergeAndDelete("Radio114680_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName component) {
                cacheBound = false;
                cacheDownloadTask = null;
            }
        };
        this.cacheSyncTask = null;

        // Toggles the elapsed time text to make it blink
        this.blinkRunner = new BlinkTimer(new Runnable() {
            public final void run() {
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // -1 means "not set" in the pending request, the pending track, the auto-play track and
        // themeId.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.autoPlayTrack = -1;
        this.themeId = -1;
        this.statusText = null;

        this.displayRotation = -1;
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Remote
     * items add a space and their uri. With no title the uri is used alone, and with neither the
     * result is empty. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Trace with title "Song", no artist, album "B", year "2001": hasAlbum and hasYear give
        // "Song (B, 2001)". A title with none of the three fields stays as it is.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised block appears only when at least one of artist, album and year
                // is non-empty, so there is never an empty "()" suffix.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The length check keeps a separating space only when there is a title; inside
                // this branch the title is non-empty, so remote items always get "title uri".
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Returning "" for nothing found lets callers such as the share handlers detect the empty
        // case and substitute the app name.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Entry point for setting a track as ringtone (1), notification sound (2) or alarm (3) once
     * write-settings access is known; it stores the request, then either asks for storage
     * permission or acts at once.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Without storage permission the request is finished later by onRequestPermissionsResult,
        // which reads pendingTrackIndex stored above.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android reports that a rationale should be shown, the explanation dialog comes
            // first, and only its OK button leads to the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored pendingRequestCode, which equals requestCode, so
                                // onRequestPermissionsResult maps the same code to a sound type.
                                ActivityCompat.requestPermissions(Radio114680.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            }
                            // Cancel or any other button abandons the request, so a later result
                            // cannot act on a stale track index.
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The pending fields are left set here because onRequestPermissionsResult still needs
            // the track index.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request code 3 maps to sound type 4 because getSoundTypeName and SetRingtoneService take
        // 1, 2 and 4; passing 3 to getSoundTypeName would throw.
        switch (requestCode) {
            case 1: {
                this.setTrackAsSound(trackIndex, 1);
                break;
            }
            case 2: {
                this.setTrackAsSound(trackIndex, 2);
                break;
            }
            case 3: {
                this.setTrackAsSound(trackIndex, 4);
                break;
            }
        }
        // The request is finished here, so the pending fields are reset to "none".
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver call
     * expandPlaylist. onCreate passes 0 while track info is being shown or fetched and one day
     * otherwise.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.action.LOAD", null, this, Radio114680_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio114680_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Final step of a live-stream info lookup or of any lookup failure: clears the task fields,
     * then on the handler closes the progress dialog, fills the info fields from the stream data
     * and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Cleared before posting so a cancel of the progress dialog in the meantime finds no task
        // and does nothing.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    // StreamInfo.empty() is compared by reference; it marks "no data", and in that
                    // case only the item's title and description are shown.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title, e.g. item "Radio" and song "Tune", the title becomes
                        // "Radio", two line separators, then "Tune"; without one it is the item
                        // title alone.
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : audioItem.title;
                        // Builds five lines: online or offline from status, current and unique
                        // listeners, peak listeners, max listeners and bitrate.
                        shoutcastInfo = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Stream data has no artist, album or year, so these are cleared;
                    // onPrepareDialog then hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label depends on whether the uri differs from lastBadTrackInfoHtml;
                    // onStreamInfoError sets that field before calling here, so its path logs the
                    // second label.
                    Analytics.trackEvent("Radio", "Show Track Info", isDifferentFromLastBad(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode to this playlist and the service's playlist, which can be different
     * objects, then stores its name under PLAYLIST_MODE, the value getPlayMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = this.getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getPlayMode call right after sees the new
                // mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service through its setter and on this playlist, stores its name
     * under REPEAT_MODE, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        SharedPreferences.Editor editor;
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getAppPreferences();
        if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons, so callers switch on which; dismissing with
     * back or outside the dialog reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updateControlButtons(boolean playing) {
        // The pause button is shown only when the service plays this activity's playlist; playback
        // of another playlist shows play here.
        playing = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False whenever the cache service is not bound, so callers treat a missing service like a
     * missing file.
     */
    private boolean hasCachedFile(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isDifferentFromLastBad(String url) {
        if (url != null && !url.equals(this.lastBadTrackInfoHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Shows an explanation, and OK opens the system write-settings screen for this package with
     * request code 50; onActivityResult then retries through setSoundWithPermission using the
     * pending fields stored here.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                }
                // Reached for any button other than positive and negative, which also abandons the
                // request.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Brings the service's current track in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = this.audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepare();
                // If the service's playlist matches the one currently shown, only the playback
                // state is copied. Otherwise it must be the same playlist as the new one, or the
                // service keeps its own and this method returns.
                if (!existingPlaylist.matches(this.playlist)) {
                    if (!existingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int existingIndex = existingPlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current; otherwise the current item is searched in the new
                    // playlist, first as an item and then by uri.
                    if (existingIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(existingIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            existingIndex = newPlaylist.indexOf(currentItem);
                            if (existingIndex == -1) {
                                existingIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            existingIndex = -1;
                        }
                    }
                    // An index that is not valid for the new playlist (including -1) leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(existingIndex)) {
                        newPlaylist.setCurrentIndex(existingIndex);
                    }
                }
                // Copies the service's playback state so the list rows show playing or paused
                // correctly.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new one is handed
            // over without index matching.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast so a new message replaces the one showing instead of queueing behind it;
     * null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means derive the accent from the toolbar theme's primary color; if the theme
     * attribute is missing, accentColor keeps its previous value. The tint then comes from the
     * theme's secondary color for that accent, and the play, pause, stop, title and time views are
     * recolored.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        this.tintColor = this.accentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }
        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order storage, playlist, item, live stream and, for ringtones, a phone radio,
     * stopping with a toast at the first failure; otherwise SetRingtoneService receives the item,
     * the playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (!Radio114680.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (this.playlist.isValidIndex(trackIndex)) {
            audioItem = this.playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only ringtones (type 1) need a device with a phone radio; notification and alarm sounds
        // skip this check.
        if (!this.isCellularDevice() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", soundType);
        this.startService(intent);
    }

    /**
     * Looks the view up lazily because onCreate does not cache it and the controls layout is
     * inflated from a stub.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the track as current, hands the whole playlist to the service and starts it with a
     * PLAY intent carrying the index; nothing happens when the adapter or service is missing.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist, so the tap is ignored when the
        // adapter cannot provide that row.
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes the next updateNowPlaying fetch the title from
            // the service again, since it only sets the title while this view is null.
            this.trackTitleView = null;
            // When not yet bound, the same intent is bound; the connection callback then refreshes
            // the display, otherwise it is refreshed here.
            if (!this.serviceBound) {
                this.serviceBindPending = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }
        }
    }

    /**
     * Also records the text in statusText, which is saved across recreation and read by the stop
     * handling.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Accepts 1, 2 and 4; case 4 falls through to the alarm string after the switch, and any other
     * value, such as 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: 
        }
        return this.getString(R.string.alarm_sound);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty playlist shell built with the saved shuffle mode through the manager's
     * static setCurrentPlaylist, then asks the manager to expand it from the four resource arrays
     * and save the result; completion arrives as PLAYLIST_EXPANDED or ERROR, both of which stop
     * the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio114680_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio114680/radio_playlist_99";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getPlayMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();
        Playlist builtPlaylist = playlistBuilder.build();
        Radio114680_PlaylistManager.setCurrentPlaylist(builtPlaylist);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114680_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114680_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114680_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114680_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio114680_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, restores the
     * saved scroll position, then runs a pending auto-play if a playlist and service are present.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio114680));
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter)this.recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            boolean isSameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so playback the user already has on this playlist is left alone.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !isSameAs) {
                this.playTrack(this.autoPlayTrack);
            }
            // The requested track is dropped even when it did not play, so a later refresh will
            // not start it.
            this.autoPlayTrack = -1;
        } else {
            // Returning here keeps autoPlayPending set, so a later call with a service can still
            // act on it.
            if (!this.autoPlayPending) return;
            boolean isSameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !isSameAs) {
                this.playTrack(0);
            }
        }
        this.autoPlayPending = false;
    }

    /**
     * A fixed preferences file name, unlike getPreferences, so the keys stored here do not depend
     * on the activity class.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of preference: the saved PLAYLIST_MODE, then this playlist's mode, then the service's,
     * then SEQUENTIAL; a saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlayMode() {
        String savedMode = this.getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
        } else if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * getPreferences(Context.MODE_PRIVATE) is this activity's private file. With no saved value the list scrolls to
     * 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * The test most display code uses to decide whether service events and state concern this
     * screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 apps need no runtime approval to write system settings, so this is
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isCellularDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as a
        // device without a phone radio.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, the state in which external storage
        // can be read and written.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean startLater = false;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            startLater = true;
        }
        this.startProgressWhenReady = startLater;
    }

    /**
     * Collapses the action view when present and clears the deferred start, so a menu created
     * later does not start it again.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist; then shows its title (only when the
     * title view cache is empty), the current position, the right play or pause button, and
     * restarts the one-second progress tick while playing.
     */
    private void updateNowPlaying() {
        if (this.audioService == null) {
            return;
        }
        if (!this.isPlayingCurrentPlaylist()) return;
        if (this.audioService.hasTrack()) {
            int position;
            if (this.trackTitleView == null) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            this.setTimeText(((position = this.audioService.getPosition()) != -1) ? TimeFormatter.format(position) : "0:00");
            if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                // Removing the callback first keeps a single tick chain even when this runs
                // several times in a row.
                this.timeCurrentView.removeCallbacks(this.progressRunnable);
                this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
            }
        } else {
            this.setTimeText("0:00");
        }
        this.updateControlButtons(this.audioService.isPlaying());
    }

    /**
     * Publishes the current playlist through the manager's static field and asks it to write the
     * playlist file; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.action.SAVE", null, this, Radio114680_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio114680_playlist.json");
        Radio114680_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes do not start playback.
        if (trackIndex < 0) {
            return;
        }
        this.playTrack(trackIndex);
        Radio114680.getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114680");
    }

    /**
     * Each entry's group id names the action and its item id carries the track index;
     * onContextItemSelected switches on the group and reads the index back from the item id.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // The track-info entry is offered only when the row has an item, whose title also
                // heads the menu.
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.isCellularDevice()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio114680_activity_title);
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" key to the shared ParentChecker.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen; if the user granted
        // access, the stored request continues through the storage-permission step, otherwise it
        // is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as intents; previous and next go to the service only
     * when it plays this playlist, and otherwise move this playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Starts the playlist's current track, or track 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio114680.getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114680");
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Without the service on this playlist, previous and next only move the selection;
                // nothing starts playing.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if  (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode rather than
                // the playlist field.
                if (this.getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; a missing playlist or mode counts
                // as OFF, so the first tap then turns on single-track repeat.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 carries no track index, so it is passed to the superclass.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Only records the item and opens the progress dialog; onPrepareDialog for id 3 starts
            // the lookup for trackInfoItem.
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.trackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            }
            case 1: {
                // Write-settings access is checked first; setSoundWithPermission then handles
                // storage permission, so a track may pass through two prompts before it is set.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = this.buildNowPlayingText(audioItem);
                            // With no title or uri for the item, the share text names the app
                            // instead.
                            String shareText = nowPlaying.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId)) : nowPlaying;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                // The PendingIntent for the deferred PLAY and the one wrapping the load intent get
                // separate request codes from RequestCodes.next.
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                // This PLAY intent is not sent now; it rides along with the download so the cache
                // service can start playback of this track, together with the playlist id and a
                // load intent for the saved playlist.
                Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio114680_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                }
                Intent loadIntent = Radio114680_PlaylistManager.createLoadIntent(this, "Radio114680_playlist.json");
                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoplayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // With the cache service bound the download is requested directly; otherwise a
                // DOWNLOAD intent with the same uri and auto-play intent is sent to it.
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", autoplayIntent);
                    this.startService(downloadIntent);
                }
                Radio114680.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114680");
                break;
            }
            case 12: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                // Live streams and items that are not downloadable are skipped; the download here
                // has no auto-play.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                if (this.audioCacheService == null) {
                    Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                    this.startService(intent);
                    break;
                }
                this.audioCacheService.downloadFile(audioItem.uri);
                break;
            }
            case 13: {
                if (this.playlist == null || this.audioCacheService == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            case 14: 
            case 15: {
                this.playTrack(itemId);
                Radio114680.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114680");
                break;
            }
            case 16: {
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Resetting a track's saved progress to 0 also stops playback first when that
                    // track is the one playing; either change redraws the list.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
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
            }
            case 19: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) break;
                // Deletes the cached file for the item, directly or through a DELETE intent when
                // the cache service is not bound.
                if (this.audioCacheService == null) {
                    Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                    this.startService(intent);
                    break;
                }
                this.audioCacheService.deleteFile(audioItem.uri);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores the track-info and status state from the bundle,
     * then gets a playlist: it waits for the playlist manager if that is busy, asks it to load an
     * expandable playlist, or builds the playlist from resources and shows it at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio114680_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id given in its own layout file.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The list is created before any playlist exists; refreshList attaches the adapter later.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppUtils.getThemeId(this);
        }
        boolean gettingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // A dialog that was open or a lookup that was pending both make the later playlist
            // load use a zero max age.
            gettingTrackInfo = this.showingTrackInfo;
            this.lastBadTrackInfoHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start, so recreating the
            // activity does not replay the track.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made here.
        if (!Radio114680_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio114680_track_types, R.array.Radio114680_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // DAY_IN_MILLIS is 86,400,000 ms.
                long maxAge = !this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                this.loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built straight from the four resource
                // arrays with the saved shuffle mode and repeat off, then shown.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio114680/radio_playlist_99";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this, R.array.Radio114680_track_files, R.array.Radio114680_track_titles, R.array.Radio114680_track_descriptions, R.array.Radio114680_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getPlayMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshList();
            }
        } else {
            if (bundle == null) {
                // On a restart from saved state these flags come from the bundle; on a fresh start
                // they are computed here.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio114680_track_types, R.array.Radio114680_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio114680_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust media volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColor to take the accent from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: 3 is the indeterminate "getting track info" progress dialog and 2 is the
     * info dialog; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Canceling the progress dialog stops the lookup and clears its state; if
                        // the task has already finished, trackInfoTask is null and nothing
                        // happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: 
        }
        // Kept in a field so onPrepareDialog can fill the same views each time the dialog is
        // shown.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
            }
        }).create();
    }

    /**
     * Inflates the options menu, shows or removes share, keeps refresh only when the playlist can
     * be refreshed and starts a deferred refresh animation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // Starts the animation requested while the menu was missing, now that refreshItem
            // exists.
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup so its result does not try to show a dialog on this instance, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so refreshList can scroll back after the
                // expanded playlist arrives.
                this.saveScrollPosition();
                this.expandPlaylist();
                Radio114680.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114680");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Prefers the service's title and adds the uri for remote items. The no_track
            // placeholder is not shared. With nothing found, the share text falls back to the
            // title for themeId.
            case R.id.share: {
                String shareText = "";
                // When the service has a track, its title is used unless it is the no_track
                // placeholder; remote items then get their uri appended.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String finalShareText = shareText.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", finalShareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The two shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position on every pause so refreshList can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainingConfiguration = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, each section hidden when empty; dialog 3
     * starts the right lookup for trackInfoItem, since this runs each time showDialog is called.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string rather than a blank line.
                    CharSequence titleText = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    titleView.setText(titleText);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the view has laid out its new text,
                            // so the restored offset applies to the final content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams use the Shoutcast task unless this uri failed before, in which case
                // the dialog opens at once with only the title and description.
                if (audioItem.type.isLiveStream()) {
                    if (this.isDifferentFromLastBad(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        StreamInfoListener streamListener = new StreamInfoListener(this, audioItem);
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                TrackInfoListener trackListener = new TrackInfoListener(this, audioItem);
                // Asset items are read from the app's assets; with folder "radio" and uri "a.mp3"
                // the path is "radio/a.mp3", and with no folder the uri alone.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new AssetErrorRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Other items are looked up through their uri.
                StreamInfoTask remoteTask = new StreamInfoTask(trackListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to look up, the progress dialog is closed through a posted runnable and
            // an error event is logged.
            if (this.handler != null) {
                this.handler.post(new NoTrackRunnable(this));
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 match setSoundWithPermission and map to sound types 1, 2 and 4; an
        // empty result array or a denial does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setTrackAsSound(this.pendingTrackIndex, 1);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setTrackAsSound(this.pendingTrackIndex, 2);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setTrackAsSound(this.pendingTrackIndex, 4);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset for every code, including those passed to the superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists depend on the manager: EXPANDED status starts a new expansion
        // and SAVED reloads the file with a one-day max age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio114680_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the dialog's scroll offset is captured only while the
     * info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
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

    /**
     * Binds to AudioService once, registers the three receivers, then updates the display for the
     * case where the service is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // Both flags guard against a second bind while one is pending or established.
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // On the first start audioService is still null and this returns at once; the connection
        // callback refreshes the display later.
        this.updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops
     * background work, unbinds and unregisters, and drops cached views so onStart finds them
     * again.
     */
    @Override
    public void onStop() 
    {
        super.onStop();
        if (this.playlistExpandable && !Radio114680_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds a pending or established connection, and clears both flags so the next onStart
        // binds again.
        if (this.serviceBound || this.serviceBindPending) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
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
        // The blink and the progress updates restart when the service connects again.
        if (this.blinkRunner != null) {
            this.blinkRunner.stop();
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }
        // The title view and seek bar are looked up again after restart, and clearing the title
        // view lets updateNowPlaying refresh the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background unchanged; the text color is applied
        // either way, and -1 there makes applyToolbarColor use the theme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Posted when an asset cannot be opened; the weak reference keeps the pending runnable from
     * holding a finished activity, and nothing happens if it has been collected.
     */
    private static final class AssetErrorRunnable implements Runnable {
        private final WeakReference<Radio114680> activityRef;
        private final AudioItem audioItem;

        AssetErrorRunnable(Radio114680 activity, AudioItem audioItem) {
            this.activityRef = new WeakReference<Radio114680>(activity);
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            Radio114680 activity = this.activityRef.get();
            if (activity != null) {
                activity.removeDialog(3);
                Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posted when the info lookup has no item: closes the progress dialog and shows an error toast
     * if the activity still exists.
     */
    private static final class NoTrackRunnable implements Runnable {
        private final WeakReference<Radio114680> activityRef;

        NoTrackRunnable(Radio114680 activity) {
            this.activityRef = new WeakReference<Radio114680>(activity);
        }

        @Override
        public final void run() {
            Radio114680 activity = this.activityRef.get();
            if (activity != null) {
                activity.removeDialog(3);
                Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the service's state, position, title, track and error broadcasts, and ignores all
     * of them unless the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // A stop resets position and time, shows play, ends the blink and clears the
                    // title unless it is the no_track placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlaying();
                        updateControlButtons(true);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Pause keeps the last time visible but blinking; Preparing, Playing and
                    // Stopped stop the blink and leave the view visible.
                    case Paused: {
                        updateControlButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string; when the service is stopped and a real
                // title was shown, the title is cleared instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache records for every playlist item with the files on disk and with what the
     * service is playing; the activity field must be set before execute, and onPostExecute redraws
     * the list only when a record changed.
     */
    final class CacheSyncTask extends
    AsyncTask {
        Radio114680 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Both values are read once per pass; a downloaded record survives only when
                // isWifi is true and its file exists.
                boolean isWifi = NetworkState.isStorageReadable();
                boolean isOnline = NetworkState.isConnected();
                if(this.activity.audioService != null) {
                    boolean isPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item, so no row counts as playing.
                    AudioItem currentItem = isPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for(int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean thisItemPlaying = item.isSameAs(currentItem);
                            if(this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is gone loses the mark; a
                                // DOWNLOADED state without the mark regains it when the file
                                // exists and is reset to NONE otherwise.
                                if(cacheItem.downloaded) {
                                    if(!(isWifi && this.activity.hasCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(isWifi && this.activity.hasCachedFile(cacheItem.fileName))
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are fetched only while online, and live streams and
                                // non-downloadable items are never fetched.
                                if(isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                }
                                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !thisItemPlaying)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record is set to STREAMING, PLAYING or PAUSED
                            // from the service, and marks a change even when the state was already
                            // that value.
                            if(isPlaying && thisItemPlaying) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming())
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded marks and DOWNLOADED states are
                    // checked; continue skips the change flag when nothing was modified.
                    int size = this.activity.playlist.size();
                    for(int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.downloaded) {
                                    if(isWifi && this.activity.hasCachedFile(cacheItem.fileName))
                                        continue;
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(isWifi && this.activity.hasCachedFile(cacheItem.fileName))
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                    continue;
                                changed = true;
                            }
                        }
                    }

                }
            }
            else
            if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateList = (Boolean)result;
            if(!this.isCancelled() && updateList.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Replaces the playlist when the manager finishes loading or expanding, falls back to
     * expansion when no saved playlist could be loaded, and stops the refresh animation on
     * expansion results and expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // was on the old playlist or had none, and only then receives the new one.
                boolean currentlySelected = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Loaded playlists always start with repeat off and the saved shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist loadedPlaylist = Radio114680_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saving right after loading writes the playlist back through the manager.
                    savePlaylist();
                    if (currentlySelected) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Resumes blinking when the service turns out to be paused on the newly loaded
                    // playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
                return;
            }
            else if ("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            else if ("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentlySelected = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist loadedPlaylist = Radio114680_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Unlike the load branch, no save is requested here; expandPlaylist already
                    // asked the manager to save via SAVE_AFTER_EXPANDING.
                    refreshList();
                    if (currentlySelected) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            else if ("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            else if ("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes anything here.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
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
                return;
            }
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives a live-stream info result for one item; an empty result is handled as a failure,
     * which records the uri in lastBadTrackInfoHtml before opening the dialog without stream data.
     */
    private static final class StreamInfoListener
    implements TrackInfoTask.Listener {
        private final WeakReference<Radio114680> activityRef;
        private final AudioItem audioItem;

        StreamInfoListener(Radio114680 activity, AudioItem audioItem) {
            this.activityRef = new WeakReference<Radio114680>(activity);
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(StreamInfo streamInfo) {
            if (streamInfo == StreamInfo.empty()) {
                onStreamInfoError(this.audioItem, null);
                return;
            }
            Radio114680 activity = this.activityRef.get();
            if(activity != null)
                activity.showTrackInfo(audioItem, streamInfo);
        }

        /**
         * Recording the uri makes the next info request for this stream skip the network lookup in
         * onPrepareDialog.
         */
        public final void onStreamInfoError(AudioItem audioItem, String message) {
            Radio114680 activity = this.activityRef.get();
            if(activity != null) {
                activity.lastBadTrackInfoHtml = audioItem.uri;
                activity.showTrackInfo(audioItem, StreamInfo.empty());
            }
        }
    }

    /**
     * Receives a file or asset info result for one item: success fills title, artist, album and
     * year and opens dialog 2; an empty result falls back to showTrackInfo with no stream data.
     */
    private static final class TrackInfoListener
    implements TrackInfoTask.Listener {
        private final WeakReference<Radio114680> activityRef;
        private final AudioItem audioItem;

        TrackInfoListener(Radio114680 activity, AudioItem audioItem) {
            this.activityRef = new WeakReference<Radio114680>(activity);
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(final StreamInfo info) {
            if (info == StreamInfo.empty()) {
                onTrackInfoError(this.audioItem, null);
                return;
            }
            final Radio114680 activity = this.activityRef.get();
            if(activity != null) {
                // Cleared before posting so a cancel of the progress dialog in the meantime finds
                // no task to cancel.
                activity.trackInfoTask = null;
                activity.trackInfoItem = null;
                activity.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        activity.removeDialog(3);
                        // An empty tag title falls back to the playlist title; the Shoutcast
                        // section is emptied so onPrepareDialog hides it.
                        activity.trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                        activity.trackInfoArtist = info.artist;
                        activity.trackInfoAlbum = info.album;
                        activity.trackInfoYear = info.year;
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = audioItem.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(2);
                    }
                });
            }
        }

        /**
         * Unlike the stream listener, a failure here does not set lastBadTrackInfoHtml, so a later
         * request for the same file is looked up again.
         */
        public final void onTrackInfoError(AudioItem audioItem, String message) {
            Radio114680 activity = this.activityRef.get();
            if(activity != null) {
                activity.showTrackInfo(audioItem, StreamInfo.empty());
            }
        }
    }
}
