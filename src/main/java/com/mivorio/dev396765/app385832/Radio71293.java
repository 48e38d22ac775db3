/*
 * Runs a radio track list screen that plays a Playlist through a bound AudioService and reaches
 * AudioCacheService either directly or through intents. onCreate builds the controls and gets the
 * playlist, either from resource arrays or from the Radio71293_PlaylistManager service, whose
 * results return as local broadcasts. onStart binds the player and registers three receivers, and
 * onStop saves an expandable playlist, unbinds and unregisters them. Track info runs from the
 * context menu through progress dialog 3, a background info task and info dialog 2. Ringtone-type
 * requests pass write-settings and storage permission checks, parked in pendingPermissionRequest
 * and pendingPermissionTrack.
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
import android.content.res.Resources;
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
 * Serves as click listener for its own control buttons and as track click and context menu
 * listener for the TrackListAdapter rows; refreshList passes this activity to the adapter for all
 * three roles.
 */
public class Radio71293 extends MivorioActivity implements View.OnClickListener,
		TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{

	private static boolean initialized = true;

	/**
	 * Shared by every instance of the screen; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Holds the last swatch colour from onToolbarSwatchReady; a swatch of -1 leaves the previous
	 * value in place.
	 */
	private int toolbarColor;

	/**
	 * Text last passed to setTitleText, kept even when the title view is missing; it is saved
	 * across recreation and compared against R.string.no_track to decide whether a stopped state
	 * clears the title.
	 */
	private String statusText;

	/**
	 * Taken from the binder's serviceRef in onServiceConnected and cleared in onDestroy; it stays
	 * null until the bind completes, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound = false;
	/**
	 * When null, download, delete and cache requests are sent as intents to AudioCacheService
	 * instead of direct calls.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/** State changes arrive as local broadcasts from the services */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop so no background pass outlives the visible screen.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; its scroll offset is
	 * read in onSaveInstanceState while the dialog is showing.
	 */
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * The trackInfo text fields feed the info dialog: setTrackInfo writes them, onPrepareDialog
	 * shows a section only when its field is non-empty, and all of them travel through the saved
	 * state bundle.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means the progress dialog is pending, and a value
	 * restored in onCreate keeps the playlist load from passing the 24-hour age.
	 */
	AudioItem trackInfoItem;

	/**
	 * Running info task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/** Recent stream url whose 7.html was not valid **/
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a list that the playlist manager must expand; drives
	 * loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 plays once both playlist and service are present; onCreate resets it to
	 * false and each play attempt clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedForConfigChange;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/** Refresh action in menu **/
	private MenuItem refreshItem;
	/**
	 * Set when startRefreshSpinner runs before the options menu exists; onCreateOptionsMenu then
	 * starts the spinner on the new refresh item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the info dialog's OK or cancel; onPrepareDialog fills the
	 * dialog only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Playlist shown in the list; when the service already holds the same list, the service's
	 * instance replaces this one so both refer to one object.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoTask pendingTask;
	/** Current play data **/
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 until onCreate fills it from AppUtils.getThemeId; the share fallback passes it to
	 * AppUtils.getAppName.
	 */
	int themeId = -1;
	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) awaiting a permission answer, or -1
	 * when none; pendingPermissionTrack holds the matching track index and both are always set and
	 * cleared together.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast so a new message replaces the one on screen.
	 */
	private Toast toast = null;
	/**
	 * Alpha 0xDF over white until applyThemeColor sets theme colours.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true in onServiceConnected; bindRequested stops a second bindService
	 * while the first is in flight, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * With these initial values the track context menu offers only track info and share.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareInMenu = true;
	/**
	 * Current phase of the time view blink, flipped on each blink tick.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created with the activity on the main thread, so posted runnables touch views on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, -1 when none; consumed by the first play
	 * attempt.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Adopts or hands over the playlist when the player service connects, then runs any pending
	 * auto play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			showsTimeText();
			updateNowPlaying();
			// A paused player on this playlist starts the blink timer through stopBlink, so the
			// time text flashes while paused.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				stopBlink();
			}
			// When the service already holds a non-empty list that isSameAs ours, the activity
			// adopts the service's instance so index and state changes made by the service show in
			// the list; otherwise our list goes to the service.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						// isAsyncRequestBlocked always returns false, so auto start is switched
						// off on the service here.
						audioService.setAutoStart(isAsyncRequestBlocked());
						isAsyncRequestBlocked();
						// Sync list in case service has updated status
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isAsyncRequestBlocked());
				}
				isAsyncRequestBlocked();
				// An explicit autoPlayTrack wins over autoPlayPending, and both are cleared after
				// one play so a later reconnect does not replay.
				if (autoPlayTrack >= 0) {
					// An explicit auto play track overrides auto play of the first track.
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

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// audioService is left as it was; only the bound flag drops, so onStart will request a
			// new bind.
			serviceBound = false;
		}
	};

	/**
	 * Records the cache service and points it at its files when the cache binder connects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Passes the shared cache file name first and this screen's cache file name second.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio71293_cache.dat");
			isAsyncRequestBlocked();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropping the pending task here leaves nothing tied to the vanished cache service.
			pendingTask = null;
			isAsyncRequestBlocked();
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible, so two ticks make one on-off
	 * cycle.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so the chain ends
	 * by itself after pause or stop; updateNowPlaying removes a queued copy before posting so one
	 * chain runs.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the player has no position; the text then shows
					// "0:00".
					if (position == -1) {
						seekBar.setProgress(position);
						setTimeText("0:00");
					} else {
						seekBar.setProgress(position);
						setTimeText(formatTime(position));
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					showsTimeText();
					int position = audioService.getPosition();
					if (position == -1) {
						setTimeText("0:00");
					} else {
						setTimeText(formatTime(position));
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. Example: title "Song", artist "Band", year "1999" and no album give
	 * "Song (Band, 1999)", followed by a space and the url when the item has one. With no title
	 * the url alone is used, and a null item leaves the inner text empty. A non-empty result is
	 * wrapped by R.string.listening_to; otherwise "" is returned.
	 */
	private String buildTrackDescription(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Album without artist: title "Song", album "Hits" and year "2001" give "Song
				// (Hits, 2001)"; a lone year gives "Song (2001)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = name + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					name = details + ")";
				}
				// Remote items append their uri after a space; local items keep just the name.
				if (item.isRemote()) {
					trackDescription = (name.length() > 0 ? name + " " : name) + item.uri;
				} else {
					trackDescription = name;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackDescription = item.uri;
				}
			}
		}
		return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
	}

	/**
	 * Stores the request first because the answer may arrive later through a dialog button or
	 * onRequestPermissionsResult, which need the track. With storage permission already granted,
	 * codes 1, 2 and 3 go straight to setRingtone as ringtone, notification and alarm, and the
	 * pending pair is cleared.
	 */
	private void checkPermissionAndSetRingtone(final int requestCode, final int track) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = track;

		// Check if the write external storage permission has been granted
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously
				String message = getString(R.string.file_save_permission_request);
				// Both dialog buttons share one listener, so the switch on which tells them apart.
				showConfirmDialog(
						message, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingPermissionTrack = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// Passes the stored code so onRequestPermissionsResult can map
									// it back to a ringtone type.
									ActivityCompat.requestPermissions(
											Radio71293.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionRequest);
									break;
								default:
									pendingPermissionRequest = -1;
									pendingPermissionTrack = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						});
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}
		// Permission has already been granted
		switch (requestCode) {
		case 1:
			setRingtone(track, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(track, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// Any other code does nothing, but the pending pair is still cleared.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON file with maxAge in milliseconds; the
	 * answer returns as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
	 * the list from resources. Example: onCreate passes 24 * 3600 * 1000 = 86,400,000 or 0.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71293.PlaylistManager.action.LOAD", null,
				this, Radio71293_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71293_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called from the info task listeners. Clears task and item first so the progress dialog's
	 * cancel listener no longer finds a running task, then on the handler thread swaps progress
	 * dialog 3 for info dialog 2 with its scroll reset to the top.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// isNewBadHtml is true for any url that differs from lastBadHtml, which
					// selects the "Valid" label.
					Analytics.trackEvent("Radio", "Show Track Info",
							isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist separately, since
	 * they may be different objects, then stores it under PLAYLIST_MODE where currentPlaylistMode
	 * reads it first.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist list = null;
		if (audioService != null) {
			list = audioService.getPlaylist();
		}
		if (list != null) {
			list.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the stored mode is in place before the toast
				// shows.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and the activity playlist and stores it under REPEAT_MODE;
	 * loaded and expanded playlists take defaultRepeatMode instead of this stored value.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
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
	 * With stream info other than the StreamInfo.empty() instance, the title gains the current
	 * song after a blank line and the stream section gets five lines: status, current and unique
	 * listeners, peak, maximum and bitrate. Artist, album and year are blanked here, so only
	 * title, stream and description sections can show; item must be non-null.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcast;
		// Compared by reference with StreamInfo.empty(), which showTrackInfo receives for a stream
		// with a known bad 7.html.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getSongTitle().length() > 0
					? item.title + newline + newline + streamInfo.getSongTitle() : item.title;
			shoutcast = getString(streamInfo.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners,
							streamInfo.currentListeners, streamInfo.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons go to confirmAction, which switches on BUTTON_POSITIVE or BUTTON_NEGATIVE; back
	 * or an outside touch goes to cancelAction.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener confirmAction,
			DialogInterface.OnCancelListener cancelAction) {
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, confirmAction)
			.setNegativeButton(android.R.string.cancel, confirmAction)
			.setOnCancelListener(cancelAction)
			.create().show();
	}

	/**
	 * Pause shows only when playing and the service holds this playlist; otherwise play shows and
	 * pause hides. The buttons are looked up once and kept in their fields.
	 */
	private void setPlayButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				// Returning here leaves play hidden, which the earlier branch already did.
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * @return True if song has been downloaded and path was valid in file system.
	 */
	static boolean isSongCached(Radio71293 activity, String fileName) {
		// Resolves the name through the cache service's getFilePath before checking the file;
		// gives false without a cache service or with a null or empty name.
		boolean exists = false;
		if (activity.audioCacheService != null) {
			if (fileName != null && fileName.length() > 0) {
				String fullName = activity.audioCacheService.getFilePath(fileName);
				File file = new File(fullName);
				exists = file.exists();
			}
		}
		return exists;
	}

	/**
	 * True for any non-null url that differs from lastBadHtml, so while lastBadHtml is null every
	 * non-null url counts; a null url gives false.
	 */
	private boolean isNewBadHtml(String urlToTest) {
		return urlToTest != null && !urlToTest.equals(lastBadHtml);
	}

	/**
	 * Delegates to TimeFormatter so the progress runnable, receiver and now-playing code share one
	 * format.
	 */
	static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * @param requestCode Request code of the pending ringtone request
	 * @param track   Track index
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int track) {
		// Stores the request so onActivityResult can resume it after the system settings screen
		// returns with code 50.
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = track;

		// Show an explanation to the user asynchronously
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the write-settings screen for this package; onActivityResult
							// for code 50 resumes with the storage step if permission was granted.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Hands a freshly loaded playlist to the audio service, keeping the service's current track.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A null service or null new list makes this a no-op; a service without a playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list no longer matches the old activity list but isSameAs the
				// new one, the current index is carried over: the service's own index if it still
				// points at its current item, else that item's position in the new list by
				// indexOf, then by uri. Example: service index 4, item now at 6, index becomes 6.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A different list is playing; the service keeps it untouched.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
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
					// An index of -1 or out of range leaves the new list's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Playback state is copied whenever the service has a list, so the new list shows
				// playing or paused at once.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty messages are ignored; one Toast is created lazily and reused so rapid messages
	 * replace each other.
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

	private static boolean showsTimeText() {
		return true;
	}

	/**
	 * -1 means no custom colour: primary then comes from the toolbar theme, or keeps its previous
	 * value when the theme attribute resolves to 0. Secondary is derived from primary by
	 * ThemeUtils and stored; primary tints play, pause and stop and colours the title and time
	 * text.
	 */
	private void applyThemeColor(int customColor) {
		// Apply color to play buttons and determine if color needs to be darkened for text.
		if (customColor == -1) {
			int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				customColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
				primaryColor = customColor;
			}
		} else {
			primaryColor = customColor;
		}
		secondaryColor = primaryColor;
		int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), primaryColor);
		}
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in this order and each failure shows a long toast and stops: no external storage,
	 * no playlist, invalid index or null item, live stream, ringtone type on a device without a
	 * phone radio. Otherwise SetRingtoneService gets the item, folder and type; its broadcasts
	 * reach SetRingtoneReceiver.
	 */
	private void setRingtone(final int track, final int ringtoneType) {
		// Check external storage is available.
		boolean storageMounted = isExternalStorageMounted();
		if (!storageMounted) {
			String toast;
			toast = getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(ringtoneType));
			Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(track)) {
				item = playlist.getItem(track);
			}
			if (item != null) {
				// A live stream cannot be set as a ringtone.
				if (item.type.isLiveStream()) {
					String toast = getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName(ringtoneType));
					Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
					return;
				} else {
					// Only the ringtone type needs a phone; notification and alarm sounds pass on
					// any device.
					if (!isCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the time view up once; calls before the view exists are dropped silently.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * Sets the index on the activity's playlist before handing the list to the service so it
	 * starts from the chosen track; the adapter lookup only confirms the row exists. Nothing plays
	 * until the service is bound.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		AudioItem item = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) ((TrackListAdapter) adapter).getItem(track);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", track);
				startService(intent);
				// Force status update in case broadcast does not arrive.
				trackTitleView = null;
				// When not bound, the play intent is also used to bind, and onServiceConnected
				// refreshes the display.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * statusText is stored even if the view is missing, so saved state still holds the latest
	 * title.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private static boolean isAsyncRequestBlocked() {
		return false;
	}

	private static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps a RingtoneManager type to its label; any type other than ringtone, notification or
	 * alarm throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int nameId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist description (name, source, current shuffle mode, repeat OFF, owner
	 * class) through the manager's static setCurrentPlaylist, then asks the manager to expand it
	 * from the four resource arrays and save it to the JSON file. The spinner started here stops
	 * on PLAYLIST_EXPANDED, on ERROR_EXPANDING or in onStop.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71293.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio71293_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio71293/radio_playlist_40";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio71293_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio71293_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio71293_track_titles);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio71293_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio71293_track_types);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71293_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
	 * saved position. An explicit autoPlayTrack plays when the service is stopped, or paused on a
	 * different list, and is cleared either way; otherwise track 0 plays under the same rule only
	 * when autoPlayPending.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio71293));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped OR (paused AND a different
				// list); a list paused in the service is not restarted.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					// Without a pending auto play nothing more happens and autoPlayPending stays
					// false.
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Uses a named file shared by any code opening the same name, unlike the activity-private file
	 * used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order of sources: stored PLAYLIST_MODE, the activity playlist, the service, then SEQUENTIAL.
	 * ShuffleMode.valueOf throws IllegalArgumentException for a stored name that is not a
	 * constant.
	 */
	private Playlist.ShuffleMode currentPlaylistMode() {
		String saved = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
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
	 * Reads the activity-private "listIndex", 0 when absent, and scrolls there; without a layout
	 * manager nothing happens.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * -1 from findFirstCompletelyVisibleItemPosition, meaning no row is fully visible, is stored
	 * as 0. With a playlist, its playback state name and current index are written too.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * Stops the blink timer and forces the time view visible so it is not left hidden mid-cycle.
	 */
	private void startBlink() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when both exist and the service's playlist isSameAs the activity's; receivers and
	 * control buttons use it to ignore other lists.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE gives false.
	 */
	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Without a menu yet, startProgressWhenReady defers the spinner until onCreateOptionsMenu
	 * finds the refresh item.
	 */
	private void startRefreshSpinner() {
		boolean startWhenReady;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startWhenReady = false;
		} else {
			// Menu not created yet; start once the refresh action exists.
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Starts the blink timer; callers use it when playback of this playlist is paused.
	 */
	private void stopBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is fetched only when
	 * trackTitleView is null, so callers clear that field to force a refresh; progressTask is
	 * removed and reposted at 1000 ms so one update chain runs.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position == -1) {
					setTimeText("0:00");
				} else {
					setTimeText(formatTime(position));
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressTask);
					currentTimeView.postDelayed(progressTask, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			boolean playing = audioService.isPlaying();
			setPlayButtons(playing);
		}
	}

	/**
	 * Publishes the activity playlist through the static setCurrentPlaylist before starting the
	 * SAVE action, so the manager saves this list; the answer is PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71293.PlaylistManager.action.SAVE", null,
				this, Radio71293_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71293_playlist.json");
		Radio71293_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onTrackClick(int track) {
		// A negative index, meaning no row, is ignored.
		if (track < 0) {
			return;
		}
		playTrack(track);
		eventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio71293");
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isCellularPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio71293_activity_title);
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
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					checkPermissionAndSetRingtone(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View src) {
		if (src != null) {
			int id = src.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio71293");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					// Simplest possible update to track list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					// Simplest possible update to track list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL toggles to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
				// null mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index set in onCreateTrackContextMenu; -1 means the item came
		// from elsewhere. Handled groups return true and unknown groups go to super.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:	// ringtone
			if (ringtoneAllowed) {
				// Without write-settings permission the system screen is visited first; otherwise
				// the storage permission step follows directly.
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2:	// notification
			if (notificationAllowed) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3:	// alarm
			if (alarmAllowed) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		case 4:	// Share
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem _item = playlist.getItem(index);
					if (_item != null) {
						String name = buildTrackDescription(_item);
						// An item with neither title nor uri is shared as the app name wrapped in
						// R.string.listening_to.
						if (name.length() == 0) {
							name = getString(R.string.listening_to, AppUtils.getAppName(
									this, themeId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, name);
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
		case 6:	// Track info
			if (playlist != null) {
				AudioItem _item = playlist.getItem(index);
				if (_item != null) {
					trackInfoItem = _item;
					showDialog(3);
				}
			}
			break;
		case 11:	// Download and play
			if (playlist != null) {
				AudioItem _item = playlist.getItem(index);
				// Download and play accepts only downloadable items that are not live streams;
				// other items fall through silently.
				if (_item != null && _item.isDownloadable() && !_item.type.isLiveStream()) {
					// Separate request codes from RequestCodes.next keep the autoplay and
					// playlist-load PendingIntents distinct from each other and from earlier ones.
					int request = RequestCodes.next();
					Playlist lot = playlist;
					String itemTitle = _item.title;
					Intent playIntent = new Intent(
						"com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
					if (lot != null) {
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", lot.id);
					}
					playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
						Radio71293_PlaylistManager.getActionPrefix());
					if (itemTitle != null && !itemTitle.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", itemTitle);
					}

					Intent loadIntent = Radio71293_PlaylistManager.createLoadIntent(
						this, "Radio71293_playlist.json");
					playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					// autoplayIntent carries what AudioService needs to play the track: index,
					// player type 3, playlist id, manager prefix, title when present, and a
					// PendingIntent to reload the playlist file. It goes to the cache service
					// either through a direct call or as an extra on a download intent.
					PendingIntent autoplayIntent = PendingIntent.getService(this, request, playIntent, 0);
					if (autoplayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(_item.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", _item.uri);
							downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						eventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio71293");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:	// Download
			if (playlist != null) {
				AudioItem _item = playlist.getItem(index);
				if (_item != null && _item.isDownloadable() && !_item.type.isLiveStream()) {
					// A bound cache service is called directly; otherwise a DOWNLOAD intent with
					// AUTOPLAY false does the same work.
					if (audioCacheService != null) {
						audioCacheService.downloadFile(_item.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", _item.uri);
						intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:	// Cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem _item = playlist.getItem(index);
				if (_item != null) {
					audioCacheService.cancelDownload(_item.uri);
				}
			}
			break;
		case 14:	// Play
		case 15:	// Resume
			playTrack(index);
			eventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio71293");
			break;
		case 16:	// Pause
			if (audioService != null && playlist != null) {
				// Pause and stop act only on the row that is current in the list the service is
				// playing.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:	// Stop
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18:	// Reset
			if (audioService != null && playlist != null) {
				boolean update = false;
				// On the current row of the playing list, playback stops before the stored
				// progress for the uri is set to 0; on any other row only the progress resets,
				// which needs a cache service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
					}
					update = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(index), 0);
					update = true;
				}
				if (update) {
					// Simplest possible update to track list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:	// Delete
			if (playlist != null) {
				AudioItem _item = playlist.getItem(index);
				if (_item != null) {
					if (audioCacheService != null) {
						// Uses the bound cache service when present, otherwise a DELETE intent
						// with the uri.
						audioCacheService.deleteFile(_item.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", _item.uri);
						startService(intent);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio71293_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1) {
			themeId = AppUtils.getThemeId(this);
		}
		boolean justShowDialog = false;
		// Restored state brings back the info dialog fields, the last bad 7.html url, the title
		// and the refresh flags; a restored trackInfoItem means the progress dialog was pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				justShowDialog = true;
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
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is read only on a fresh start, so recreation after rotation does not
			// replay the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is idle, an expandable list is loaded through it with an age of
		// 86,400,000 ms (24 hours) when no info dialog is pending, else 0; a fixed list is built
		// from the four resource arrays and shown at once.
		if (!Radio71293_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio71293_track_types, R.array.Radio71293_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean forceRefresh = !showingTrackInfo && !justShowDialog;
				loadPlaylist(forceRefresh ? 24 * 3600 * 1000 : 0);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio71293/radio_playlist_40";
				builder = builder.fromResources(
						this,
						R.array.Radio71293_track_files,
						R.array.Radio71293_track_titles,
						R.array.Radio71293_track_descriptions,
						R.array.Radio71293_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = currentPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, its later broadcast supplies the playlist; a fresh start
			// still works out expandability, and a running expansion shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio71293_track_types, R.array.Radio71293_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio71293_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Stores the current rotation in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			Dialog dialog = builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int whichButton) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			return dialog;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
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
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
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
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio71293");
			Analytics.trackEvent("Radio", "Refresh", null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.share:
			// Prefers what the service is playing: R.string.listening_to with the now-playing text
			// unless it equals no_track, plus the uri for a remote item. Without a service track,
			// the playlist's current item goes through buildTrackDescription; the last fallback is
			// the app name.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, trackName);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem selectedItem = playlist.getCurrentItem();
				text = buildTrackDescription(selectedItem);
			}
			// Report what is playing or selected in playlist, not the item under the context menu
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppUtils.getAppName(
						this, themeId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			break;
		default:
			handled = false;
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View layout;
				layout = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section hides its heading, divider line and text together when its field is
				// null or empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				layout = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				layout = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				layout = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				layout = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new description text is laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			AudioItem _item = trackInfoItem;
			if (_item != null) {
				// Assets use AssetInfoTask with a file descriptor from the playlist folder; every
				// other item uses StreamInfoTask with its uri, and each listener ends in
				// showTrackInfo.
				final AudioItem audioItem = _item;
				// Live streams use ShoutcastInfoTask unless the url is the last one with a bad
				// 7.html. In that case empty info is shown without a request.
				if (_item.type.isLiveStream()) {
					// Only fetch stream info while the stream's 7.html is not known to be bad
					if (isNewBadHtml(_item.uri)) {
						trackInfoItem = _item;
						ShoutcastInfoTask.Listener streamInfoListener = new ShoutcastInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo streamInfo) {
								showTrackInfo(audioItem, streamInfo);
							}
						};
						ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(streamInfoListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(_item.uri);
						return;
					}
					showTrackInfo(_item, StreamInfo.empty());
					return;
				}
				trackInfoItem = _item;
				StreamInfoTask.Listener trackInfoListener = new StreamInfoTask.Listener() {
					@Override
					public void onTrackInfo(StreamInfo streamInfo) {
						showTrackInfo(audioItem, streamInfo);
					}
				};
				if (_item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
					trackInfoTask = assetTask;
					try {
						String url = _item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or empty
						// folder uses the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(audioItem, null);
								}
							});
						}
						return;
					}
				}
				StreamInfoTask task = new StreamInfoTask(trackInfoListener);
				trackInfoTask = task;
				task.execute(_item.uri);
				return;
			}
			// Without an item the progress dialog is removed on the next loop pass.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio71293_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 3600 * 1000);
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
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71293.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71293.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71293.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio71293_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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

		if (blinkTask != null) {
			blinkTask.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressTask);
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Colors the audio control bar to match the toolbar.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeCustomColor) {
		// A swatch of -1 leaves the bar colour as it is, but the theme colour is still applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlbar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlbar != null) {
				controlbar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(themeCustomColor);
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
	 * Takes the manager's results: a loaded or expanded list replaces the activity playlist with
	 * defaultRepeatMode and the stored shuffle mode, is synced to the service and shown; a
	 * not-loaded answer starts expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean attachToService = true;
			if ("com.mivorio.dev396765.app385832.Radio71293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced: no service, or a
				// service holding a different non-null list, means the new list is not forced onto
				// the service.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
				Playlist loaded = Radio71293_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// A loaded list is saved again at once; an expanded one was already saved by
					// the SAVE_AFTER_EXPANDING request.
					savePlaylist();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
					showsTimeText();
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						stopBlink();
					}
					isAsyncRequestBlocked();
				}
				return;
			}
			if ("com.mivorio.dev396765.app385832.Radio71293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev396765.app385832.Radio71293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
				Playlist expanded = Radio71293_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isAsyncRequestBlocked();
				}
				stopRefreshSpinner();
				return;
			}
			// Only ERROR with status ERROR_EXPANDING stops the spinner; SAVED is ignored, and
			// PlaylistStatus.valueOf throws for a status that is not a constant.
			if (!"com.mivorio.dev396765.app385832.Radio71293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev396765.app385832.Radio71293.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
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
			isAsyncRequestBlocked();
		}
	}

	/**
	 * Ignores every broadcast while the service holds another playlist. STATE_CHANGED sets
	 * buttons, blink and title and redraws the list, POSITION_CHANGED moves the seek bar and time,
	 * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean ourPlaylist = isPlayingThisPlaylist();
			if (!ourPlaylist) {
				return;
			}
			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
				// Requires the STATE extra to name a PlaybackState constant; valueOf throws
				// otherwise.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					setPlayButtons(true);
					startBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					setPlayButtons(false);
					startBlink();
					// Stopping clears the title unless it already shows no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				case Playing:
					isCacheEnabled();
					showsTimeText();
					updateNowPlaying();
					setPlayButtons(true);
					startBlink();
					break;
				case Paused:
					setPlayButtons(false);
					stopBlink();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int playerPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(playerPosition);
					setTimeText(formatTime(playerPosition));
				} else {
					showsTimeText();
					int playerPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(playerPosition));
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// Keep the stopped state's title cleared
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					// Empty or missing text shows R.string.no_track instead.
					nowPlayingText = getString(R.string.no_track);
				}
				setTitleText(nowPlayingText);
			} else if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's items in line with the files and the player.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Integer, Object> {
		/**
		 * Must be set before execute, since doInBackground reads the playlist and both services
		 * through it.
		 */
		Radio71293 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Runs off the main thread. When isStorageReadable is false every downloaded flag
			// fails the file check and is cleared.
			Playlist list = activity.playlist;
			boolean update = false;
			if (list != null && activity.audioCacheService != null) {
				boolean wifiAllowed = NetworkState.isStorageReadable();
				boolean cellularAllowed = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playing = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String filename = item.uri;
						boolean itemPlaying = item.isSameAs(playing);
						if (activity.audioCacheService.isDownloaded(filename)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
							// A downloaded flag whose file is gone is cleared; a DOWNLOADED state
							// is turned into the flag when the file exists, otherwise reset to
							// NONE.
							if (cacheItem.downloaded) {
								boolean localCached = wifiAllowed && isSongCached(activity, cacheItem.fileName);
								if (!localCached) {
									activity.audioCacheService.setDownloaded(filename, false);
									update = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean localCached = wifiAllowed && isSongCached(activity, cacheItem.fileName);
								if (localCached) {
									activity.audioCacheService.setDownloaded(filename, true);
								} else {
									activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
								}
								update = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// QUEUED items start downloading when connected; a PLAYING or
							// STREAMING state left on an item the player is not playing becomes
							// STOPPED.
							if (cellularAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playingThisPlaylist || !itemPlaying)) {
								activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
								update = true;
							}
						}
						// The item the player holds gets STREAMING, PLAYING or PAUSED from the
						// service state.
						if (playingThisPlaylist && itemPlaying) {
							// Only one item can carry a player state at a time
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
								}
								update = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
								update = true;
							}
						}
					}
				} else {
					// Without the player only the downloaded flags are reconciled; items whose
					// file is present are skipped without marking a change.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String filename = item.uri;
						if (activity.audioCacheService.isDownloaded(filename)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
							if (cacheItem.downloaded) {
								boolean localCached = wifiAllowed && isSongCached(activity, cacheItem.fileName);
								if (localCached) {
									continue;
								}
								activity.audioCacheService.setDownloaded(filename, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								boolean localCached = wifiAllowed && isSongCached(activity, cacheItem.fileName);
								if (localCached) {
									activity.audioCacheService.setDownloaded(filename, true);
								} else {
									activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
								}
							}
							update = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return update;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Redraws the list only when a state changed and the task was not cancelled.
			Boolean update = (Boolean) result;
			if (!isCancelled() && update && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
