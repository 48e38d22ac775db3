/*
 * Drives a screen that lists radio tracks from a Playlist, controls playback through a bound
 * AudioService, and keeps the list, title and elapsed-time text in step with that service. onStart
 * binds the service and registers three local broadcast receivers, and onStop saves an expandable
 * playlist, unbinds and unregisters them, so service and playlist broadcasts are handled only
 * between those two calls. The playlist is either built straight from resource arrays or obtained
 * from Radio71317_PlaylistManager, which loads, expands and saves it and answers with broadcasts
 * that replace the playlist field. Context menus and permission dialogs route ringtone, download,
 * share and track-info requests, and per-track metadata is fetched by background tasks and shown
 * through dialogs 3 (progress) and 2 (details).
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
 * Acts as its own click listener for the control buttons and as both TrackListAdapter listeners,
 * so row taps arrive in onTrackClick and row long-presses in onCreateTrackContextMenu.
 */
public class Radio71317 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks update dialogs and fields on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * across recreation, and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    /**
     * Assigned in onServiceConnected and cleared in onDestroy; most callers check it for null
     * because playback controls can be used before the bind completes.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and an unbind or disconnect; onStart and playTrack read it
     * to avoid binding a second time.
     */
    private boolean serviceBound = false;

    /**
     * These receivers are non-null only while registered: onStart creates and registers each one
     * when null, onStop unregisters and nulls it, so repeated starts never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, either when the service connects or when the adapter is set up, and then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * When set and no explicit index is pending, the first track (index 0) is played once the
     * service is available; onCreate starts it as false.
     */
    private boolean autoPlayPending;

    /**
     * Inflated by onCreateDialog for dialog 2 and read back by onPrepareDialog to fill it and by
     * onSaveInstanceState to capture its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved across recreation and applied after the
     * description text is laid out; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled either by storeStreamTrackInfo or by the file-info
     * listener, saved into the instance bundle, and rendered by onPrepareDialog, which hides any
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched for dialog 3. It is saved as a parcelable so a recreated
     * activity knows a fetch was under way, and cleared when the result is shown or the fetch is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and nulled once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose info fetch produced no data; isNewTrackInfoHtml refuses to
     * refetch it. It is volatile so a write made from the task listener is seen by later reads on
     * other threads.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * True when the track resource arrays describe an expandable playlist; then the playlist goes
     * through the playlist manager, is saved on stop and may be reloaded or re-expanded on
     * restart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Both colours start at the same default and are replaced by applyThemeColors; primaryColor
     * tints the control icons and texts.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * -1 means the theme has not been looked up yet; onCreate fills it from AppUtils and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int themeId = -1;

    /**
     * Each tick toggles the elapsed-time view between visible and invisible, producing the
     * blinking paused indicator. It is started when the service reports Paused on this playlist
     * and stopped on Playing, Preparing, Stopped and in onDestroy.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily and can still be missing when a tick arrives, so
            // the tick does nothing then.
            if (timeView == null) {
                return;
            }

            // blinkVisible starts false, so the first tick hides the time, the second shows it,
            // and so on; the stop handlers set the view back to VISIBLE explicitly.
            if (blinkVisible) {
                timeView.setVisibility(View.VISIBLE);
            } else {
                timeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });
    private boolean blinkVisible = false;

    /**
     * Ringtone request (1 ringtone, 2 notification, 3 alarm) and the track index it targets, kept
     * across the permission dialogs and the system settings screen; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private static boolean firstRun = true;

    /**
     * The activity's own playlist; it may stay null until the playlist manager answers and is
     * replaced wholesale by each loaded or expanded version.
     */
    private Playlist playlist;

    private TrackInfoTask trackInfoLoader;

    /**
     * These views are looked up lazily through findViewById; titleView and seekBar are nulled in
     * onStop, and titleView also in playTrack, so the next update looks them up and refreshes them
     * again.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast is reused so a new message replaces the previous text instead of queueing another
     * toast.
     */
    private Toast toast = null;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, present only when needsRefresh kept it in the menu; refreshSpinning
     * records an animation requested before the menu existed, and onCreateOptionsMenu starts it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needsRefresh;
    private int toolbarSwatchColor;
    /**
     * Capability flags that decide which context-menu entries are offered and whether the matching
     * selections are acted on; the ringtone entry additionally needs a phone radio.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareMenuItem = true;
    /**
     * True while dialog 2 should be shown. It is saved across recreation, and when true onCreate
     * loads the playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * A single static checker is shared by every instance of this screen and consulted by
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Receives the AudioService binding; its connect callback attaches or adopts the playlist and
     * runs any auto-play deferred until the service existed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the reference it holds may yield null,
            // which the checks below tolerate.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Brings title, time and buttons in line with whatever the service is already playing
            // before any playlist is swapped.
            updateNowPlaying();

            if (audioService != null
                    && isPlayingThisPlaylist()
                    && (audioService.getState() ==
                    AudioService.PlaybackState.Paused)
                    ) {
                // show a blinking paused status
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Without both a playlist and a service there is nothing to attach or compare, so the
            // auto-play requests stay pending for setupPlaylistAdapter.
            if (playlist == null || audioService == null) {
                return;
            }

            // Either the service has nothing to play and receives this playlist without
            // auto-starting, or it already holds the same playlist and its instance (with its
            // current index and state) replaces ours, including in the adapter. Any other playlist
            // in the service is left alone.
            Playlist newPlaylist = audioService.getPlaylist();
            if (newPlaylist == null || newPlaylist.size() == 0) {
                // no current playlist, attach ours
                audioService.setPlaylist(playlist);
                // Every place on this screen that sets playerType writes the value 3, matching the
                // PLAYER_TYPE extra its intents carry.
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            } else if (playlist.isSameAs(newPlaylist)) {
                // current playlist updated, update ours
                playlist = newPlaylist;
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(newPlaylist);
                }
            }

            // An explicit track index takes precedence over the plain auto-play flag; both are
            // cleared after use so a later reconnect does not start playback again.
            if (pendingAutoPlayTrack >= 0) {
                playTrack(pendingAutoPlayTrack);
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Only the bound flag is cleared here; onStart reads it to decide whether to bind
            // again.
            serviceBound = false;
        }
    };

    /**
     * Binding for the audio cache service: on connect it records the service, names the cache file
     * it should use and passes this screen's own cache file name to requestMergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71317_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // The cache service reference itself is kept; isCachedFileAvailable and the
            // context-menu actions check it for null.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Set as soon as bindService is called and cleared in onStop, so a second onStart or playTrack
     * does not bind again before onServiceConnected sets serviceBound.
     */
    private boolean bindPending = false;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and nulled in onStop so its background loop stops reading this activity's fields.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Once per second reads the service position into the seek bar (when one exists) and the time
     * text, rescheduling itself only while the service reports playing, so the ticks end on pause
     * or stop. onStop removes it from both views because it may be queued on either.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService service = audioService;
            if (service == null) {
                return;
            }

            if (seekBar != null) {
                int position = service.getPosition();

                // A position of -1 means the service has none, so the text falls back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // Rescheduled on the same view it updates, matching the removeCallbacks calls made
                // on timeView and seekBar.
                if (service.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                int position = service.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (service.isPlaying()) {
                    timeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A remote item then
     * adds " " plus its URL. With no title the URL alone is used. A non-empty result is wrapped in
     * the listening_to string; with neither title nor URL it is empty.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        // generates now playing text for an audio item, or uses the
        // audio item's url if no title is present
        String trackInfo = "";

        // A null item leaves trackInfo empty, so the method returns an empty string and callers
        // supply their own fallback.
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                trackInfo = itemTitle;
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemYear = audioItem.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                // The parenthesised part appears only if at least one of artist, album or year is
                // non-empty; for example album "B" alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += itemArtist;
                        if (hasAlbum) {
                            trackInfo += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            trackInfo += ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        trackInfo += itemAlbum;
                        if (hasYear) {
                            trackInfo += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        trackInfo += itemYear;
                    }

                    trackInfo += ")";
                }

                // Remote items also carry their URI so a shared message points at the stream;
                // local items do not.
                if (audioItem.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += audioItem.uri;
                }
            } else {
                String itemUrl = audioItem.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    trackInfo = audioItem.uri;
                }
            }
        }

        // Empty text is returned unwrapped so callers can test its length and substitute the app
        // name.
        if (trackInfo.length() > 0) {
            trackInfo = getString(R.string.listening_to, trackInfo);
        }
        return trackInfo;
    }

    /**
     * Records the request, then checks the external-storage write permission. If it is missing,
     * the platform may ask for a rationale first via a confirm dialog, otherwise the permission is
     * requested at once; the answer comes back in onRequestPermissionsResult under the same
     * request code. If already granted, the code maps straight to a RingtoneManager type, e.g.
     * code 2 and index 5 call setRingtone(5, TYPE_NOTIFICATION).
     */
    private void setRingtoneIfPermitted(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat
                .checkSelfPermission(Radio71317.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(Radio71317.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending field rather than the parameter because
                                        // the dialog outlives this call; both hold the same code
                                        // unless another request replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Radio71317.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Cancel, or any other button, drops the pending request so a
                                    // later permission result cannot act on a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(Radio71317.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes outside 1 to 3 set nothing, but the pending state is still cleared below.
            switch (requestCode) {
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

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app385832.Radio71317.PlaylistManager.action.LOAD",
                null,
                this,
                Radio71317_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71317_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(loadIntent);
    }

    /**
     * Clears the fetch state at once, then on the main thread replaces the progress dialog with
     * the filled track-info dialog and logs the event. When a stream fetch failed, the listener
     * has already stored its URI in lastBadTrackInfoHtml, so isNewTrackInfoHtml returns false and
     * the event is labelled invalid.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    storeStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    // prevent auto-destruction resetting our task
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Radio",
                            "Show Track Info",
                            isNewTrackInfoHtml(item.uri)
                                    ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the dialog fields from stream metadata; StreamInfo.empty() is compared by reference,
     * so only that shared instance counts as no data. For example item title "Jazz" and song
     * "Blue" give "Jazz", two line separators, then "Blue"; a non-zero status selects the online
     * string, followed by listener, peak, maximum and bitrate lines.
     */
    private void storeStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            // store the stream metadata
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle()
                    : item.title;

            shoutcast = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            shoutcast += newline +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners);
            shoutcast += newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            // unable to determine stream info, use basics
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Streams have no artist, album or year here, so these are emptied and onPrepareDialog
        // hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist (which may be the
     * same object), then stores its name under PLAYLIST_MODE, which getPlaylistShuffleMode reads
     * before anything else. The options menu passes a null message to stay silent; the shuffle
     * indicator passes a toast text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before any playlist
                // built right afterwards reads it back.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the mode to the service and the activity's playlist and stores its name under
     * REPEAT_MODE. This class reads back only PLAYLIST_MODE; playlists built or received here get
     * RepeatMode.OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, so callers switch on the button value; the separate
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Radio71317.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Pause is shown only when the service is playing this screen's playlist; in every other case
     * Play is shown. For example playing=true while the service holds another playlist still shows
     * Play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requires the bound cache service to turn the stored file name into a path, then checks the
     * file on disk; a null service or empty name counts as unavailable.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns false for a null URI or the URI whose last fetch produced nothing, so that stream is
     * shown with empty info instead of being queried again. Only the most recent failure is
     * remembered: after a failure on stream A, a failure on B makes A fetchable again.
     */
    private boolean isNewTrackInfoHtml(String trackUrl) {
        if (trackUrl == null || trackUrl.equals(lastBadTrackInfoHtml)) {
            return false;
        }

        return true;
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its position and
     * playback state. If the service holds neither the activity's playlist nor one the same as the
     * new one, nothing changes. Otherwise the current item's index is reused, or looked up in the
     * new list when the old index no longer points at that item, and the service state is copied
     * over. A service with no playlist simply receives the new one.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.prepare();

                // When the service still holds the activity's current playlist, no index is
                // carried over and only the playback state is copied.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = currentPlaylist.getCurrentIndex();
                    // Example: the playing item sat at index 4 but the expanded list holds it at
                    // 7; indexOf (or, failing that, a URI match) finds 7 and it becomes the new
                    // list's current index.
                    if (index == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        // current item not at the same position, look it up in the new list
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An item that cannot be found (-1) leaves the new list's current index
                    // unchanged.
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
     * Ignores null or empty messages; otherwise reuses the single toast so only the latest text is
     * visible.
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

    /**
     * From Android M on, WRITE_SETTINGS is not granted through the runtime permission dialog, so
     * after confirmation this opens the system screen for this package with request code 50.
     * onActivityResult then resumes the pending request or drops it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Looks the time view up on first use; if the layout has none, the text is silently skipped.
     */
    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * A negative index means no row, so nothing is played or logged.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71317");
    }

    /**
     * Each menu entry carries its action in the group id and the row index in the item id;
     * onContextItemSelected decodes them from those two values. The info entry is added only when
     * the row holds an item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71317_activity_title);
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

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 means none was extracted, so the controls keep their background; the theme
     * colours are applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControlLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * With -1 the primary colour comes from the toolbar theme attribute when one is defined,
     * otherwise the previous value stays. The secondary colour is derived from the primary through
     * the same theme. Icons are tinted with SRC_IN, which keeps each drawable's shape and paints
     * it in the primary colour.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor =
                        ThemeUtils.getPrimaryColor(
                                ThemeUtils.getThemedContext(
                                        this,
                                        toolbarTheme));
            }
        } else {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor =
                    ThemeUtils.getSecondaryColor(
                            ThemeUtils.getThemedContext(
                                    this,
                                    toolbarTheme),
                            primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryColor);
        }
        TextView timePlayedText = (TextView) findViewById(R.id.time_current);
        if (timePlayedText != null) {
            timePlayedText.setTextColor(primaryColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and for a ringtone a phone radio. The first failure shows a long toast; when all
     * pass the item, its folder and the type go to SetRingtoneService, whose result actions are
     * received by SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // live stream items cannot be set as a ringtone
                        Toast.makeText(Radio71317.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // devices without a phone radio can't set a ringtone
                        Toast.makeText(Radio71317.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio71317.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(Radio71317.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // file not set as ringtone because external storage not mounted
            Toast.makeText(Radio71317.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Records the text even when no title view exists, so the value survives through
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the system write-settings screen. If access is now
        // granted and both pending values are set, the flow re-enters setRingtoneIfPermitted,
        // which next checks the storage permission; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneIfPermitted(pendingRequestCode, pendingTrackIndex);
                }
            } else {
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

    /**
     * Play attaches this playlist to the service and starts it at the playlist's current index (0
     * with no playlist); pause and stop only need a bound service. Previous and next go to the
     * service when it holds this playlist; otherwise they move the local cursor and redraw, so the
     * next Play starts there. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71317");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Without the service on this playlist, skipping only changes which row is current;
            // nothing is played.
            if (isPlayingThisPlaylist()) {
                Intent intent =
                        new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio71317.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent =
                        new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio71317.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other stored mode
            // becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // With no playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action; an id of -1 and unknown
     * groups go to the superclass, while handled groups return true even when a guard stopped the
     * action.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Ringtone-type actions need their capability flag, then write-settings access, then
            // (inside setRingtoneIfPermitted) the storage permission; without settings access the
            // request waits for the settings screen.
            case 1:
                // ringtone
                if (!canSetRingtone) {
                    break;
                } else if (canWriteSettings()) {
                    setRingtoneIfPermitted(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
                break;

            case 2:
                // notification sound
                if (!canSetNotificationSound) {
                    break;
                } else if (canWriteSettings()) {
                    setRingtoneIfPermitted(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
                break;

            case 3:
                // alarm sound
                if (!canSetAlarmSound) {
                    break;
                } else if (canWriteSettings()) {
                    setRingtoneIfPermitted(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
                break;

            // Shares formatted text for the selected row; an item producing no text falls back to
            // the listening_to string with the app name.
            case 4: {
                // share now playing
                if (!canShare) {
                    break;
                }

                Intent sendIntent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        String trackInfo = formatNowPlaying(audioItem);
                        if (trackInfo.length() == 0) {
                            trackInfo = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, themeId));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                    } else {
                        Toast.makeText(Radio71317.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(Radio71317.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;
            }

            // Stores the item and opens the progress dialog; onPrepareDialog for dialog 3 picks
            // the item up and starts the fetch.
            case 6: {
                // track info
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    break;
                }
                pendingTrackInfoItem = audioItem;

                showDialog(3);
                break;
            }

            // Queues a download and arranges for playback to start when it finishes. A
            // PendingIntent to the audio service's PLAY action carries the index, player type,
            // playlist id, manager prefix, title and a nested PendingIntent that reloads the
            // playlist file. Each PendingIntent gets its own RequestCodes value because, with
            // flags 0, two requests with equal intents and equal codes would resolve to the same
            // PendingIntent.
            case 11: {
                // download and play when finished
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    break;
                }

                // Non-downloadable items and live streams have no file to fetch, so the selection
                // is ignored.
                if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    // not a downloadable audio track
                    break;
                }

                // schedule the pending intent to be launched after
                // the download completes
                int requestCode = RequestCodes.next();

                Context context = this;
                Playlist audioPlaylist = playlist;
                String itemTitle = audioItem.title;

                Intent autoPlayServiceIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
                        null,
                        context,
                        AudioService.class);
                autoPlayServiceIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                autoPlayServiceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                if (audioPlaylist != null) {
                    autoPlayServiceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", audioPlaylist.id);
                }
                autoPlayServiceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio71317_PlaylistManager.getPrefix());
                if (itemTitle != null && !itemTitle.isEmpty()) {
                    autoPlayServiceIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", itemTitle);
                }

                // lets the active playlist be reloaded after a download completes
                Intent loadPlaylistIntent = Radio71317_PlaylistManager.createLoadIntent(context, "Radio71317_playlist.json");
                autoPlayServiceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context,
                                RequestCodes.next(),
                                loadPlaylistIntent,
                                0));

                PendingIntent autoPlayIntent = PendingIntent.getService(context,
                        requestCode,
                        autoPlayServiceIntent,
                        0);

                if (autoPlayIntent == null) {
                    // unable to start autoplay service
                    Toast.makeText(Radio71317.this,
                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                            .show();
                    break;
                }

                // queue url
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri,
                            false,
                            true,
                            autoPlayIntent);
                } else {
                    Intent cacheServiceIntent = new Intent(
                            "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    cacheServiceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                    cacheServiceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                    cacheServiceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(cacheServiceIntent);
                }

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71317");
                break;
            }

            // Same download path as auto-play but without the completion intent, so the file is
            // only stored.
            case 12: {
                // download a file in the background
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    break;
                }

                if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    // not a downloadable audio track
                    break;
                }

                // start downloading the file
                if (audioCacheService == null) {
                    Intent cacheServiceIntent = new Intent(
                            "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    cacheServiceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                    cacheServiceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                    startService(cacheServiceIntent);
                } else {
                    audioCacheService.downloadFile(audioItem.uri);
                }
                break;
            }

            // Cancelling needs the bound cache service; there is no intent fallback as for
            // downloads.
            case 13: {
                // cancel a queued or running download
                if (playlist == null || audioCacheService == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    break;
                }
                audioCacheService.cancelDownload(audioItem.uri);
                break;
            }

            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71317");
                break;

            // Pause and stop act only when the selected row is the current item of the playlist
            // the service is playing, so a menu on another row cannot stop unrelated playback.
            case 16:
                // pause the playing track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent playbackIntent =
                            new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(playbackIntent);
                }
                break;

            case 17:
                // stop the playing track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent playbackIntent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(playbackIntent);
                }
                break;

            // Resets the stored playback progress for the row to 0, stopping playback first when
            // the row is the service's current item. The list is redrawn only when something was
            // reset, which needs the cache service except in the stopped-current case.
            case 18: {
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean changeStatus = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    }
                    changeStatus = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(index), 0);
                    changeStatus = true;
                }

                if (changeStatus) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Deletes the stored file, directly through the bound cache service or through a
            // DELETE intent when not bound.
            case 19: {
                // delete a downloaded file
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    break;
                }

                if (audioCacheService == null) {
                    Intent cacheServiceIntent = new Intent(
                            "com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    cacheServiceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                    startService(cacheServiceIntent);
                } else {
                    audioCacheService.deleteFile(audioItem.uri);
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers registered in onStart go through this local manager, so only broadcasts sent
        // inside this app reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set the activity title
        setToolbarTitle(R.string.Radio71317_activity_title);

        { // configure the music controls
            // The controls layout is swapped into the stub; NO_ID as the inflated id keeps
            // whatever id the inflated layout's root declares.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.radio_controls);
                stub.setInflatedId(View.NO_ID);
                View inflated = stub.inflate();
                if (inflated == null) {
                    stub.setVisibility(View.GONE);
                }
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

        // The list keeps a fixed size while items change, and its layout manager is kept in a
        // field for saving and restoring the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // restore saved state
        boolean trackInfoPending;
        // trackInfoPending becomes true when the dialog was showing or a fetch was under way; it
        // makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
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

            // refresh icon spinning
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is read only on a fresh launch; on recreation it stays -1 so rotating the
            // screen does not restart the track.
            pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is idle, an expandable playlist is loaded asynchronously and a static one
        // is built at once from the resource arrays. If the manager is already working, its
        // broadcast will deliver the playlist; a fresh start only records whether a refresh action
        // is needed, and a running expansion restarts the spinner.
        if (!Radio71317_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio71317_track_types,
                            R.array.Radio71317_track_files);

            if (playlistExpandable) {
                // load saved or expanded playlist version
                needsRefresh = true;
                // Example: a normal launch passes DateUtils.DAY_IN_MILLIS, while a recreation with
                // the info dialog open or a fetch pending passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // generate a playlist from the static list
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio71317/radio_playlist_64";
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Radio71317_track_files,
                        R.array.Radio71317_track_titles,
                        R.array.Radio71317_track_descriptions,
                        R.array.Radio71317_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;

                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();

                // The static playlist is ready immediately, so the adapter is attached here rather
                // than after a manager broadcast.
                setupPlaylistAdapter();
            }
        } else {
            // playlist manager already started
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio71317_track_types,
                                R.array.Radio71317_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Radio71317_PlaylistManager.isExpanding(this)) {
                // start refresh icon animation
                startRefreshAnimation();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows the collected track info; dialog 3 is an indeterminate progress dialog
        // shown while that info is fetched.
        switch (id) {
            case 2:
                // track info
                trackInfoView = LayoutInflater.from(Radio71317.this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing the flag on OK or cancel stops onPrepareDialog and
                                // onSaveInstanceState from treating the dialog as still open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                // getting file info
                ProgressDialog progressDialog = new ProgressDialog(Radio71317.this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(
                                R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task and clears the pending item so a late
                        // result does not reopen the dialog and a recreation does not resume the
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is promoted to the toolbar when there is room; otherwise it is removed
        // from the menu.
        if (showShareMenuItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only when needsRefresh is set; a spin requested before the
        // menu existed starts now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater to the superclass's three-argument overload instead of the standard
        // one.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps the task's listener from posting dialogs for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean selected = false;

        // Each handled item sets selected so the superclass is skipped; the shuffle items leave it
        // false, so they are also passed on to the superclass.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selected = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selected = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selected = true;
                }
                break;
            // With a service track, the message is the service's now-playing text unless it is the
            // no_track placeholder, plus the URI for remote items. Without one, the playlist's
            // current item is formatted, and an empty result falls back to listening_to with the
            // app name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        message = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                selected = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
                selected = true;
                break;
            // The list position is saved before refreshing so the rebuilt adapter can scroll back
            // to it through restoreListPosition.
            case R.id.refresh:
                saveListPosition();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71317");
                Analytics.trackEvent("Radio", "Refresh", null);
                selected = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Radio71317.this,
                        R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                selected = true;
                break;
        }

        return selected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll row, playback state and current track whenever the screen
        // goes to the background.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // track info
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title is replaced by the track_has_no_title text rather
                    // than hiding the title.
                    String titleMessage = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleMessage = trackInfoTitle;
                    }
                    titleText.setText(titleMessage);
                }

                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text only when its string
                // is non-empty; otherwise all three are GONE, so stale values from an earlier
                // track are never visible.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // scroll down to the specified position for the
                        // track info, after the text is fully laid out
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // getting file info
                final AudioItem trackInfoItem = pendingTrackInfoItem;
                if (trackInfoItem == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio71317.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                    Analytics.trackEvent("Radio",
                            "Show Track Info",
                            "Error (AudioItem null)");
                    break;
                }

                // Live streams query stream metadata unless their last attempt failed; files use
                // an asset or stream info task with a listener that fills the artist, album and
                // year fields.
                if (trackInfoItem.type.isLiveStream()) {
                    // online: stream info
                    if (!isNewTrackInfoHtml(trackInfoItem.uri)) {
                        showTrackInfo(trackInfoItem, StreamInfo.empty());
                        break;
                    }

                    // flag to wait for action
                    pendingTrackInfoItem = trackInfoItem;
                    TrackInfoTask.Listener listener;
                    listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                            // A null or empty result records the URI as failed and is normalised
                            // to the empty instance that storeStreamTrackInfo checks by reference.
                            if (info == null || info == StreamInfo.empty()) {
                                lastBadTrackInfoHtml = trackInfoItem.uri;
                                info = StreamInfo.empty();
                            }

                            showTrackInfo(trackInfoItem, info);
                        }
                    };
                    ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(trackInfoItem.uri);
                } else {
                    // offline: file info
                    pendingTrackInfoItem = trackInfoItem;

                    TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo metadata) {
                            // A missing title or description falls back to the playlist item's, so
                            // the dialog always has a title and description source.
                            final StreamInfo info = metadata;

                            // The task state is cleared right away, before the posted runnable, so
                            // cancel paths see no running task.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        trackInfoTitle = info.title != null ? info.title : trackInfoItem.title;
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = info.description != null ? info.description : trackInfoItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened from the playlist folder when one is set; for example
                    // folder "radio" and URI "a.mp3" open "radio/a.mp3", and an empty folder uses
                    // the URI alone.
                    if (trackInfoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(fileListener);
                        trackInfoTask = task;

                        try {
                            String trackUrl = trackInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String fullName = folder != null && !"".equals(folder)
                                    ? folder + "/" + trackUrl
                                    : trackUrl;

                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(fullName)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // fall back to the basic item info
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackInfoItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(fileListener);
                        trackInfoTask = task;
                        task.execute(trackInfoItem.uri);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request codes are the ringtone codes 1 to 3; an empty grantResults array means the
        // request was interrupted, so nothing is set. The pending state is cleared afterwards for
        // every code, including those passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are revisited: an EXPANDED status triggers a fresh expansion,
        // a SAVED status reloads the file with a one-day maximum age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                    Radio71317_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // only load if the version on file is old enough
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
        // Marks a configuration-change restart; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys written here must match those read in onCreate; the pending item is written only
        // when a fetch is under way.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is absent and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // refresh icon spinning
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is re-read on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; bindPending blocks a second
        // bind before onServiceConnected arrives.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent =
                    new Intent("com.mivorio.dev396765.app385832.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the service's state, now-playing text, position, track and error broadcasts;
        // AudioServiceReceiver handles them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.mivorio.dev396765.app385832.Radio71317.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev396765.app385832.Radio71317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev396765.app385832.Radio71317.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev396765.app385832.Radio71317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev396765.app385832.Radio71317.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistManagerFilter);
            }
        }

        // Updates the controls at once from a service that may already be connected, without
        // waiting for the next broadcast.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving, so two SAVE requests do not
        // overlap.
        if (playlistExpandable && !Radio71317_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // we need to stop the status timer
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // we need to disconnect from all services
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The ticker may be queued on either view, so it is removed from both to stop updates
        // while the screen is invisible.
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Nulling the cached views makes the next updateNowPlaying look them up again and rewrite
        // the title.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout for this screen.
        setContentView(R.layout.audio_main);
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter returns an item for that index and
     * the service is bound. titleView is nulled so updateNowPlaying, which sets the title only
     * when that view is null, rewrites it; if the connection is gone the play intent is reused to
     * bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Names the three RingtoneManager types for toasts; callers here pass only those three
     * constants, and any other value throws IllegalArgumentException.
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

        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * Yields "radio_event": "Radio" plus "_event", lower-cased.
     */
    private static String getAnalyticsEvent() {
        String packageName = "Radio";
        String analyticsEvent =
                (packageName + "_event").toLowerCase();
        return analyticsEvent;
    }

    /**
     * Places an empty builder-made playlist with this screen's name, source, shuffle mode and
     * repeat OFF in the manager's shared slot, then asks the manager to expand it from the
     * resource arrays and save the result. The PLAYLIST_EXPANDED broadcast picks the result up and
     * stops the spinner, as does an ERROR_EXPANDING status.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev396765.app385832.Radio71317.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio71317_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio71317/radio_playlist_64";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;

        playlistBuilder.ownerClassName = getClass().getName();
        Radio71317_PlaylistManager.setSharedPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio71317_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio71317_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio71317_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio71317_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71317_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll row. Pending auto-play runs only if the service is stopped, or paused on
     * another playlist, so relaunching never interrupts this playlist's own paused or active
     * playback; either way the request is consumed.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new TrackListAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio71317));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }
        if (pendingAutoPlayTrack >= 0) {
            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(pendingAutoPlayTrack);
            }
            pendingAutoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preference file, separate from the
        // activity-private preferences that hold the list position.
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
        return sp;
    }

    /**
     * The stored name wins; without one the mode comes from the playlist, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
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

    private void restoreListPosition() {
        // Reads the row saved by saveListPosition from this activity's private preferences,
        // starting at row 0 when nothing was saved.
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);

            if (layoutManager != null) {
                LinearLayoutManager llm = layoutManager;
                llm.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // Playback state name and current index are saved beside the scroll row,
                        // but only when a playlist exists.
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same as this screen's, judged by
     * Playlist.isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        if ((audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist()))) {
            return true;
        }

        return false;
    }

    /**
     * Before Android M there is no separate write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only a reported PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager phoneInfo =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return phoneInfo == null
                || phoneInfo.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Expanding the refresh item's action view starts the spinner; if the menu is not built yet,
     * the request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // start once the menu item is available
            refreshSpinning = true;
        }
    }

    /**
     * Clears the remembered request as well, so a menu built later does not start spinning.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Does nothing unless the service is on this playlist. The title is written only when
     * titleView is null, which happens after onStop or playTrack reset it. The ticker is removed
     * before being reposted so two copies never run at once.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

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
     * The playlist is placed in the manager's shared slot before startService, so the slot already
     * holds it when the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71317.PlaylistManager.action.SAVE",
                null,
                this,
                Radio71317_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71317_playlist.json");
        Radio71317_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles cache entries with the disk and the current playback: downloaded entries whose
     * file vanished are cleared, DOWNLOADED entries are confirmed or reset to NONE, queued entries
     * start downloading when connected, and stale PLAYING or STREAMING marks become STOPPED. owner
     * must be set before execute because the background loop reads the activity's fields through
     * it.
     */
    final class CacheUpdateTask extends AsyncTask {

        Radio71317 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a bound cache service no entry can be checked, so the result stays false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                int count;

                // Both conditions are sampled once per run, so a change in storage or network
                // mid-loop waits for the next run.
                boolean canCache = NetworkState.isStorageReadable();
                boolean canDownload = NetworkState.isConnected();

                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service is on another playlist, so
                    // songIsPlaying is false for every row.
                    AudioItem currentItem = samePlaylist
                        ? owner.audioService.getCurrentItem()
                        : AudioItem.empty();

                    String itemUrl;
                    AudioItem item;
                    count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        itemUrl = item.uri;

                        CacheItem cacheItem;
                        boolean songIsPlaying = item.isSameAs(currentItem);

                        // may have a cache item to update first
                        if (owner.audioCacheService.isDownloaded(itemUrl)) {
                            cacheItem =
                                    owner.audioCacheService.getCacheItem(itemUrl);

                            // Example: an entry marked downloaded whose file was deleted is set
                            // back to not downloaded and changed becomes true, so onPostExecute
                            // redraws the list.
                            if (cacheItem.downloaded) {
                                // check if it's still there
                                boolean stillThere =
                                        canCache && owner.isCachedFileAvailable(cacheItem.fileName);
                                if (!stillThere) {
                                    owner.audioCacheService.setDownloaded(itemUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean stillThere =
                                        canCache && owner.isCachedFileAvailable(cacheItem.fileName);
                                if (stillThere) {
                                    owner.audioCacheService.setDownloaded(itemUrl, true);
                                } else {
                                    owner.audioCacheService.setStatus(
                                            itemUrl,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                // start downloading if queued
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !songIsPlaying) {
                                    // item is marked playing, but is not the current song
                                    owner.audioCacheService.setStatus(
                                            itemUrl,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // then, determine if the item is playing or paused
                        if (samePlaylist && songIsPlaying) {
                            CacheItem.CacheState state = null;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (owner.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }

                            if (state != null) {
                                owner.audioCacheService.setStatus(itemUrl, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the disk reconciliation runs, since no row
                    // can be playing.
                    AudioItem item;
                    count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.uri;

                        // update just the item cache status
                        if (owner.audioCacheService.isDownloaded(itemUrl)) {
                            boolean stillThere;
                            CacheItem cacheItem;
                            cacheItem =
                                    owner.audioCacheService.getCacheItem(itemUrl);

                            if (cacheItem.downloaded) {
                                // check if it's still there
                                stillThere =
                                        canCache && owner.isCachedFileAvailable(cacheItem.fileName);
                                if (!stillThere) {
                                    owner.audioCacheService.setDownloaded(itemUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                stillThere =
                                        canCache && owner.isCachedFileAvailable(cacheItem.fileName);
                                if (stillThere) {
                                    owner.audioCacheService.setDownloaded(itemUrl, true);
                                } else {
                                    owner.audioCacheService.setStatus(
                                            itemUrl,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws only when the run changed something and was not cancelled.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Drops every broadcast unless the service is playing this screen's playlist, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so it must hold a PlaybackState constant
                // name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                // Paused starts the blinking time; Playing and Preparing stop it and make the time
                // visible; Stopped also resets the progress and clears the title unless it already
                // shows no_track. The list is redrawn after each state change so rows reflect it.
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && timeView != null) {
                            titleBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && timeView != null) {
                            titleBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && timeView != null) {
                            titleBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent and is applied to the seek bar if
                // one exists and to the time text in both cases.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder; a non-empty text arriving after a
                // stop is blanked unless the title already shows no_track. Example: stopped
                // service, title "Song", new text "Song" sets the title to "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText
                        .equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");

                // A service error replaces the title with its message; a missing message leaves
                // the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR actions registered in onStart; neither branch changes
     * anything on this screen.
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

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's one, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio71317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // update the current audio service with the loaded playlist
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio71317_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Received playlists get repeat OFF and the stored shuffle mode, overriding
                    // whatever they were saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging first carries the service's current track and state into the new
                    // list before the adapter and the saved file see it.
                    mergePlaylist(playlist);

                    setupPlaylistAdapter();
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null &&
                            isPlayingThisPlaylist()) {

                        // A paused service resumes its blinking indicator with the new list, as in
                        // onServiceConnected.
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                            // show a blinking paused status
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no playlist could be loaded, expand a new one
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist was saved
            } else if ("com.mivorio.dev396765.app385832.Radio71317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // load expanded playlist right away
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist newPlaylist = Radio71317_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    setupPlaylistAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app385832.Radio71317.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus;
                    // The status extra is parsed with valueOf, so it must name a PlaylistStatus
                    // constant; only ERROR_EXPANDING has an effect.
                    playlistStatus = PlaylistStatus.valueOf(status);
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
}
