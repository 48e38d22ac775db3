/*
 * Shows a list of radio tracks and controls their playback through a bound AudioService. onCreate
 * either builds the playlist directly from resource arrays or asks Radio168029_PlaylistManager to
 * load or expand it. When the manager finishes, PlaylistManagerReceiver takes the manager's shared
 * static playlist and hands it to the service. onStart binds the playback service and registers
 * the local broadcast receivers, and onStop saves the playlist, unbinds and unregisters them. The
 * playlist field is shared by the activity, the service and the manager. Buttons and context menu
 * items send action intents to the service, track info dialogs run background info tasks, and the
 * ringtone, notification and alarm actions pass through permission checks before starting
 * SetRingtoneService.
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

public class Radio168029 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing this activity and the string "material".
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Background colour last reported by onToolbarSwatchReady; it is applied to the music_controls
     * layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and the receivers compare
     * it with the no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * Set when the playback connection is established and cleared only in onDestroy, so it can
     * still point at the service while unbound between onStop and the next connection; most
     * callers check it for null first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while registered, from onStart to onStop; onStart
     * checks for null so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Cache service reached through cacheConnection; when it is null, the download and delete
     * actions fall back to starting AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so no cache sync outlives the visible activity.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved in onSaveInstanceState and reapplied by a
     * post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These track info strings are filled by setTrackInfo, survive recreation through the saved
     * bundle, and are shown by onPrepareDialog; an empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null from the moment the progress dialog is
     * requested until showTrackInfo or a failure clears it, and it is saved as "GettingTrackInfo"
     * so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingTrack;
    /**
     * Running info task; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri equal to this value is treated as having no metadata page, so live streams with that
     * uri get empty info without a network task. It is restored from the saved bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays allow expansion through the playlist manager; it selects loading
     * and saving through the manager instead of building from resources.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the menu exists or when refresh was removed, and
     * then startRefreshAnimation only records progressOnReady.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressOnReady;
    /**
     * Keeps the refresh item in the options menu; it is true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible; both dialog exits reset it and it
     * is saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask backgroundTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The value -1 means the theme has not been resolved yet; onCreate resolves it once.
     */
    int themeId = -1;
    /**
     * The pending request code and track index keep a ringtone, notification or alarm request
     * alive across the permission and system settings round trips; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * The colours start at a fixed value and are replaced by setActionsColor.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true only while connected, and bindRequested is true from bindService until
     * onStop. Together they stop a second bind while a connection is pending, and onStop unbinds
     * if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick will apply to the elapsed time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from the info tasks' callbacks run on the
     * thread that built the activity.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * -1 means none, and it is consumed once by the connection or by refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service once bindService succeeds; the connect callback reconciles the
     * service's playlist with this activity's playlist and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder exposes the service through its serviceRef holder; it is cast to
            // AudioService because this connection is bound only to that class.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, elapsed time and buttons from the service's current state before
            // the playlist is reconciled.
            updatePlaybackUi();
            // A track of this playlist that is paused sets the elapsed time blinking.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }
            // If the service already holds a non-empty copy of this playlist, the activity adopts
            // the service's instance so index and state are shared. If the service holds nothing
            // or an empty list, the activity's playlist is handed over. A non-empty, different
            // service playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist current_playlist = audioService.getPlaylist();
                if (current_playlist != null && current_playlist.size() != 0) {
                    if (playlist.isSameAs(current_playlist)) {
                        playlist = current_playlist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // The adapter must show the adopted instance, or its rows would reflect a
                        // stale copy.
                        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current_playlist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the intent wins over autoPlayPending; both are cleared so
                // auto-play happens at most once per start.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Receives the audio cache service; on connect it points the service at its working cache file
     * and asks it to merge this activity's cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current file is set before the merge request so the merge has a destination.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio168029_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping backgroundTask here keeps it from referring to a service that is gone.
            cacheBound = false;
            backgroundTask = null;
        }
    };

    // Toggles the elapsed time view on every tick.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so the view alternates between
            // shown and hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has no position; the bar is given -1 as
                    // it stands and the text falls back to "0:00".
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setElapsedText("0:00");
                    }
                    // The runnable reschedules itself only while playing, so the chain ends by
                    // itself on pause or stop; onStop removes it from both views it may be posted
                    // on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio168029.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the elapsed text is updated, and the next tick is posted
                // on the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setElapsedText(TimeFormatter.format(position));
                }
                else {
                    setElapsedText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio168029.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence for one track. With title "T", artist "A", album "B" and year "Y"
     * the text is "T (A, B, Y)". With only the year it is "T (Y)". With album and year it is "T
     * (B, Y)". An item with no title uses its uri, and an item with neither yields an empty text.
     */
    private String getShareText(AudioItem item) {
        // A null item yields the empty string, so callers fall back to a message with the app
        // name.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean has_artist = artist != null && artist.length() > 0;
                boolean has_album = album != null && album.length() > 0;
                boolean has_year = year != null && year.length() > 0;
                if (has_artist || has_album || has_year) {
                    String details = title + " (";
                    if (has_artist) {
                        details = details + artist;
                        if (has_album) {
                            details = details + ", " + album;
                        }
                        if (has_year) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!has_album) {
                        if (has_year) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (has_year) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote item also carries its uri: title "T", artist "A" and uri U give "T (A)
                // U".
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to string, while an empty text stays empty so
        // callers can tell it apart.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Starts the ringtone saving process if external storage can be written,
     * otherwise asks for the storage permission.
     */
    private void saveWithPermission(int requestCode, int trackIndex) {
        // The request is stored first because the permission dialog and the system callbacks
        // complete it later from these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, an explanation dialog runs first; its positive
            // button requests the permission, while the negative button or a cancel drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio168029.this, new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the permission is requested directly; onRequestPermissionsResult
            // completes the request using the same code.
            ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, requestCode);
            return;
        }
        // Permission is already granted. Codes 1, 2 and 3 map to ringtone, notification and alarm;
        // any other code sets nothing but still clears the pending request.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, treating a file older than maxAge
     * milliseconds per the manager's rules. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.action.LOAD", null,
                this, Radio168029_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio168029_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        // Task state is cleared at once so onSaveInstanceState no longer records a fetch in
        // progress, even before the posted work runs.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            // Dialog changes are posted to the handler because this runs from the info task's
            // callback.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog before showing the info dialog so they are not
                    // stacked.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The event label records whether the track's uri differs from lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info", isNotLastBadUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be a different instance, then stores it as PLAYLIST_MODE, which getPlaylistMode reads before
     * any playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist service_playlist;
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        }
        else {
            service_playlist = null;
        }
        if (service_playlist != null) {
            service_playlist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message shows no toast, which is how the options menu switches modes
        // silently.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist and stores its name as
     * REPEAT_MODE. Playlists delivered by PlaylistManagerReceiver are reset to OFF regardless of
     * the stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo metadata) {
        String shoutcast;
        // Only a real metadata object counts; comparing with StreamInfo.empty() by reference means
        // only that shared empty instance is skipped. With item "Jazz" and song "S", the title
        // becomes "Jazz", two line separators, then "S".
        if (metadata != null && metadata != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // The shoutcast block has five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections
        // for every track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons; its which argument tells BUTTON_POSITIVE from the
        // negative button.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayButtons(boolean playing) {
        // Pause appears only while the service plays this activity's playlist; playback of another
        // playlist shows the play button.
        boolean show_pause = playing && isPlayingThisPlaylist();
        // Views are looked up lazily and cached, because onStop and playTrack clear some cached
        // references.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show_pause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show_pause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only when the cache service is connected, the name is non-empty and the file at the
        // service's path exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean isNotLastBadUrl(String url) {
        // A null url counts as bad. When lastBadHtml is null, any non-null url passes.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Shows the Set Permission screen so the user can allow the app to modify
     * system settings.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        // The request is kept in fields because the user returns through onActivityResult with
        // request code 50, which resumes at the storage permission step.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens this app's own write settings page.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the playback service, keeping the current track.
    private void syncServicePlaylist(Playlist new_playlist) {
        // A null playlist or missing service leaves everything unchanged.
        if (audioService != null && new_playlist != null) {
            Playlist current_playlist = audioService.getPlaylist();
            if (current_playlist != null) {
                Playlist.prepare();
                // When the service's playlist matches the activity's current one, it is replaced
                // without further checks. Otherwise it is replaced only if it is the same playlist
                // as the new one, and then the playing track's index is carried over.
                if (!current_playlist.matches(playlist)) {
                    if (!current_playlist.isSameAs(new_playlist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service
                    // reports as current. Otherwise the item is searched in the new list, first by
                    // item and then by uri; for example, an item moved from index 2 to 5 is found
                    // at 5.
                    int current_track = current_playlist.getCurrentIndex();
                    if (current_track == -1 || !AudioItem.areSame(current_playlist.getItem(current_track), audioService.getCurrentItem())) {
                        AudioItem current_item = audioService.getCurrentItem();
                        if (current_item != null) {
                            current_track = new_playlist.indexOf(current_item);
                            if (current_track == -1) {
                                current_track = new_playlist.indexOfUri(current_item.uri);
                            }
                        }
                        else {
                            current_track = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's index untouched.
                    if (new_playlist.isValidIndex(current_track)) {
                        new_playlist.setCurrentIndex(current_track);
                    }
                }
                // Copies the playback state so the new list reports the same state as the service.
                new_playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(new_playlist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the one on screen instead of queueing
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void setActionsColor(int themeColor) {
        // -1 means derive the colour from the toolbar theme. If that theme attribute is missing,
        // primaryColor keeps its previous value.
        if (themeColor == -1) {
            int resource_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resource_id != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resource_id));
                primaryColor = themeColor;
            }
        }
        else {
            primaryColor = themeColor;
        }
        // The accent colour starts from the primary colour and is replaced by the theme's
        // secondary colour only when the toolbar theme resolves.
        accentColor = primaryColor;
        int resource_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resource_id != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resource_id), primaryColor);
        }
        // Play, pause and stop are tinted, and the title and elapsed time text take the same
        // primary colour.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, a stored file
     * rather than a live stream, and telephony for ringtones. Each failure shows a long toast;
     * success hands the item, folder and type to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A device without telephony can still set notification and alarm sounds;
                        // only the ringtone type is refused.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent set_ringtone_intent = new Intent(this, SetRingtoneService.class);
                            set_ringtone_intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                            set_ringtone_intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            set_ringtone_intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(set_ringtone_intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setElapsedText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is stored even when no adapter row exists for it, so a later play starts
            // from there.
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        // Playback starts only when the adapter has an item at the index and the service is known.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi set the title again, because
            // it writes the title only while this reference is null.
            trackTitleView = null;
            // When not bound, the same play intent is used to bind; the connect callback updates
            // the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept even when the view is missing, so it can be saved and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getSoundTypeName(int type) {
        int resource_id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resource_id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resource_id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource_id = R.string.notification_sound;
                break;
            default:
                // Callers pass only the three ringtone constants, so other values never reach this
                // switch.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resource_id);
    }

    private static String getEventPrefix() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // The manager is given a shared playlist holding only name, source, modes and owner. It
        // fills in tracks from the four resource arrays, saves them to the JSON file and answers
        // with PLAYLIST_EXPANDED or ERROR, both of which stop the refresh animation started here.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio168029_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio168029/radio_playlist_100";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio168029_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio168029_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio168029_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio168029_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio168029_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio168029_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }
        // The adapter is created on the first call; later calls only swap the playlist so scroll
        // state and views are kept.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio168029));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position saved by saveListPosition, for example after a refresh.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same_playlist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts when the service is stopped, or when it is paused on another
                // playlist; a paused copy of this playlist is left paused. The requested track is
                // consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !same_playlist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no explicit track, only a pending auto-play starts track 0.
                if (!autoPlayPending) {
                    return;
                }
                boolean same_playlist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same_playlist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file rather than this activity's own, so the stored modes can be
        // shared.
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        // A stored name takes priority; valueOf throws for a name that is not a ShuffleMode
        // constant.
        String stored_mode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (stored_mode != null) {
            mode = Playlist.ShuffleMode.valueOf(stored_mode);
        }
        if (mode == null) {
            // Fallback order: the activity's playlist, then the service, then SEQUENTIAL.
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        // Per-activity preferences; with no saved value the list scrolls to the top.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, stored as 0 so the restore scroll stays in range.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // Playback state and current index are stored alongside the list position when
                    // a playlist exists.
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
     * Stops the blink timer and leaves the elapsed time visible; called for preparing, playing and
     * stopped states.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares this activity's playlist with the service's through isSameAs; false when either
        // side is missing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M no special permission is needed, so it is always true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedText("0:00");
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is counted as telephony, so only a reported PHONE_TYPE_NONE
        // blocks ringtones.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        boolean start_when_ready;
        // Before the menu exists there is no item to expand, so the request is remembered for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            start_when_ready = false;
        }
        else {
            start_when_ready = true;
        }
        progressOnReady = start_when_ready;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressOnReady = false;
    }

    private void stopBlinking() {
        // Starts the blink timer, which toggles the elapsed time view; called when playback of
        // this playlist is paused.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updatePlaybackUi() {
        // Nothing changes while the service plays another playlist, so its progress is never shown
        // here.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only while the cached view is null, which is after onStop
                // or playTrack.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setElapsedText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single progress chain even when this runs
                    // repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setElapsedText("0:00");
            }
            // Buttons follow the service even when it has no track.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.action.SAVE", null,
                this, Radio168029_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio168029_playlist.json");
        // The playlist travels through the manager's static slot, which must be set before the
        // service handles the intent.
        Radio168029_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio168029");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each item's group id encodes the action and its item id the row position;
        // onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item also needs telephony, matching the check in setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio168029_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from requestWriteSettings. If write access is now granted and a request is
        // pending, it continues to the storage permission step; otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands the activity's playlist to the service and starts from its current index,
            // or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent play_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play_intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                play_intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(play_intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio168029");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this playlist, it moves to the previous track itself;
            // otherwise only the local index moves and the list redraws.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes, starting from the mode getPlaylistMode
            // resolves.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or
            // mode counts as OFF.
            Playlist.RepeatMode rp = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (rp) {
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
        // The item id holds the row position; -1 belongs to another menu and goes to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group_id = item.getGroupId();
        // Group 6 is track info. It records the track and shows progress dialog 3, whose
        // onPrepareDialog starts the fetch.
        if (group_id == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    pendingTrack = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (group_id) {
            // Ringtone, notification and alarm all check system write access first, then storage
            // permission, passing codes 1, 2 and 3 through both steps.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent share_intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String text = getShareText(track);
                            // Without share text, the message names the app instead.
                            String share_text = text.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId)) : text;
                            share_intent = new Intent(Intent.ACTION_SEND);
                            share_intent.setType("text/plain");
                            share_intent.putExtra(Intent.EXTRA_TEXT, share_text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share_intent != null) {
                        startActivity(share_intent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    // Group 11 downloads a stored track and plays it when done. The play intent is
                    // wrapped in a PendingIntent that the cache service or AudioCacheService fires
                    // later, together with a second PendingIntent that reloads the playlist file.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Separate request codes keep the two PendingIntents from replacing each
                        // other.
                        int request_code = RequestCodes.next();
                        Playlist current_playlist = playlist;
                        String title = track.title;
                        Intent play_intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
                                null, this, AudioService.class);
                        play_intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                        play_intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (current_playlist != null) {
                            play_intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", current_playlist.id);
                        }
                        play_intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio168029_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            play_intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }
                        Intent load_intent = Radio168029_PlaylistManager.createLoadIntent(this, "Radio168029_playlist.json");
                        play_intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), load_intent, 0));
                        PendingIntent service = PendingIntent.getService(this, request_code, play_intent, 0);
                        if (service != null) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, service);
                            }
                            else {
                                Intent download_intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download_intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                                download_intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                download_intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", service);
                                startService(download_intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio168029");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Group 12 only downloads, through the bound cache service or, without it,
                        // through an intent with AUTOPLAY false.
                        if (cacheService == null) {
                            Intent download_intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download_intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                            download_intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(download_intent);
                        }
                        else {
                            cacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling works only with a connected cache service.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the row.
            case 15:
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio168029");
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Group 18 resets the stored progress to 0, stopping playback first if the row is
                // playing; the list redraws only if something changed.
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
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Group 19 deletes the cached file, through the service when connected or an
                // AudioCacheService intent otherwise.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent delete_intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete_intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                            startService(delete_intent);
                        }
                        else {
                            cacheService.deleteFile(track.uri);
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
     * Inflates the radio controls, wires up the player buttons and the track
     * list, and restores the saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio168029_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id given to the root inside radio_controls.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // The theme is resolved only if not set already.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }
        boolean trackInfoDialogOpen;
        if (savedInstanceState != null) {
            // A restored open dialog or an unfinished info fetch counts as the dialog being open.
            trackInfoDialogOpen = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoDialogOpen;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoDialogOpen = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoDialogOpen = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh start, so recreation does not replay
            // it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not already working, an expandable playlist is loaded from its saved
        // file, and a fixed one is built from resources and shown at once.
        if (!Radio168029_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio168029_track_types, R.array.Radio168029_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Passes a one-day maximum age normally, and 0 while the track info dialog is open
                // or pending.
                loadPlaylistFile(!showingTrackInfo && !trackInfoDialogOpen ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio168029/radio_playlist_100";
                Playlist.PlaylistBuilder track_builder = builder.fromResources(this, R.array.Radio168029_track_files,
                        R.array.Radio168029_track_titles, R.array.Radio168029_track_descriptions,
                        R.array.Radio168029_track_types);
                track_builder.source = Playlist.PlaylistSource.AUTOMATIC;
                track_builder.shuffleMode = getPlaylistMode();
                track_builder.repeatMode = Playlist.RepeatMode.OFF;
                track_builder.ownerClassName = getClass().getName();
                playlist = track_builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is already busy, for example after recreation during a load. The flags
            // are computed only on a fresh start, since a restored bundle already holds them.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio168029_track_types, R.array.Radio168029_track_files);
            }
            if (Radio168029_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes setActionsColor take colours from the toolbar theme.
        setActionsColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info; both its exits clear showingTrackInfo so it is not
            // restored later.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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
                }).create();
                break;
            // Dialog 3 is an indeterminate progress dialog; cancelling it also cancels the running
            // info task and removes the dialog so it is rebuilt next time.
            case 3:
                ProgressDialog progress_dialog = new ProgressDialog(this);
                dialog = progress_dialog;
                progress_dialog.setMessage(getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);
                progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is kept and always shown in the bar only when showShareAction is set.
        if (showShareAction) {
            MenuItem share_item = menu.findItem(R.id.share);
            if (share_item != null) {
                share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share_item != null) {
                    share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh; a refresh requested earlier starts its
        // animation now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressOnReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the task stops it from posting into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled;
        if (id == R.id.goto_current_track) {
            // Always shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh) {
            // Saving the position first lets refreshPlaylistView scroll back after the expansion.
            saveListPosition();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio168029");
            Analytics.trackEvent("Radio", "Refresh", null);
            handled = true;
        }
        else if (id == R.id.repeat_mode_all) {
            // The repeat items count as handled only with a playlist.
            handled = playlist != null;
            if (handled) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        }
        else if (id == R.id.repeat_mode_off) {
            handled = playlist != null;
            if (handled) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        }
        else if (id == R.id.repeat_mode_single) {
            handled = playlist != null;
            if (handled) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        }
        else if (id == R.id.share) {
            String text = "";
            // Sharing prefers the service's now-playing text unless it is the no_track string,
            // followed by the current item's uri when the item is remote; without a service track
            // it falls back to the playlist's current item.
            if (audioService != null && audioService.hasTrack()) {
                String track_title = audioService.getNowPlayingText();
                if (track_title != null && track_title.length() > 0
                        && !track_title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, track_title);
                }
                AudioItem current_item = audioService.getCurrentItem();
                if (current_item != null && current_item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + current_item.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = getShareText(playlist.getCurrentItem());
            }
            String share_text = text.length() == 0
                    ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId)) : text;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, share_text);
            startActivity(intent);
            handled = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Shuffle items change the mode yet report unhandled, so the superclass also sees
            // them.
            handled = false;
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }
        else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and state are saved on every pause, so they survive leaving the
        // activity.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section of the info dialog is hidden with its heading and divider when its text
            // is empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title_text != null) {
                    title_text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.VISIBLE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    if (artist_text != null) {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.GONE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.GONE);
                    }
                    if (artist_text != null) {
                        artist_text.setVisibility(View.GONE);
                    }
                }
                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.VISIBLE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.VISIBLE);
                    }
                    if (album_text != null) {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.GONE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.GONE);
                    }
                    if (album_text != null) {
                        album_text.setVisibility(View.GONE);
                    }
                }
                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.VISIBLE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.VISIBLE);
                    }
                    if (year_text != null) {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.GONE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.GONE);
                    }
                    if (year_text != null) {
                        year_text.setVisibility(View.GONE);
                    }
                }
                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_text != null) {
                        shoutcast_text.setText(trackInfoShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.GONE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.GONE);
                    }
                    if (shoutcast_text != null) {
                        shoutcast_text.setVisibility(View.GONE);
                    }
                }
                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }
                    if (description_text != null) {
                        description_text.setText(trackInfoDescription);
                        description_text.setVisibility(View.VISIBLE);
                        final ScrollView scroll_view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll_view != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            scroll_view.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll_view.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }
                    if (description_text != null) {
                        description_text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams use the shoutcast task unless their uri equals lastBadHtml, in
                // which case empty info is shown at once.
                if (track.type.isLiveStream()) {
                    if (isNotLastBadUrl(track.uri)) {
                        pendingTrack = track;
                        ShoutcastInfoTask shoutcast_task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo metadata) {
                                showTrackInfo(track, metadata);
                            }
                        });
                        trackInfoTask = shoutcast_task;
                        shoutcast_task.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, StreamInfo.empty());
                    return;
                }
                pendingTrack = track;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo metadata) {
                        showTrackInfo(track, metadata);
                    }
                };
                // Assets are opened relative to the playlist's folder: folder "radio" and uri
                // "a.mp3" open "radio/a.mp3".
                if (track.isAsset()) {
                    AssetInfoTask asset_task = new AssetInfoTask(listener);
                    trackInfoTask = asset_task;
                    try {
                        String uri = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        asset_task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other tracks are read remotely from their uri.
                StreamInfoTask remote_task = new StreamInfoTask(listener);
                trackInfoTask = remote_task;
                remote_task.execute(new String[]{track.uri});
                return;
            }
            // A missing track closes the dialog and logs an error event.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The requestCode tells whether the storage permission came from the
     * ringtone, notification or alarm context menu action. If it is granted,
     * the sound is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, leaves the sound
                // unset.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result so a later permission callback cannot
        // reuse it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning, an expanded playlist is expanded again and a saved one is reloaded when
        // older than a day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio168029_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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
        // Marks a configuration change before the superclass keeps its instance.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view, because the field holds only the value applied
        // when the dialog was prepared.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is about to become visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        // playerType is read from the preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start; the flag stops a second bind while a connection is pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !Radio168029_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds even if the connection never completed, then resets both flags so onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blink and the progress updates restart when the service connects again.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropped view references are looked up again on demand, and updatePlaybackUi rewrites the
        // title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 keeps the current background; the text colour is always passed on, where -1 makes
        // setActionsColor use the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        setActionsColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles the playlist manager's broadcasts: adopts its loaded or expanded playlist, expands
     * when nothing was loaded, and stops the refresh animation on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean update_service = true;
            if ("com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated afterwards only when it exists and holds no playlist or
                // this same playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    update_service = false;
                }
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = getPlaylistMode();
                // Get the playlist manager's static variable.
                Playlist manager_playlist = Radio168029_PlaylistManager.getSharedPlaylist();
                if (manager_playlist != null) {
                    playlist = manager_playlist;
                    // Loaded playlists always start with repeat OFF and the stored shuffle mode.
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The adopted playlist is written back to the file right after loading.
                    savePlaylistFile();
                    if (update_service) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service on this playlist restarts the blink so the elapsed time
                    // flashes.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist, the list is rebuilt by expansion.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    update_service = false;
                }
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = getPlaylistMode();
                // Get the playlist manager's static variable.
                Playlist manager_playlist = Radio168029_PlaylistManager.getSharedPlaylist();
                if (manager_playlist != null) {
                    playlist = manager_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (update_service) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when no shared playlist arrived.
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action; an ERROR broadcast stops the animation only for
            // ERROR_EXPANDING, and valueOf throws for an unknown status name.
            if (!"com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status_string = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (status_string != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(status_string);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the service's broadcasts while the service plays this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts about other playlists.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String state_extra = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state_extra)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;
                    // On stop, progress resets and any title other than no_track is cleared.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        startBlinking();
                        break;
                    // Pause shows the play button and starts the elapsed time blinking.
                    case Paused:
                        updatePlayButtons(false);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so rows show the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position moves both the bar and the elapsed text; without a bar
                    // only the text moves.
                    int seek_position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek_position);
                    setElapsedText(TimeFormatter.format(seek_position));
                    return;
                }
                int seek_position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                setElapsedText(TimeFormatter.format(seek_position));
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track_title = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, a non-empty text is cleared
                // unless the title already reads no_track.
                if (track_title != null && track_title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        track_title = "";
                    }
                }
                else {
                    track_title = getString(R.string.no_track);
                }
                setTrackTitle(track_title);
                return;
            }
            // Only ERROR is acted on; TRACK_CHANGED passes through unchanged, and the error
            // message replaces the title.
            if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String error_message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    setTrackTitle(error_message);
                }
            }
        }
    }

    /**
     * Reconciles cache states with files on disk and with the player in the background, reporting
     * whether anything changed so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio168029 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist current_playlist = activity.playlist;
            boolean changed = false;
            if (current_playlist != null && activity.cacheService != null) {
                boolean online = NetworkState.isStorageReadable();
                boolean saved = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean same_playlist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used so no track
                    // counts as current.
                    AudioItem current_item = same_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int number_of_tracks = activity.playlist.size();
                    for (int i = 0; i < number_of_tracks && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean is_current_item = track.isSameAs(current_item);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cache_item = activity.cacheService.getCacheItem(uri);
                                // A track flagged as downloaded loses the flag when the online
                                // flag is false or its file is gone. A track only in the
                                // DOWNLOADED state gains the flag when its file exists and is
                                // reset to NONE otherwise.
                                if (cache_item.downloaded) {
                                    if (!(online && activity.isCachedFileAvailable(cache_item.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (online && activity.isCachedFileAvailable(cache_item.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState current_state = cache_item.state;
                                // Queued downloads resume only when the saved flag holds, and only
                                // for stored, downloadable tracks.
                                if (saved && current_state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                }
                                else if ((current_state == CacheItem.CacheState.PLAYING || current_state == CacheItem.CacheState.STREAMING)
                                        && (!same_playlist || !is_current_item)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (same_playlist && is_current_item) {
                                CacheItem.CacheState new_state;
                                // The current track gets STREAMING, PLAYING or PAUSED; any other
                                // service state leaves it unchanged.
                                if (activity.audioService.isPlaying()) {
                                    new_state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    new_state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, new_state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are reconciled, with the same
                    // rules as above.
                    int number_of_tracks = activity.playlist.size();
                    for (int i = 0; i < number_of_tracks && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cache_item = activity.cacheService.getCacheItem(uri);
                                if (cache_item.downloaded) {
                                    if (online && activity.isCachedFileAvailable(cache_item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cache_item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (online && activity.isCachedFileAvailable(cache_item.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled or unchanged run leaves the list untouched.
            if (!isCancelled() && result && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
