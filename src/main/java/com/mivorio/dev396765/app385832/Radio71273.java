/*
 * Shows a radio track list and drives playback through a bound audio service, reflecting the
 * service's state back into the on-screen controls. When the activity is created, it builds the
 * playlist directly from string-array resources, or, when the playlist is expandable, asks the
 * playlist manager service to load or expand it. The manager's local broadcasts return the result
 * to PlaylistManagerReceiver, which installs the playlist, reconciles it with the service's
 * playlist and fills the RecyclerView. Playback commands go to the audio service as intents, and
 * its state, position and now-playing broadcasts update the buttons, time text and title. Binding
 * and receiver registration happen in onStart and are undone in onStop, so service events only
 * reach the screen while it is visible.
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
 * The adapter callbacks and the control-button clicks all land here, because setupList passes this
 * activity as the context and as both adapter listeners, and onCreate sets it as the click
 * listener of play, pause and stop.
 */
public class Radio71273 extends MivorioActivity
		implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

	private static boolean firstLaunch = true;
	/**
	 * -1 means the theme has not been resolved yet. onCreate fills it in from AppUtils.getThemeId,
	 * and the share fallback text passes it to AppUtils.getAppName.
	 */
	int themeId = -1;
	private TextView trackTitleView;
	private LocalBroadcastManager broadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 in both fields means no ringtone request is waiting. The pair survives the trip to the
	 * system settings screen or the permission prompt and is reset to -1 on every outcome.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private int swatchColor;
	private String statusText;
	/**
	 * Refreshed in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * showToast reuses this single Toast, so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;
	/**
	 * Both colour fields are overwritten by applyThemeColor, which runs at the end of onCreate and
	 * again from onToolbarSwatchReady.
	 */
	private int accentColor = -536870913;
	private int accentShade = -536870913;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindPending marks a bindService call
	 * whose connection may not have arrived yet. onStart checks both so it does not bind twice,
	 * and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * These three flags control both whether the ringtone, notification and alarm entries are
	 * added to the context menu and whether onContextItemSelected acts on them.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareInContextMenu = true;
	private boolean shareInActionBar = true;

	/**
	 * Static, so one checker is shared by every instance. isParentReachable consults it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Each blinker tick applies this value to the time view and then flips it, so the view
	 * alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;

	private Playlist playlist;
	/**
	 * Created when the activity is constructed, so its Looper is the main thread's. showTrackInfo
	 * posts through it so that dialog changes requested from a task callback run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
	 * consumed by onServiceConnected or setupList, whichever first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	private View trackInfoView;
	/**
	 * The track info dialog reads these fields in onPrepareDialog. fillTrackInfo writes them, and
	 * onSaveInstanceState and onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is shown. It is non-null only
	 * between the context-menu request and showTrackInfo, a cancel, or an asset error.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewBadHtml compares URIs with this value. It is saved and restored as "LastBad7Html".
	 */
	volatile String lastBadHtml;

	private TrackInfoTask cacheLoadTask;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True when the playlist comes from the playlist manager rather than being built inline. It
	 * decides whether onStop saves the playlist and whether onRestart reloads it, and it is kept
	 * across recreation.
	 */
	private boolean expandable;

	private boolean autoPlayFirst;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retained;

	private AudioService audioService;

	/**
	 * Receives the audio service once bindService succeeds, then adopts or supplies a playlist and
	 * performs any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// audioService is checked for null below before its playlist is used.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = ((AudioService) serviceBinder.serviceRef.get());
			serviceBound = true;
			// The controls are refreshed before the playlist checks so they reflect the service as
			// soon as it connects.
			updatePlaybackUi();
			// When the service is paused on this playlist, the time text blinks as a paused
			// indicator.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// With no local playlist yet (for example while the manager is still loading), the
			// work stops here. PlaylistManagerReceiver performs the sync once the playlist
			// arrives.
			if (playlist == null || audioService == null) {
				return;
			}

			// If the service already holds a non-empty playlist that is the same list, the
			// activity adopts the service's object, so both share one current index and state, and
			// the adapter switches to it. A different non-empty service playlist is left
			// untouched.
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null && serviceList.size() != 0) {
				if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
					if (trackListAdapter != null) {
						trackListAdapter.setPlaylist(serviceList);
					}
				}
			} else {
				// An empty or missing service playlist is replaced by the local one.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
			}

			// An explicit track wins over autoplay of the first track. Both requests are cleared
			// so a later reconnection does not start playback again. Unlike setupList, this path
			// plays without checking the service state.
			if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				playTrack(0);
				autoPlayFirst = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps the last reference it received.
			serviceBound = false;
		}
	};

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private TextView timeCurrentView;
	private SeekBar seekBar;

	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * On connect it points the cache service at "audio_cache.dat" and passes this activity's own
	 * cache file name to requestMergeAndDelete. A disconnect also drops cacheLoadTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = ((AudioCacheService) serviceBinder.serviceRef.get());
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestMergeAndDelete("Radio71273_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoadTask = null;
		}
	};

	/**
	 * Runs on every blinker tick. Starting from blinkVisible false, the first tick hides the time
	 * view and the next one shows it again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// Flipped only when the time view exists, so ticks without a view do not disturb
				// the phase.
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reads the service position, writes it to the seek bar (when present) and to the time text,
	 * and reposts itself every 1000 ms while the service reports playing. Once playback stops, the
	 * chain ends at the next tick.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has none, and "0:00" is shown instead of
					// a formatted time.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					// The repost is attached to the seek bar in this branch and to the time view
					// in the other. onStop removes the callback from both views.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the lowercase name "radio_event".
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Shuffle and repeat choices are stored in this named preferences file, separate from
	 * getPreferences, which holds the list position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Resolves the shuffle mode in priority order: the stored PLAYLIST_MODE, then the local
	 * playlist's mode, then the service's mode, and finally SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlayMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			// Enum.valueOf throws IllegalArgumentException when the stored string is not a
			// ShuffleMode name.
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
		}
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

	/**
	 * Applies the repeat mode to the service and to the local playlist, which can be different
	 * objects, and persists it as REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the value is on disk before any toast appears.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// The options menu passes null here, so only the repeat indicator button produces a toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The local playlist and the service's playlist are updated separately, because after loading
	 * they need not be the same object.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
		}
		Playlist playlist;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		} else {
			playlist = null;
		}
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Once stored, PLAYLIST_MODE takes priority in getPlayMode over any playlist's own
				// mode.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Null or empty messages are ignored. Otherwise the shared Toast is created on first use and
	 * shown with the new text.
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
	 * Scrolls to the index stored by saveListPosition, or to 0 when nothing has been stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstItem = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(firstItem);
			}
		}
	}

	private void saveListPosition() {
		if (this.layoutManager != null) {
			// Returns -1 when no row is fully visible, for example an empty list or a row taller
			// than the screen.
			int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// Storing 0 instead of -1 keeps scrollToPosition on a valid index after a restore.
			if (firstItem == -1) {
				firstItem = 0;
			}
			SharedPreferences prefs;
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstItem);
					// The playback state and current index are stored alongside the list index
					// only when a playlist exists.
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playbackState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Compares with isSameAs rather than identity, so a reloaded copy of the same list still
	 * counts as this playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Attaches or updates the adapter, restores the scroll position, and then performs any pending
	 * autoplay.
	 */
	private void setupList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and then only given the new playlist, so the RecyclerView
		// keeps its adapter across reloads.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio71273));
		} else {
			TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
			if (trackListAdapter != null) {
				trackListAdapter.setPlaylist(playlist);
			}
		}
		// Restored after the playlist is set so the stored index refers to the new items.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so autoplay happens when the service is stopped, or
				// when it is paused on a different playlist. A service playing anything, or paused
				// on this list, is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// When no autoplay is requested this returns before the reset of autoPlayFirst
				// below. That reset runs only when one of the autoplay branches was entered.
				if (!autoPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	// Brings the given playlist in line with the playlist held by the audio service
	private void syncWithServicePlaylist(Playlist loadedPlaylist) {
		// Both callers in PlaylistManagerReceiver first assign the loaded playlist to the playlist
		// field, so inside this method playlist and loadedPlaylist are the same object.
		if (audioService != null && loadedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// When the service's list matches, no index work is needed and only the playback
				// state is copied.
				if (!serviceList.matches(playlist)) {
					// A service playlist that is a different list returns here, so neither the
					// state copy nor the setPlaylist below runs and the service keeps its own
					// list.
					if (!serviceList.isSameAs(loadedPlaylist)) {
						return;
					}
					// Starts from the service's current index. If that index is unset, or its item
					// is not the service's current item, the current item is searched in the
					// loaded list by item and then by URI. Example: the current track sits at 2 in
					// the service list but at 5 in the loaded list, so indexOf returns 5.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = loadedPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or one outside the loaded list leaves the loaded list's own
					// current index unchanged.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The service's state is copied whenever the service has a playlist and the early
				// return was not taken.
				loadedPlaylist.playbackState = audioService.getState();
			}

			// Reached when the service has no playlist or holds the same list. The service then
			// takes the loaded playlist object.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Only acts when the service is on this playlist, so another screen's playback does not change
	 * these controls.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is filled only when the cached view is null, which is the case after
				// playTrack or onStop cleared it. setTrackTitle then looks the view up again.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				// Removing the callback before posting keeps a single update chain instead of
				// stacking a second one on each call.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

	/**
	 * Makes the time text blink, which the code uses while playback is paused.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Also forces the time view visible, so it does not stay hidden if the blinker stops on an
	 * invisible tick. Without a time view the blinker is left running.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns false for a null or empty name or when the cache service is not bound. Otherwise it
	 * checks for the file at the cache service's path on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The playlist is handed to the manager through a static setter, not the intent. The manager's
	 * PLAYLIST_SAVED broadcast is ignored by the receiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.action.SAVE", null, this,
				Radio71273_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71273_playlist.json");
		// Must be set before startService so the manager finds the playlist when the SAVE action
		// arrives.
		Radio71273_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The latter makes the
	 * receiver call refreshPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.action.LOAD", null, this,
				Radio71273_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71273_playlist.json");
		// onCreate passes a day when nothing about track info is being restored and 0 otherwise,
		// and onRestart passes a day.
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Asks the manager to build the playlist from the four parallel string arrays and save it
	 * afterwards. The reply is PLAYLIST_EXPANDED, or ERROR with status ERROR_EXPANDING.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio71273_PlaylistManager.class);

		// The builder produces a template that carries the name, the shuffle mode from
		// getPlayMode, repeat OFF and the owning class, and it is stored statically for the
		// manager to fill.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio71273/radio_playlist_21";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		// Replaces any playlist previously handed to the manager, including one set by
		// savePlaylist.
		Radio71273_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio71273_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio71273_track_titles);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio71273_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio71273_track_types);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71273_playlist.json");
		// Saving after expanding writes the playlist to the same json file that loadPlaylist
		// reads.
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner is collapsed again by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
		startRefreshSpinner();
	}

	/**
	 * Ringtone assignment requires external storage in the mounted state. Read-only or removed
	 * storage is rejected.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before API 23 there is no runtime check, so writing system settings is treated as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A null TelephonyManager counts as having a phone. Only a device that reports PHONE_TYPE_NONE
	 * is treated as phone-less, and such a device cannot set a ringtone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = true;
		}
		return hasPhone;
	}

	/**
	 * pendingRequestCode keeps the ringtone kind (1 to 3) and pendingTrackIndex keeps the track
	 * position. onActivityResult and onRequestPermissionsResult read them in that sense.
	 */
	private void setRingtoneWithSettings(int type, int position) {
		pendingRequestCode = type;
		pendingTrackIndex = position;

		// Explains why the system write-settings screen is needed. OK opens it with request code
		// 50; cancel, the back key or any other button clears the pending request.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The package URI opens the system screen directly on this app's
								// entry.
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
								// The result arrives in onActivityResult under code 50. That
								// method resumes the storage-permission step with the saved kind
								// and position.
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

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant.
	 * Dismissing with back goes to closeListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener closeListener) {
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonClickListener)
				.setNegativeButton(android.R.string.cancel, buttonClickListener)
				.setOnCancelListener(closeListener)
				.create();
		dialog.show();
	}

	/**
	 * Uses the ringtone kind (1 to 3) as the permission request code, so
	 * onRequestPermissionsResult can map the code back to a RingtoneManager type.
	 */
	private void setRingtoneWithStorage(int type, int position) {
		pendingRequestCode = type;
		pendingTrackIndex = position;

		// Without WRITE_EXTERNAL_STORAGE it asks for the permission, showing an explanation dialog
		// first when the platform says a rationale is due.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode still holds the kind here, so the
										// request code matches the direct path below.
										ActivityCompat.requestPermissions(Radio71273.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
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
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// With the permission already held, kinds 1, 2 and 3 map to TYPE_RINGTONE,
			// TYPE_NOTIFICATION and TYPE_ALARM. Any other value sets nothing, but the pending
			// state is still cleared.
			int ringtoneType;
			switch (type) {
				case 1:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setRingtone(position, ringtoneType);
					break;
				case 2:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtone(position, ringtoneType);
					break;
				case 3:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setRingtone(position, ringtoneType);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The menu group id encodes the action and the item id carries the track position, and
	 * onContextItemSelected decodes both. Example: a long press on row 4 with sharing enabled adds
	 * an item in group 4 with id 4.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		// An invalid position or a missing playlist produces no menu entries.
		if (playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem audioItem = playlist.getItem(position);

		// The track info entry (group 6) is offered only when the row has an item; otherwise the
		// header falls back to a generic title.
		if (audioItem != null)
		{
			contextMenu.setHeaderTitle(audioItem.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry also requires a phone, while notification and alarm sounds need only
		// their flags.
		if (ringtoneAllowed && hasPhoneService())
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if (notificationAllowed)
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if (alarmAllowed)
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareInContextMenu)
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Dispatches on the group id that onCreateTrackContextMenu assigned and treats the item id as
	 * the track position. Groups 11 to 19 are also handled, and any other group goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// An item id of -1 goes straight to super. Every recognised group returns true, even when
		// its preconditions stop it from doing anything.
		if (itemId != -1) {
			int groupId = menuItem.getGroupId();
			// Group 6 is the track info request, handled in the else branch at the end.
			if (groupId != 6) {
				switch (groupId) {
					case 1:
						if (this.ringtoneAllowed) {
							// When settings are already writable, the flow goes straight to the
							// storage-permission step; otherwise it asks for settings access
							// first.
							if (canWriteSettings())
								setRingtoneWithStorage(1, itemId);
							else
								setRingtoneWithSettings(1, itemId);
						}
						break;
					case 2:
						if (this.notificationAllowed) {
							if (canWriteSettings())
								setRingtoneWithStorage(2, itemId);
							else
								setRingtoneWithSettings(2, itemId);
						}
						break;
					case 3:
						if (this.alarmAllowed) {
							if (canWriteSettings())
								setRingtoneWithStorage(3, itemId);
							else
								setRingtoneWithSettings(3, itemId);
						}
						break;
					case 4:
						if (!this.shareInContextMenu) break;
						Intent intent = null;
						if (this.playlist != null) {
							AudioItem selectedItem = this.playlist.getItem(itemId);
							if (selectedItem != null) {
								String text = describeTrack(selectedItem);
								// describeTrack returns "" when the item has neither a title nor a
								// URI, so the share text falls back to the app name.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
						break;
					case 11:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							// Downloads the track and plays it when the download completes. Only
							// downloadable, non-live items qualify.
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// The autoplay and playlist-reload PendingIntents each get a fresh
								// request code. PendingIntent matching ignores extras, so distinct
								// codes keep an older intent with different extras from being
								// reused.
								int requestCode = RequestCodes.next();
								Playlist playlist = this.playlist;
								String title = audioItem.title;

								Intent autoPlayIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
										null, this, AudioService.class);
								autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
								autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

								// Playlist data
								if (playlist != null) {
									autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
								}
								autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
										Radio71273_PlaylistManager.getPrefsKeyPrefix());

								if (title != null && !title.isEmpty()) {
									autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
								}

								// Provide an intent to load the playlist
								Intent loadIntent = Radio71273_PlaylistManager.createLoadIntent(this, "Radio71273_playlist.json");
								// The nested PendingIntent lets the service reload this playlist
								// from its json file before playing.
								autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

								// Surround an intent with a PendingIntent and pass that to the download service
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
								if (pendingIntent != null) {
									// A bound cache service is called directly. Otherwise a
									// DOWNLOAD intent with AUTOPLAY true carries the same
									// PendingIntent to AudioCacheService.
									if (cacheService != null) {
										cacheService.download(audioItem.uri, false, true, pendingIntent);
									} else {
										Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY",
												true);
										downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
												pendingIntent);
										this.startService(downloadIntent);
									}
									analyticsEventName();
									getActivityTitleForAnalytics();
									Analytics.trackEvent("Radio", "Play", "Radio71273");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					case 12:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Same download as group 11 but without autoplay, again either
								// through the bound service or by starting AudioCacheService with
								// the URI.
								if (this.cacheService == null) {
									Intent cacheIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
											audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY",
											false);
									this.startService(cacheIntent);
								} else {
									this.cacheService.downloadFile(audioItem.uri);
								}
							}
						}
						break;
					case 13:
						// Cancelling needs a bound cache service; without one the selection does
						// nothing.
						if (this.playlist != null && this.cacheService != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								this.cacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					case 14:
					// Both groups simply play the selected row.
					case 15:
						playTrack(itemId);
						analyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio71273");
						break;
					case 16:
						// Pause, and stop in group 17, are sent only when the row is the service's
						// current track on this same playlist, so they cannot affect another list.
						if (this.audioService != null && this.playlist != null &&
								this.playlist.isSameAs(this.audioService.getPlaylist()) &&
								this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							startService(pauseIntent);
						}
						break;
					case 17:
						if (this.audioService != null && this.playlist != null &&
								this.playlist.isSameAs(this.audioService.getPlaylist()) &&
								this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoStart(false);
							Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							startService(stopIntent);
						}
						break;
					case 18:
					{
						// Resets the stored progress of the row to 0. If the row is the track now
						// playing, playback is stopped first. The adapter is refreshed only when
						// something was reset.
						boolean settingTrack = false;
						if (this.audioService != null && this.playlist != null) {
							if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
									this.playlist.isCurrentIndex(itemId)) {
								this.audioService.playerType = 3;
								this.audioService.setAutoStart(false);
								this.audioService.stopPlayback();
								if (this.cacheService != null) {
									this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
								}
								settingTrack = true;
							} else if (this.cacheService != null) {
								this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
								settingTrack = true;
							}
							if (settingTrack) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
					case 19:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								if (this.cacheService == null) {
									Intent cacheIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
											audioItem.uri);
									this.startService(cacheIntent);
								} else {
									this.cacheService.deleteFile(audioItem.uri);
								}
							}
						}
						break;

					default:
						return super.onContextItemSelected(menuItem);
				}
			} else if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Returns true only for a non-null URI that differs from lastBadHtml. A null URI gives false.
	 */
	private boolean isNewBadHtml(String uri) {
		if ((uri != null) && (!uri.equals(this.lastBadHtml))) {
			return true;
		}
		return false;
	}

	/**
	 * The time view is looked up on first use and cached; onStop does not clear it.
	 */
	private void setTimeText(String timeStr) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeStr);
		}
	}

	/**
	 * Moves the playlist cursor and, when the service is available, asks it to play that index.
	 * The track title is refreshed by the following updatePlaybackUi or by the connection
	 * callback.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The cursor moves even when no service is available, so a later play button press
			// starts from this row.
			playlist.setCurrentIndex(position);
		}

		// recyclerView must not be null here. A row the adapter cannot return stops the playback
		// request.
		TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (trackListAdapter != null) {
			item = (AudioItem) trackListAdapter.getItem(position);
		} else {
			item = null;
		}

		// The playlist is pushed before the PLAY intent so the index in the intent refers to this
		// list.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);

			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);

			startService(intent);

			// Cleared so updatePlaybackUi looks the view up again and rewrites the now-playing
			// text.
			trackTitleView = null;

			// If the service is not bound yet, the same intent is used to bind, and
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio71273");
	}

	/**
	 * Task callback that finishes a track info request. The task and pending item are cleared at
	 * once, and the dialog swap is posted to the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			// Removing dialog 3 before showing dialog 2 closes the progress dialog that was shown
			// while the info was fetched.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					fillTrackInfo(item, streamInfo);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// The analytics label is chosen by isNewBadHtml for the item's URI.
					String eventName = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackEvent("Radio", "Show Track Info", eventName);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from the item and any stream metadata. Artist, album and year are
	 * cleared, so those rows are hidden in the dialog.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcastText;
		// Compares by reference with StreamInfo.empty(). Only real metadata adds the song line and
		// the status lines.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String separatorLine = System.getProperty("line.separator");
			// Example: item "Jazz" with song title "Blue" gives "Jazz", a blank line, then "Blue".
			// An empty song title leaves just the item title.
			trackTitle = streamInfo.getSongTitle().length() > 0
					? item.title + separatorLine + separatorLine + streamInfo.getSongTitle()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separatorLine)
					.append(getString(R.string.metadata_current_listeners,
							streamInfo.currentListeners, streamInfo.uniqueListeners)).append(separatorLine)
					.append(getString(R.string.metadata_peak_listeners,
							streamInfo.peakListeners)).append(separatorLine)
					.append(getString(R.string.metadata_max_listeners,
							streamInfo.maxListeners)).append(separatorLine)
					.append(getString(R.string.metadata_bitrate,
							streamInfo.bitrate)).toString();
		} else {
			trackTitle = item.title;
			shoutcastText = "";
		}

		trackShoutcast = shoutcastText;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED install the new playlist,
	 * NOT_LOADED starts an expansion, and ERROR stops the spinner when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true when the service has
				// no playlist or holds the same list as the old local one.
				boolean wasPlaying = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist)));
				// Repeat is reset to OFF for every loaded playlist, while shuffle comes from the
				// stored preference via getPlayMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist loadedPlaylist = Radio71273_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Apply playlist to ensure that the playlist and the audio service are in agreement
					syncWithServicePlaylist(playlist);

					// setupList runs after the sync, so autoplay sees the service's up-to-date
					// playlist and state.
					setupList();
					// The loaded playlist is written back to its json file right after
					// installation.
					savePlaylist();

					// When the service held no playlist or the old one, it is moved onto the new
					// object, even if the sync step returned early.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was available, so it is rebuilt from resources through the
				// manager.
				refreshPlaylist();
			} else if ("com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as LOADED, without saving (the expand request already asked
				// for that) and without the paused-blink check.
				boolean wasPlaying = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist loadedPlaylist = Radio71273_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Apply playlist to ensure that the playlist and the audio service are in agreement
					syncWithServicePlaylist(playlist);

					setupList();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is collapsed even when the manager delivered no playlist.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// PlaylistStatus.valueOf throws when the extra is not a status name. Only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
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
	 * Maps a RingtoneManager type to its display label for error toasts.
	 */
	private String getTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				// Any type other than the three ringtone types throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resId);
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream, and a phone exists unless the type is not a ringtone. Each failed check
	 * shows its own toast; if all pass, SetRingtoneService gets the item, folder and type.
	 */
	private void setRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			AudioItem audioItem;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				} else {
					audioItem = null;
				}

				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						// Example: setting an alarm sound on a device without a phone passes,
						// because only TYPE_RINGTONE needs a phone.
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The refresh menu item may not exist yet, because the options menu is created after onCreate.
	 * In that case the request is remembered in startProgressWhenReady, and onCreateOptionsMenu
	 * calls this method again.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the deferred flag, so a spinner requested before the menu existed does not
	 * appear later.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the system write-settings screen opened by
		// setRingtoneWithSettings.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both pending values must still be set. They are cleared if the user backed out
				// of the dialog.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithStorage(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		// super is called for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// pendingTrackIndex holds the track position here, and the request code is the ringtone
		// kind. Every result, including unrelated request codes, clears the pending values
		// afterwards.
		switch (requestCode) {
			case 1:
				// An empty results array happens when the permission request was interrupted; it
				// is treated as a denial.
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
				break;
		}
		// Cleared after every result, so a later unrelated result cannot reuse a stale track
		// position.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Play and pause swap visibility: pause shows only while the service is playing this playlist,
	 * and play shows in every other case.
	 */
	private void updateControlButtons(boolean isPlaying) {
		// Passing true while the service plays another list still shows the play button.
		boolean isPlayThisCollection = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayThisCollection) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayThisCollection) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Inflates the options menu, adjusts the share and refresh items, and then defers to the base
	 * class's three-argument overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// With sharing in the action bar, the share item is forced to always show and gets its
		// icon; otherwise it is removed.
		if (shareInActionBar) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for playlists the manager can rebuild. A spinner requested
		// earlier starts now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled stays false for the shuffle items and for items not listed, so
	 * super.onOptionsItemSelected also runs for them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		// The repeat items take effect only when a playlist is loaded; otherwise they fall through
		// to super.
		switch (menuItem.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.refresh:
				// The list position is saved first, so the setupList call after expansion scrolls
				// back to the same row.
				saveListPosition();
				refreshPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio71273");
				Analytics.trackEvent("Radio", "Refresh", null);
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share: {
				String trackText = "";

				// Prefers the service's now-playing text whenever the service has a track, even
				// one from another playlist. The no_track placeholder is skipped, and a remote
				// item's URI is appended.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (trackText.length() > 0) {
							trackText += " ";
						}
						trackText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the local playlist's current item is described
					// instead, if one is selected.
					trackText = describeTrack(playlist.getCurrentItem());
				}

				// An empty result falls back to the listening_to string with the app name.
				if (trackText.length() == 0) {
					trackText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				}

				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.TEXT", trackText);
				startActivity(sendIntent);
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Builds share text of the form "Title (artist, album, year)", leaving out empty parts.
	 * Example: title "Song", artist empty, album "Live", year "1999" gives "Song (Live, 1999)".
	 * Remote items also get their URI appended.
	 */
	private String describeTrack(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean isArtistEmpty = (artist == null || artist.length() <= 0);
				boolean isAlbumEmpty = (album == null || album.length() <= 0);
				boolean isYearEmpty = (year == null || year.length() <= 0);
				// Brackets are added only when at least one of artist, album or year is present.
				if (!isArtistEmpty || !isAlbumEmpty || !isYearEmpty) {
					String fullTitle = trackTitle + " (";
					if (!isArtistEmpty) {
						fullTitle += artist;
						if (!isAlbumEmpty) {
							fullTitle += ", " + album;
							if (!isYearEmpty) {
								fullTitle += ", " + year;
							}
						} else if (!isYearEmpty) {
							fullTitle += ", " + year;
						}
					} else if (!isAlbumEmpty) {
						fullTitle += album;
						if (!isYearEmpty) {
							fullTitle += ", " + year;
						}
					} else if (!isYearEmpty) {
						fullTitle += year;
					}
					fullTitle += ")";
					trackTitle = fullTitle;
				}

				// The URI is appended only in the titled branch. An untitled item already uses its
				// URI as the whole text.
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			} else {
				// With no title, the URI alone is used. An item missing both leaves the text
				// empty.
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					trackTitle = item.uri;
				}
			}
		}

		// A non-empty result is wrapped in the listening_to string; an empty one is returned as "".
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancels any track info fetch and drops the service reference before the base class tears
	 * down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		// Only the reference is dropped here; unbinding happens in onStop.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Reacts to the audio service's local broadcasts. Every action is ignored unless the service
	 * is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Also returns when the service is not bound, because isPlayingThisPlaylist needs
			// audioService.
			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED"
					.equals(action)) {
				// The STATE extra must hold a PlaybackState name; valueOf throws on null or on an
				// unknown name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra
						("com.mivorio.dev396765.app385832.extra.STATE"));
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
				switch (playbackState) {
					case Playing:
						updatePlaybackUi();
						updateControlButtons(true);
						stopBlinking();
						break;
					case Paused:
						updateControlButtons(false);
						startBlinking();
						break;
					case Stopped:
						// The seek bar is looked up again here because onStop clears it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControlButtons(false);
						stopBlinking();
						// On stop, a real track title is cleared, while the no_track placeholder
						// stays on screen.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// While preparing, the controls already show pause and the position resets to
					// "0:00".
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					default:
						break;
				}
				// After any state change the whole list is redrawn so per-row state indicators
				// follow the service.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED"
					.equals(action)) {
				int position;
				if (seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0.
					position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. A real text that arrives while the
				// service is stopped, with a real title on screen, is shown as "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// Do nothing
			} else if ("com.mivorio.dev396765.app385832.broadcast.ERROR"
					.equals(action)) {
				// An error message replaces the title; a missing message leaves the title as it
				// is.
				String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * statusText is stored even when the view is missing, so it is saved in onSaveInstanceState
	 * and reapplied in onCreate.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing
			}
		}
	}

	/**
	 * Handles the control bar buttons and the shuffle and repeat indicators by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play sends the playlist and its current index, which can be -1 when nothing is
			// selected. Index 0 is used only without a playlist. Unlike playTrack, this path does
			// not change autoStart.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio71273");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is on this playlist, previous and next go to the service.
				// Otherwise only the local cursor moves and the list is redrawn, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, based on the resolved mode from
				// getPlayMode, and announces the result with a toast.
				if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A null mode or a
				// missing playlist counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

					default:
						break;
				}
			}
		}
	}

	/**
	 * Builds the control bar, wires the list, restores dialog and title state, and then either
	 * starts the playlist manager or builds the playlist inline.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio71273_activity_title);

		// The controls are inflated from the stub before the buttons are looked up by id,
		// otherwise those lookups would return null.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID lets the inflated view keep the id from its own layout, so the later lookups of
			// the controls by id still work.
			musicControls.setInflatedId(View.NO_ID);

			View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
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
		// recyclerView is used without a null check here and in playTrack, so the layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only resolved while still -1, so a value already set is kept.
		if (themeId == -1) {
			themeId = AppUtils.getThemeId(Radio71273.this);
		}

		boolean restoringTrackInfo;
		// A non-null pendingItem means dialog 3 was fetching info when the activity was destroyed.
		// That counts as restoring track info and changes the load age below.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is reapplied at once so the control bar does not flash empty before
			// the service reports in.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Autoplay is read only on a fresh launch, so rotating the screen does not replay the
			// track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		// No path in this activity enables first-track autoplay at creation.
		autoPlayFirst = false;

		// While the manager is already loading or expanding, no second request is sent; its
		// broadcast delivers the playlist instead.
		if (!Radio71273_PlaylistManager.isLoadingOrExpanding(this)) {
			expandable = Playlist.isExpandable(Radio71273.this, R.array.Radio71273_track_types, R.array.Radio71273_track_files);
			if (expandable) {
				needRefreshAction = true;
				// A maximum age of a day is used normally, and 0 when a track info dialog is being
				// restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio71273/radio_playlist_21";
				// A non-expandable playlist is built synchronously from the same four arrays and
				// shown immediately.
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(Radio71273.this,
						R.array.Radio71273_track_files, R.array.Radio71273_track_titles,
						R.array.Radio71273_track_descriptions, R.array.Radio71273_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlayMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = this.getClass().getName();
				playlist = trackBuilder.build();
				setupList();
			}
		} else {
			// On a fresh launch the expandable flag is computed from resources. A recreated
			// instance keeps the values restored above.
			if (savedInstanceState == null) {
				this.needRefreshAction = expandable = Playlist.isExpandable(this, R.array.Radio71273_track_types, R.array.Radio71273_track_files);
			}

			// If an expansion is still running, the refresh spinner is shown (or deferred until
			// the menu exists).
			if (Radio71273_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// The hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(Radio71273.this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation at creation is stored in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to take the colour from the toolbar theme, because the swatch is
		// not ready yet.
		applyThemeColor(-1);
	}

	/**
	 * Creates dialog 2 (the track info view) and dialog 3 (the indeterminate progress dialog);
	 * other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this))
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so
								// onSaveInstanceState does not reopen the dialog after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				// A new ProgressDialog is created for each creation of id 3; showTrackInfo and the
				// error paths remove it with removeDialog.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancel stops a running info task. Without a task the dialog is dismissed
						// but stays registered until the next removeDialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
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

	/**
	 * For id 2 it fills the info view. For id 3 it starts the background info fetch, so every
	 * showDialog(3) begins a new request.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Skips filling when the dialog is not meant to be shown or the view has not been
				// inflated.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title is replaced with the track_has_no_title text.
					if (trackTitle == null || trackTitle.length() <= 0) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackTitle);
					}
				}

				// Artist, album, year, shoutcast and description each show their heading, divider
				// and text only when non-empty, and otherwise all three are GONE.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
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
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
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
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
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
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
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
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						// Only the description block restores the scroll offset, using the value
						// saved in onSaveInstanceState or reset to 0 by showTrackInfo.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted to the scroll view so the scroll runs after this method
							// returns and the new content is in place.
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
				break;

			// Starts the right background task for the pending item. Each task's listener calls
			// showTrackInfo, which swaps the progress dialog for dialog 2.
			case 3: {
				final AudioItem pending;
				pending = pendingItem;
				// With nothing pending, the progress dialog is removed in a later message rather
				// than during its own preparation.
				if (pending == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
					return;
				}
				// A live stream whose URI differs from lastBadHtml is queried with
				// ShoutcastInfoTask. The same URI skips the query and shows the dialog with empty
				// stream info.
				if (pending.type.isLiveStream()) {
					if (isNewBadHtml(pending.uri)) {
						pendingItem = pending;
						TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
							@Override
							public final void onTrackInfo(StreamInfo streamInfo) {
								showTrackInfo(pending, streamInfo);
							}
						};
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamCallback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{pending.uri});
						return;
					}
					showTrackInfo(pending, StreamInfo.empty());
					return;
				}
				pendingItem = pending;
				TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener() {
					@Override
					public final void onTrackInfo(StreamInfo streamInfo) {
						showTrackInfo(pending, streamInfo);
					}
				};
				// For assets, the file is opened from the playlist folder. Example: folder "radio"
				// and file "a.mp3" open "radio/a.mp3"; a null or empty folder opens "a.mp3".
				if (pending.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
					trackInfoTask = assetInfoTask;
					try {
						String fileName = pending.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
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
				// Every other item type is passed by URI to StreamInfoTask.
				StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
				trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String[]{pending.uri});
				return;
			}
		}
	}

	/**
	 * Saves the track info dialog state, the pending request and the controls' flags, which
	 * onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown. Otherwise
		// the key is absent and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// The info fields are saved whether or not the dialog is open, so they are on hand if it
		// is prepared again after recreation.
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", expandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the list position, playback state and current index each time the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		retained = false;
	}

	/**
	 * Only expandable playlists are refreshed on return. EXPANDED status triggers a fresh
	 * expansion, SAVED reloads with a one-day limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (expandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio71273_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Binds to the audio service and registers the three local receivers. Each step is skipped if
	 * already done, so repeated starts do not duplicate them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// bindPending blocks a second bind between this call and onServiceConnected.
		if (!serviceBound && !bindPending) {
			bindPending = true;

			Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// The null check pairs with onStop, which unregisters each receiver and sets it back to
		// null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Uses whatever service reference is still held from an earlier connection; the new
		// connection refreshes again once it arrives.
		updatePlaybackUi();
	}

	/**
	 * Releases everything onStart set up and stops the blinking and progress updates, leaving the
	 * views in their normal visible state.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Saving is skipped while the manager is saving or expanding, so two writes of the json
		// file are not in flight together.
		if (expandable && !Radio71273_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The running sync task is cancelled so its onPostExecute does not touch the adapter.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// A completed or pending binding is released. Both flags are reset, so onStart binds again.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		// Unregistered here so service and manager broadcasts do not update a screen that is not
		// visible.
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

		// The blinker is stopped and the time view forced visible, so the screen is not left in a
		// hidden blink phase.
		if (blinker != null) {
			blinker.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Cleared so the views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner and drops any deferred spinner request.
		stopRefreshSpinner();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(Radio71273.this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Marks that the instance is going through a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio71273_activity_title);
	}

	/**
	 * Parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The shared static checker decides reachability using the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * -1 means no swatch colour, which leaves the control bar background unchanged. The title
	 * colour is passed on in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout musicPlayerControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicPlayerControls != null) {
				musicPlayerControls.setBackgroundColor(this.swatchColor);
			}
		}

		applyThemeColor(titleColor);
	}

	/**
	 * Tints play, pause and stop and colours the title and time text with accentColor.
	 */
	private void applyThemeColor(int titleColor) {
		// -1 takes the primary colour of the toolbar theme. If no toolbar theme is set,
		// accentColor keeps its previous value.
		if (titleColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(Radio71273.this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context themedContext = ThemeUtils.getThemedContext(Radio71273.this, toolbarTheme);
				titleColor = ThemeUtils.getPrimaryColor(themedContext);
				accentColor = titleColor;
			}
		} else {
			accentColor = titleColor;
		}

		accentShade = accentColor;

		// accentShade starts equal to accentColor and is replaced by the theme's secondary colour
		// when a toolbar theme exists.
		int toolbarTheme = ThemeUtils.getThemeResId(Radio71273.this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context themedContext = ThemeUtils.getThemedContext(Radio71273.this, toolbarTheme);
			accentShade = ThemeUtils.getSecondaryColor(themedContext, accentColor);
		}

		ImageView playControl = (ImageView) findViewById(R.id.play);
		if (playControl != null) {
			playControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseControl = (ImageView) findViewById(R.id.pause);
		if (pauseControl != null) {
			pauseControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}

		ImageView stopControl = (ImageView) findViewById(R.id.stop);
		if (stopControl != null) {
			stopControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Walks the playlist off the main thread, reconciling each cached entry with its file on disk
	 * and with the service's playback state. It returns whether anything changed, and
	 * onPostExecute redraws the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because doInBackground dereferences it without a check.
		 */
		Radio71273 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] objectsArray) {
			// Set by any status or flag change below and returned as the task result.
			boolean syncChanged = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// Readable storage is required to trust a cached file. A network connection is
				// required to start queued downloads.
				boolean allowCached = NetworkState.isStorageReadable();
				boolean autoCache = NetworkState.isConnected();
				String url;
				AudioItem currentAudioItem;
				boolean isCurrentItem = false;
				// With a service, the playing and paused states are also synced; the else branch
				// only checks files.
				if (activity.audioService != null) {
					isCurrentItem = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another list, an empty item stands in for the current
					// one, so no row matches it.
					if (isCurrentItem) {
						currentAudioItem = activity.audioService.getCurrentItem();
					} else {
						currentAudioItem = AudioItem.empty();
					}

					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						// The loop stops early on cancellation, and the partial result is
						// discarded by onPostExecute.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							url = audioItem.uri;
							boolean isSameItem = audioItem.isSameAs(currentAudioItem);
							// An entry marked downloaded whose file is missing, or whose storage
							// is unreadable, loses its downloaded flag.
							if (activity.cacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (!(allowCached && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(url, false);
										syncChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// An entry in state DOWNLOADED without the flag gets the flag
									// if its file exists, and is reset to NONE otherwise.
									if (allowCached && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									syncChanged = true;
								}

								// Read from the item fetched before any change above, so the
								// decisions below use the state the entry had at the start.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading only with a connection, and
								// only for downloadable, non-live items.
								if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.downloadFile(audioItem.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item is set to STOPPED.
									if (!isCurrentItem || !isSameItem) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										syncChanged = true;
									}
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves the
							// status unchanged.
							if (isCurrentItem && isSameItem) {
								CacheItem.CacheState cacheState = CacheItem.CacheState.STOPPED;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								}
								if (cacheState != CacheItem.CacheState.STOPPED) {
									activity.cacheService.setStatus(url, cacheState);
									syncChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run, and the playback states are
					// left as they are.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							url = audioItem.uri;
							if (activity.cacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// An entry that is already consistent takes continue, so it does
								// not set syncChanged.
								if (cacheItem.downloaded) {
									if (allowCached && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(url, false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowCached && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								syncChanged = true;
							}
						}
					}
				}
			}

			return syncChanged;
		}

		/**
		 * Redraws the list only when the task was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean syncChanged;

			syncChanged = (Boolean) result;
			if (!isCancelled() && syncChanged && activity.recyclerView != null) {
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
