/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * using its own click, context menu and options menu handlers. The playlist is either built at
 * once from resource arrays or loaded and expanded by Radio114679_PlaylistManager, which answers
 * through local broadcasts that PlaylistManagerReceiver handles. onStart binds the audio service
 * and registers the receivers, and onStop undoes all of that, so every service call here must
 * tolerate a null audioService. Track info flows from the context menu to progress dialog 3, whose
 * onPrepareDialog starts a fetch task; showTrackInfo then opens dialog 2. Setting a ringtone first
 * passes the write-settings check, then the storage permission, and finally starts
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
 * The activity is its own click listener for the control buttons and, through
 * refreshPlaylistAdapter, the track click and context menu listener of the row adapter.
 */
public class Radio114679 extends MivorioActivity implements View.OnClickListener,
		TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
	/**
	 * Last text passed to setTrackTitle. It is saved in instance state and compared against the
	 * no_track string to decide whether a stopped state should blank the title.
	 */
	private String statusText;
	/**
	 * Set when the binder connects and cleared in onDestroy, so it is null before the first
	 * connection; isPlayingOwnPlaylist is the usual guard before using it.
	 */
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable queries it.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
	/**
	 * -1 means the theme is not resolved yet; onCreate fills it from AppUtils, and it is later
	 * passed to AppUtils.getAppName for the share fallback text.
	 */
	int themeId = -1;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Cached title view. playTrack and onStop set it to null, and updateNowPlayingUi rewrites the
	 * title only while it is null, which forces a fresh title after a new track or a restart.
	 */
	private TextView trackTitleView;
	private static boolean firstLaunch = true;
	/**
	 * The activity's own playlist. The manager broadcasts replace it, and it is compared with the
	 * service's playlist through isSameAs to tell whether the service is playing this screen's
	 * tracks.
	 */
	private Playlist playlist;
	/**
	 * Together with pendingTrackIndex, keeps the chosen sound type (1 ringtone, 2 notification, 3
	 * alarm) and row across the permission dialogs and the settings screen; -1 in either means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from preferences in onStart; the intents built here send the constant player type 3
	 * instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Contents of track info dialog 2. showTrackInfo fills them, onPrepareDialog copies them into
	 * the views, and they round-trip through the saved instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
			trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Set when dialog 2 is shown and cleared by its OK button or by cancelling; it decides whether
	 * onPrepareDialog fills the view and whether the scroll offset is saved.
	 */
	boolean showingTrackInfo;
	/**
	 * Null whenever the menu has no refresh entry, so start and stop of the refresh animation
	 * simply skip the menu then.
	 */
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	/**
	 * Scroll offset of the description inside dialog 2, restored by a posted scrollTo in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Compared with a live stream's URI before fetching its info; when they are equal the fetch is
	 * skipped and an empty StreamInfo is shown. Only restored from and saved to instance state
	 * here.
	 */
	volatile String lastBad7Html;
	private TextView currentTimeView;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * serviceBinding is set before bindService so that onStart does not bind a second time while
	 * the connection is still pending; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	/**
	 * These gate both the context menu entries and their handling in onContextItemSelected; they
	 * start false, while sharing starts enabled.
	 */
	private boolean ringtoneEnabled = false, notificationSoundEnabled = false,
			alarmSoundEnabled = false;
	private boolean shareEnabled = true, showShareButton = true;
	private boolean timerBlinkOn = false;
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread;
	 * showTrackInfo and the error paths rely on this for dialog work.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;
	/**
	 * True when the resource arrays need expansion by the playlist manager. It picks the load path
	 * in onCreate and enables saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh entry in the options menu; otherwise onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh animation is requested before the menu item exists, so
	 * onCreateOptionsMenu can start it once the menu is built.
	 */
	private boolean startProgressWhenReady;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Connection to AudioService, used by both the bindService in onStart and the one in
	 * playTrack.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; get() may return null, which is why
			// every step below checks audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			// A paused track of this playlist restarts the blinking time display, just as the
			// Paused broadcast does.
			if (audioService != null && isPlayingOwnPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// If the service has no playlist it is given ours; if it already holds the same list,
			// the activity adopts the service's instance so the current index and state shown
			// match playback; a different playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(p)) {
					playlist = p;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					TrackListAdapter adapter =
							(TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}
				// An explicit AutoPlayTrack from the launch intent wins over a pending autoplay,
				// which starts the first track; both are reset so autoplay happens only once per
				// launch.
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
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the stale audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Background colour reported by onToolbarSwatchReady and applied to the controls bar.
	 */
	private int toolbarColor;
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * When true, the first track is played once both the service and the playlist are ready,
	 * either in onServiceConnected or in refreshPlaylistAdapter.
	 */
	private boolean autoPlayPending;
	/**
	 * Row to play automatically, read from the launch intent only on a fresh start; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Each tick flips the time view between visible and invisible. It is started while playback is
	 * paused and stopped, with the view forced visible, on Preparing, Playing and Stopped.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timerBlinkOn ?
						View.VISIBLE : View.INVISIBLE);
				timerBlinkOn = !timerBlinkOn;
			}
		}
	});
	/**
	 * Refreshes the position once and reposts itself after 1000 ms only while the service is
	 * playing, so the chain ends by itself when playback stops. A position of -1 shows 0:00. It
	 * posts on the seek bar when there is one and on the time view otherwise, which is why onStop
	 * removes it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(
								TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(
								TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};
	/**
	 * The running info fetch, if any; cancelling dialog 3 and onDestroy both cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable so a recreated activity knows
	 * a fetch was in progress, and onPrepareDialog reads it to choose the task.
	 */
	AudioItem gettingTrackInfoItem;
	private SeekBar seekBar;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * On connection the cache service is pointed at the shared cache file and given this
	 * activity's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// set current file for audio cache
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio114679_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Losing the cache service also drops any pending info task.
			pendingTrackInfoTask = null;
		}
	};
	/**
	 * Receivers are created and registered in onStart and unregistered and set to null in onStop,
	 * so each visible period registers them once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private TrackInfoTask pendingTrackInfoTask;

	/**
	 * Builds the share text. Example: title Song, artist Band, album Live, no year gives "Song
	 * (Band, Live)"; with only a year, "Song (year)". A web URI follows after a space. Without a
	 * title only the URI is used, and a null item gives an empty string.
	 */
	private String describeTrack(AudioItem item)
	{
		String msg = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				boolean hasArtist = artist != null && artist.length() > 0;
				String album = item.album;
				boolean hasAlbum = album != null && album.length() > 0;
				String year = item.year;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					msg += item.title + " (";
					if (hasArtist) {
						msg += artist;
						if (hasAlbum) {
							msg += ", " + album;
						}
						if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasAlbum) {
						msg += album;
						if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasYear) {
						msg += year;
					}
					msg += ")";
				} else {
					msg = item.title;
				}
				if (item.isRemote()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += item.uri;
				}
			} else {
				String name = item.uri;
				if (name != null && name.length() > 0) {
					msg = item.uri;
				}
			}
		}
		// The wrapping listening_to text is applied only when something was built, so callers test
		// for an empty result to choose their own fallback text.
		return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
	}

	/**
	 * Stores the pending request first because the rationale dialog and onRequestPermissionsResult
	 * read it later. Without the storage permission it asks for it and returns; the grant then
	 * arrives in onRequestPermissionsResult with the same request code. With the permission,
	 * request code 1, 2 or 3 maps to ringtone, notification or alarm; for example code 2 with row
	 * 4 sets row 4 as the notification sound.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionState = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionState != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored pendingRequestCode, which still equals
										// requestCode at this point, so the result lands in the
										// matching case of onRequestPermissionsResult.
										ActivityCompat.requestPermissions(
												Radio114679.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									// Cancel and any other button clear the pending request so a
									// later permission result cannot act on a stale row.
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No rationale is needed, so the system request is made straight away with the
				// caller's code.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
			return;
		}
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
		}
		// Reached only after the sound was set directly; the permission path returns earlier and
		// leaves the pending values for the result callback.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the JSON playlist file, passing the maximum age it
	 * may accept. The outcome comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * triggers expandPlaylist. onCreate passes 0 while track info is being restored and one day
	 * otherwise.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114679.PlaylistManager.action.LOAD",
			null, this, Radio114679_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
			"Radio114679_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Runs when a fetch task reports. The dialog work is posted to uiHandler so it happens on the
	 * main thread whatever thread the listener is called on. The task fields are cleared first so
	 * the progress dialog's cancel handler no longer finds a task to cancel.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public final void run() {
					// The progress dialog is removed, not just dismissed, so it is rebuilt the
					// next time it is needed.
					removeDialog(3);
					String metaData, description;
					// The comparison is by reference, so only the object StreamInfo.empty() returns
					// counts as empty; that or null gives a title-only dialog.
					if (info == null || info == StreamInfo.empty()) {
						description = item.title;
						metaData = "";
					} else {
						String separator = System.getProperty("line.separator");
						// The stream's song title is appended after a blank line only when the
						// server returned one.
						if (info.getSongTitle().length() > 0) {
							description = item.title + separator + separator + info.getSongTitle();
						} else {
							description = item.title;
						}
						// A nonzero status counts as online. The result is five lines: status,
						// current and unique listeners, peak, maximum and bitrate, joined by the
						// platform line separator.
						String status = getString(info.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						metaData = status + separator +
							getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + separator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoTitle = description;
					trackInfoShoutcast = metaData;
					// Artist, album and year are blanked so onPrepareDialog hides those rows for
					// stream info.
					trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) leads to onPrepareDialog, which copies the fields set above
					// into the dialog.
					showDialog(2);
					// The analytics label depends on whether the URI differs from lastBad7Html.
					Analytics.trackEvent("Radio", "Show Track Info",
							isDifferentFromLastBad(item.uri) ? "Valid 7.html" :
							"Invalid 7.html");
				}
			});
		}
	}

	private boolean isDifferentFromLastBad(String uri)
	{
		// A null URI counts as not different, so a live item without a URI gets the empty info
		// dialog instead of a fetch.
		return uri != null && !uri.equals(lastBad7Html);
	}

	private boolean cacheFileExists(String path)
	{
		// False unless the cache service is bound and the name is non-empty; the name is resolved
		// to a full path by the service before the existence check.
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist objects, which may be the
	 * same instance, and stores its name under PLAYLIST_MODE, the value getShuffleMode reads
	 * first. The toast appears only for a non-empty message, so menu selections pass null and stay
	 * silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist p;
		if (audioService != null) {
			p = audioService.getPlaylist();
		} else {
			p = null;
		}
		if (p != null) {
			p.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * The service is updated through its own setter, the activity playlist directly, and the mode
	 * name is stored under REPEAT_MODE; as with shuffle, only non-empty messages are shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * with back or outside the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener doIt,
								   DialogInterface.OnCancelListener dontDoIt)
	{
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, doIt)
				.setNegativeButton(android.R.string.cancel, doIt)
				.setOnCancelListener(dontDoIt)
				.create();
		dialog.show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is offered only when the service is playing this activity's playlist; in every
		// case exactly one of the two found buttons is visible.
		boolean showPause = playing && isPlayingOwnPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * After the user confirms, it opens the system write-settings screen for this package with
	 * request code 50; onActivityResult checks the permission again and resumes through
	 * setRingtoneWithPermission using the stored pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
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
			},
			new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the playing track selected. If
	 * the service's list no longer matches the old activity playlist but is the same list as the
	 * new one, the index of the service's current item is found in the new list. If the service
	 * plays an unrelated list, the method returns without touching the service.
	 */
	private void reconcileServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// keep the track the service is playing selected in the new playlist
					int restorePlayStateTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is reused only if the item at that index is really
					// the current item; otherwise the new list is searched by item and then by
					// URI. For example, service index 4 with a different current item that is
					// found at 6 selects row 6.
					if (restorePlayStateTrackIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(restorePlayStateTrackIndex),
							audioService.getCurrentItem())) {
						AudioItem playItem = audioService.getCurrentItem();
						if (playItem != null) {
							restorePlayStateTrackIndex = newPlaylist.indexOf(playItem);
							if (restorePlayStateTrackIndex == -1) {
								restorePlayStateTrackIndex =
									newPlaylist.indexOfUri(playItem.uri);
							}
						} else {
							restorePlayStateTrackIndex = -1;
						}
					}
					// An index not found stays -1 and is ignored, so the new playlist keeps its
					// own current index.
					if (newPlaylist.isValidIndex(restorePlayStateTrackIndex)) {
						newPlaylist.setCurrentIndex(restorePlayStateTrackIndex);
					}
				}
				// Copies the live playback state so the rows show the right state after the swap.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so a rapid series of messages replaces the text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no swatch colour: the primary colour then comes from the toolbar theme attribute,
	 * or keeps its previous value when the theme has none. The secondary colour is derived from
	 * the primary one, but only the primary colour is applied to the play, pause, stop, title and
	 * time views. onCreate calls it with -1 and onToolbarSwatchReady with the swatch colour.
	 */
	private void applyToolbarColors(int swatchAccentColor)
	{
		if (swatchAccentColor == -1) {
			int toolbarThemeRes = ThemeUtils.getThemeResId(Radio114679.this,
					R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				int toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.
						getThemedContext(Radio114679.this, toolbarThemeRes));
				primaryColor = toolbarColor;
			}
		} else {
			primaryColor = swatchAccentColor;
		}
		secondaryColor = primaryColor;
		int toolbarThemeRes = ThemeUtils.getThemeResId(Radio114679.this,
				R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.
					getThemedContext(Radio114679.this, toolbarThemeRes), primaryColor);
		}
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		button = (ImageView)findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types set by setRingtoneWithPermission; a grant
		// applies the stored row, while denial or an empty result does nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending values are cleared after every result, including denials and codes handled
		// by the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream and, for ringtones only, that the device has a phone radio; each
	 * failure shows its own toast. The actual work is done by SetRingtoneService, which receives
	 * the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int ringtoneType)
	{
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					// getSoundTypeName is safe here because every caller passes one of the three
					// RingtoneManager types.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).
								show();
						return;
					}
					if (!hasPhoneRadio() &&
							ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Radio114679.this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
						show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request 50 is the write-settings screen. If the permission was granted, the flow
		// continues to the storage permission step, which needs both pending values; otherwise the
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the scroll position and the current track each time the activity leaves the
		// foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onDestroy()
	{
		// The fetch task is cancelled so its listener cannot show a dialog on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		// Unbinding happens in onStop; here only the reference is dropped.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The group id of each menu item encodes the action and its item id encodes the row, which
	 * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. For
	 * example, long-pressing row 5 with sharing enabled adds group 4 with id 5. The ringtone entry
	 * also needs a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		buildAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio114679");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row; -1 means the item was not built as a row action, so the
		// superclass handles it.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Stores the item and shows progress dialog 3; the fetch itself starts in onPrepareDialog.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					gettingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
		case 1:
			if (ringtoneEnabled) {
				// Without the write-settings permission the settings screen comes first; otherwise
				// the flow goes straight to the storage permission check.
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;

		case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;

		case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;

		case 4:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String msg = describeTrack(audioItem);
						// An item that yields no text is shared as the app name.
						if (msg.length() == 0) {
							msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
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

		// Downloads a remote, non-live item and plays it afterwards. A PLAY intent for the service
		// is wrapped in a PendingIntent and passed to the cache download, together with a
		// PendingIntent for reloading the playlist file. Each PendingIntent gets its own request
		// code from RequestCodes.next(). The bound cache service is used when present; otherwise a
		// DOWNLOAD intent starts the service.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
							Radio114679_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
					}
					Intent loadIntent = Radio114679_PlaylistManager.createLoadIntent(this,
							"Radio114679_playlist.json");
					playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
									autoplayIntent);
							startService(downloadIntent);
						}
						buildAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio114679");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Download only, without autoplay, by the same two routes as above.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.downloadFile(audioItem.uri);
					}
				}
			}
			break;

		// Cancelling needs a bound cache service; otherwise nothing happens.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case 14:
		case 15:
			playTrack(itemId);
			buildAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio114679");
			break;

		// Pause and stop apply only when the row is the service's current track in this very
		// playlist, so a long press cannot stop another screen's playback.
		case 16:
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case 17:
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		// Resets the stored progress of a track to 0, stopping playback first if it is the current
		// track; the rows are redrawn only if something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Deletes the cached file, through the bound service or by starting it with a DELETE
		// intent.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteFile(audioItem.uri);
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
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio114679_activity_title);
		// The controls layout is inflated into the stub; if inflation yields nothing the stub is
		// hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated view's own id from the layout, so lookups by that id still
			// work.
			controlsStub.setInflatedId(View.NO_ID);
			View controlView = controlsStub.inflate();
			if (controlView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1) {
			themeId = AppUtils.getThemeId(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBad7Html =
				savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem =
				(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress counts as restoring track info too, so the playlist is then
			// loaded with no maximum age.
			if (gettingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle =
				savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
				savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
				savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
				savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText =
				savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Autoplay is read only on a fresh start, so recreating the activity after rotation
			// does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is still loading, a second load is not started; only the flags are
		// set, on a fresh start, and the refresh spinner is shown if it is expanding.
		if (!Radio114679_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(Radio114679.this,
					R.array.Radio114679_track_types, R.array.Radio114679_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// one day, or no caching while restoring the track info dialog
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A playlist that needs no expansion is built at once from the four resource
				// arrays with the stored shuffle mode and repeat off, and shown right away.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.name = "Radio114679/radio_playlist_4";
				expander = expander.fromResources(this, R.array.Radio114679_track_files,
						R.array.Radio114679_track_titles,
						R.array.Radio114679_track_descriptions,
						R.array.Radio114679_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(Radio114679.this,
						R.array.Radio114679_track_types, R.array.Radio114679_track_files);
			}
			if (Radio114679_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and
		// onSaveInstanceState can reach it; dialog 3 is an indeterminate progress dialog whose
		// cancel stops the running fetch.
		switch (id) {
			case 2:
			{
				LayoutInflater factory =
					LayoutInflater.from(this);
				trackInfoView =
					factory.inflate(R.layout.audio_track_info, null);
				AlertDialog dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				return dlg;
			}
			case 3:
			{
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						// Acts only while a task exists; after showTrackInfo has cleared the task,
						// cancelling just dismisses the dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dlg;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share entry is forced to show as an action with its icon, or removed entirely.
		if (showShareButton) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(
						R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is remembered only when it is kept, and a spinner requested before the
		// menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Ends in the superclass overload that takes the inflater and the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
		// The shuffle cases leave handled false, so the superclass also sees the selection.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

		// Saves the list position before expanding, since the expanded playlist replaces the
		// adapter's data and restores the scroll from preferences.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			buildAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio114679");
			Analytics.trackEvent("Radio", "Refresh", null);
			handled = true;
			break;

		case R.id.share:
		{
			String msg = "";
			// The service's now-playing text is preferred unless it is the no_track placeholder,
			// and a remote item's URI is appended; without a service track, the playlist's current
			// item is described; with nothing at all, the app name is shared.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track))) {
					msg += getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				msg += describeTrack(playlist.getCurrentItem());
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						Radio114679.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		// This screen only shows a toast for this entry.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).
				show();
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each of the five rows has a heading, a divider line and a text view; all three are shown
		// when the value is non-empty and hidden otherwise. For example, stream info leaves
		// artist, album and year empty, so only title, stream details and description appear.
		if (id == 2 && showingTrackInfo &&
				trackInfoView != null) {
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String title = trackInfoTitle;
				if (title == null || title.length() == 0) {
					title = getString(R.string.track_has_no_title);
				}
				textView.setText(title);
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
					final ScrollView scrollView =
						(ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog has laid out the text;
						// before that, scrollTo would have no content height to scroll into.
						scrollView.post(new Runnable() {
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
		} else if (id == 3) {
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				boolean isLive = item.type.isLiveStream();
				if (isLive) {
					// Live streams are queried with ShoutcastInfoTask unless the URI equals
					// lastBad7Html, in which case the empty info is shown directly.
					if (isDifferentFromLastBad(item.uri)) {
						gettingTrackInfoItem = item;
						TrackInfoTask.Listener onGotInfo = new TrackInfoTask.Listener() {
							public void onTrackInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}
						};
						ShoutcastInfoTask downloader = new ShoutcastInfoTask(onGotInfo);
						trackInfoTask = downloader;
						downloader.execute(new String[]{item.uri});
					} else {
						// showTrackInfo compares against StreamInfo.empty() by reference, so this
						// produces the title-only dialog.
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					gettingTrackInfoItem = item;
					TrackInfoTask.Listener onGotInfo = new TrackInfoTask.Listener() {
						public void onTrackInfo(StreamInfo info) {
							showTrackInfo(item, info);
						}
					};
					// Assets are opened from the app package, local or remote files through
					// StreamInfoTask; every task reports through the same listener.
					if (item.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(onGotInfo);
						trackInfoTask = infoTask;
						try {
							String file = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// For example, folder "radio" and file "a.mp3" give "radio/a.mp3"; a
							// null or empty folder uses the file name alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
							infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									public final void run() {
										removeDialog(3);
										Toast.makeText(Radio114679.this, R.string.error_unable_to_show_track_info,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						StreamInfoTask localFileTask = new StreamInfoTask(onGotInfo);
						trackInfoTask = localFileTask;
						localFileTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// No item to fetch: the dialog is removed, the error is shown and it is recorded
				// in analytics.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						public final void run() {
							removeDialog(3);
							Toast.makeText(Radio114679.this, R.string.error_unable_to_show_track_info, Toast.LENGTH_LONG).
								show();
						}
					});
				}
				Analytics.trackEvent("Radio",
						"Show Track Info",
						"Error (AudioItem null)");
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}
		Intent intent;
		switch (view.getId()) {
		case R.id.play:
			// Play hands this playlist to the service and starts at its current index, or at 0
			// without a playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null,
						Radio114679.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
				startService(intent);
				buildAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio114679");
			}
			break;

		case R.id.pause:
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null,
						Radio114679.this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
						Radio114679.this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.prev:
			// isPlayingOwnPlaylist guarantees a non-null service. When the service plays this list
			// it moves; otherwise only the local selection moves and the rows are redrawn.
			if (isPlayingOwnPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null,
						Radio114679.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.next:
			if (isPlayingOwnPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null,
						Radio114679.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.indicator_shuffle:
			// Shuffle toggles between the two modes based on the stored mode and confirms with a
			// toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
			// counts as OFF, so the first tap repeats the current song.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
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
			break;
		}
	}

	/**
	 * Selects the row in the activity playlist, then reads the item from the adapter; playback
	 * starts only when the adapter has an item there and the service is bound. The same PLAY
	 * intent is used to bind when the connection is not yet up, in which case onServiceConnected
	 * refreshes the UI.
	 */
	private void playTrack(int pos)
	{
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(this.playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Radio114679.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", pos);
			startService(intent);
			// Clearing the cached view makes updateNowPlayingUi write the new track's title.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another screen's playback does not change these controls.
			if (!isPlayingOwnPlaylist()) {
				return;
			}
			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
				// The state extra must be the name of a PlaybackState value, since valueOf accepts
				// nothing else.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared on stop only if it is not already the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// A paused track keeps its time displayed but blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				}
				// Every state change redraws the rows so their play indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when absent; it goes to the seek bar when
					// one was found and always to the time text.
					int pos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION",
							0);
					setTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying =
					intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder; a text arriving while stopped
				// blanks the title unless it already shows the placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	private void setTrackTitle(final String title)
	{
		// The text is stored even when the view is missing, so it is saved and restored with the
		// instance state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private String getSoundTypeName(int ringtoneType)
	{
		int strId = 0;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				strId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				strId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(strId);
	}

	private static String buildAnalyticsEvent()
	{
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void setTimeText(String text)
	{
		// The view is looked up lazily and kept; a missing view silently drops the text.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * The stored PLAYLIST_MODE preference wins, then the activity playlist, then the service, with
	 * SEQUENTIAL as the last fallback. A stored name must match a ShuffleMode constant, since
	 * valueOf throws otherwise.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		}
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

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an already expanded playlist is
		// expanded again, and a saved one is reloaded if it is no older than one day.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio114679_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// one day
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The keys written here mirror the ones read in onCreate; the scroll offset is read from
		// the live view only while dialog 2 is showing.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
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
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with a START action and player type 3 unless a connection already exists or is
		// pending; the result arrives in audioConnection.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null,
					Radio114679.this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered with LocalBroadcastManager only when none exists, and onStop
		// unregisters it and resets the field, so one start and one stop always pair up.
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
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev396765.app385832.Radio114679.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio114679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio114679.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio114679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio114679.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Shows the current state right away when the service is already bound.
		updateNowPlayingUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving it.
		if (playlistExpandable) {
			if (!Radio114679_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a connection still pending, which is why serviceBinding counts
		// too.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// The progress updates restart when the service connects again.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		// The cached views are dropped so the next start looks them up again and rewrites the
		// title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio114679_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
		// intentionally does nothing
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" key.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The possible parent activities come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		// audio_main is the layout every lookup in onCreate depends on.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int swatchAccentColor)
	{
		// -1 means no background colour was found, so the controls keep their background; the
		// accent colour is applied in any case.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatchAccentColor);
	}

	private boolean isPlayingOwnPlaylist()
	{
		// A true result also means audioService is not null, which lets callers use it without
		// another check.
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Handles the playlist manager's broadcasts, which can arrive only between onStart and onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.Radio114679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it tells whether the service had no
				// playlist or was playing the old copy of this one.
				boolean playingMusic = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist always gets repeat OFF and the stored shuffle mode, is
				// reconciled with the service, shown, saved back, and given to the service if it
				// was playing this list.
				Playlist newPlaylist = Radio114679_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					reconcileServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					if (playingMusic) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					// A paused track of this playlist restarts the blinking time display.
					if (audioService != null && isPlayingOwnPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev396765.app385832.Radio114679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app385832.Radio114679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except that the playlist is not saved here, since
				// expandPlaylist asked the manager to save after expanding; the refresh spinner is
				// then stopped.
				boolean playingMusic = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio114679_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					reconcileServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (playingMusic) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev396765.app385832.Radio114679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev396765.app385832.Radio114679.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra(
						"com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The status extra must name a PlaylistStatus; only an expansion error needs
					// handling, which stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row saved by saveListState, or to the top when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState()
	{
		if (layoutManager != null) {
			// The first fully visible row is stored; NO_POSITION, as with an empty list, is stored
			// as 0. With a playlist, its playback state and current index are stored as well.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114679.PlaylistManager.action.SAVE",
			null, this, Radio114679_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
			"Radio114679_playlist.json");
		// The manager's current playlist is updated before the SAVE intent is sent, so the service
		// saves this playlist object.
		Radio114679_PlaylistManager.updateCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and later given each new playlist, keeping the view's
		// adapter instance.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this,
				Radio114679.this, playlist,
					R.layout.audio_list_row_radio114679));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			// Autoplay starts a track only when the service is stopped, or paused on another
			// playlist, so a paused track of this list is not restarted. autoPlayTrack is consumed
			// in any case, and autoPlayPending only when its branch was reached.
			if (autoPlayTrack >= 0) {
				boolean playingOwnPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
								!playingOwnPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playingOwnPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
								!playingOwnPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying the name, modes and owner, then asks it to
	 * expand the four resource arrays and save the result to the JSON file. The PLAYLIST_EXPANDED
	 * broadcast delivers the playlist and stops the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114679.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio114679_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.name = "Radio114679/radio_playlist_4";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio114679_PlaylistManager.updateCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio114679_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio114679_track_titles);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio114679_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio114679_track_types);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
				"Radio114679_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void startRefreshAnimation()
	{
		// With the menu item present the spinner starts now; otherwise the flag asks
		// onCreateOptionsMenu to start it later.
		boolean passedActionReady = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			passedActionReady = false;
		}
		startProgressWhenReady = passedActionReady;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag also cancels a spinner that was waiting for the menu.
		startProgressWhenReady = false;
	}

	private SharedPreferences getAudioPreferences()
	{
		// A preferences file shared under a fixed name; the shuffle and repeat modes are stored
		// there.
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity",
			Context.MODE_PRIVATE);
	}

	private void updateNowPlayingUi()
	{
		// Acts only while the service plays this playlist. The title is written only when the
		// cached view was dropped, by playTrack or onStop.
		if (audioService != null && isPlayingOwnPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(
							TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing before posting keeps a single progressUpdater chain, even when
						// this runs several times in a row.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(
								progressUpdater, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean canWriteSettings()
	{
		// Before Android M no such permission exists, so writing is always allowed there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneRadio()
	{
		TelephonyManager telephony =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a phone radio.
		return telephony == null ||
				telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Reconciles the cache records of the playlist's items with the files on storage and the
	 * service's playback state, off the main thread; the loops stop early when cancelled.
	 * doInBackground returns whether anything changed, and onPostExecute redraws the rows only in
	 * that case.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio114679 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkState.isStorageReadable();
				boolean downloadAllowed = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean playingOwnPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// AudioItem.empty() stands for no current item when the service plays another
					// playlist, so no row counts as current.
					AudioItem currentItem = playingOwnPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// A downloaded flag whose file is gone, or unreadable because
									// storage is not readable, is cleared.
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued items are started only while connected, and only remote,
								// non-live items; rows left in PLAYING or STREAMING that are not
								// the current track become STOPPED.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) &&
										(!playingOwnPlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the service: streaming, playing
							// or paused; when stopped, it is left unchanged.
							if (playingOwnPlaylist && isCurrent) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the file check runs: present files are
					// skipped, missing ones are reset as above.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A cancelled task does not redraw the rows.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
