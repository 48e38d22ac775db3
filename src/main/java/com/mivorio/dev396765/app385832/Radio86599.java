/*
 * Shows a radio track list in a RecyclerView and drives playback through a bound AudioService,
 * handing per-track download and deletion to an AudioCacheService when one is held. The playlist
 * is either built directly from string-array resources or, when expandable, loaded, expanded and
 * saved by Radio86599_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers three receivers, and
 * onStop releases each of them, so service-driven updates only arrive between those calls.
 * AudioServiceReceiver, progressUpdater and blinkTimer keep the title, elapsed time and play/pause
 * buttons in step with the service, while context-menu group ids route per-track actions.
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

/**
 * Acts as its own click listener for the play, pause and stop buttons and as the adapter's
 * track-click and context-menu listener, so row taps and long-press menus end in playTrack or
 * onContextItemSelected.
 */
public class Radio86599 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
     * passing the fixed string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Starts at -1 and is filled once in onCreate from AppUtils.getThemeId; it is only used to
     * look up the app name for the fallback share text.
     */
    int themeId = -1;
    /**
     * Background colour taken from onToolbarSwatchReady and applied to the controls layout; it is
     * left unset when the swatch arrives as -1.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText" and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    /**
     * pendingType and pendingIndex hold a sound request (type 1 ringtone, 2 notification, 3 alarm,
     * plus the track index) while a permission dialog, permission request or system settings
     * screen is open; -1 in either means nothing is pending, and every exit path resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refresh entry of the options menu, or null when the menu has not been built yet or the entry
     * was removed because needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was requested before refreshItem existed; onCreateOptionsMenu
     * starts the progress once the item is available. Saved as "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist is expandable, which decides whether the refresh entry stays in the
     * options menu.
     */
    private boolean needRefreshAction;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start as a semi-opaque white and are replaced by applyToolbarColor, which
     * onCreate calls with -1 to take them from the toolbar theme.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set as soon as
     * bindService is called, so onStart and playTrack do not bind a second time while the
     * connection is still pending, and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set on connect and kept after onStop unbinds; only onDestroy clears it, so code reached
     * between those calls still sees the old reference.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Radio86599.AudioServiceReceiver audioServiceReceiver;
    /**
     * Local broadcast manager obtained in onCreate; all three receivers register and unregister
     * through it, so only broadcasts sent inside this process arrive.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The list shown by the adapter; set by resource building in onCreate or by manager
     * broadcasts, and swapped for the service's own equivalent instance in onServiceConnected.
     * Many paths null-check it because it stays null while the manager is still loading.
     */
    private Playlist currentPlaylist;
    private TrackInfoTask cacheInfoTask;
    /**
     * These flags gate the context-menu entries and the matching handlers in
     * onContextItemSelected: with these values only the share entry is offered, and the ringtone,
     * notification and alarm groups do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private Radio86599.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Visibility phase for the blinking elapsed-time text; flipped on every blinkTimer tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posts run on the looper of the thread that constructed it;
     * showTrackInfo and the fetch error paths use it to defer dialog work.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * Each tick shows or hides the elapsed-time view according to blinkOn and then flips it, so
     * the time flashes while the service is paused. The view field is read at tick time, so a tick
     * does nothing until setTimeText has looked the view up.
     */
    private BlinkTimer blinkTimer =
        new BlinkTimer(
            new Runnable() {
              @Override
              public final void run() {
                if (timeCurrentView != null) {
                  timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                  blinkOn = !blinkOn;
                }
              }
            });
    /**
     * Looked up lazily by setTimeText; the blink and the one-second polling both act on it.
     */
    private TextView timeCurrentView;
    /**
     * Only looked up in the Stopped broadcast handler and cleared in onStop; while null the
     * polling and position updates touch only the time text.
     */
    private SeekBar seekBar;
    /**
     * Polls the service once per second for the playback position and writes it to the seek bar,
     * when one has been found, and to the time text. It reposts itself only while the service
     * reports playing, so the loop ends by itself on pause or stop; updateProgress restarts it and
     * onStop removes it from the view's queue.
     */
    private Runnable progressUpdater =
        new Runnable() {
          @Override
          public final void run() {
            if (audioService != null) {
              if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 is not formatted: the time text shows "0:00" instead, though
                // the seek bar still receives the -1.
                if (position != -1) {
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
                } else {
                  seekBar.setProgress(position);
                  setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                  seekBar.postDelayed(this, 1000L);
                }
                return;
              }
              // Without a seek bar only the time text is updated, and the repost goes through
              // timeCurrentView, the same view on which updateProgress posts and onStop removes
              // this runnable.
              int position = audioService.getPosition();
              if (position != -1) {
                setTimeText(TimeFormatter.format(position));
              } else {
                setTimeText("0:00");
              }
              if (audioService.isPlaying()) {
                timeCurrentView.postDelayed(this, 1000L);
              }
            }
          }
        };
    /**
     * Receives the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts;
     * registered in onStart and unregistered and nulled in onStop.
     */
    private Radio86599.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track index to start once both playlist and service are ready, read from the "AutoPlayTrack"
     * extra only on a fresh launch; -1 means none. onServiceConnected or refreshList consumes it
     * and resets it to -1, whichever runs first with both available.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is pending, track 0 is started by the same two paths;
     * onCreate sets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Whether the resource arrays describe a playlist that needs the manager to expand it; decides
     * between managed loading and direct resource building in onCreate, playlist saving in onStop,
     * and re-sync in onRestart. Saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Display rotation captured in onCreate; stays -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Set when the activity hands back a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track-info dialog (id 2) is meant to be on screen; set by showTrackInfo,
     * cleared by the dialog's OK button or cancel, and saved so onCreate can restore it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info description, saved from the live scroll view in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content; showTrackInfo fills title, statistics and
     * description and sets artist, album and year to empty, and onPrepareDialog hides every
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Track whose info is being fetched behind the progress dialog (id 3). Non-null means a fetch
     * is requested or running: it is saved as "GettingTrackInfo", and showTrackInfo, a cancelled
     * progress dialog, a failed asset open or onDestroy clear it.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch started in onPrepareDialog; the progress dialog's cancel listener and
     * onDestroy cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Restored from and saved to the instance state as "LastBad7Html"; isNewBad7Html compares a
     * stream URL against it to decide whether a live-stream fetch runs. Declared volatile so a
     * write from another thread is seen by later reads.
     */
    volatile String lastBad7Html;
    /**
     * Cancelled and cleared in onStop when present.
     */
    private Radio86599.CacheSyncTask cacheSyncTask;
    /**
     * On connect keeps the cache service from the binder, marks it bound and hands it the current
     * cache file name and a second, activity-specific file name to merge and delete; on disconnect
     * drops the bound flag and cacheInfoTask but keeps the service reference.
     */
    private ServiceConnection cacheServiceConnection =
        new ServiceConnection() {
          @Override
          public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio86599_cache.dat");
          }

          @Override
          public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheInfoTask = null;
          }
        };
    /**
     * Completes the binding started in onStart or playTrack and reconciles the activity's playlist
     * with whatever the service already holds, then runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection =
        new ServiceConnection() {
          @Override
          public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so it only refreshes the controls when the
            // service already holds a playlist that isSameAs the activity's.
            updateProgress();
            if (audioService != null
                && isCurrentPlaylistActive()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
              // A service found paused on this playlist resumes the flashing time display,
              // matching what AudioServiceReceiver does on a Paused broadcast.
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }

            if (currentPlaylist != null && audioService != null) {
              Playlist servicePlaylist = audioService.getPlaylist();
              // A service with no playlist, or an empty one, takes the activity's list without
              // auto-starting; playerType 3 is the value this activity uses in every play request.
              if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
              } else if (currentPlaylist.isSameAs(servicePlaylist)) {
                currentPlaylist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
                }
              }

              // Autoplay waits for the connection because playTrack starts nothing without
              // audioService; the explicit index wins over autoPlayFirst, and both are cleared so
              // the request fires once.
              if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
              } else if (autoPlayFirst) {
                playTrack(0);
                autoPlayFirst = false;
              }
            }
          }

          @Override
          public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
          }
        };

    /**
     * Builds the share sentence for one track: the title with album, artist and year appended in
     * brackets, comma-separated, only for the parts that are non-empty, then the URI for remote
     * items. For example title "T", album empty, artist "A" and year "Y" gives "T (A, Y)", and a
     * remote item adds a space and its uri. A track without a title falls back to its uri; when
     * neither exists the result is an empty string.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracket is only opened when at least one of the three parts exists, so a
                // bare title stays unchanged.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                text = title;
                // Remote items get the URI after the title so the shared text carries the stream
                // address.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        text = title + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // An empty text returns "" rather than a formatted listening_to string, so callers can
        // substitute the app-name fallback.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Performs or defers a sound assignment that needs external-storage write access; type 1, 2
     * and 3 become ringtone types 1, 2 and 4 for setRingtone. With the permission granted it runs
     * at once and clears the pending request; otherwise the request code sent to the system is the
     * type itself, which onRequestPermissionsResult maps back the same way using pendingIndex.
     */
    private void setSoundWithPermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                // The mapping follows getSoundTypeName: 1 is ringtone, 2 notification, 4 alarm;
                // any other type does nothing but still clears the pending state.
                case 1:
                    this.setRingtone(index, 1);
                    break;
                case 2:
                    this.setRingtone(index, 2);
                    break;
                case 3:
                    this.setRingtone(index, 4);
                    break;
                default:
                    break;
            }

            this.pendingType = -1;
            this.pendingIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Radio86599.this.pendingType = -1;
                            Radio86599.this.pendingIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio86599.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio86599.this.pendingType);
                            break;
                        default:
                            Radio86599.this.pendingType = -1;
                            Radio86599.this.pendingIndex = -1;
                    }

                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Radio86599.this.pendingType = -1;
                    Radio86599.this.pendingIndex = -1;
                }
            });
        } else {
            // No rationale needed: request directly, leaving pendingType and pendingIndex set for
            // onRequestPermissionsResult to use and then clear.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        }

    }

    /**
     * Asks Radio86599_PlaylistManager to load the saved playlist file, passing maxAge as the
     * MAX_AGE_MILLISECS extra; the outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, the latter triggering expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.action.LOAD", null, this, Radio86599_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio86599_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Receives the result of a track-info fetch and turns it into the info dialog. The fetch state
     * is cleared first, so a later save no longer records a fetch in progress and the progress
     * dialog's cancel listener finds nothing to cancel; the dialog work itself is posted to
     * handler rather than run on the caller's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog dismisses the progress dialog and drops it from the activity's
                    // managed dialogs before the info dialog is shown.
                    Radio86599.this.removeDialog(3);
                    String shoutcastText;
                    // Info counts as present only when it is non-null and not the very object
                    // returned by StreamInfo.empty(); the comparison is by reference. With a song
                    // title, the dialog title becomes the track title, two line separators and the
                    // song title, e.g. "Station" then a blank line then "Song".
                    if (info != null && info != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Radio86599.this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            Radio86599.this.trackInfoTitle = item.title;
                        }

                        // Five statistics lines joined by the platform line separator: online or
                        // offline status, current and unique listeners, peak, maximum and bitrate,
                        // each formatted by its string resource.
                        shoutcastText = Radio86599.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + Radio86599.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + separator
                                + Radio86599.this.getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator
                                + Radio86599.this.getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator
                                + Radio86599.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Radio86599.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Radio86599.this.trackInfoShoutcast = shoutcastText;
                    Radio86599.this.trackInfoArtist = "";
                    Radio86599.this.trackInfoAlbum = "";
                    Radio86599.this.trackInfoYear = "";
                    // The description comes from the playlist item, not the fetched info, and the
                    // scroll is reset so a new dialog starts at the top.
                    Radio86599.this.trackInfoDescription = item.description;
                    Radio86599.this.trackInfoScrollY = 0;
                    Radio86599.this.showingTrackInfo = true;
                    Radio86599.this.showDialog(2);
                    // The analytics label depends on isNewBad7Html for the item's URI.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }

    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's, which may be
     * separate instances, and persists its name under "PLAYLIST_MODE" in the audio preferences,
     * where currentShuffleMode looks first. commit writes synchronously; a non-empty message is
     * shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Same pattern as setShuffleMode for the repeat mode: the service is told through
     * setRepeatMode, the activity's playlist field is set, and the name is stored under
     * "REPEAT_MODE". Loaded or expanded playlists are reset to RepeatMode.OFF by
     * PlaylistManagerReceiver regardless of this stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both buttons share one click listener, so callers tell them apart by the which argument;
     * back or outside dismissal goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button instead of play only when playback is running and the service's
     * playlist is this activity's; otherwise play is visible, even if another screen's playlist is
     * playing. Buttons are looked up lazily because the controls come from an inflated view stub.
     */
    private void updateControls(boolean playing) {
        boolean showPause = playing && this.isCurrentPlaylistActive();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for a non-null URL that differs from lastBad7Html, including when lastBad7Html is null;
     * a null URL gives false.
     */
    private boolean isNewBad7Html(String url) {
        return url != null && !url.equals(this.lastBad7Html);
    }

    /**
     * True only when a cache service is held, the name is non-empty and a file exists at the path
     * the service builds for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Below API level M no runtime grant for system settings exists, so the answer there is always
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Used when system settings can't be written yet: it stores the request and explains; OK opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * resumes through setSoundWithPermission if the grant was given. Cancel or dismissal clear the
     * pending request.
     */
    private void requestWriteSettings(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio86599.this.pendingType = -1;
                        Radio86599.this.pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        Radio86599.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio86599.this.pendingType = -1;
                        Radio86599.this.pendingIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio86599.this.pendingType = -1;
                Radio86599.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing its place. When the
     * service holds a list that isSameAs the new one but does not match it, the service's current
     * track is carried over: its index is reused if the service's item there is still the current
     * item, otherwise the current item is found in the new list by indexOf and then by URI. A
     * service list unrelated to the new one makes the method return without changing anything.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers in this class pass currentPlaylist itself, so this compares the
                // service list with the incoming one.
                if (!servicePlaylist.matches(this.currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Example: the service is on index 2, but after expansion its current item
                    // sits at index 5 of the new list; indexOf returns 5 and that becomes the new
                    // current index. If neither lookup finds it, index stays -1 and isValidIndex
                    // leaves the new list's index untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows render as playing or
                // paused right away.
                playlist.playbackState = this.audioService.getState();
            }
            // Reached when the service had no playlist or an equivalent one; the service then
            // holds the new instance.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the current
     * toast instead of queueing another; null or empty messages are ignored.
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
     * -1 means take the primary colour from the toolbar theme; any other value is used directly.
     * Because -1 is opaque white as an ARGB int, a caller passing opaque white gets the theme
     * colour, and if the theme attribute is missing the previous primaryColor stays. The result
     * tints the play, pause and stop icons and colours the title and time text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        // The secondary colour defaults to the primary and is derived from it only when the
        // toolbar theme exists.
        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with primaryColor.
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks preconditions in order: mounted external storage, a playlist, an item at the index,
     * not a live stream, and phone support for ringtone type 1; a long toast reports the first
     * that fails. If all pass, SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.currentPlaylist != null) {
                AudioItem item = null;
                if (this.currentPlaylist.isValidIndex(index)) {
                    item = this.currentPlaylist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices whose TelephonyManager reports no phone type cannot take a ringtone;
                    // notification and alarm sounds are still allowed.
                    if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks the time view up on first use and caches it; onStop does not clear this cache, unlike
     * trackTitleView.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * Marks the index current on the activity's playlist even if nothing can be played, then
     * pushes the playlist to the service and starts it with the play action and track index. The
     * item check uses the adapter, so the index is an adapter position. Without a held service
     * nothing is started; if the binding is gone, the same intent rebinds it, and
     * onServiceConnected then refreshes the controls.
     */
    private void playTrack(int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }

        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, Radio86599.this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next updateProgress fetch the now-playing
            // text again, since it only sets the title when this field is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                this.updateProgress();
            }
        }

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Keeps statusText even when the title view cannot be found, so the text survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names for error toasts; any other value throws
     * IllegalArgumentException, so callers must pass only these three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks Radio86599_PlaylistManager to rebuild the playlist from the four track resource arrays
     * and save it afterwards. An empty playlist carrying the name, source, shuffle mode, repeat
     * OFF and owner class is stored with the manager through its static setter before the service
     * is started, so it is in place when the EXPAND intent is handled. Refresh progress starts
     * here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio86599_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio86599/radio_playlist_94";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio86599_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86599_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86599_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86599_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86599_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio86599_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Shows currentPlaylist in the list, creating the adapter on the first call and swapping the
     * playlist into it later, then scrolls to the saved position. It also consumes a pending
     * autoplay, but only when the service is stopped, or paused on another playlist; a service
     * that is playing, or paused on this playlist, is not interrupted and the request is dropped
     * anyway.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_radio86599));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.currentPlaylist);
            }
        }

        this.restoreScroll();
        // Without a playlist or a service the autoplay flags stay pending for onServiceConnected.
        if (this.currentPlaylist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or (paused and on a different
                // playlist).
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Builds the screen, restores saved state and starts getting the playlist. The controls stub
     * is inflated, the three buttons and the list are wired up, and saved track-info, status and
     * refresh state is restored before the playlist source is chosen, because the load age depends
     * on whether track info is being restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio86599_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Computed only once per instance; -1 is the unset marker.
        if (this.themeId == -1) {
            this.themeId = AppUtils.getThemeId(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // A saved trackInfoItem also counts as restoring track info, because the progress
            // dialog was open when the state was saved.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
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
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Autoplay is taken from the intent only on a fresh launch, so recreating the
            // activity, for example on rotation, does not restart a track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // If the manager is not busy, an expandable playlist is loaded (and expanded if loading
        // fails); otherwise the playlist is built synchronously from the four resource arrays and
        // shown at once.
        if (!Radio86599_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio86599_track_types, R.array.Radio86599_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // The max age is one day normally and 0 when track info is showing or being
                // restored.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio86599/radio_playlist_94";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio86599_track_files, R.array.Radio86599_track_titles, R.array.Radio86599_track_descriptions, R.array.Radio86599_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.currentPlaylist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // The manager is already working: keep waiting for its broadcast, compute
            // expandability only on a fresh launch since saved state already holds it, and show
            // progress if an expansion is running.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio86599_track_types, R.array.Radio86599_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio86599_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's colours; onToolbarSwatchReady may later replace them.
        this.applyToolbarColor(-1);
    }

    /**
     * Id 2 is the track-info dialog and id 3 the indeterminate progress dialog shown while info is
     * fetched; other ids go to the superclass. The inflated info view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio86599.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio86599.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch with interruption and
                // forgets the item, so it is no longer saved as "GettingTrackInfo"; with no task
                // running only the dialog's own cancel happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio86599.this.trackInfoTask != null) {
                            Radio86599.this.trackInfoTask.cancel(true);
                            Radio86599.this.trackInfoTask = null;
                            Radio86599.this.trackInfoItem = null;
                            Radio86599.this.removeDialog(3);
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
     * Inflates the options menu, pins the share action with its icon when showShareAction is set,
     * and keeps the refresh entry only when needRefreshAction is true. A refresh progress
     * requested before the menu existed is started here now that refreshItem is known; the result
     * comes from the superclass's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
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

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshProgress();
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
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // An outstanding info fetch is cancelled with interruption before the activity goes away;
        // the service reference is dropped last.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position first so refreshList can scroll
     * back after expansion; repeat items only act when a playlist exists; share builds text from
     * the service or the playlist, falling back to the app name. The shuffle items return false
     * after acting, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveScroll();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio86599");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // The service's now-playing text is used unless it equals the no_track string; a
                // remote current item appends a space and its uri, giving the formatted
                // listening_to text followed by the stream address.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    shareText = this.getListeningText(this.currentPlaylist.getCurrentItem());
                }

                // An empty result falls back to the listening_to text built with the app name.
                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId)) : shareText;

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Scrolls to the "listIndex" saved by saveScroll in the activity's private preferences, or to
     * position 0 when none was saved.
     */
    private void restoreScroll() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first completely visible row, or 0 when no row is completely visible (-1), plus
     * the playlist's playback state name and current index; onPause and the refresh action call
     * it.
     */
    private void saveScroll() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Shuffle mode from the stored "PLAYLIST_MODE" name first, then the activity's playlist, then
     * the service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        String savedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (this.currentPlaylist != null) {
                mode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * True only when a service is held and its playlist isSameAs the activity's; it gates control
     * updates, service broadcasts, prev/next routing and pause or stop from the context menu.
     */
    private boolean isCurrentPlaylistActive() {
        return this.audioService != null && this.currentPlaylist != null
                && this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Request codes 1 to 3 are the sound types sent by setSoundWithPermission and map to ringtone
     * types 1, 2 and 4 as there. A sound is set only when the first grant result is
     * PERMISSION_GRANTED; an empty result array, as after an interrupted request, does nothing.
     * The pending request is cleared for every code, including ones passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Delegates to the shared ParentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Binds to AudioService unless a binding exists or is under way, then registers the three
     * local receivers, each only if not already registered; onStop reverses all of this. The
     * player type is read from PodcastPreferences on every start. updateProgress runs at the end,
     * but it needs audioService, which on a first start is only set once the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 3
            // travel in the bind intent.
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateProgress();
    }

    /**
     * Play hands the activity's playlist to the service and starts it at the playlist's current
     * index, or 0 when there is no playlist. Prev and next go to the service only when it holds
     * this playlist; otherwise they move the activity's own index and redraw the rows. The repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, e.g. a press while ONE_TRACK
     * sets ALL_TRACKS and shows the repeating_all_songs toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, Radio86599.this, this.audioService.getClass());
                    // getCurrentIndex is passed as is, so it can be -1 when no track has been
                    // chosen.
                    int trackIndex = 0;
                    if (this.currentPlaylist != null) {
                        trackIndex = this.currentPlaylist.getCurrentIndex();
                    }

                    intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio86599");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, Radio86599.this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, Radio86599.this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isCurrentPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), (Uri) null, Radio86599.this, this.audioService.getClass()));
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, Radio86599.this, this.audioService.getClass()));
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, taking the current one from currentShuffleMode so
                // the stored preference wins.
                if (this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.currentPlaylist != null ? this.currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Releases everything onStart acquired: the audio binding, all three receivers, the progress
     * polling and the blink, plus cached views that are looked up again later. An expandable
     * playlist is saved first unless the manager is already saving.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio86599_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A connection is unbound once bindService was called for it, even if it has not connected
        // yet. Calling unbindService for a connection never bound throws IllegalArgumentException.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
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

        // trackTitleView and seekBar are looked up again on next use; timeCurrentView stays cached
        // so the progress callback can be removed from the same view it was posted on.
        this.trackTitleView = null;
        this.seekBar = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
            // Leaves the time text visible in case the blink had hidden it.
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        this.stopRefreshProgress();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands the refresh item's action view at once when the menu entry exists; otherwise
     * progressWhenReady is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        boolean pending = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }

        this.progressWhenReady = pending;
    }

    /**
     * Collapses the refresh action view if present and clears any deferred request.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Refreshes title, time and buttons from the service, but only when its playlist is this
     * activity's. The title is read only when trackTitleView is null, and the polling loop is
     * restarted only while playing; removing earlier posts first keeps a single loop running.
     */
    private void updateProgress() {
        if (this.audioService != null && this.isCurrentPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                // setTimeText above has just tried to look up timeCurrentView, so it is null here
                // only when the layout has no such view.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updateControls(this.audioService.isPlaying());
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Flags that an instance is being retained; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If settings can
     * now be written, a still-pending sound request re-enters setSoundWithPermission, which may
     * ask for storage access next; otherwise the request is dropped. Every code also reaches the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    this.setSoundWithPermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the track index and the group id selects the action. Group 6 only stores the
     * item and shows the progress dialog, whose onPrepareDialog starts the fetch. Groups 1 to 3
     * first need write access to system settings and then storage access; 4 shares; 11 to 19
     * download, cancel, play, pause, stop, reset progress and delete. Handled groups return true
     * even when a precondition skips the action; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 is not a track index, so the item is left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.currentPlaylist != null) {
                AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                if (audioItem != null) {
                    this.trackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (this.ringtoneAllowed) {
                    // With settings writable the storage-permission step follows; otherwise the
                    // user is first sent through requestWriteSettings.
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettings(3, itemId);
                }
                break;
            case 4:
                // Shares the item's listening text, or the app-name fallback when the item has
                // neither title nor uri; a missing playlist or item shows an error toast instead.
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningText = this.getListeningText(audioItem);
                            String text = listeningText.length() == 0
                                    ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId)) : listeningText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                    // Download-and-play only proceeds for downloadable items that are not live
                    // streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next():
                        // PendingIntents whose intents differ only in extras would otherwise be
                        // treated as the same one and share a single set of extras.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.currentPlaylist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio86599_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that sends a load intent
                        // for "Radio86599_playlist.json" to the manager, nested as the
                        // PLAYLIST_LOAD_INTENT extra.
                        Intent loadIntent = Radio86599_PlaylistManager.createLoadIntent(this, "Radio86599_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A held cache service gets the request directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY set starts AudioCacheService with the play
                            // PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio86599");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download: without a cache service reference the request goes to
                        // AudioCacheService as an intent with AUTOPLAY false.
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, Radio86599.this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }

                        this.cacheService.downloadFile(audioItem.uri);
                    }
                }
                break;
            case 13:
                // Cancelling needs a held cache service; without one this does nothing.
                if (this.currentPlaylist != null && this.cacheService != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the track at the index and log a Play event.
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio86599");
                break;
            case 16:
                // Pause and stop only act on the track that is current in the playlist the service
                // holds; another row's menu entry is ignored.
                if (this.audioService != null && this.currentPlaylist != null
                        && this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.currentPlaylist != null
                        && this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Resets the saved playback progress of the track to 0, first stopping playback if
                // that track is current in the active playlist; the rows are redrawn only if
                // something changed, which needs either the stop or a cache service.
                if (this.audioService != null && this.currentPlaylist != null) {
                    boolean changed = false;
                    if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.currentPlaylist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.currentPlaylist.getUri(itemId), 0);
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
            case 19:
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, Radio86599.this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                            break;
                        }

                        this.cacheService.deleteFile(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the list position and playlist state whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScroll();
        this.retainingInstance = false;
    }

    /**
     * For id 2 fills the info dialog from the trackInfo fields, showing each section's heading,
     * line and text only when its string is non-empty. For id 3 starts the fetch for
     * trackInfoItem: live streams use ShoutcastInfoTask only when isNewBad7Html holds and
     * otherwise show empty info at once, assets read through AssetInfoTask, and everything else
     * goes through StreamInfoTask. Each task's listener calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the
                        // description; scrolling before layout could not reach the saved offset.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio86599.this.trackInfoScrollY);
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
            }
        } else if (id == 3) {
            // Copied to a final local so the listeners below report the item that started the
            // fetch even if the field changes meanwhile.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewBad7Html(item.uri)) {
                        this.trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                Radio86599.this.showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // StreamInfo.empty() is the value showTrackInfo treats as no info, so only the
                    // title and description appear.
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                this.trackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo info) {
                        Radio86599.this.showTrackInfo(item, info);
                    }
                };
                // Asset items are opened as file descriptors under the playlist's folder, e.g.
                // folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or empty folder uses
                // the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.trackInfoTask = task;

                    try {
                        String fileName = item.uri;
                        String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio86599.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(listener);
                this.trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no item to fetch, the progress dialog is removed after this call returns and an
            // error event is logged.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio86599.this.removeDialog(3);
                    }
                });
            }

            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }

    }

    /**
     * Saves the in-flight fetch item, the track-info dialog contents and flags, the refresh flags
     * and the status text, all read back in onCreate. The description scroll is read from the live
     * view only while the dialog is showing; otherwise the key is omitted and onCreate's default
     * of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBad7Html);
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Negative indexes, such as -1, are ignored; any other tap plays the track and logs a Play
     * event.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio86599");
    }

    /**
     * Builds a row's long-press menu with the track index as every entry's item id, so
     * onContextItemSelected can find the track again; nothing is added for an invalid index. The
     * info entry needs an item, and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(index)) {
            AudioItem item = this.currentPlaylist.getItem(index);
            // Group ids: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For an expandable playlist, checks the manager's stored status when returning to the
     * activity: EXPANDED re-runs the expansion and SAVED reloads the file with a one-day age; any
     * other status leaves the list as it is. The ad refresh also happens only for an expandable
     * playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio86599_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the text colour is always passed
     * to applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyToolbarColor(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio86599_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private file used for the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Hands currentPlaylist to the manager through its static setter before the SAVE intent is
     * sent; onStop and the PLAYLIST_LOADED handler call this.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.action.SAVE", null, this, Radio86599_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio86599_playlist.json");
        Radio86599_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    /**
     * Compares with "mounted", the value of Environment.MEDIA_MOUNTED; read-only or removed
     * storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager is treated as having phone service; only an explicit
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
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
     * Applies results from Radio86599_PlaylistManager. Loaded and expanded lists replace
     * currentPlaylist with repeat OFF and the stored shuffle mode, are synced with the service and
     * shown; a loaded list is also saved back. A failed load starts an expansion, a saved notice
     * is ignored, and an error with status ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it asks whether the service had
                // no list or the old activity list; only then is the new list attached to the
                // service below.
                boolean attachToService = Radio86599.this.audioService != null
                        && (Radio86599.this.audioService.getPlaylist() == null
                        || Radio86599.this.audioService.getPlaylist().isSameAs(Radio86599.this.currentPlaylist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio86599.this.currentShuffleMode();
                Playlist playlist = Radio86599_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio86599.this.currentPlaylist = playlist;
                    Radio86599.this.currentPlaylist.repeatMode = repeatMode;
                    Radio86599.this.currentPlaylist.shuffleMode = shuffleMode;
                    Radio86599.this.syncServicePlaylist(Radio86599.this.currentPlaylist);
                    Radio86599.this.refreshList();
                    Radio86599.this.savePlaylist();
                    if (attachToService) {
                        Radio86599.this.audioService.setPlaylist(Radio86599.this.currentPlaylist);
                        Radio86599.this.audioService.playerType = 3;
                    }

                    // Brings controls and the paused blink in line with the service for the new
                    // list, as onServiceConnected does.
                    Radio86599.this.updateProgress();
                    if (Radio86599.this.audioService != null && Radio86599.this.isCurrentPlaylistActive()
                            && Radio86599.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio86599.this.blinkTimer != null) {
                            Radio86599.this.blinkTimer.start();
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio86599.this.expandPlaylist();
                return;
            }

            if ("com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = Radio86599.this.audioService != null
                        && (Radio86599.this.audioService.getPlaylist() == null
                        || Radio86599.this.audioService.getPlaylist().isSameAs(Radio86599.this.currentPlaylist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio86599.this.currentShuffleMode();
                Playlist playlist = Radio86599_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio86599.this.currentPlaylist = playlist;
                    Radio86599.this.currentPlaylist.repeatMode = repeatMode;
                    Radio86599.this.currentPlaylist.shuffleMode = shuffleMode;
                    Radio86599.this.syncServicePlaylist(Radio86599.this.currentPlaylist);
                    Radio86599.this.refreshList();
                    if (attachToService) {
                        Radio86599.this.audioService.setPlaylist(Radio86599.this.currentPlaylist);
                        Radio86599.this.audioService.playerType = 3;
                    }
                }

                // Runs even when the manager had no playlist, so progress does not stay on after
                // an expansion reply.
                Radio86599.this.stopRefreshProgress();
                return;
            }

            if (!"com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio86599.this.stopRefreshProgress();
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
     * Turns AudioService broadcasts into screen updates, ignoring all of them while the service
     * holds a playlist other than this activity's. State changes update title, buttons, blink and
     * time; position changes update time and seek bar; now-playing text changes set the title;
     * errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio86599.this.isCurrentPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; a missing
                // extra or unknown name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button early and resets the time to "0:00" with
                    // the blink stopped.
                    case Preparing:
                        if (Radio86599.this.audioService != null) {
                            Radio86599.this.setTrackTitle(Radio86599.this.audioService.getNowPlayingText());
                        }

                        Radio86599.this.updateControls(true);
                        if (Radio86599.this.blinkTimer != null && Radio86599.this.timeCurrentView != null) {
                            Radio86599.this.blinkTimer.stop();
                            Radio86599.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (Radio86599.this.seekBar != null) {
                            Radio86599.this.seekBar.setProgress(0);
                        }

                        Radio86599.this.setTimeText("0:00");
                        break;
                    // Stopped looks up the seek bar lazily, resets time and buttons, and blanks
                    // the title unless it already shows the no_track text.
                    case Stopped:
                        if (Radio86599.this.seekBar == null) {
                            Radio86599.this.seekBar = (SeekBar) Radio86599.this.findViewById(R.id.seekbar);
                        }

                        if (Radio86599.this.seekBar != null) {
                            Radio86599.this.seekBar.setProgress(0);
                        }

                        Radio86599.this.setTimeText("0:00");
                        Radio86599.this.updateControls(false);
                        if (Radio86599.this.blinkTimer != null && Radio86599.this.timeCurrentView != null) {
                            Radio86599.this.blinkTimer.stop();
                            Radio86599.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (Radio86599.this.statusText != null && !Radio86599.this.statusText.equals(Radio86599.this.getString(R.string.no_track))) {
                            Radio86599.this.setTrackTitle("");
                        }
                        break;
                    // Playing restarts the progress polling via updateProgress and keeps the time
                    // steadily visible.
                    case Playing:
                        Radio86599.this.updateProgress();
                        Radio86599.this.updateControls(true);
                        if (Radio86599.this.blinkTimer != null && Radio86599.this.timeCurrentView != null) {
                            Radio86599.this.blinkTimer.stop();
                            Radio86599.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        Radio86599.this.updateControls(false);
                        if (Radio86599.this.blinkTimer != null) {
                            Radio86599.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = Radio86599.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio86599.this.seekBar != null) {
                    // A missing SEEK_POSITION extra is read as 0.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    Radio86599.this.seekBar.setProgress(position);
                    Radio86599.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                Radio86599.this.setTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string; a non-empty one is blanked
                // when the service is stopped and the title doesn't already show no_track,
                // matching the Stopped case.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio86599.this.audioService != null && Radio86599.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio86599.this.statusText != null && !Radio86599.this.statusText.equals(Radio86599.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio86599.this.getString(R.string.no_track);
                }

                Radio86599.this.setTrackTitle(nowPlaying);
                return;
            }

            if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio86599.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-URI records with files on disk and with playback,
     * returning whether any record changed so onPostExecute can redraw the list. The radio field
     * must be set before execute, since every step reads the activity through it. When
     * audioService is held it also restarts queued downloads, marks leftover playing or streaming
     * records STOPPED and writes the current track's state; without it only the downloaded flags
     * are checked.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio86599 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.radio.currentPlaylist;
            boolean changed = false;
            if (playlist != null && this.radio.cacheService != null) {
                // wifiConnected and mobileAllowed hold the two NetworkState answers as named; the
                // first gates keeping or restoring downloaded flags, the second gates resuming
                // QUEUED downloads.
                boolean wifiConnected = NetworkState.isStorageReadable();
                boolean mobileAllowed = NetworkState.isConnected();
                if (this.radio.audioService != null) {
                    boolean playlistActive = this.radio.currentPlaylist.isSameAs(this.radio.audioService.getPlaylist());
                    // When the service holds another list, the comparison target is
                    // AudioItem.empty(), so no item counts as current.
                    AudioItem currentItem = playlistActive ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.radio.currentPlaylist.size();
                    changed = false;

                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem item = this.radio.currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.radio.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.radio.cacheService.getCacheItem(url);
                                // Example: a record flagged downloaded whose file is gone is set
                                // to not downloaded; a record in state DOWNLOADED but not flagged
                                // gets the flag when its file exists, or is reset to NONE when it
                                // doesn't. Either path marks the run as changed.
                                if (cacheItem.downloaded) {
                                    if (!(wifiConnected && this.radio.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.radio.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && this.radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.radio.cacheService.setDownloaded(url, true);
                                    } else {
                                        this.radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (mobileAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent)) {
                                    this.radio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged otherwise.
                            if (playlistActive && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        service = this.radio.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.radio.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.radio.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = this.radio.currentPlaylist.size();
                    changed = false;

                    // Same downloaded-flag reconciliation as above without the playback and queue
                    // handling; continue skips records that are already consistent.
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem item = this.radio.currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (this.radio.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.radio.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (wifiConnected && this.radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.radio.cacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (wifiConnected && this.radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.radio.cacheService.setDownloaded(url, true);
                                    } else {
                                        this.radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.radio.currentPlaylist != null) {
                AudioCacheService service = this.radio.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the run finished uncancelled, changed something and the list still
         * exists; the result is the Boolean returned by doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
