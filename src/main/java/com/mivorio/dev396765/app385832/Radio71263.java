/*
 * Presents a fixed list of radio tracks and drives playback of it through a bound audio service.
 * The list is either built straight from resource arrays or loaded, expanded and saved by a
 * separate playlist manager service. That service hands its result back through a static shared
 * playlist plus a local broadcast, after which the activity reconciles it with the audio service's
 * playlist and redraws the RecyclerView. Playback commands go out as started-service intents, and
 * state comes back through broadcasts and a one-second position poll. The service binding and all
 * three receivers are set up in onStart and torn down in onStop, so that pairing has to stay
 * balanced.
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
 * Handles its own button clicks and the adapter's track-click and context-menu callbacks. Every
 * track action that reaches the service goes through playTrack or an explicit service intent built
 * from the bound service's action strings.
 */
public class Radio71263 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Doubles as the analytics category and the activity type for analytics; lowercased with a
     * suffix it gives "radio_event".
     */
    private static final String TOKEN = "Radio";

    private static boolean isFirstRun = true;
    /**
     * Static, so all instances share one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

    /**
     * An intent extra holding a track index to start automatically. onCreate reads it only when
     * there is no saved state, so a rotation does not restart the track.
     */
    private static final String AUTOPLAY_EXTRA = "AutoPlayTrack";
    /**
     * Given to the cache service as its current file as soon as that service connects, before the
     * merge request that follows.
     */
    private static final String CURRENT_FILE = "audio_cache.dat";
    /**
     * Used as the builder name both for the playlist built from resources and for the one sent for
     * expansion, so the two carry the same name.
     */
    private static final String PLAYLIST_KEY = "Radio71263/radio_playlist_11";

    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as the selector that
     * setToneWithPermission and onRequestPermissionsResult map to a RingtoneManager tone type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3 so that
     * onActivityResult can recognise the return from that screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Preference key for the first fully visible row; written by saveScrollPosition and read back
     * by restoreScrollPosition.
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * The single file name used for load, expand-and-save and save requests, so all three act on
     * the same stored playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio71263_playlist.json";
    /**
     * Passed to the cache service's merge-and-delete request right after it connects.
     */
    private static final String CACHE_FILE_NAME = "Radio71263_cache.dat";

    /**
     * Bundle key under which a pending track-info item survives recreation; its presence also
     * makes onCreate set ignoreTerminated.
     */
    private static final String GET_INFO_AUDIOITEM = "GettingTrackInfo";

    /**
     * Reassigned from preferences in onStart. The intents and fields this class sends to the
     * service use the literal player type 3 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; most handlers
     * check it for null because commands can arrive before binding completes.
     */
    private AudioService audioService;
    private boolean serviceConnected = false;
    /**
     * Set just before bindService so that onStart does not bind twice while a connection is
     * pending, and so that onStop still unbinds when the callback never arrived.
     */
    private boolean serviceBinding = false;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The activity's current list. It may be swapped for the service's own instance when the two
     * have the same content, or for a freshly loaded or expanded one, so other code should not
     * keep old references to it.
     */
    private Playlist playlist;
    /**
     * These flags gate the tone entries in the track context menu and the matching handlers. With
     * these initial values only the share entry among them is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Mirrors the last text given to setTrackTitle, even if no view existed yet. It is saved in
     * the bundle and compared with the no_track string by the receiver.
     */
    private String statusText;

    /**
     * Together with permissionTrackIndex this holds a tone request across the permission dialog
     * and the settings screen. The value -1 means nothing is pending, and every result path resets
     * both fields.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private int toolbarColor;

    private boolean titleBlinkState = false;
    /**
     * The no-argument constructor binds to the looper of the thread that creates the activity.
     * Task listeners post dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second for the playback position and shows it on the seek bar, if
     * there is one, and on the time text. The runnable reposts itself only while the service
     * reports playing, so a pause or stop ends the chain. The next updateNowPlayingUi or a resumed
     * state restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, so the text falls back to "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Repeat the operation only if playback is in progress.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Posting through the same view that onStop later calls removeCallbacks on is what
                // lets onStop cancel the pending tick.
                if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
    };
    private int lastRotation = -1;
    /**
     * One Toast is reused, so a new message replaces the text of the toast already showing instead
     * of queuing another one.
     */
    private Toast toast = null;

    // Non-standard color settings.
    private int primaryColor = -536870913;
    /**
     * Both colors are replaced by applyToolbarColor once a toolbar theme attribute resolves or a
     * swatch color arrives.
     */
    private int secondaryColor = -536870913;

    /**
     * On connect, the service playlist is reconciled with the activity's. If the service has none
     * or an empty one, the activity's list is handed over. If it has the same content, the
     * activity adopts the service's instance so that index and state are shared. Any other
     * playlist the service holds is left alone. A pending autoplay then runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceConnected = true;
            // Called before the null check, since updateNowPlayingUi tests the service itself.
            updateNowPlayingUi();
            if (audioService != null) {
                // Reconnecting while our playlist is paused resumes the blinking time text that
                // marks a paused state.
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist != null) {
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        // From here on the activity, the adapter and the service all point at one
                        // Playlist object, so an index change made through any of them is seen by
                        // all.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                    // An explicit index from the launching intent wins over the generic pending
                    // flag, which plays track 0. Both are cleared, so each autoplay happens once.
                    // If no playlist exists yet, refreshPlaylistView handles them when it arrives.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceConnected = false;
        }
    };
    /**
     * Track index to start once both playlist and service exist; -1 means none.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Whether the resource arrays describe a playlist that the manager must expand. When true,
     * onCreate loads, onRestart reloads or re-expands and onStop saves.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set. While it is null,
     * startRefreshAnimation only records the request in startProgressWhenReady, and the menu
     * replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private AudioCacheService audioCacheService;
    /**
     * On connect the current file is set before the merge-and-delete request, so the merge sees
     * the right file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile(CURRENT_FILE);
            audioCacheService.requestMergeAndDelete(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping cacheLoader means a later caller cannot use a loader tied to the lost
            // service.
            cacheLoader = null;
        }
    };
    private TrackInfoTask cacheLoader;
    private CacheSyncTask cacheTask;
    private boolean cacheServiceBound;
    /**
     * Each tick flips the time text between visible and invisible. It is started when playback
     * pauses and stopped on play, prepare and stop, and each stop is followed by forcing the text
     * visible so it is never left hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    /**
     * Inflated in onCreateDialog(2) and filled in onPrepareDialog(2); onSaveInstanceState reads
     * its scroll view.
     */
    View trackInfoView;
    int trackInfoScrollY;
    /**
     * The track-info text fields below are saved and restored through the bundle, so dialog 2 can
     * be rebuilt with the same content after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The URI whose last live lookup came back empty. Marked volatile so a write from the task
     * listener is seen by the next read wherever it runs.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be on screen. Its buttons and cancel clear it, and onCreate
     * uses it to shorten the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * Resolved in onCreate when still -1; used to look up the app name for share text.
     */
    int themeId = -1;

    /**
     * True for any non-null URI other than the last one whose live lookup failed. For example,
     * after "u1" fails, "u1" gives false and "u2" gives true, and a null URI always gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the share/now-playing line from an item's tags. With title "Song", artist "A", album
     * "" and year "1999" the result is "Song (A, 1999)". A remote item also gets its URI appended
     * after a space. With no title the URI alone is used. If nothing is found, the empty string is
     * returned so callers can substitute the app name.
     */
    private String getNowPlayingText(AudioItem playing) {
        String trackName = "";
        if (playing != null) {
            String title = playing.title;
            if (title != null && title.length() > 0) {
                String artist = playing.artist;
                String album = playing.album;
                String year = playing.year;
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                if (showArtist || showAlbum || showYear) {
                    String details = "";
                    if (showArtist) {
                        details = artist;
                        if (showAlbum) details += (", " + album);
                        if (showYear) details += (", " + year);
                    } else {
                        // Without an artist, album and year are joined by a comma, or the year
                        // stands alone; for example, album "" and year "1999" give "1999".
                        if (showAlbum) details = album;
                        if (showYear) details += (details.length() > 0) ? (", " + year) : year;
                    }
                    title += " (" + details + ")";
                }
                trackName = title;
                if (playing.isRemote()) {
                    if (trackName.length() > 0) trackName += " ";
                    trackName += playing.uri;
                }
            } else {
                final String url = playing.uri;
                if (url != null && url.length() > 0) trackName = playing.uri;
            }
        }
        // The non-empty name is wrapped in the listening_to format string.
        return (trackName.length() > 0) ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Records the pending tone request, then either asks for storage permission or applies the
     * tone at once. When a rationale is due, a dialog is shown first and only its positive button
     * issues the request. Either request path finishes in onRequestPermissionsResult. With
     * permission already granted, the tone is applied immediately and the pending fields are
     * cleared.
     */
    private void setToneWithPermission(final int permissonCode, final int trackIndex) {
        permissionRequestCode = permissonCode;
        permissionTrackIndex = trackIndex;
        int selfPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (selfPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons, so the button id decides between
                        // requesting and abandoning the pending tone.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field rather than the parameter, because the
                                // dialog callback runs after this method has returned.
                                ActivityCompat.requestPermissions(Radio71263.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissonCode);
            }
        } else {
            // Maps the request code to a tone type; a code outside 1 to 3 applies nothing but
            // still clears the pending state.
            switch (permissonCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setToneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setToneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setToneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as the age
     * limit in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71263.PlaylistManager.action.LOAD", null, this, Radio71263_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the info-task listeners when a lookup succeeds, or directly for a live stream
     * whose URI last failed. The task and item are cleared at once so the progress dialog's cancel
     * handler finds nothing left to cancel. The UI work is posted because the callback may not be
     * on the main thread. It removes progress dialog 3, fills the fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem info, final StreamInfo audioInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by identity, so only that exact object counts
                    // as having no stream data.
                    if (audioInfo != null && audioInfo != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        // With item title "Station" and a song title "Tune", the dialog title
                        // becomes "Station", a blank line, then "Tune"; without a song title it is
                        // the item title alone.
                        trackTitle = (audioInfo.getSongTitle().length() > 0) ? info.title + sep + sep + audioInfo.getSongTitle() : info.title;
                        // A nonzero status selects the online text. The line also carries current
                        // and unique listeners, peak and maximum listeners, and bitrate, one per
                        // line.
                        shoutcast = getString(audioInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, audioInfo.currentListeners, audioInfo.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, audioInfo.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, audioInfo.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, audioInfo.bitrate);
                    } else {
                        trackTitle = info.title;
                    }
                    trackShoutcast = shoutcast;
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // their sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = info.description;
                    // New content starts at the top, not at a scroll position saved for an earlier
                    // item.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label is chosen when the posted runnable runs, so it reflects
                    // lastBadHtml at that moment rather than when the lookup returned.
                    final String eventName = isNewHtml(info.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent(TOKEN, "Show Track Info", eventName);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's, which may be
     * separate objects. The mode's name is persisted so getPlaylistMode can read it back, and a
     * toast is shown only when a message is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so an immediate getPlaylistMode already sees the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist and persists its name.
     * PlaylistManagerReceiver still gives every newly loaded or expanded playlist RepeatMode.OFF,
     * while shuffle mode is restored from preferences through getPlaylistMode.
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
     * Both buttons get the same listener, which tells them apart by button id. Dismissing the
     * dialog by other means goes to the separate cancel listener.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when the service is playing and holds this activity's playlist; in every
     * other case play is shown. So exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the pending tone request and asks the user to open the system write-settings screen
     * for this package. Returning from that screen lands in onActivityResult with
     * REQUEST_WRITE_SETTINGS, which resumes the storage-permission step.
     */
    private void requestWriteSettingsPermission(int id, int trackIndex) {
        permissionRequestCode = id;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI makes the settings screen open on this app's own toggle.
                        final String packageName = "package:com.mivorio.dev396765.app385832";
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(packageName));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * After the settings screen, a granted write permission continues into setToneWithPermission
     * with the stored code and index; a refusal drops the pending request. Other request codes
     * pass straight to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both values must still be set, because the dialog's negative button or
                    // cancel may already have cleared them.
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        setToneWithPermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first grant result is checked, since each request asks for the single storage
     * permission. The pending fields are reset after every code, including the ones handed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setToneFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setToneFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setToneFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Empty or null text is ignored, so callers can pass an optional message without checking it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Finds the view lazily and caches it. The blinker, the progress poll and onStop all rely on
     * this cached field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * A color of -1 means "use the toolbar theme's primary color". The secondary color is derived
     * from the primary through the same theme. Only the primary tints the play, pause and stop
     * icons and colors the title and time text. If the theme attribute does not resolve, the
     * previous primaryColor stays in use.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, attr);
                color = ThemeUtils.getPrimaryColor(toolbarTheme);
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, attr);
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarTheme, primaryColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(primaryColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(primaryColor);
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist and that the
     * index gives an item. Live streams cannot become tones. A ringtone also needs telephony,
     * while notification and alarm sounds do not. The work itself is handed to SetRingtoneService
     * with the item, the playlist folder and the tone type.
     */
    private void setToneFromItem(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the text in statusText before touching the view, so a title set before the layout
     * exists still gets saved and restored.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then looks the item up through the adapter at that same position.
     * Nothing is sent unless both an item and a bound service exist. The service gets the playlist
     * and a play intent for the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached view makes updateNowPlayingUi fetch the title from the service
            // again, since it only sets the title when the field is null.
            trackTitleView = null;
            // If the service is not connected yet, binding with the play intent makes
            // onServiceConnected refresh the UI; otherwise it is refreshed at once.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Only the three RingtoneManager tone types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private static String getAnalyticsEventName() {
        return TOKEN.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save the
     * result to the playlist file. The template playlist carrying name, source, shuffle mode,
     * repeat OFF and id is placed in the manager's static slot before the service is started, so
     * it is there when the request runs. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71263.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio71263_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio71263_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71263_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71263_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71263_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71263_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll row. Autoplay then runs only if the service is stopped, or paused on a
     * different playlist, so playback already under way on this list is not restarted. A requested
     * index is cleared whether or not it played.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71263));
        } else {
            final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final Playlist playerPlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSameAs(playerPlaylist);
                // Example: with the service paused on this same playlist, an autoplay index of 2
                // is dropped without playing and paused playback keeps its place.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending generic autoplay the method ends here and leaves the flag
                // untouched.
                if (!autoPlayPending) return;
                final Playlist playerPlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSameAs(playerPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preference file that holds the shuffle and repeat modes. It is separate from the
     * activity-private file that holds the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode name wins. Without one, the mode comes from the local playlist, then from
     * the service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * With nothing stored the list scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, turning -1 (no row fully visible) into 0, along with the
     * playlist's playback state and current index when a playlist exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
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
     * Compares content through isSameAs, not identity, so a reloaded copy of the same list still
     * counts as the one the service is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime grant for system settings, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony manager counts as telephony being present; only an explicit
     * PHONE_TYPE_NONE reports no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expanding the refresh action view shows the progress. If the menu is not built yet, the
     * request is remembered and onCreateOptionsMenu replays it.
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
     * Also clears any deferred start, so a later menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Only acts when the service holds this activity's playlist. The title is set only when the
     * cached title view is null, which happens after playTrack and onStop. The position shows as
     * "0:00" when unknown or when there is no track.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing any queued tick before posting keeps a single poll chain; two
                    // chains would update the time twice a second.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Hands the given playlist to the audio service, carrying over the current track and playback state.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The service's playlist is consulted only when it exists; otherwise the new
                // playlist is handed over as it is.
                Playlist.prepare();
                // If the service still holds the activity's previous playlist, only the state is
                // copied. If it holds something unrelated to the new one too, the method returns
                // without replacing it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item actually
                    // playing. Otherwise the playing item is located in the new list, first by
                    // equality and then by URI. For example, if the service sits at index 4 but
                    // plays an item now at index 2 of the new list, 2 is used.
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
                    // An index of -1, or any index outside the new list, leaves the new playlist's
                    // cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Places the current playlist in the manager's static slot before starting the save, so the
     * service saves this object. Completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71263.PlaylistManager.action.SAVE", null, this, Radio71263_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio71263_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onTrackClick(int index) {
        // A negative index from the adapter is ignored.
        if (index < 0) return;
        playTrack(index);
        String event = getAnalyticsEventName();
        String activity = getActivityTitleForAnalytics();
        Analytics.trackEvent(TOKEN, "Play", "Radio71263");
    }

    /**
     * The group id of each entry encodes the action and the item id encodes the track position,
     * which onContextItemSelected decodes. Nothing is added for an invalid position. An item
     * without a title still gets the action entries, but no info entry.
     */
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
            // The ringtone entry additionally needs telephony, the same rule setToneFromItem
            // enforces.
            if (ringtoneAllowed && hasPhoneService()) {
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
        return getString(R.string.Radio71263_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return TOKEN;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play hands the playlist to the service and starts
     * at the playlist's current index, or 0 without a playlist. Previous and next go to the
     * service only when it plays this playlist; otherwise they just move the local cursor and
     * redraw the list. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    String event = getAnalyticsEventName();
                    String activity = getActivityTitleForAnalytics();
                    Analytics.trackEvent(TOKEN, "Play", "Radio71263");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first press turns on
                // single-track repeat.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    /**
     * Decodes the track position from the item id and the action from the group id. Every
     * recognised group returns true even when its preconditions fail, so the event is consumed
     * silently. An item id of -1, or an unknown group, falls through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            final int groupId = item.getGroupId();
            // Group 6 only records the item and shows progress dialog 3; onPrepareDialog(3) then
            // starts the lookup.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            if (groupId == 4) {
                Intent sendIntent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            String trackName = getNowPlayingText(shareItem);
                            // With no usable track text, the share falls back to "listening to"
                            // plus the app name.
                            if (trackName.length() == 0)
                                trackName = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            }
            // For tone groups the write-settings permission is obtained first; only then does
            // setToneWithPermission handle the storage permission and the tone itself.
            switch (groupId) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setToneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setToneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setToneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                        }
                    }
                    return true;
                // Pause and stop are sent only when the service plays this playlist and the chosen
                // row is its current item, so acting on another row does nothing.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                case 14:
                case 15: {
                    playTrack(itemId);
                    String event = getAnalyticsEventName();
                    String activity = getActivityTitleForAnalytics();
                    Analytics.trackEvent(TOKEN, "Play", "Radio71263");
                    return true;
                }
                // Resets the saved progress of the chosen item to 0. If it is the item playing
                // from this playlist, playback is stopped first; otherwise only the cached
                // progress is reset. The list redraws only when something was done.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean matchesService = false;
                        boolean servicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (servicePlaylist && playlist.isCurrentIndex(itemId)) {
                            matchesService = true;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                        } else if (audioCacheService != null) {
                            matchesService = true;
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        if (matchesService) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                // Starts a download with autoplay off, either through an intent that starts the
                // cache service or directly on the bound instance. Live streams and
                // non-downloadable items are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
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
                    return true;
                // Cancel needs the bound cache service; without it the request is dropped.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
                    return true;
                // Downloads the item and plays it afterwards. A play PendingIntent carries the
                // track index, player type 3, playlist id, manager action prefix, optional title
                // and a second PendingIntent that reloads the playlist file, so the service can
                // play even if this activity is gone. Each PendingIntent gets its own request code
                // from RequestCodes.next.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            final int requestCode = RequestCodes.next();
                            final Playlist playerPlaylist = playlist;
                            final String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            if (playerPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playerPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71263_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Radio71263_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // If no PendingIntent was produced, nothing is downloaded and an error
                            // toast is shown.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                String event = getAnalyticsEventName();
                                String activity = getActivityTitleForAnalytics();
                                Analytics.trackEvent(TOKEN, "Play", "Radio71263");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the UI, restores dialog and refresh state from the bundle, and picks the playlist
     * source. If the manager is idle and the list is expandable, the saved file is loaded. If it
     * is not expandable, the list is built from resources and shown at once. If the manager is
     * busy, no new request is made and its broadcast, registered in onStart, will deliver the
     * result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71263_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of being
            // given a new one.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Set when a track-info request was pending at save time; it then forces a load age of 0
        // along with showingTrackInfo.
        boolean ignoreTerminated = false;
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable(GET_INFO_AUDIOITEM);
            ignoreTerminated = trackInfoItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh start honours the autoplay extra; recreation forces -1.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra(AUTOPLAY_EXTRA, -1) : -1;
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        boolean loadingOrExpanding = Radio71263_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71263_track_types, R.array.Radio71263_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved playlist up to one day old. While the track-info
                // dialog is shown or pending, the age limit passed is 0.
                long maxAge = (!showingTrackInfo && !ignoreTerminated) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_KEY;
                // The files, titles, descriptions and types arrays are read as parallel lists to
                // build the items.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio71263_track_files, R.array.Radio71263_track_titles, R.array.Radio71263_track_descriptions, R.array.Radio71263_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are worked out from resources; after recreation the
            // values restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio71263_track_types, R.array.Radio71263_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio71263_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }
        applyToolbarColor(-1);
    }

    /**
     * Id 2 builds the track-info dialog around a freshly inflated view kept in trackInfoView, and
     * its OK button and cancel both clear showingTrackInfo. Id 3 builds an indeterminate progress
     * dialog whose cancel aborts the running lookup. Content for both is supplied later, in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case 2:
                // Create the dialog.
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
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
            case 3:
                d = new ProgressDialog(this);
                final ProgressDialog pdialog = (ProgressDialog) d;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts when a task is running. It then drops the task and
                        // item and removes the dialog so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * The share action is either forced onto the bar with its icon or removed. The refresh action
     * exists only when needRefreshAction is set, and then any deferred animation request is
     * replayed. The last call passes the inflater on to the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDestroy() {
        // Cancelling the lookup stops a late result from trying to show dialogs for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items set the mode without a toast and report unhandled, so the base class also sees
     * them; repeat items do the same only when no playlist exists. The result is handled or
     * whatever super returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        final int id = item.getItemId();
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else handled = false;
                break;
            case R.id.share:
                // The share body comes from the service's now-playing text when it has a track,
                // ignoring the no_track placeholder and appending the URI for remote items.
                // Otherwise it comes from the playlist's current item, and as a last resort from
                // the app name.
                String body = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        body = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (body.length() > 0) {
                                body += " ";
                            }
                            body += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        body = getNowPlayingText(currentItem);
                    }
                }
                if (body.length() == 0)
                    body = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll row is saved first so the rebuilt list can return to it after
                // expansion.
                saveScrollPosition();
                expandPlaylist();
                String event = getAnalyticsEventName();
                String activity = getActivityTitleForAnalytics();
                Analytics.trackEvent(TOKEN, "Refresh", "Radio71263");
                Analytics.trackEvent(TOKEN, "Refresh", null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here means the row is stored before any later stop or destruction.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 fills the title and shows or hides each section of artist, album, year, listener
     * statistics and description. Each section's heading, divider and text are hidden together
     * when its value is empty. Dialog 3 starts the info lookup that suits the item, and every
     * failure path removes the dialog and shows an error toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // TrackInfo title.
                if (trackInfoView != null) {
                    if (showingTrackInfo) {
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            // An empty title is replaced by the track_has_no_title string, so the
                            // title row is never hidden.
                            String title = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
                            tv.setText(title);
                        }
                        // TrackInfo artist.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }
                        // TrackInfo album.
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }
                        // TrackInfo year.
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }
                        // TrackInfo shoutcast.
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }
                        // TrackInfo description.
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackDescription);
                                tv.setVisibility(View.VISIBLE);
                                // Restore the saved scroll position.
                                final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollview != null) {
                                    // Posted so the scroll happens after the new text has been
                                    // laid out; an immediate scrollTo could be limited by the old
                                    // content height.
                                    scrollview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollview.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem info = trackInfoItem;
                if (info != null) {
                    // A live stream queries the network only if its URI is not the last one that
                    // failed. Otherwise the dialog shows at once with the title alone, so repeated
                    // requests for a dead stream skip the network.
                    if (info.type.isLiveStream()) {
                        if (isNewHtml(info.uri)) {
                            trackInfoItem = info;
                            final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo streamInfo) {
                                    if (streamInfo != StreamInfo.empty()) {
                                        lastBadHtml = null;
                                        showTrackInfo(info, streamInfo);
                                    } else {
                                        // An empty result from the live lookup records this URL as
                                        // failed, so the next request skips the network.
                                        lastBadHtml = info.uri;
                                        trackInfoTask = null;
                                        trackInfoItem = null;
                                        // Handler may have become null after a cancel.
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    Toast.makeText(Radio71263.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            };
                            final ShoutcastInfoTask liveTask = new ShoutcastInfoTask(listener);
                            trackInfoTask = liveTask;
                            liveTask.execute(info.uri);
                        } else {
                            showTrackInfo(info, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = info;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                // Results arriving after cancel are dropped, because cancel nulls
                                // trackInfoTask.
                                if (trackInfoTask != null) {
                                    if (streamInfo != StreamInfo.empty()) {
                                        lastBadHtml = null;
                                        showTrackInfo(info, streamInfo);
                                    } else {
                                        trackInfoTask = null;
                                        trackInfoItem = null;
                                        // Handler may have become null after a cancel.
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    Toast.makeText(Radio71263.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        };
                        // Asset items are read through a file descriptor from the APK's assets;
                        // other items go to the stream info task by URI.
                        if (info.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = info.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder prefixes the asset name; for example, folder
                                // "audio" and URI "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) fileName = folder + "/" + fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // Handler may have become null after a cancel.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio71263.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            final StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(info.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio71263.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent(TOKEN, "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Coming back from the background, an expandable list is refreshed according to the manager's
     * last status: EXPANDED triggers a new expansion and SAVED a reload with the one-day age
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71263_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Marks the instance as being retained across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view only while the dialog is showing.
     * Otherwise the earlier trackInfoScrollY is not written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) outState.putParcelable(GET_INFO_AUDIOITEM, trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service unless a binding is already connected or pending, and registers
     * the audio, ringtone and playlist-manager receivers once each. The UI is refreshed at the
     * end, in case the service was still bound from before.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71263.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71263.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71263.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // so two writes to the same file do not overlap.
        if (playlistExpandable && !Radio71263_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The connection is unbound even if it is still pending, which is why serviceBinding is
        // tracked alongside serviceConnected.
        if (serviceConnected || serviceBinding) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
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
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        // The time text is forced visible, because the blinker may have stopped on its hidden
        // phase.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping the cached title and seek bar makes the next updateNowPlayingUi and the state
        // receiver look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A toolbar color of -1 leaves the controls background unchanged; the swatch color is always
     * passed to applyToolbarColor, where -1 means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(swatchColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies playback broadcasts to the UI, but only while the service plays this activity's
     * playlist. A state change updates buttons, blinker, position and title for each state and
     * then redraws the whole list so row indicators follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                final String newState = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop a real track title is cleared, while the no_track placeholder is
                        // left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing shows the pause button straight away, so it can be pressed before
                    // playback actually begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                } else {
                    int value = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. When the service is stopped and a
                // real title is still showing, the new text is blanked instead, so a stopped
                // player keeps no track name.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the result and error broadcasts of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Takes playlists produced by the manager service from its static slot. PLAYLIST_LOADED adopts
     * the list, syncs it with the service, redraws it, saves it and refreshes the UI.
     * PLAYLIST_NOT_LOADED falls back to expanding from resources. PLAYLIST_EXPANDED does the same
     * as a load without saving and stops the refresh animation. An ERROR whose status is
     * ERROR_EXPANDING stops it as well.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because it compares the service's
                // list against the old one. The service is updated only if it had no list or held
                // the same content.
                boolean updatePlayerPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio71263_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Each loaded list starts with repeat OFF and the shuffle mode from
                    // preferences, so the mode stored in the file is ignored.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Saving straight after a load keeps the file in step with the modes and
                    // current index just applied.
                    savePlaylist();
                    if (updatePlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayerPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio71263_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updatePlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app385832.Radio71263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignored for now.
            } else if ("com.mivorio.dev396765.app385832.Radio71263.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String interfix = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (interfix != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException; only
                    // ERROR_EXPANDING gets special handling.
                    PlaylistStatus status = PlaylistStatus.valueOf(interfix);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Reconciles each playlist item's cache record with the files on disk and with the audio
     * service's playback, off the main thread. It returns whether any record changed, and
     * onPostExecute then redraws the list. The radio field must be set before execute, since
     * doInBackground reads every field through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio71263 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Storage readability gates every file-existence check below, so unreadable
                // storage makes every downloaded file count as missing.
                boolean cacheNetworkCheck = NetworkState.isStorageReadable();
                boolean autoDownloadNetworkCheck = NetworkState.isConnected();
                if (radio.audioService != null) {
                    boolean servicePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another list, the empty item is compared against
                    // instead, so no item here counts as current.
                    AudioItem currentItem = servicePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean itemIsCurrent = item.isSameAs(currentItem);
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                final CacheItem queueItem = radio.audioCacheService.getCacheItem(uri);
                                final CacheItem.CacheState status = queueItem.state;
                                final boolean keepOffline = queueItem.downloaded;
                                // An item flagged for offline keeping loses the flag when its file
                                // cannot be found.
                                if (keepOffline) {
                                    boolean fileIsDownloaded = cacheNetworkCheck &&
                                            radio.audioCacheService != null &&
                                            queueItem.fileName != null &&
                                            queueItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(queueItem.fileName)).exists();
                                    if (!fileIsDownloaded) {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsDownloaded = cacheNetworkCheck &&
                                            radio.audioCacheService != null &&
                                            queueItem.fileName != null &&
                                            queueItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(queueItem.fileName)).exists();
                                    if (fileIsDownloaded) {
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState newStatus = queueItem.state;
                                // Queued items start downloading only with a network connection
                                // and only when they are downloadable and not live streams.
                                if (autoDownloadNetworkCheck && newStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (newStatus == CacheItem.CacheState.PLAYING || newStatus == CacheItem.CacheState.STREAMING) {
                                    if (!servicePlaylist || !itemIsCurrent) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped service leaves the
                            // record unchanged.
                            if (servicePlaylist && itemIsCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    final int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                final CacheItem queueItem = radio.audioCacheService.getCacheItem(uri);
                                final CacheItem.CacheState status = queueItem.state;
                                final boolean keepOffline = queueItem.downloaded;
                                if (keepOffline) {
                                    boolean fileIsDownloaded = cacheNetworkCheck &&
                                            radio.audioCacheService != null &&
                                            queueItem.fileName != null &&
                                            queueItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(queueItem.fileName)).exists();
                                    if (!fileIsDownloaded) {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsDownloaded = cacheNetworkCheck &&
                                            radio.audioCacheService != null &&
                                            queueItem.fileName != null &&
                                            queueItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(queueItem.fileName)).exists();
                                    if (fileIsDownloaded) {
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is cast to Boolean, matching the boolean that doInBackground returns.
            boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and something actually
            // changed.
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
