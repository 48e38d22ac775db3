/*
 * Shows a radio playlist in a RecyclerView, plays it through a bound AudioService and keeps the
 * controls, title, time and list icons in step with that service's local broadcasts. In onCreate
 * the playlist is either built straight from array resources or, when it is expandable, requested
 * from Radio190605_PlaylistManager, whose PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast later
 * hands the new list back through getCurrentPlaylist and syncServicePlaylist. onStart binds the
 * audio service and registers the receivers, and onStop unbinds and unregisters them, so
 * audioService and the views can be null between those calls and nearly every method checks them
 * first. Ringtone, notification and alarm sounds go through a write-settings check, then a storage
 * permission check, then SetRingtoneService, with the pending choice kept in two fields across the
 * permission callbacks. Track details are fetched while managed dialog 3 shows progress and are
 * then shown in managed dialog 2.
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
 * Serves as the click listener for the control buttons and as both listener interfaces of
 * TrackListAdapter, so the adapter created in setupPlaylistAdapter calls back into onTrackClick
 * and onCreateTrackContextMenu with a row position.
 */
public class Radio190605 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady records that a refresh animation was asked for before the menu's
     * refresh item existed, so onCreateOptionsMenu can start it later; needRefreshAction decides
     * whether the refresh item stays in the menu at all. Both are saved and restored across
     * recreation.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * The activity's own list. It is compared with the service's list through isSameAs to decide
     * whether service broadcasts and the prev and next buttons concern this screen, and it may be
     * replaced by the service's own instance once bound.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView, trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * -1 means the theme has not been read yet; onCreate then fills it from AppUtils.getThemeId,
     * and the share fallbacks pass it to AppUtils.getAppName.
     */
    int themeId = -1;
    /**
     * pendingRingtoneType holds the request code 1, 2 or 3 (ringtone, notification sound, alarm
     * sound) and pendingTrackIndex the chosen row while the permission dialogs or the system
     * settings screen are open; -1 in both means nothing is pending. The cancel, refusal and
     * completion paths put both back to -1.
     */
    private int pendingRingtoneType = -1, pendingTrackIndex = -1;
    /**
     * Last text written by setTrackTitle. It is saved and restored so the title survives
     * recreation, and the receiver compares it with the no_track string to decide whether a
     * stopped state should blank the title.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int accentColor = -536870913, tintColor = -536870913;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. It is saved as a
     * Parcelable so that after recreation onCreate knows a lookup was running and onPrepareDialog
     * starts it again.
     */
    AudioItem gettingTrackItem;
    /**
     * The running lookup task, kept so cancelling progress dialog 3 can cancel it; showTrackInfo
     * and the error paths set it back to null.
     */
    TrackInfoTask trackInfoTask2;
    /**
     * Text shown in track info dialog 2. showTrackInfo fills these, onPrepareDialog reads them,
     * and onSaveInstanceState stores them so the dialog can be rebuilt with the same content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoDescription, trackInfoShoutcast;
    /**
     * Uri of the last live stream whose lookup failed or returned empty info. isNewTrackInfo
     * compares against it so asking again for the same stream skips the network task and shows the
     * dialog without listener statistics.
     */
    volatile String lastBadHtml;
    /**
     * showingTrackInfo is true from the moment showTrackInfo fills the fields until OK or cancel
     * closes dialog 2; onPrepareDialog only fills the views while it is set. trackInfoScrollY
     * carries the description scroll offset across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * bindPending is set when bindService is called and serviceBound when the connection arrives,
     * so onStart does not bind twice while a bind is still in flight and onStop unbinds in either
     * case. playlistExpandable marks a playlist owned by the playlist manager rather than built
     * from resources.
     */
    private boolean serviceBound = false, bindPending = false, ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false,
            shareEnabled = true, showShareAction = true, cacheBound, retainingInstance, playlistExpandable, autoPlayOnLoad;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    /**
     * autoPlayTrack is the track index from the launching intent's AutoPlayTrack extra on a fresh
     * start; it is played once, either when the service connects or when the adapter is set up,
     * and then set back to -1.
     */
    private int lastRotation = -1, autoPlayTrack = -1, toolbarColor;
    private CacheSyncTask cacheSyncTask;
    private TrackInfoTask trackInfoTask;
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Builds the share line for one item. For example, title "Song", artist "Band", year "1999"
     * and no album give "Song (Band, 1999)", and a title alone gives "Song". A shareable URI is
     * appended after a space. With an empty title the URI alone is used. A non-empty result goes
     * through the listening_to format string; an empty one is returned as is.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String description = "";
        String separator = " (";
        if (audioItem != null) {
            String artist, album, year, title = audioItem.title;
            if (title != null && title.length() > 0) {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + separator;
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            description += year;
                        }
                    }
                    description += ")";
                } else {
                    description = title;
                }
                // Remote items also carry their uri, so "Song (Band)" for a remote item becomes
                // "Song (Band) " followed by the uri; the space is only added when some text came
                // before it.
                if (audioItem.isRemote()) {
                    // put a space after title
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                // With no title there is no artist or album line at all; the uri alone, or nothing
                // when it is empty too, is all that is shared.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        // An empty description is returned as an empty string rather than formatted, so callers
        // can tell nothing was found and fall back to the app name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Both values are stored before any permission check because onRequestPermissionsResult only
     * receives the request code, and it reads the track index back from pendingTrackIndex. The
     * request code doubles as the sound kind: 1 ringtone, 2 notification, 3 alarm.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Radio190605.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system reports that a rationale should be shown after an earlier refusal; the
            // explanation dialog then lets the user ask again or give up.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio190605.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // Positive asks for the permission again using the stored kind as the
                            // request code; negative and any other button drop the pending choice
                            // so a later callback cannot act on it.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // try again
                                        ActivityCompat.requestPermissions(Radio190605.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the rationale dialog with back or an outside touch drops
                            // the pending choice just like the negative button.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // request the permission: callback is onRequestPermissionsResult
                ActivityCompat.requestPermissions(Radio190605.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission already granted: continue
            switch (requestCode) {
                // Permission is already held, so the request code is mapped straight to the
                // RingtoneManager type and the pending fields are cleared since no callback will
                // follow.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the playlist manager service to load the saved JSON playlist, passing the largest
        // age in milliseconds that the caller accepts. The answer arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, registered in onStart.
        Intent loadIntent = new Intent("com.mivorio.dev396765.app385832.Radio190605.PlaylistManager.action.LOAD", null, Radio190605.this, Radio190605_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190605_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Clearing these first stops onSaveInstanceState from saving a finished lookup, so a
        // recreation does not start it again.
        trackInfoTask2 = null;
        gettingTrackItem = null;
        if (handler != null) {
            // The UI work is posted to the Handler built with the activity, which runs it on the
            // main thread whatever thread called the listener.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds it fresh and onPrepareDialog starts a new lookup.
                    removeDialog(3);
                    String description = "";
                    String line = System.getProperty("line.separator");
                    // Real stream info gives a title of the station name, a blank line and the
                    // current song, for example "Station", two line separators, "Tune". The status
                    // line reads online for any non-zero status, then the listener counts and
                    // bitrate follow one per line in trackInfoShoutcast.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        if (streamInfo.getSongTitle().length() > 0) {
                            description = audioItem.title + line + line + streamInfo.getSongTitle();
                        } else {
                            description = audioItem.title;
                        }
                        String status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String current_listeners = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        String peak_listeners = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        String max_listeners = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        trackInfoShoutcast = status + line;
                        trackInfoShoutcast += current_listeners + line;
                        trackInfoShoutcast += peak_listeners + line;
                        trackInfoShoutcast += max_listeners + line;
                        trackInfoShoutcast += bitrate;
                    } else {
                        // Without stream info, including the null passed for non-live items, only
                        // the item title is shown and the statistics section is left empty so
                        // onPrepareDialog hides it.
                        description = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoTitle = description;
                    // Artist, album and year are blanked so values from an earlier lookup do not
                    // show up under this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    // Because the error path sets lastBadHtml to this uri before calling here, a
                    // failed lookup is logged as invalid and a successful one as valid.
                    boolean validData = isNewTrackInfo(audioItem.uri);
                    Analytics.trackEvent("Radio", "Show Track Info", validData ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewTrackInfo(String uri) {
        // False for a null uri and for the uri that failed last time; any other uri counts as
        // worth a new lookup.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String path) {
        // The cache service maps the stored file name to a full path; false whenever the cache
        // service is not bound or the name is null or empty.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The activity's list and the service's list can be different objects, so both are
        // updated; the mode is also stored by enum name under PLAYLIST_MODE, which getShuffleMode
        // reads back with valueOf.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor audioPrefsEdit = audioPrefs.edit();
            if (audioPrefsEdit != null) {
                audioPrefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                audioPrefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service is told through its setter and the activity list through its field; the enum
        // name is saved under REPEAT_MODE with a synchronous commit.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor audioPrefsEdit = audioPrefs.edit();
            if (audioPrefsEdit != null) {
                audioPrefsEdit.putString("REPEAT_MODE", repeatMode.name());
                audioPrefsEdit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and switches on the button id; the cancel listener
        // covers back and outside touches, which press no button.
        new AlertDialog.Builder(Radio190605.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updateControls(boolean playing) {
        // Pause is shown and play hidden only when the service is playing this playlist; a service
        // busy with another playlist leaves this screen showing play.
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // Does nothing unless bound and the service holds this playlist, so another playlist's
        // playback never writes into these views.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is only set when trackTitleView is null, which is the case after
                    // onStop or playTrack cleared it, so a fresh bind or a new track refreshes the
                    // title once.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the service has none to report, and is shown as 0:00.
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Removing pending callbacks first keeps a single once-per-second
                            // chain running even when this method is called many times.
                            timeCurrentView.removeCallbacks(progressRunnable);
                            timeCurrentView.postDelayed(progressRunnable, 1000); // once per second
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updateControls(audioService.isPlaying());
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Blinking can stop on the invisible half of a cycle, so the time view is made visible
        // again.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // Time text is reset even when there is no seek bar view, since the time view is looked up
        // separately.
        setTimeText("0:00");
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Skipped until the service is bound; PlaylistManagerReceiver then calls setPlaylist
        // itself when the service had no list or this one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds the list this activity had, its position needs no
                // remapping; otherwise the new list must describe the same playlist or the service
                // keeps its own list untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only while it still points at the
                    // item the service is playing. Otherwise the item is looked up in the new
                    // list, first by equality, then by uri; for example, if it was at index 4 and
                    // now sits at index 2, indexOf returns 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) { // If not exactly equal but still same URI
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new list leaves
                    // the new list's own current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state so list icons match what is
                // actually playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service read from its reference, after
            // which the UI is refreshed and the time starts blinking if this playlist is paused.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist without auto-start. If the service already
                // holds an equivalent list, the activity and the adapter switch to the service's
                // instance so both share one current index and playback state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = ((TrackListAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track index from the launching intent wins over the generic play-first-on-load
                // request; both are cleared so each runs only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else {
                    if (autoPlayOnLoad) {
                        playTrack(0);
                        autoPlayOnLoad = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected the cache service is given the shared cache file name and the
            // activity's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio190605_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; the audioCacheService field keeps its reference.
            cacheBound = false;
            trackInfoTask = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible, so every two ticks make one
     * blink; AudioServiceReceiver and the connection start it on Paused and stop it on the other
     * states.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reposts itself after 1000 ms as long as the service reports playing, so the chain ends by
     * itself on pause or stop. Positions are milliseconds formatted by TimeFormatter, with -1
     * shown as 0:00, and the seek bar moves too when one has been found.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    int seekPos = audioService.getPosition(); //milliseconds
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000); // once per second
                    }
                } else {
                    int seekPos = audioService.getPosition(); //milliseconds
                    seekBar.setProgress(seekPos);
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000); // once per second
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio190605_activity_title);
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
        // The check is delegated to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the whole playlist again before the play intent, so a changed repeat or shuffle
     * mode reaches the service. The index comes from the playlist's current index, or 0 when there
     * is no playlist. The extra player type 3 matches the value every other path in this class
     * gives the service.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Even though we've bound to the service and current
                    // playlist may not have changed, the "repeat" mode could
                    // have changed, so always set new playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio190605.this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio190605");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio190605.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio190605.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next are forwarded to the service only while it plays this
                // playlist; otherwise they just move this list's current index and redraw the
                // rows, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio190605.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio190605.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio190605.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio190605.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // If shuffle mode is sequential, set it to shuffle. Otherwise set it to sequential.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // If repeat mode is "none," set it to "current song." If to "current song" set it to "all songs." Otherwise set it to "none."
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

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are dropped before any playlist change or analytics event.
        if (position < 0) {
            return;
        }
        int trackIndex = position;
        playTrack(trackIndex);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio190605");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 means the item was not built by
        // onCreateTrackContextMenu and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int menuItemGroupId = item.getGroupId();

        switch (menuItemGroupId) {
            // Groups 1 to 3 first need permission to write system settings, then storage
            // permission through setRingtoneWithPermission; if settings cannot be written the user
            // is sent to the settings screen and onActivityResult resumes the chain.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // When the item has neither title nor uri the share text falls back to
                            // the listening_to line with the app name.
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(Radio190605.this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio190605.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only the item is stored here; showing dialog 3 makes onPrepareDialog
                        // start the lookup for it.
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Live streams cannot be downloaded. A play intent is prepared for the
                        // service to fire once the download finishes, carrying the track index,
                        // player type, playlist id, the playlist manager prefix, the title when
                        // present and a pending intent that reloads the saved playlist.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), since PendingIntents that differ only in extras
                            // would otherwise be treated as the same one and reuse the first
                            // extras.
                            int playTrackIntentRequestCode = RequestCodes.next();
                            Playlist savedPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playTrackIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                            playTrackIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                            playTrackIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            if (savedPlaylist != null) {
                                playTrackIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", savedPlaylist.id);
                            }
                            playTrackIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio190605_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playTrackIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Radio190605_PlaylistManager.createLoadIntent(this, "Radio190605_playlist.json");
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                            playTrackIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                            PendingIntent playTrackPendingIntent = PendingIntent.getService(this, playTrackIntentRequestCode, playTrackIntent, 0);

                            if (playTrackPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the download
                                // and the play intent go through a DOWNLOAD intent so the cache
                                // service starts up to handle it.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playTrackPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playTrackPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio190605");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service, since there is no intent fallback in
                // this branch.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15: // play
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio190605");
                break;
            case 16: // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop only act when the service holds this playlist and the row is
                    // the current track, so a menu on another row cannot pause what is playing.
                    boolean state = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (state) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio190605.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean state = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (state) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio190605.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean state = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    // The current track is stopped in place; in both branches the cached progress
                    // is reset to 0 and the rows redrawn so the icon changes, but the other branch
                    // needs a bound cache service.
                    if (state) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged(); // need to change icon
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged(); // need to change icon
                            }
                        }
                    }
                }
                break;
            case 19: // delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion works without a bound cache service by sending a DELETE intent
                        // that starts it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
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
     * Builds the view, restores dialog and refresh state, then gets a playlist either directly
     * from resources or from the playlist manager; the autoPlay choice and first theme are set
     * before any service is bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio190605_activity_title);

        // The control bar is inflated from a stub; setting NO_ID keeps the inflated layout's own
        // id, which onToolbarSwatchReady looks up as music_controls.
        ViewStub viewStub = ((ViewStub) findViewById(R.id.music_controls));
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }
        boolean startProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved gettingTrackItem means a lookup was running at save time, which makes the
            // playlist load below ask for a fresh copy and lets onPrepareDialog restart the
            // lookup.
            startProgress = gettingTrackItem != null;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is read only on a fresh start; after recreation autoPlayTrack is -1 so a
            // rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;
        // If the manager is already loading or expanding, no second request is sent; its broadcast
        // will deliver the list, and the refresh animation is restarted only while it expands.
        boolean loadingOrExpanding = Radio190605_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio190605_track_types,
                    R.array.Radio190605_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload playlist from cache
                long maxAgeMillisecs = (showingTrackInfo || startProgress) ? 0 : 3600000 * 24;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A non-expandable list is built at once from four parallel resource arrays, with
                // the saved shuffle mode and repeat OFF, and handed to the adapter without waiting
                // for any broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio190605.this);
                builder.name = "Radio190605/radio_playlist_107";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Radio190605_track_files,
                        R.array.Radio190605_track_titles,
                        R.array.Radio190605_track_descriptions,
                        R.array.Radio190605_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                setupPlaylistAdapter();
            }
        } else {
            // After recreation the flags were restored from the bundle, so they are only computed
            // here on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio190605_track_types,
                        R.array.Radio190605_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio190605_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(Radio190605.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        applyToolbarTheme(-1);
    }

    /**
     * Called with the toolbar colors; -1 means no color, in which case the control bar background
     * is left alone but the button tint still follows the light color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int lightColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(lightColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress shown during a
     * lookup. Both are filled or started in onPrepareDialog, which runs before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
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
                        });
                dialog = builder.create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and forgets the item, so
                // neither onSaveInstanceState nor a later recreation restarts it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask2 != null) {
                            trackInfoTask2.cancel(true);
                            trackInfoTask2 = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the saved fields; dialog 3 starts the lookup, which means a lookup
     * runs each time the progress dialog is prepared, including after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View line;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string instead of a
                        // blank line.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, statistics and description each hide their heading,
                    // divider and text together when empty, so the dialog shows no empty sections.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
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

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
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

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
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

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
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

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling straight away would be limited by the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
            }
            break;
            case 3:
                if (gettingTrackItem != null) {
                    final AudioItem trackItem = gettingTrackItem;
                    // Live streams whose uri failed before skip the network and show the dialog
                    // with title only. Otherwise a stream info task runs, and an error or an empty
                    // result records the uri in lastBadHtml and still shows the dialog.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewTrackInfo(trackItem.uri)) {
                            gettingTrackItem = trackItem;
                            ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(new TrackInfoTask.Listener() {

                                public void onError(String errorMessage) {
                                    lastBadHtml = trackItem.uri;
                                    showTrackInfo(trackItem, StreamInfo.empty());
                                }

                                @Override
                                public void onTrackInfo(StreamInfo streamInfo) {
                                    if (streamInfo == StreamInfo.empty()) {
                                        onError(null);
                                        return;
                                    }
                                    showTrackInfo(trackItem, streamInfo);
                                }
                            });
                            trackInfoTask2 = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackItem = trackItem;
                        // For non-live items an error only removes the progress dialog, while
                        // success shows title and description with no statistics, since null is
                        // passed as stream info.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            public void onError(String errorMessage) {
                                trackInfoTask2 = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                if (streamInfo == StreamInfo.empty()) {
                                    onError(null);
                                    return;
                                }
                                showTrackInfo(trackItem, null);
                            }
                        };
                        // Asset tracks are read through an AssetFileDescriptor. The path is the
                        // playlist folder plus the item uri, for example folder "music" and uri
                        // "a.mp3" give "music/a.mp3"; with no folder the uri is the whole path.
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask2 = task;
                            try {
                                String baseName = trackItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                String fileName;

                                // Build the complete file path
                                if ((folderName == null) || ("".equals(folderName))) {
                                    fileName = baseName;
                                } else {
                                    fileName = folderName + "/" + baseName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask2 = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask2 = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // Reached when no item is pending, for example when the dialog is prepared
                    // after its lookup already finished; the dialog is closed and the case logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    String result = "Error (AudioItem null)";
                    Analytics.trackEvent("Radio", "Show Track Info", result);
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the toolbar with a fixed icon, or removed when sharing is
        // off.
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
        // The refresh item is kept only when needRefreshAction is set; if startRefreshAnimation
        // ran before the menu existed, the animation starts now that refreshItem is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The shuffle choices leave handled false, so after the mode changes the item also
            // goes to the superclass.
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
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio190605.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The list position is saved before the refresh so it can be restored when the
            // expanded list reaches setupPlaylistAdapter.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio190605");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // The service's text is used only when it plays something and the text is not the
                // no_track placeholder; remote items add their uri. Without a service track the
                // playlist's current item goes through getNowPlayingText, and empty text falls
                // back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = getNowPlayingText(audioItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position, playback state and current track are stored each time the activity
        // leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Radio190605.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 comes back from the write-settings screen. If writing is now allowed
            // and a choice is still pending, the chain continues with the storage permission step;
            // otherwise the choice is dropped.
            case 50: { // returning from the write settings screen
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound kind set in setRingtoneWithPermission. A cancelled request
        // arrives with empty arrays and does nothing, and the pending fields are cleared whatever
        // the outcome, including unrelated codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a stopped screen the manager's saved status decides: an EXPANDED list is
        // expanded again, and a SAVED one reloaded if no older than 24 hours (3600000 * 24 ms).
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio190605_PlaylistManager.readStatus(Radio190605.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 3600000 * 24;
                loadPlaylist(maxAgeMillisecs);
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
        // Set while the instance is being kept over a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The scroll offset is read from the live view only while dialog 2 is open; otherwise any
        // earlier value is not written.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // The player type is re-read from preferences on each start.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Radio190605.this);
        if (!serviceBound) {
            // bindPending guards against a second bindService call while the first connection has
            // not arrived yet; the bind intent already carries the player type.
            if (!bindPending) {
                bindPending = true;
                Intent playerIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, Radio190605.this, AudioService.class);
                playerIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is created and registered once per start; onStop unregisters and nulls
        // them, which lets the next onStart register again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio190605.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio190605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio190605.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio190605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio190605.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Catches up with any playback change that happened while the receivers were off.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, so two writers do not run at once.
        if (playlistExpandable) {
            if (!Radio190605_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or when a bind is still pending, since a pending bind already holds a
        // connection that must be released.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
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

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // Clearing these makes setTimeText, setTrackTitle and updatePlaybackUi look the views up
        // again, and lets updatePlaybackUi refresh the title on the next start.
        trackTitleView = null;

        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventPrefix() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // The manager reads the list through its static current playlist, so an empty list
        // carrying the name, modes and owner class is set there first; the intent passes the four
        // resource array ids and asks for the expanded list to be saved. The result comes back as
        // PLAYLIST_EXPANDED or an ERROR status to PlaylistManagerReceiver.
        Intent refreshIntent = new Intent("com.mivorio.dev396765.app385832.Radio190605.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio190605_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio190605/radio_playlist_107";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio190605_PlaylistManager.setCurrentPlaylist(builder.build());

        refreshIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190605_track_files);
        refreshIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190605_track_titles);
        refreshIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190605_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190605_track_types);
        refreshIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190605_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        startRefreshAnimation();
    }

    private void setupPlaylistAdapter() {
        // The adapter is created once and later only given the new list, which keeps the
        // RecyclerView from rebuilding its rows from nothing.
        if (recyclerView == null) {
            return;
        }
        TrackListAdapter trackListAdapter;
        if (recyclerView.getAdapter() == null) {
            trackListAdapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio190605);
            recyclerView.setAdapter(trackListAdapter);
        } else {
            trackListAdapter = ((TrackListAdapter) recyclerView.getAdapter());
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist; && binds tighter than ||, so a pause on this playlist is left alone. The
            // requested index wins over the play-first request, and both are cleared once checked.
            if (autoPlayTrack >= 0) {
                boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsEqual) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnLoad) {
                    return;
                }
                boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsEqual) {
                    playTrack(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    private SharedPreferences getAudioPrefs() {
        // The preferences are named by a fixed string, not by this class, so the stored shuffle
        // and repeat modes are shared with any other screen that uses the same name.
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored mode comes first, then the activity's list, then the service; with none of
        // these the default is SEQUENTIAL.
        SharedPreferences audioPrefs = getAudioPrefs();
        String savedMode = audioPrefs != null ? audioPrefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, meaning no row is fully visible, is
            // stored as 0. getPreferences keeps these values private to this activity.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences listPrefs = getPreferences(MODE_PRIVATE);
            if (listPrefs != null) {
                SharedPreferences.Editor listPrefsEditr = listPrefs.edit();
                if (listPrefsEditr != null) {
                    listPrefsEditr.putInt("listIndex", position);
                    if (playlist != null) {
                        // Playback state and current track are saved only when a playlist exists.
                        listPrefsEditr.putString("playerState", playlist.playbackState.name());
                        listPrefsEditr.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    listPrefsEditr.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Only the scroll position is restored here; the saved state and track are not read back.
        SharedPreferences listPrefs = getPreferences(MODE_PRIVATE);
        if (listPrefs != null) {
            int position = listPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False whenever the service is unbound or this activity has no list yet.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void startRefreshAnimation() {
        // When the menu item exists its action view is expanded now; otherwise
        // startProgressWhenReady stays true so onCreateOptionsMenu starts it once the menu is
        // built.
        boolean animateImmediately = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            animateImmediately = false;
        }
        startProgressWhenReady = animateImmediately;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // The intent only carries the file name; the list itself reaches the manager through its
        // static current playlist.
        Intent saveIntent = new Intent("com.mivorio.dev396765.app385832.Radio190605.PlaylistManager.action.SAVE", null, this, Radio190605_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190605_playlist.json");
        Radio190605_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void applyToolbarTheme(int newColor) {
        // -1 asks for the toolbar theme's primary color, provided the theme attribute resolves to
        // a non-zero resource; with no theme the previous accentColor stays. The accent color then
        // tints the play, pause and stop icons and colors the title and time text.
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = newColor;
            }
        } else {
            accentColor = newColor;
        }
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused and its text replaced, so quick taps on shuffle or repeat
            // replace the message instead of queueing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 (Build.VERSION_CODES.M) there is no separate write-settings permission, so
        // writing counts as allowed.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Radio190605.this);
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The pending values are stored so onActivityResult can continue with them after the
        // settings screen closes.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Positive opens this package's write-settings screen for request code
                            // 50, which onActivityResult handles on return; negative, other
                            // buttons and cancel drop the pending choice.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Any type other than the three RingtoneManager kinds throws IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // The checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and for the ringtone kind a phone radio. Each failure shows its own toast, and
        // only when all pass is SetRingtoneService started with the item, the playlist folder and
        // the type.
        boolean externalStorageMounted = isExternalStorageMounted();
        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio190605.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(Radio190605.this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(Radio190605.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio190605.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone radio; otherwise only
        // PHONE_TYPE_NONE means there is none.
        return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Plays the item at the given index of the playlist
    private void playTrack(int trackIndex) {
        // The current index is set before the service is called so the list handed over points at
        // the chosen track; the item is read through the adapter, and an index with no item stops
        // here.
        if (playlist != null) {
            // Set the new current playlist item
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (trackListAdapter != null) {
            audioItem = (AudioItem) trackListAdapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio190605.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Clearing the view makes updatePlaybackUi set the new track's title, since it
                // only sets the title when trackTitleView is null.
                trackTitleView = null;

                // Make sure we're bound
                if (!serviceBound) {
                    // When not yet bound the play intent is reused for binding and
                    // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
                    bindPending = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Handles playback broadcasts from the audio service, but only while the service plays this
     * playlist. State changes drive controls, blinking, time and title; position and now-playing
     * text update their views; an ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // If another playlist's track is now playing, do not listen
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateChange = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // valueOf turns the state name from the extra back into the enum.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateChange);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // A stop resets the seek bar and time and blanks the title, unless the title
                    // already shows the no_track placeholder.
                    case Stopped:
                        resetSeekBar();
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn so the playing-track icon follows
                // the new state.
                TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                if (trackListAdapter != null) {
                    trackListAdapter.notifyDataSetChanged(); //playing track icon
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Non-empty text sent while stopped
                // blanks the title instead, unless it already shows that placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * Handles results from the playlist manager. LOADED and EXPANDED take the manager's current
     * list with repeat OFF and the saved shuffle mode, sync it to the service and the adapter;
     * NOT_LOADED starts an expansion; an ERROR with status ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio190605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the old one: a service with no list or the same list is given the new one below.
                boolean useServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Radio190605_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    // The freshly loaded list is written back through the manager.
                    savePlaylist();

                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            } else if ("com.mivorio.dev396765.app385832.Radio190605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio190605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Radio190605_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();

                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops after an expansion whether or not a new list was
                // delivered.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev396765.app385832.Radio190605.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app385832.Radio190605.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringListStatus = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (stringListStatus != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringListStatus);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and bound services the task reads and updates; the task
         * works on that activity's fields.
         */
        Radio190605 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                // Storage readability and network connection are read once, before the loop, and
                // used for every item.
                boolean canReadCache = NetworkState.isStorageReadable();
                boolean canDownload = NetworkState.isConnected();
                if (radio.audioService != null) {
                    boolean playingThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in as current so no
                    // row here matches it.
                    AudioItem currentItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    changed = false;
                    // isCancelled is checked on every pass, so a cancel in onStop ends the loop at
                    // the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                // A downloaded flag with a missing or unreadable file is cleared.
                                // A DOWNLOADED state without the flag gets the flag when the file
                                // is there, or goes back to NONE when it is not. Each of these
                                // counts as a change.
                                if (cacheItem.downloaded) {
                                    if (!(canReadCache && radio.isCachedFileAvailable(cacheItem.fileName))) {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canReadCache && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read before any update drives the second step: QUEUED
                                // items start downloading when online and downloadable, and
                                // PLAYING or STREAMING rows that are not the current track of this
                                // playlist become STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this playlist gets STREAMING or PLAYING while
                            // playing, PAUSED while paused, and is skipped when neither holds.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flag and DOWNLOADED state
                    // are reconciled with the files; no playback states change.
                    int count = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (canReadCache && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canReadCache && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when a state changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
