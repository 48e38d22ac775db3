/*
 * Shows a list of radio tracks and controls their playback through a bound AudioService, and it
 * also offers track info, sharing and setting a track as ringtone, notification or alarm sound.
 * onCreate either builds the playlist directly from resource arrays or asks
 * Radio71328_PlaylistManager to load or expand it, and the result comes back as a local broadcast
 * to PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers,
 * and onStop saves, unbinds and unregisters them, so both calls must stay paired through the null
 * checks and the bind flags. The playlist, audioService and the pending-permission and track-info
 * fields are shared by the callbacks, receivers and dialogs. The track-info fields and status text
 * survive recreation through the saved instance state.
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
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener for TrackListAdapter, which receives this activity three times in
 * refreshPlaylistAdapter.
 */
public class Radio71328 extends MivorioActivity implements View.OnClickListener,
		TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

	private static boolean sAutoPlayEnabled = true;

	/**
	 * Static, so one checker instance serves every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker sActivityChecker = new MivorioActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the fixed key "material".
		return sActivityChecker.isReachable(this, "material");
	}

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it from AppUtils.getThemeId,
	 * and the share fallbacks pass it to AppUtils.getAppName.
	 */
	int themeId = -1;
	/**
	 * Set only when onToolbarSwatchReady receives a swatch other than -1, and then used as the
	 * background of the controls layout.
	 */
	private int toolbarSwatchColor;

	/**
	 * Accepts only the sound-type values 1, 2 and 4, not the request codes 1 to 3. For example 4
	 * gives the alarm_sound text, while 3 or any other value throws IllegalArgumentException, so
	 * callers must turn request code 3 into 4 first.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ String.valueOf(soundType));
		}
		return getString(resId);
	}

	/**
	 * Builds the share text for an item. For title "Song", artist "A" and year "1999" the inner
	 * text is "Song (A, 1999)". Items with details then get a space and their path appended. An
	 * empty title falls back to the path. A non-empty text is put into the listening_to string; a
	 * null item, or one with neither title nor path, gives an empty result.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// Worked cases: artist "A" with year "1999" gives "Song (A, 1999)", album "B"
				// alone gives "Song (B)", and year alone gives "Song (1999)". With none of the
				// three set, no parentheses are added.
				if (haveArtist || haveAlbum || haveYear) {
					// We'll put the info in parentheses
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}

				// Only remote items get a space and their uri added after the title text.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				// Items without a title fall back to their uri, and an empty or null uri leaves
				// the text empty.
				String path = item.uri;
				if (path != null && path.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The inner text becomes the argument of the listening_to format string; an empty text
		// returns "" so that callers can substitute their own fallback.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * -1 means no request is waiting. These two fields carry a sound request across the permission
	 * dialog and the write-settings screen, and every path that ends the request sets both back to
	 * -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Stores the request first because the result arrives later in onRequestPermissionsResult or a
	 * dialog callback. Without the permission it either explains the need in a confirm dialog or
	 * asks the system at once, and in both cases the sound type becomes the request code. With the
	 * permission already granted it applies the sound right away.
	 */
	private void ensureStoragePermission(final int soundType, final int trackIndex) {
		pendingPermissionType = soundType;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored pending type as the request code so that
									// onRequestPermissionsResult can tell which sound type was
									// asked for.
									ActivityCompat.requestPermissions(
											Radio71328.this,
											new String[] {
													Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// The negative button shares this listener with the positive
									// one, so any button other than positive drops the waiting
									// request.
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						soundType);
			}
		} else {
			// Request codes 1, 2 and 3 stand for ringtone, notification and alarm sound.
			switch(soundType) {
			case 1:
				applyAsSound(trackIndex, 1);
				break;
			case 2:
				applyAsSound(trackIndex, 2);
				break;
			case 3:
				// Request code 3 becomes sound type 4 here, the value that getSoundTypeName and
				// SetRingtoneService receive for alarms.
				applyAsSound(trackIndex, 4);
				break;
			}
			// The apply call above runs synchronously, so the request is finished and the fields
			// can be reset.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Checks each condition in order and shows a toast at the first one that fails: external
	 * storage mounted, a playlist present, an index that isValidIndex accepts, an item that is not
	 * a live stream, and telephony when soundType is 1 (ringtone). Only when all pass does it hand
	 * the item, the playlist folder and the type to SetRingtoneService.
	 */
	private void applyAsSound(int trackIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist
						.getItem(trackIndex) : null;
				if (item != null) {
					// Live streams are refused before the service starts, and the toast names the
					// sound type through getSoundTypeName.
					if (item.type.isLiveStream()) {
						Toast.makeText(
								Radio71328.this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == 1) {
						Toast.makeText(
								Radio71328.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent serviceIntent = new Intent(Radio71328.this,
							SetRingtoneService.class);
					serviceIntent.putExtra(
							"com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra(
							"com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					serviceIntent.putExtra(
							"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(serviceIntent);
				} else {
					Toast.makeText(
							Radio71328.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio71328.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Radio71328.this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Mirrors the service's broadcasts into the controls. Every broadcast is ignored while this
	 * activity's playlist is not the one loaded in the service, so a different playlist playing
	 * elsewhere never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
				// The extra must hold the exact name of a PlaybackState constant; Enum.valueOf
				// throws for a null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
				switch (state) {
				// Preparing shows the service's now-playing text and the pause button. It also
				// stops the blinker and makes the time visible again, because the blinker may have
				// left it hidden, and resets the position to zero.
				case Preparing:
					if (audioService != null) {
						Radio71328.this.setTrackTitle(audioService
								.getNowPlayingText());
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
				// Stopped resets the position and shows play. The title is cleared unless it
				// already shows the no_track text, so that placeholder stays on screen.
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
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// updateNowPlayingUi also schedules progressUpdater, so the time starts counting
				// once playback begins.
				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					if (titleBlinker != null && currentTimeView != null) {
						titleBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// A paused player makes the time view blink through titleBlinker until the next
				// Preparing, Stopped or Playing state stops it.
				case Paused:
					updatePlayPauseButtons(false);
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;
				default:
					break;
				}
				// The rows are redrawn after every state change so the list can show the new state
				// of the current track.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra(
							"com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. A non-empty text that arrives
				// while the service is stopped and the title is not already the placeholder clears
				// the title instead, so a stopped player does not show stale track text.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
				// Error messages take the title slot; a broadcast without a message is ignored.
				String msg = intent
						.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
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
			if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results. The playlist itself is passed through
	 * Radio71328_PlaylistManager's static current playlist, not through the intent, so each branch
	 * reads it from there.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.Radio71328.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service
				// against the old playlist: the new one is pushed only if the service has none or
				// holds this activity's previous one.
				boolean pushToService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				// Repeat mode is reset to OFF on every load, while the shuffle mode comes from
				// getCurrentPlayMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getCurrentPlayMode();

				Playlist p = Radio71328_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshPlaylistAdapter();
					// A loaded playlist is saved again through the manager straight after it is
					// applied.
					savePlaylist();
					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					// After a reload while the service is paused on this playlist, the time
					// display resumes blinking.
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev396765.app385832.Radio71328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When no stored playlist could be loaded, the playlist is rebuilt from the
				// resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app385832.Radio71328.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as the loaded case but without savePlaylist, because expandPlaylist
				// already asks the manager to save after expanding. The refresh animation stops
				// even when no playlist came back.
				boolean pushToService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getCurrentPlayMode();

				Playlist p = Radio71328_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshPlaylistAdapter();
					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev396765.app385832.Radio71328.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev396765.app385832.Radio71328.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Of all the error statuses, only ERROR_EXPANDING stops the refresh animation. The
				// status extra must be an exact PlaylistStatus name for valueOf.
				String statusName = intent
						.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	/**
	 * Handles the return from the system write-settings screen. The result code is ignored and the
	 * permission is checked again instead. If it is now granted and a request is waiting, the flow
	 * moves on to the storage-permission step; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1
							&& pendingPermissionTrack != -1) {
						ensureStoragePermission(pendingPermissionType,
								pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request code used with startActivityForResult for the write-settings screen and matched in
	 * onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Before Android M there is no separate write-settings grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the waiting request and asks for confirmation. The positive button opens the system
	 * screen for this package with startActivityForResult, and onActivityResult continues the
	 * flow.
	 */
	private void requestWriteSettings(final int type, int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Both buttons use the same click listener, which tells them apart by the which argument. The
	 * cancel listener covers back and taps outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoTask cacheLoadTask;
	protected RecyclerView trackList;
	protected LinearLayoutManager trackListLayoutManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * True when the track arrays allow expansion; it decides whether the playlist is loaded and
	 * saved through the manager and whether onRestart reloads it, and it is kept in saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once the service and playlist are both ready;
	 * refreshPlaylistAdapter and onServiceConnected clear it.
	 */
	private boolean autoPlayPending;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;
	private View trackInfoView;
	/**
	 * Item whose track info is being fetched. A non-null value is saved as "GettingTrackInfo", and
	 * onCreate then passes a maximum age of 0 to loadPlaylist.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Text for the track info dialog. applyTrackInfo fills these fields, onPrepareDialog reads
	 * them, and onSaveInstanceState keeps them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track info dialog is open; the OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info fetch failed or came back empty. Later info requests
	 * for that uri skip the fetch and show empty info. It is kept in saved state as
	 * "LastBad7Html".
	 */
	volatile String lastBadTrackHtml;
	private int accentColor = -536870913;
	private int accentTextColor = -536870913;
	private MenuItem refreshItem;
	/**
	 * Created with the activity, so Runnables posted to it from the info-task callbacks run on the
	 * thread that created the activity, where dialogs can be shown.
	 */
	private final Handler handler = new Handler();

	/**
	 * Ids for the legacy showDialog API: the info dialog and the progress dialog shown while the
	 * info is fetched.
	 */
	private static final int dlg_trackInfo = 2;
	private static final int dlg_getTrackInfo = 3;

	private static String getAnalyticsEventName() {
		return ("Radio".toLowerCase() + "_" + "event");
	}

	private boolean titleBlinkOn = false;

	/**
	 * Each tick flips the time view between visible and invisible, so the view blinks at the
	 * timer's rate. Callers stop it and then set the view back to visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(titleBlinkOn ? View.VISIBLE
								: View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * True only when a service is bound and this activity's playlist isSameAs the playlist loaded
	 * in it.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Looks up the view lazily, because onStop drops some cached views and a broadcast may arrive
	 * before the first lookup.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Shows pause only when playing and this playlist is active. For example, while the service
	 * plays another playlist the play button stays visible even when playing is true.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Polls the service once a second while it plays. It reposts itself on the seek bar if there
	 * is one, otherwise on the time view, and stops reposting as soon as isPlaying is false. A
	 * position of -1 shows "0:00". onStop removes it from both views.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter
								.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Does nothing unless this playlist is active. The title is set only while the title view is
	 * not cached; playTrackAt clears the cache for that reason. The updater is removed before it
	 * is posted, so only one copy is ever scheduled.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String positionText;
				if (position != -1) {
					positionText = TimeFormatter.format(position);
				} else {
					positionText = "0:00";
				}
				setCurrentTimeText(positionText);
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
	 * device without it.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Creates the adapter on first use and otherwise gives it the new playlist, then restores the
	 * saved scroll row. A track index from the launch intent takes precedence over
	 * autoPlayPending, and either is played only when the service is stopped or paused on another
	 * playlist. Both are consumed either way, so a later refresh will not start playback again.
	 */
	private void refreshPlaylistAdapter() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio71328));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) trackList
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The mode comes from the stored PLAYLIST_MODE, else from the playlist, else from the service,
	 * else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getCurrentPlayMode() {
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Clears the task and the pending item, then posts the dialog work to the handler. Posting is
	 * what lets task callbacks call this from outside the activity's thread. The analytics label
	 * depends on whether the item's uri equals lastBadTrackHtml.
	 */
	private void showTrackInfo(AudioItem item, StreamInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		final AudioItem trackInfoItem = item;
		if (handler != null) {
			final StreamInfo si = info;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed so that it is built
					// fresh for the next request.
					removeDialog(dlg_getTrackInfo);
					applyTrackInfo(trackInfoItem, si);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(dlg_trackInfo);
					if (isDifferentFromLastBad(trackInfoItem.uri)) {
						Analytics.trackEvent("Radio",
								"Show Track Info",
								"Valid 7.html");
					} else {
						Analytics.trackEvent("Radio",
								"Show Track Info",
								"Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Applies the mode to both this playlist and the service's playlist, then stores it as
	 * "PLAYLIST_MODE". Because getCurrentPlayMode reads that preference first, the stored mode
	 * wins on every later load or expansion.
	 */
	private void setPlayMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE",
						mode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on the service and the local playlist and stores it as "REPEAT_MODE" in the
	 * same preferences file.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE",
						mode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Reuses one Toast, so quick repeated toggles replace its text instead of queuing separate
	 * toasts.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * A null path returns false, so an item without a uri is handled like a known bad stream.
	 */
	private boolean isDifferentFromLastBad(String path) {
		boolean different = path != null && !path.equals(lastBadTrackHtml);
		return different;
	}

	/**
	 * bindRequested stays true from the bindService call until onStop. onStop unbinds when either
	 * flag is set, which also covers a bind still waiting for onServiceConnected.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * On connect it refreshes the controls and resumes blinking if the service is paused on this
	 * playlist. It then reconciles playlists: an empty service takes this one, a matching one is
	 * adopted from the service so both share one instance, and a different one is left playing.
	 * After that, an explicit auto-play track or autoPlayPending starts playback, without the
	 * stopped check used in refreshPlaylistAdapter.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist existingPlaylist = audioService
							.getPlaylist();
					if (existingPlaylist == null
							|| existingPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					} else if (playlist.isSameAs(existingPlaylist)) {
						// Taking the service's instance keeps the current index and state the
						// service already holds, and the adapter is switched to it as well.
						playlist = existingPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(existingPlaylist);
						}
					}

					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
						return;
					} else if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect it keeps the service and calls setCurrentFile and requestMergeAndDelete with the
	 * two file names. A disconnect also drops cacheLoadTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
									   IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio71328_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheLoadTask = null;
		}
	};

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Records that the refresh animation was requested before the menu item existed;
	 * onCreateOptionsMenu starts it once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
	 * playlists and kept in saved state.
	 */
	private boolean needRefreshAction;
	private static final int ROTATION_UNSPECIFIED = -1;
	/**
	 * Filled with the display rotation in onCreate; ROTATION_UNSPECIFIED (-1) means it was not
	 * read.
	 */
	private int displayRotation = ROTATION_UNSPECIFIED;

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Named preferences file that holds the play and repeat modes, separate from the activity's
	 * own getPreferences file used for the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Scrolls to the "listIndex" row written by saveListPosition, or to row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (trackListLayoutManager != null) {
				trackListLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Expands the refresh action view as the progress indicator; without the menu item yet it only
	 * sets startProgressWhenReady.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The playlist is handed over through the manager's static setter before the service starts,
	 * since the SAVE intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev396765.app385832.Radio71328.PlaylistManager.action.SAVE",
				null, this, Radio71328_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
				"Radio71328_playlist.json");
		Radio71328_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist that has only a name, modes and owner, and passes the four
	 * resource array ids for the manager to build the tracks from. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the animation started
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev396765.app385832.Radio71328.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio71328_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio71328/radio_playlist_71";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		// Shuffle comes from getCurrentPlayMode and repeat is always OFF, matching the loaded case
		// in PlaylistManagerReceiver.
		builder.shuffleMode = getCurrentPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Radio71328_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio71328_track_files);
		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio71328_track_titles);
		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio71328_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio71328_track_types);
		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
				"Radio71328_playlist.json");
		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio71328_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * -1 means take the primary color of the toolbar theme; any other value is used as the accent.
	 * The text color is derived with getSecondaryColor, but the buttons, title and time are all
	 * tinted with accentColor.
	 */
	private void applyToolbarColor(int swatchColor) {
		if (swatchColor == -1) {
			int themeRes = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (themeRes != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
			accentColor = swatchColor;
		}
		accentTextColor = accentColor;
		int themeRes = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (themeRes != 0) {
			accentTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes),
					accentColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist playlist;

	private int autoPlayTrack = -1;

	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;
	private boolean ringtoneAllowed = false;
	private boolean shareAllowed = true;

	private boolean showShareAction = true;

	/**
	 * Builds the screen in order: the controls stub, button listeners, the list, the theme, the
	 * restored state, and then the playlist. While the manager is already loading, no second load
	 * is started and only the refresh state is restored. The content view itself comes from the
	 * setContentView override, which the base class presumably calls inside super.onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
		setToolbarTitle(R.string.Radio71328_activity_title);

		// The stub is inflated with the radio_controls layout and no inflated id; if inflation
		// gives no view, the stub is hidden.
		ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
		if (audioControls != null) {
			audioControls.setLayoutResource(R.layout.radio_controls);
			audioControls.setInflatedId(View.NO_ID);
			View view = audioControls.inflate();
			if (view == null) {
				audioControls.setVisibility(View.GONE);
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

		// onCreate needs the recycler in the layout, because later calls use trackList without
		// checking it for null.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		trackListLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackListLayoutManager);

		if (themeId == -1) {
			themeId = AppUtils.getThemeId(this);
		}

		boolean restoredTrackInfoTask = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoredTrackInfoTask = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			// The restored status text is shown again at once, before any service broadcast
			// arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The launch intent's AutoPlayTrack applies only to a fresh start; after recreation it
			// is -1 so the same track is not started again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(
					"AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra(
					"fromNotification", false);
		}

		autoPlayPending = false;

		if (!Radio71328_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio71328_track_types,
					R.array.Radio71328_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start accepts a stored playlist up to DateUtils.DAY_IN_MILLIS old
				// (86,400,000 ms). When a track-info dialog is showing or being fetched, 0 is
				// passed instead.
				long maxAgeMillis = !showingTrackInfo
						&& !restoredTrackInfoTask ? DateUtils.DAY_IN_MILLIS
						: 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable playlist is built directly from the four resource arrays, and
				// no manager round trip or refresh action is involved.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio71328/radio_playlist_71";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
						R.array.Radio71328_track_files,
						R.array.Radio71328_track_titles,
						R.array.Radio71328_track_descriptions,
						R.array.Radio71328_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getCurrentPlayMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start while the manager is busy, the refresh action depends on
			// expandability alone. On recreation the restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio71328_track_types,
						R.array.Radio71328_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio71328_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Lets the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarColor(-1);
	}

	/**
	 * Asks the manager to read the stored playlist file; the answer is PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the not-loaded case falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev396765.app385832.Radio71328.PlaylistManager.action.LOAD",
				null, this,
				Radio71328_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
				"Radio71328_playlist.json");
		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Also stores the text in statusText, which is saved with the instance state and compared with
	 * the no_track text by the receiver.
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

	/**
	 * An empty info result shows just the item title with no stream section. Otherwise the song
	 * title goes below the item title after a blank line, e.g. "Station", two line separators,
	 * then "Tune". Artist, album and year are always emptied, so onPrepareDialog hides those
	 * sections.
	 */
	private void applyTrackInfo(AudioItem item, StreamInfo info) {
		if (info == null || info == StreamInfo.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
					item.title + newLine + newLine + info.getSongTitle()
					: item.title;
			// The stream section has five lines: online or offline, current and unique listeners,
			// peak, maximum and bitrate, each from its own format string.
			trackInfoShoutcast = getString(info.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newLine
					+ getString(R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners)
					+ newLine
					+ getString(R.string.metadata_peak_listeners,
					info.peakListeners)
					+ newLine
					+ getString(R.string.metadata_max_listeners,
					info.maxListeners)
					+ newLine
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Runs before each display of a dialog. For the info dialog, each section is shown only when
	 * its text is non-empty, and an empty title shows the track_has_no_title text. The progress
	 * case starts the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case dlg_trackInfo: {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText
							.setText(trackInfoTitle != null
									&& trackInfoTitle.length() > 0 ? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}

				// Artist
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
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

				// Album
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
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

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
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

				// Shoutcast
				View scHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView scText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (scHeading != null) {
						scHeading.setVisibility(View.VISIBLE);
					}
					if (scLine != null) {
						scLine.setVisibility(View.VISIBLE);
					}
					if (scText != null) {
						scText.setText(trackInfoShoutcast);
						scText.setVisibility(View.VISIBLE);
					}
				} else {
					if (scHeading != null) {
						scHeading.setVisibility(View.GONE);
					}
					if (scLine != null) {
						scLine.setVisibility(View.GONE);
					}
					if (scText != null) {
						scText.setVisibility(View.GONE);
					}
				}

				// Description
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog is laid out; an earlier
							// scrollTo could be clamped on a view that has no height yet.
							scrollView.post(new Runnable() {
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
			}
			break;
		}

		// Starts the fetch for pendingTrackInfoItem. Live items use ShoutcastInfoTask, unless their
		// path equals lastBadTrackHtml, in which case they go straight to empty info. Assets use
		// AssetInfoTask and other items StreamInfoTask. A null item shows an empty info dialog.
		case dlg_getTrackInfo: {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad(item.uri)) {
						pendingTrackInfoItem = item;
						final TrackInfoTask.Listener cb = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo info) {
								// An empty result from the task is handled as an error.
								if (info == StreamInfo.empty())
									onError(info);
								else
									showTrackInfo(item, info);
							}

							public void onError(final StreamInfo info) {
								// Remembers the failing uri so later requests for it skip the
								// network fetch; this path still shows the dialog with the empty
								// info.
								lastBadTrackHtml = item.uri;
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(dlg_getTrackInfo);
											applyTrackInfo(item, info);
											showDialog(dlg_trackInfo);
											Analytics.trackEvent(
													"Radio",
													"Show Track Info",
													"Error (Got Invalid 7.html)");
										}
									});
								}
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(cb);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					final TrackInfoTask.Listener cb = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(StreamInfo info) {
							if (info == StreamInfo.empty())
								onError(info);
							else
								showTrackInfo(item, info);
						}

						// Errors for non-live items still show the dialog with whatever info came
						// back, and they do not mark the uri as bad.
						public void onError(StreamInfo info) {
							trackInfoTask = null;
							showTrackInfo(item, info);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(cb);
						trackInfoTask = task;
						try {
							// Asset paths are resolved relative to the playlist folder when one is
							// set, e.g. folder "radio" and uri "a.mp3" open "radio/a.mp3".
							String assetFolder = playlist != null ? playlist.folder : null;
							String fileName = item.uri;
							if (assetFolder != null && !("".equals(assetFolder))) {
								fileName = assetFolder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(
									fileName);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (final IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(dlg_getTrackInfo);
										StreamInfo info = StreamInfo.empty();
										applyTrackInfo(item, info);
										showDialog(dlg_trackInfo);
										Analytics
												.trackEvent(
														"Radio",
														"Show Track Info",
														"Error (getting asset: "
																+ e.getMessage()
																+ ")");
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(cb);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// A null item still replaces the progress dialog with an empty info dialog built
				// from AudioItem.empty().
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(dlg_getTrackInfo);
							StreamInfo info = StreamInfo.empty();
							applyTrackInfo(
									AudioItem.empty(), info);
							showDialog(dlg_trackInfo);
						}
					});
				}
				Analytics
						.trackEvent("Radio",
								"Show Track Info",
								"Error (AudioItem null)");
			}
			break;
		}
		}
	}

	/**
	 * Legacy dialogs are created once per id and cached, so trackInfoView is inflated once and
	 * then filled by onPrepareDialog each time the dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case dlg_getTrackInfo: {
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running task and removes the dialog, so
			// the next request creates it again.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(dlg_getTrackInfo);
					}
				}
			});
			break;
		}
		case dlg_trackInfo:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}).create();
		}
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	/**
	 * The request codes equal the type given to ensureStoragePermission, and 3 again becomes sound
	 * type 4. A denied request only drops the waiting track. The pending fields are cleared after
	 * every result, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyAsSound(pendingPermissionTrack, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyAsSound(pendingPermissionTrack, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyAsSound(pendingPermissionTrack, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * The index is set on the playlist even when nothing plays. Playback starts only when the
	 * adapter returns an item and the service is bound. The service receives the whole playlist
	 * and the index in TRACK_INDEX.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) trackList
				.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						Radio71328.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);

				startService(intent);
				// Clearing the cached view makes updateNowPlayingUi look it up again and set the
				// new title.
				trackTitleView = null;

				if (!serviceBound) {
					// Not bound yet, so bind now; the connection callback updates the UI.
					bindRequested = true;
					bindService(intent, audioConnection,
							android.content.Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * Cancels a running info task and stops the blinker so no callback touches views after the
	 * activity is gone.
	 */
	@Override
	public void onDestroy() {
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

	/**
	 * Hands the new playlist to the service while keeping its position. If the service is playing
	 * a different playlist, it returns without changes. When the service's playlist no longer
	 * matches the old local one, the current index is taken from the service playlist, and is
	 * located again by item or by uri when that slot no longer holds the service's current item.
	 * The new playlist also copies the service's playback state.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist aplaylist = audioService.getPlaylist();
			if (aplaylist != null) {
				Playlist.prepare();
				if (!aplaylist.matches(playlist)) {
					if (!aplaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Trace: the service reports index 2 but the item at 2 differs, so indexOf
					// searches the new list, indexOfUri tries the uri next, and an index that
					// isValidIndex rejects leaves the new playlist's index unchanged.
					int index = aplaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(
									aplaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService
								.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist
										.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadTrackHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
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
		// Note that this doesn't store the playlist position, that is
		// done in onPause().
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible (the method returns
	 * -1), along with the playlist's playback state and current index.
	 */
	private void saveListPosition() {
		if (trackListLayoutManager != null) {
			int listIndex = trackListLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For expandable playlists it reloads the ad and then repeats the last manager step: a status
	 * of EXPANDED expands again, and SAVED reloads with the one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio71328_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the playlist unless a save is already running, then cancels the cache task, unbinds,
	 * unregisters the three receivers and removes progressUpdater. Cached views are dropped so the
	 * next start looks them up again. onStart relies on each field being null here to register
	 * again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio71328_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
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
			localBroadcastManager
					.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Binds with the START action and player type 3 unless a bind is outstanding. Each receiver is
	 * registered only when its field is null, which pairs it with the unregister in onStop. The
	 * closing UI update works only when a service is already known; otherwise onServiceConnected
	 * does it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection,
					android.content.Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app385832.Radio71328.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71328.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71328.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}

		updateNowPlayingUi();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		// Play pushes the current playlist to the service and starts at its current index, or at 0
		// when there is no playlist.
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						Radio71328.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio",
						"Play", "Radio71328");
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						Radio71328.this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						Radio71328.this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:
			// With this playlist active, previous and next go to the service. Otherwise only the
			// local playlist's cursor moves and the list is redrawn, and no playback starts.
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, Radio71328.this, audioService
								.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio71328.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.next:
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						Radio71328.this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = trackList
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio71328.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.indicator_shuffle:
			Playlist.ShuffleMode shuffleMode = getCurrentPlayMode();
			// Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button only toggles
			// between the two modes.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlayMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlayMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			// The toggle moves on from the current mode: OFF, ONE_TRACK, ALL_TRACKS, then OFF.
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
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
	}

	/**
	 * The share item is shown as an action with its icon, or removed. The refresh item is kept
	 * only when needRefreshAction is set, and an animation requested earlier starts now that the
	 * item exists.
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {
		// The scroll row is saved before the playlist is rebuilt, so refreshPlaylistAdapter can
		// return to it afterwards.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio",
					"Refresh", "Radio71328");
			Analytics.trackEvent("Radio",
					"Refresh", null);
			handled = true;
			break;
		case R.id.share:
			String text = "";
			// With a track in the service, the text is the service's now-playing text inside
			// listening_to, unless it is the no_track placeholder, plus the uri for a remote item.
			// Without one, the playlist's current item is used, and finally the app name.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				text = getNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppUtils.getAppName(this, themeId));
			}
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						Radio71328.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(Radio71328.this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// The two shuffle items leave handled false, so they are also passed on to super.
		case R.id.shuffle_mode_off:
			setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private String statusText;

	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored; other positions go to playTrackAt.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play",
				"Radio71328");
	}

	/**
	 * Each entry's item id is the row position, so onContextItemSelected can find the row again.
	 * The group id picks the action. The ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed) {
			if (hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationAllowed) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id holds the row position and -1 goes to super. The sound groups first need
	 * write-settings access and then storage permission; without write-settings access the flow
	 * goes through requestWriteSettings.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			Intent intent;
			AudioItem audioItem;
			// Group ids: 1-3 sound types, 4 share, 6 track info, 11-19 download and playback actions.
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					// Sharing a row uses getNowPlayingText for that item and falls back to the app
					// name; nothing starts if the item or playlist is missing.
					intent = null;
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							String text = getNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppUtils.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(Radio71328.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio71328.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						// The item is stored before showDialog because onPrepareDialog reads
						// pendingTrackInfoItem to start the fetch.
						pendingTrackInfoItem = audioItem;
						showDialog(dlg_getTrackInfo);
					}
				}
				break;
			// Downloads the track and plays it when ready. The play intent and a playlist-reload
			// intent are wrapped in PendingIntents with two separate RequestCodes.next values, so
			// they do not match and replace each other. The bound cache service is called directly
			// when available, and a DOWNLOAD intent is started otherwise.
			case 11: {
				if (this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(position);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = trackItem.title;
						Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
								position);
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
								Radio71328_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
						}
						Intent loadIntent = Radio71328_PlaylistManager.createLoadIntent(this,
								"Radio71328_playlist.json");
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent onReadyIntent = PendingIntent.getService(this, requestCode,
								playIntent, 0);
						if (onReadyIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.uri,
										false, true,
										onReadyIntent);
							} else {
								intent = new Intent(
										"com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
										trackItem.uri);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY",
										true);
								intent.putExtra(
										"com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
										onReadyIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio",
									"Play", "Radio71328");
						} else {
							Toast.makeText(
									Radio71328.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
				break;
			// Downloads without auto-play, again through the bound cache service or a DOWNLOAD
			// intent.
			case 12: {
				if (this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(position);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(trackItem.uri);
						} else {
							intent = new Intent(
									"com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
									trackItem.uri);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
				break;
			case 13: {
				if (this.playlist != null && audioCacheService != null) {
					AudioItem trackItem = this.playlist.getItem(position);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
			}
				break;
			case 14:
			case 15:
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio",
						"Play", "Radio71328");
				break;
			// Pause and stop act only when the row is the current track of this playlist while it
			// is active in the service.
			case 16:
				if (audioService != null && this.playlist != null
						&& this.playlist.isSameAs(audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null,
							Radio71328.this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && this.playlist != null
						&& this.playlist.isSameAs(audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null,
							Radio71328.this, audioService.getClass());
					startService(intent);
				}
				break;
			// Resets the row's progress to 0. If the row is the current track of the active
			// playlist, playback is stopped first, and the list is redrawn whenever something
			// changed.
			case 18: {
				if (audioService != null && this.playlist != null) {
					RecyclerView.Adapter adapter;
					boolean updateList = false;
					if (this.playlist.isSameAs(audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist
									.getUri(position), 0);
						}
						updateList = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist
								.getUri(position), 0);
						updateList = true;
					}
					if (updateList) {
						adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
				break;
			case 19: {
				if (this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(position);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(trackItem.uri);
						} else {
							intent = new Intent(
									"com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
									trackItem.uri);
							startService(intent);
						}
					}
				}
			}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * A swatch of -1 leaves the controls background as it is; the text color goes to
	 * applyToolbarColor, where -1 means take the colors from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Brings the cache service's records into line with the files and the player on a background
	 * thread. host must be set before execute, since every access goes through it. Cancellation is
	 * checked before each item, and onPostExecute redraws the list only when a record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio71328 host;

		@Override
		protected Boolean doInBackground(Void... arguments) {
			String path;
			AudioItem item;
			Boolean didChange = false;
			if (host.playlist != null && host.audioCacheService != null) {
				// When online is false, the file-existence checks below are skipped and found
				// stays false.
				boolean online = NetworkState.isStorageReadable();
				boolean unmetered = NetworkState.isConnected();
				if (host.audioService != null) {
					boolean isPlayingPlaylist = host.playlist.isSameAs(host.audioService
							.getPlaylist());
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// so isPlayingItem compares each row against that.
					AudioItem currentItem = isPlayingPlaylist ? host.audioService
							.getCurrentItem() : AudioItem.empty();
					int count = host.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						item = host.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						path = item.uri;
						boolean isPlayingItem = item.isSameAs(currentItem);
						if (host.audioCacheService.isDownloaded(path)) {
							CacheItem cacheItem = host.audioCacheService.getCacheItem(path);
							// A record that is not flagged downloaded but has state DOWNLOADED is
							// flagged downloaded if its file exists, or reset to NONE if it does
							// not. A flagged record whose file is missing loses the flag.
							if (!cacheItem.downloaded) {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean found = false;
									if (online) {
										if (host.audioCacheService != null) {
											if ((cacheItem.fileName != null)
													&& (cacheItem.fileName.length() > 0)) {
												String filePath = host.audioCacheService
														.getFilePath(cacheItem.fileName);
												if (new File(filePath).exists()) {
													found = true;
												}
											}
										}
									}
									if (found) {
										host.audioCacheService.setDownloaded(path, true);
									} else {
										host.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									didChange = true;
								}
							} else {
								boolean found = false;
								if (online) {
									if (host.audioCacheService != null) {
										if (cacheItem.fileName != null
												&& (cacheItem.fileName.length() > 0)) {
											String filePath = host.audioCacheService
													.getFilePath(cacheItem.fileName);
											if (new File(filePath).exists()) {
												found = true;
											}
										}
									}
								}
								if (!found) {
									host.audioCacheService.setDownloaded(path, false);
									didChange = true;
								}
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items are downloaded when unmetered is true, live streams
							// excepted. A PLAYING or STREAMING record for any item other than the
							// one now playing is set to STOPPED.
							if (unmetered && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									host.audioCacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)) {
								if (!isPlayingPlaylist || !isPlayingItem) {
									host.audioCacheService.setStatus(path,
											CacheItem.CacheState.STOPPED);
									didChange = true;
								}
							}
						}
						// The item now playing gets STREAMING, PLAYING or PAUSED from the service;
						// a stopped service leaves its record as it is.
						if (isPlayingPlaylist && isPlayingItem) {
							CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
							if (host.audioService.isPlaying()) {
								if (host.audioService.isStreaming()) {
									cacheState = CacheItem.CacheState.STREAMING;
								} else {
									cacheState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (host.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								}
							}
							if (cacheState != CacheItem.CacheState.NONE) {
								host.audioCacheService
										.setStatus(path, cacheState);
								didChange = true;
							}
						}
					}
				} else {
					// Without a bound audio service, only the downloaded flags and file checks are
					// reconciled.
					int count = host.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						item = host.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						path = item.uri;
						if (host.audioCacheService.isDownloaded(path)) {
							CacheItem cacheItem = host.audioCacheService.getCacheItem(path);
							if (!cacheItem.downloaded) {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean found = false;
									if (online) {
										if (host.audioCacheService != null) {
											if ((cacheItem.fileName != null)
													&& (cacheItem.fileName.length() > 0)) {
												String filePath = host.audioCacheService
														.getFilePath(cacheItem.fileName);
												if (new File(filePath).exists()) {
													found = true;
												}
											}
										}
									}
									if (found) {
										host.audioCacheService.setDownloaded(path, true);
									} else {
										host.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									didChange = true;
								}
							} else {
								boolean found = false;
								if (online) {
									if (host.audioCacheService != null) {
										if (cacheItem.fileName != null
												&& (cacheItem.fileName.length() > 0)) {
											String filePath = host.audioCacheService
													.getFilePath(cacheItem.fileName);
											if (new File(filePath).exists()) {
												found = true;
											}
										}
									}
								}
								if (!found) {
									host.audioCacheService.setDownloaded(path, false);
									didChange = true;
								}
							}
						}
					}
				}
			} else if (host.playlist != null) {
				AudioCacheService service = host.audioCacheService;
			}
			return didChange;
		}

		@Override
		protected void onPostExecute(Boolean didChange) {
			// A cancelled task leaves the list alone; otherwise the adapter is notified only when
			// didChange is true.
			if (isCancelled()) {
				return;
			}
			if (didChange && host.trackList != null) {
				RecyclerView.Adapter adapter = host.trackList
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
			return;
		}
	}

}
