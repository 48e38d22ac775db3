/*
 * Shows a radio playlist as a RecyclerView list with play, pause and stop controls, and drives a
 * bound AudioService by sending it start-service intents. The playlist is either built at once
 * from resource arrays or loaded and expanded by Radio71287_PlaylistManager. The manager's
 * broadcasts, handled by PlaylistManagerReceiver, replace the playlist field, sync it into the
 * service and refresh the adapter. AudioServiceReceiver updates the title, time and buttons only
 * while the service holds a playlist that isSameAs this one. onStart binds the service and
 * registers the local receivers, and onStop undoes both. Ringtone requests and track-info dialogs
 * keep their progress in fields so they survive callbacks and recreation.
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

import com.mivorio.dev396765.app385832.AudioService.PlaybackState;
import com.mivorio.dev396765.app385832.CacheItem.CacheState;
import com.mivorio.dev396765.app385832.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app385832.Playlist.RepeatMode;
import com.mivorio.dev396765.app385832.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio71287 extends MivorioActivity implements
		View.OnClickListener, TrackListAdapter.TrackClickListener,
		TrackListAdapter.ContextMenuListener {

	/**
	 * Shared by every instance; isParentReachable is its only user and asks it about the
	 * "material" style.
	 */
	private static MivorioActivity.ParentChecker navigationStyle = new MivorioActivity.ParentChecker();

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
	 * "StatusText" and restored in onCreate, and the Stopped handling compares it with the
	 * no_track string.
	 */
	private String statusText;
	/**
	 * Set when the binder connects and cleared in onDestroy. Until then it is null, and each
	 * control checks for that before sending an intent.
	 */
	private AudioService audioService;

	/**
	 * Both are filled in by cacheConnection; cacheService stays null until that connection
	 * arrives, so the context-menu download paths fall back to start-service intents.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * A running cache reconciliation; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * -1 means not yet resolved. onCreate fills it from AppUtils.getThemeId, and the share paths
	 * pass it to AppUtils.getAppName for the fallback text.
	 */
	int themeId = -1;
	private int accentColor;

	private View trackInfoView;

	/**
	 * Contents of track-info dialog 2. They are filled by showTrackInfo or by the asset-failure
	 * path, drawn by onPrepareDialog, and saved and restored through the instance bundle, so a
	 * recreated activity can redraw the same dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved as
	 * "GettingTrackInfo"; when onCreate finds it in the bundle, it uses no age limit on the
	 * playlist load.
	 */
	AudioItem pendingItem;
	/**
	 * The background info task now running. It is cancelled when dialog 3 is cancelled and in
	 * onDestroy, so its listener does not post a dialog later.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Compared with an item's uri in isNewBadHtml. It is saved and restored with the instance
	 * state, and it is volatile because task callbacks may read it off the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from Radio71287_PlaylistManager instead of being built in
	 * place. It gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to auto-play track 0. onServiceConnected and refreshAdapter each clear it once they
	 * act on it.
	 */
	private boolean autoPlayPending;

	private boolean trackInfoRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null before the menu exists or when refresh is not offered.
	 * showRefreshAction uses that null to defer the spinner.
	 */
	private MenuItem refreshItem;
	/**
	 * True when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
	 * then shows it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item. It is true only for playlists expanded
	 * by the manager.
	 */
	private boolean needRefresh;
	/**
	 * True while track-info dialog 2 should be on screen. The dialog's OK and cancel listeners
	 * clear it, and it is saved so a recreated activity restores the dialog.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoTask trackInfoTaskRef;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means no request is pending. Otherwise type is 1 (ringtone), 2 (notification) or 3
	 * (alarm) and item is the playlist position; the type also serves as the permission request
	 * code.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestItem = -1;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Reused by showToast, so a new message replaces the text of the toast on screen instead of
	 * queueing another one.
	 */
	private Toast toast = null;

	/**
	 * Starting colours only; applyThemeColor overwrites them once the toolbar theme or swatch
	 * supplies a colour.
	 */
	private int accentColorValue = 0xDFFFFFFF;
	private int tintColorValue = 0xDFFFFFFF;

	/**
	 * audioBound becomes true once the connection arrives, while bindRequested is set as soon as
	 * bindService is called. Together they stop a second bind before the first connects and tell
	 * onStop whether to unbind.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;

	/**
	 * Each flag gates the matching context-menu entry and its handler in onContextItemSelected;
	 * shareActionEnabled gates the toolbar share item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Visibility that the blink runnable will apply on its next tick.
	 */
	private boolean timeTextVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the activity's thread even when a
	 * background task's listener triggers them.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" intent extra. It is read only when there is no saved
	 * state, so a recreated activity does not restart playback, and it is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connects this activity to AudioService and, on connect, reconciles the activity's playlist
	 * with the one the service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		public final void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}

		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object, read here through
			// serviceRef.get().
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;

			// Refreshes title, time and buttons first; it is a no-op unless the service is already
			// on this playlist.
			updatePlaybackUi();
			if (audioService != null) {
				// When the service is paused on this playlist, the time text blinks, matching the
				// Paused broadcast handling.
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			}

			// Three outcomes. If the service's non-empty list isSameAs this one, the service copy
			// is adopted. If the service has no list or an empty one, this list is handed over. If
			// the service has a different non-empty list, neither list is touched.
			if (playlist != null && audioService != null) {
				// Sync with the playlist the service already has
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's object keeps current index and playback state in step
					// with what is actually playing.
					if (playlist.isSameAs(servicePlaylist)) {
						// The service has the same playlist; use its copy
						playlist = servicePlaylist;

						// Player type 3 is the value this class uses everywhere it sets one.
						// Auto-start is switched off so that only an explicit play intent starts
						// audio.
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						// Show the updated playlist in the activity
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							TrackListAdapter trackListAdapter = (TrackListAdapter) adapter;
							if (trackListAdapter != null) {
								trackListAdapter.setPlaylist(servicePlaylist);
							}
						}
					}
				} else {
					// Set the new playlist on the service so the Activity only
					// has to issue the play intent in autoPlayTrack()
					audioService.setPlaylist(playlist);
					// With the list already in the service, autoPlayTrack only needs to send the
					// play intent.
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// An explicit track index takes priority over the generic auto-play of track 0.
				// Both are cleared after use, so a later rebind in onStart does not start playback
				// again.
				if (autoPlayTrack >= 0) {
					autoPlayTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					autoPlayTrack(0);
					autoPlayPending = false;
				}
			}
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackInfoTaskRef = null;
		}

		public final void onServiceConnected(ComponentName name,
											 IBinder service) {
			// Keeps the service reference and marks it bound before any request is sent to it.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Points the cache service at "audio_cache.dat", then passes this activity's own file
			// name to requestMergeAndDelete.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService
					.requestMergeAndDelete("Radio71287_cache.dat");
		}
	};

	/**
	 * Each tick toggles the current-time text, so the position flashes while paused. Every path
	 * that stops it also forces the view visible, so the text never stays hidden.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE
						: View.INVISIBLE);
				// Flipped after being applied, so successive ticks alternate between visible and
				// invisible.
				timeTextVisible = !timeTextVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second. It reposts itself only while isPlaying is true, so
	 * the loop ends by itself on pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int current = audioService.getPosition();
					if (current != -1) {
						seekBar.setProgress(current);

						String timeText = TimeFormatter.format(current);
						setTimeText(timeText);
					} else {
						seekBar.setProgress(current);

						setTimeText("0:00");
					}
					// The repost goes through the seek bar when one exists, otherwise through the
					// time view.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int current = audioService.getPosition();
					if (current != -1) {
						String timeText = TimeFormatter.format(current);
						setTimeText(timeText);
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share line for one item. Example: title "Song", no album, artist "Band", year
	 * "1999" and a remote uri U give "Song (Band, 1999) U", which is then wrapped in the
	 * listening_to string. Without a title the label is the uri alone, and a null item gives "".
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackLabel = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				boolean includeMetadata = false;
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;

				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;

				if (trackAlbum != null && trackAlbum.length() > 0) {
					hasAlbum = true;
				}
				if (trackArtist != null && trackArtist.length() > 0) {
					hasArtist = true;
				}
				if (trackYear != null && trackYear.length() > 0) {
					hasYear = true;
				}

				// The bracket is added only when at least one of album, artist or year is
				// non-empty; the pieces are joined with ", " in that order.
				if (hasAlbum || hasArtist || hasYear) {
					includeMetadata = true;
				}

				if (includeMetadata) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += trackAlbum;
						if (hasArtist) {
							trackTitle += ", " + trackArtist;
						}
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					} else {
						if (hasArtist) {
							trackTitle += trackArtist;
							if (hasYear) {
								trackTitle += ", " + trackYear;
							}
						} else if (hasYear) {
							trackTitle += trackYear;
						}
					}
					trackTitle += ")";
				}

				// Only remote items get the uri appended; local titles stay as they are.
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}

				trackLabel = trackTitle;
			} else {
				// No track title
				String trackUri = item.uri;
				if (trackUri != null && trackUri.length() > 0) {
					trackLabel = item.uri;
				}
			}
		}

		// An empty label stays empty, not wrapped, so callers can test its length and fall back to
		// the app name.
		trackLabel = trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
		return trackLabel;
	}

	/**
	 * Step two of setting a sound, reached only once write-settings access is granted. The type
	 * and item are stored first, because the permission result comes back in a separate callback
	 * that has no other way to know which item was meant.
	 */
	private void requestStoragePermissionAndSetRingtone(final int type,
														int menuItem) {
		pendingRequestType = type;
		pendingRequestItem = menuItem;

		// Check for "write to external storage" permission
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog comes first. OK requests the permission
			// with pendingRequestType as the request code, while Cancel, back or dismiss clear the
			// pending pair. Without a rationale, the permission is requested straight away with
			// the type as the code, and onRequestPermissionsResult maps codes 1 to 3 back to
			// ringtone types.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat
										.requestPermissions(
												Radio71287.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestItem = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestItem = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			} else {
				// No explanation necessary, request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Already have permission
			switch (type) {
				// Permission already held: the sound is set now, then the pending pair is cleared,
				// since no callback will arrive for it.
				case 1:
					setRingtoneOfType(menuItem, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOfType(menuItem,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOfType(menuItem, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingRequestItem = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev396765.app385832.Radio71287.PlaylistManager.action.LOAD",
				null, this, Radio71287_PlaylistManager.class);
		// The age limit is passed through unchanged. onCreate sends 0 while a dialog is being
		// restored and 86,400,000 ms (24 × 60 × 60 × 1000) otherwise; onRestart always sends the
		// day.
		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
				"Radio71287_playlist.json");
		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMillis);
		startService(intent);
	}

	/**
	 * Called by an info task's listener. It clears the loader and pending item at once, so
	 * onSaveInstanceState stops recording a fetch in progress, and does the dialog work on the
	 * handler's thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
		trackInfoLoader = null;
		pendingItem = null;

		if (handler != null) {
			// Posted because the listener may run off the activity's thread, while removeDialog
			// and showDialog must run on it.
			handler.post(new Runnable() {
				public final void run() {
					// Remove the "getting info" dialog if it was used
					removeDialog(3);

					String shoutcastInfo = "";
					// StreamInfo.empty() is compared by reference. That instance, or null, gives a
					// dialog with the item title only and no stream section.
					if (trackInfo != null && trackInfo != StreamInfo.empty()) {
						String infoSeparator = System
								.getProperty("line.separator");

						// Show the track info dialog
						if (trackInfo.getSongTitle().length() > 0) {
							// The stream's song title, when present, goes two line separators
							// below the item title in the same heading text.
							trackInfoTitle = item.title + infoSeparator
									+ infoSeparator + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Any non-zero status is shown as online and zero as offline; each
						// statistic line after it ends with the platform line separator.
						if (trackInfo.status != 0) {
							shoutcastInfo += getString(R.string.metadata_status_online)
									+ infoSeparator;
						} else {
							shoutcastInfo += getString(R.string.metadata_status_offline)
									+ infoSeparator;
						}
						shoutcastInfo += getString(
								R.string.metadata_current_listeners,
								trackInfo.currentListeners, trackInfo.uniqueListeners)
								+ infoSeparator;
						shoutcastInfo += getString(
								R.string.metadata_peak_listeners, trackInfo.peakListeners)
								+ infoSeparator;
						shoutcastInfo += getString(
								R.string.metadata_max_listeners, trackInfo.maxListeners)
								+ infoSeparator;
						shoutcastInfo += getString(R.string.metadata_bitrate,
								trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// These are always blanked here, so onPrepareDialog hides the artist, album
					// and year sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Set before showDialog, so onPrepareDialog, which checks this flag, fills in
					// the views.
					showingTrackInfo = true;
					showDialog(2);

					// Records an analytics event whose label depends on isNewBadHtml for the
					// item's uri.
					boolean invalid = isNewBadHtml(item.uri);
					String errorType = invalid ? "Valid 7.html"
							: "Invalid 7.html";
					Analytics.trackEvent("Radio",
							"Show Track Info", errorType);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to whatever playlist the service
	 * holds, even when that is another list. It then persists the mode under PLAYLIST_MODE, which
	 * getPlaylistDisplayMode reads before anything else.
	 */
	private void setPlaylistMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		// commit() writes synchronously, so the saved mode is in place before any later
		// getPlaylistDisplayMode call.
		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}

		// Menu paths pass null, so only the toolbar indicator toggles show a toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, but the service is told through setRepeatMode and the value
	 * is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. On return, access is checked again: if granted and a request
	 * is pending, the flow continues to the storage permission step, otherwise the pending pair is
	 * cleared. Every result still reaches super.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingRequestItem != -1) {
						requestStoragePermissionAndSetRingtone(
								pendingRequestType, pendingRequestItem);
					}
				} else {
					pendingRequestType = -1;
					pendingRequestItem = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml; a null uri always gives false.
	 */
	private boolean isNewBadHtml(String uri) {
		boolean result = false;

		if (uri != null) {
			if (!uri.equals(lastBadHtml)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Both buttons use the same click listener, which tells them apart by the which argument. The
	 * cancel listener covers back and outside taps.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(
				this);

		adb.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Handles the bottom controls and the shuffle and repeat indicators; transport buttons do
	 * nothing until the service is bound.
	 */
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands this playlist to the service and starts its current index. That index is
			// 0 when there is no playlist, which also means a null list is passed to setPlaylist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int track = 0;
					if (playlist != null) {
						track = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", track);
					intent.putExtra(
							"com.mivorio.dev396765.app385832.extra.PLAYER_TYPE",
							3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();

					Analytics.trackEvent("Radio",
							"Play", "Radio71287");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is on this playlist, previous and next go to the service.
				// Otherwise they only move the local current index and redraw the list, so nothing
				// starts playing.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					// Display previous track in playlist
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					// Display next track in playlist
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so the toggle always lands on
				// SHUFFLE or SEQUENTIAL.
				ShuffleMode current = getPlaylistDisplayMode();
				if (current == ShuffleMode.SEQUENTIAL) {
					// Shuffle is off, turn it on
					setPlaylistMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					// Shuffle is on, turn it off
					setPlaylistMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Current mode
				RepeatMode repeatMode = RepeatMode.OFF;
				// A missing playlist or a null mode counts as OFF. The indicator then cycles OFF
				// to ONE_TRACK to ALL_TRACKS and back to OFF.
				if (playlist != null && playlist.repeatMode != null) {
					repeatMode = playlist.repeatMode;
				}
				switch (repeatMode) {
					case OFF:
						// Change to repeat one
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						// Change to repeat all
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// Change to repeat off
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Builds the controls and list, restores dialog and refresh state from the bundle, then either
	 * starts a manager load or builds the playlist from resources at once.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Radio71287_activity_title);

		// Inflate the radio controls
		ViewStub bottomControls = (ViewStub) findViewById(R.id.music_controls);
		// The stub is swapped for the radio controls layout. Passing View.NO_ID lets the inflated
		// root keep the id from its own layout.
		if (bottomControls != null) {
			bottomControls.setLayoutResource(R.layout.radio_controls);
			bottomControls.setInflatedId(View.NO_ID);
			View controlsView = bottomControls.inflate();
			if (controlsView == null) {
				// Just hide the view then
				bottomControls.setVisibility(View.GONE);
			}
		}

		// Assign the new ImageButtons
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

		// The RecyclerView is dereferenced without a check, so the layout from setContentView must
		// contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Use this setting to improve performance if you know that changes in
		// content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once, since -1 is the field's not-yet-set marker.
		if (this.themeId == -1) {
			this.themeId = AppUtils.getThemeId(this);
		}

		boolean restoringTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means a fetch was in progress when the state was saved.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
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

			// The saved title is shown at once, before the service reconnects and can supply it.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Read only on a fresh start; after recreation the extra would still be on the same
			// intent, so reading it again would restart the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading, resource arrays that need expansion trigger a
		// load, and any other arrays become the playlist right here. When a load is under way, the
		// flags are recomputed only on a fresh start, since the bundle already restored them; the
		// spinner is shown if the manager is expanding.
		if (!Radio71287_PlaylistManager.isLoading(this)) {
			boolean builtIn = Playlist.isExpandable(this,
					R.array.Radio71287_track_types,
					R.array.Radio71287_track_files);

			if (builtIn) {
				playlistExpandable = true;
				needRefresh = true;

				// Example: with no dialog being restored, maxAge is 24 × 60 × 60 × 1000 =
				// 86,400,000 ms; while one is restored it stays 0.
				long maxAge = 0;
				if (!showingTrackInfo && !restoringTrackInfo) {
					// Only accept a recent playlist when no dialog is being restored
					maxAge = 24 * 60 * 60 * 1000; // One day
				}
				loadPlaylist(maxAge);
			} else {
				// The name, source and owner class set here are also set in expandPlaylist, which
				// builds its playlist with the same values.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.name = "Radio71287/radio_playlist_35";
				builder = builder.fromResources(this,
						R.array.Radio71287_track_files,
						R.array.Radio71287_track_titles,
						R.array.Radio71287_track_descriptions,
						R.array.Radio71287_track_types);
				builder.source = Playlist.PlaylistSource
						.AUTOMATIC;
				// The shuffle mode comes from preferences first, so a previous user choice is
				// kept; repeat always starts OFF.
				builder.shuffleMode = getPlaylistDisplayMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				// Creates the adapter for the new list and consumes any auto-play request if the
				// service is already bound.
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				boolean builtIn = Playlist.isExpandable(this,
						R.array.Radio71287_track_types,
						R.array.Radio71287_track_files);

				playlistExpandable = builtIn;
				needRefresh = builtIn;
			}

			if (Radio71287_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the ad view
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// The rotation is recorded in displayRotation.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's primary colour; onToolbarSwatchReady may apply another
		// one later.
		applyThemeColor(-1);
	}

	/**
	 * Id 2 is the track-info dialog and id 3 the indeterminate "getting info" progress. Other ids
	 * go to super.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
			case 2:
				// Create track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this);
				result = adb
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public final void onClick(
									DialogInterface dialogInterface, int which) {
								// Both OK and cancel clear the flag, so a later save records the
								// dialog as closed and it is not shown again after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(
									DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3:
				// Create "getting info" dialog
				ProgressDialog progress = new ProgressDialog(this);

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress stops the fetch and drops the pending item.
						// removeDialog discards the managed dialog instead of only hiding it.
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingItem = null;

							removeDialog(3);
						}
					}
				});

				result = progress;
				break;
			default:
				result = super.onCreateDialog(id);
		}

		return result;
	}

	/**
	 * Pins share to the action bar when shareActionEnabled is set and removes it otherwise. The
	 * refresh item is kept only when needRefresh is set.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// If a refresh started before the menu existed, the spinner is shown now that the item can
		// be found.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			// Nulling the item makes showRefreshAction and hideRefreshAction no-ops for the
			// removed entry.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * When the ad load is delayed, the content ad is loaded again into the same layout as in
	 * onCreate.
	 */
	public void onDelayedAdLoad() {
		// Initialize the ad view
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * The loader is cancelled before super so its listener does not queue a dialog for a destroyed
	 * activity.
	 */
	public void onDestroy() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		// Handled cases return true; anything left unhandled falls through to super at the end.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;

				break;
			case R.id.share:
				String trackInfo = "";
				// Share text comes from the first source that gives any. First comes the service's
				// now-playing text, unless it equals no_track, plus the uri for a remote item;
				// this branch runs whenever the service has a track, whichever playlist it belongs
				// to. Next comes the local current item's label, and last the listening_to string
				// with the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (trackInfo.length() > 0) {
								trackInfo += " ";
							}
							trackInfo += currentItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackInfo = buildTrackLabel(playlist.getCurrentItem());
				}

				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to,
							AppUtils.getAppName(this,
									themeId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(shareIntent);

				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshAdapter can scroll back
				// to it when the new list arrives.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				Analytics.trackEvent("Radio",
						"Refresh", "Radio71287");

				Analytics.trackEvent("Radio",
						"Refresh", null);
				handled = true;
				break;
			// Menu shuffle changes pass a null message, so no toast is shown.
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a playlist exists; otherwise they go on
				// to super.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Stop is sent only when the service is bound, but the item counts as handled either
			// way.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Saves the list scroll position and playlist state to this activity's preferences each time
	 * it leaves the foreground.
	 */
	public void onPause() {
		super.onPause();

		saveListPosition();
		trackInfoRetained = false;
	}

	/**
	 * Called before each showing of a managed dialog. For id 2 it fills the track-info views from
	 * the trackInfo fields; for id 3 it starts the info fetch for pendingItem.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows the track_has_no_title string.
					String titleString = trackInfoTitle;
					if (titleString == null || titleString.length() <= 0) {
						titleString = getString(R.string.track_has_no_title);
					}
					titleText.setText(titleString);
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// Artist, album, year, stream and description each have a heading, a divider and a
				// text view. All three are shown only when the field is non-empty and hidden with
				// GONE otherwise, so empty sections take no space.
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

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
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

						// Only the description section restores the saved scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted, so the scroll runs after the new text has been laid out;
							// scrolling earlier would use the old content height.
							scrollView.post(new Runnable() {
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
		} else if (id == 3) {
			// Copied to a final local, so the listeners and the failure runnable keep this item
			// even after the field is cleared.
			final AudioItem selectedItem = pendingItem;

			if (selectedItem != null) {
				// Live streams use ShoutcastInfoTask when isNewBadHtml returns true for the uri.
				// Otherwise the dialog opens at once with StreamInfo.empty(), which skips the
				// stream section.
				if (selectedItem.type.isLiveStream()) {
					// See if it safe to show the track info - check 7.* URI to
					// see if it returns a valid stream status page
					if (isNewBadHtml(selectedItem.uri)) {
						// Listen for the result
						pendingItem = selectedItem;

						// Each listener hands the result to showTrackInfo, which closes this
						// progress dialog and opens dialog 2.
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							public void onTrackInfo(StreamInfo info) {
								showTrackInfo(selectedItem, info);
							}
						};

						trackInfoLoader = new ShoutcastInfoTask(listener);
						trackInfoLoader.execute(selectedItem.uri);
					} else {
						// 7.html is known to not return valid data so show the
						// track info without the stream status
						showTrackInfo(selectedItem, StreamInfo.empty());
					}
				} else {
					// Listen for the result
					pendingItem = selectedItem;

					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						public void onTrackInfo(StreamInfo info) {
							showTrackInfo(selectedItem, info);
						}
					};

					// Assets are read through a file descriptor, and other items by uri through
					// StreamInfoTask.
					if (selectedItem.isAsset()) {
						trackInfoLoader = new AssetInfoTask(listener);
						AssetFileDescriptor afd = null;
						try {
							String uri = selectedItem.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							// A playlist folder is put in front of the asset path. Example: folder
							// "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty folder
							// leaves the uri unchanged.
							if (assetFolder != null && !"".equals(assetFolder)) {
								uri = assetFolder + "/" + uri;
							}

							afd = getAssets().openFd(uri);

							((AssetInfoTask) trackInfoLoader).execute(afd);
						} catch (IOException e) {
							// When the asset cannot be opened, the fetch is abandoned, and a
							// posted runnable replaces the progress dialog with dialog 2 showing
							// only title and description.
							e.printStackTrace();
							trackInfoLoader = null;
							pendingItem = null;

							// Remove this pending dialog and display the
							// track info that is available instead
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										trackInfoLoader = null;
										pendingItem = null;

										removeDialog(3);

										trackInfoTitle = selectedItem.title;
										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";

										trackInfoDescription = selectedItem.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						trackInfoLoader = new StreamInfoTask(listener);
						trackInfoLoader.execute(selectedItem.uri);
					}
				}
			} else {
				// Remove this pending dialog
				if (handler != null) {
					// No pending item: the progress dialog is removed on the next loop pass
					// instead of inside this prepare call.
					handler.post(new Runnable() {
						public final void run() {
							trackInfoLoader = null;
							pendingItem = null;

							removeDialog(3);
						}
					});
				}

				Analytics.trackEvent("Radio",
						"Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone types set by
	 * requestStoragePermissionAndSetRingtone. A grant sets that sound for pendingRequestItem. An
	 * empty result array, which comes with a cancelled request, does nothing.
	 */
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRequestItem,
							RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRequestItem,
							RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRequestItem,
							RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}
		// The pending pair is cleared after every result, including codes passed to super, so a
		// stale request cannot be replayed.
		pendingRequestType = -1;
		pendingRequestItem = -1;
	}

	/**
	 * When coming back from stopped, a manager-driven playlist is refreshed according to the
	 * status the manager recorded: EXPANDED runs expandPlaylist again, and SAVED loads the saved
	 * file with the one-day limit. Any other status does nothing.
	 */
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio71287_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// There is a new playlist that needs to be loaded
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// There is a saved playlist that needs to be loaded
				long maxAge = 24 * 60 * 60 * 1000; // One day
				loadPlaylist(maxAge);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration-change retain took place; onPause clears the flag again.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		trackInfoRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the dialog, refresh and title state that onCreate reads back.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The key is written only when a fetch is in progress, which is how onCreate tells whether
		// dialog 3 was open.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is up; otherwise the
		// key is left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = (View) trackInfoView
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and registers three local receivers, each at most once per
	 * start/stop cycle thanks to the null and flag checks.
	 */
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// bindRequested covers the gap between bindService and onServiceConnected, so a second
		// onStart in that window does not bind twice.
		if (!audioBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent(
					"com.mivorio.dev396765.app385832.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE",
					3);

			// The connection's onServiceConnected does the playlist sync and any pending
			// auto-play.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers go through LocalBroadcastManager, so they receive only broadcasts sent
		// inside this app process.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app385832.Radio71287.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71287.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71287.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						filter);
			}
		}

		// Has effect only if the service is already connected; otherwise onServiceConnected makes
		// the same call.
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart and stops UI timers; a manager-driven playlist is saved first unless the
	 * manager is already saving.
	 */
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio71287_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancelling lets the cache loop stop at its next isCancelled check and makes
		// onPostExecute skip the list refresh.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever a bind was requested, even one whose connection never arrived, and
		// resets both flags so the next onStart binds again.
		if (audioBound || bindRequested) {
			unbindService(audioConnection);
			audioBound = false;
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

		// Stopping the blink can leave the time hidden, so it is forced visible, and the progress
		// poll posted on that view is removed.
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Dropping these views makes them be looked up again. Because updatePlaybackUi sets the
		// title only while trackTitleView is null, the next update also refreshes the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A background of -1 means no swatch colour, so the controls keep their background. The text
	 * colour is passed on, and -1 there again means the theme's primary colour.
	 */
	protected void onToolbarSwatchReady(int mutedBackgroundColor,
										int mutedTextColor) {
		if (mutedBackgroundColor != -1) {
			// Use the muted background color for the controls
			accentColor = mutedBackgroundColor;

			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(accentColor);
			}
		}

		applyThemeColor(mutedTextColor);
	}

	protected void onUserLeaveHint() {
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio71287_activity_title);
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
		return navigationStyle.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Picks the accent colour and tints the play, pause and stop icons with SRC_IN, and the title
	 * and time text with the same colour. When color is -1 and the toolbar theme attribute is
	 * unset, the previous accentColorValue stays.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			// Use the accent color of the toolbar theme, if there is one
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				Context toolbarThemeContext = ThemeUtils.getThemedContext(this,
						theme);
				int accent = ThemeUtils.getPrimaryColor(toolbarThemeContext);
				color = accent;
				accentColorValue = color;
			}
		} else {
			accentColorValue = color;
		}

		// tintColorValue starts as the accent and is replaced by the theme's secondary colour when
		// a toolbar theme exists.
		this.tintColorValue = accentColorValue;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			Context toolbarThemeContext = ThemeUtils.getThemedContext(this, theme);
			tintColorValue = ThemeUtils.getSecondaryColor(toolbarThemeContext,
					accentColorValue);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView
					.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(accentColorValue,
					PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColorValue);
		}
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(accentColorValue);
		}

		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView
					.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in this order: external storage mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and a ringtone needs telephony. Only then is SetRingtoneService
	 * started with the item, the playlist folder and the type. Each failed check shows its own
	 * long toast.
	 */
	private void setRingtoneOfType(final int menuItem, final int type) {
		if (isExternalStorageMounted()) {
			final Playlist ownerPlaylist = playlist;
			if (ownerPlaylist != null) {
				AudioItem item = null;
				if (ownerPlaylist.isValidIndex(menuItem)) {
					item = ownerPlaylist.getItem(menuItem);
				}
				if (item != null) {
					// Live streams cannot become sounds; the toast names the sound type through
					// getRingtoneTypeName.
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if ((!hasTelephony())
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER",
								ownerPlaylist.folder);
						intent.putExtra(
								"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE",
								type);

						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneName = getRingtoneTypeName(type);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time view is looked up lazily, since it may be missing before the controls are inflated
	 * or after onStop.
	 */
	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is stored before any view lookup, so the value is saved even when no title
		// view exists yet.
		this.statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Empty messages are ignored; one toast object is created on first use and then retargeted.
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
	 * Plays one playlist position. The item is fetched through the adapter, so nothing happens
	 * until refreshAdapter has attached one, nor when the service is not bound.
	 */
	private void autoPlayTrack(final int playlistIndex) {
		if (playlist != null) {
			// The local current index moves even when no play follows, so the list shows the
			// selection.
			playlist.setCurrentIndex(playlistIndex);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		TrackListAdapter trackListAdapter = null;
		if (adapter != null) {
			trackListAdapter = (TrackListAdapter) adapter;
		}

		AudioItem item = null;
		if (trackListAdapter != null) {
			item = (AudioItem) trackListAdapter.getItem(playlistIndex);
		}

		if (item != null) {
			if (audioService != null) {
				// The service gets this playlist before the PLAY intent, so TRACK_INDEX refers to
				// this list's positions.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlistIndex);
				startService(intent);

				// Nulled so that updatePlaybackUi, which sets the title only while this is null,
				// shows the new track.
				trackTitleView = null;

				// If the service is not bound, the same play intent is used to bind, and the UI
				// update waits for onServiceConnected.
				if (!audioBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Maps the three RingtoneManager type constants to display strings; any other value throws
	 * IllegalArgumentException. Callers in this class pass only those constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	/**
	 * Returns "radio_event", the lowercased "Radio" plus "_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to build the playlist from the four resource arrays and save it under the
	 * JSON name afterwards. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev396765.app385832.Radio71287.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio71287_PlaylistManager.class);

		// The builder only sets name, modes, source and owner. It is published through
		// setLastPlaylist before the intent goes out, so the manager has it when the request
		// arrives.
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.name = "Radio71287/radio_playlist_35";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistDisplayMode();
		builder.repeatMode = RepeatMode.OFF;

		builder.ownerClassName = getClass().getName();
		Playlist expandingPlaylist = builder.build();
		Radio71287_PlaylistManager.setLastPlaylist(expandingPlaylist);

		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio71287_track_files);
		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio71287_track_titles);
		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio71287_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio71287_track_types);
		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
				"Radio71287_playlist.json");
		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		// The spinner stays until hideRefreshAction runs on PLAYLIST_EXPANDED or ERROR_EXPANDING,
		// or in onStop.
		showRefreshAction();
	}

	/**
	 * Attaches the adapter on first use and swaps in the current playlist after that. It then
	 * restores the scroll position and consumes any pending auto-play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(adapter = new TrackListAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_radio71287));
		} else {
			TrackListAdapter trackListAdapter = null;
			if (adapter != null) {
				trackListAdapter = (TrackListAdapter) adapter;
			}

			if (trackListAdapter != null) {
				trackListAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Auto-play runs only when the service is stopped, or paused on a different list. Example:
		// service paused on this same list, so nothing starts and the resume is left to the user.
		// Either way the request is cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatch = playlist
						.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistMatch)) {
					autoPlayTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean playlistMatch = playlist
						.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistMatch)) {
					autoPlayTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A fixed preference file holds the shuffle and repeat keys. It is separate from this
	 * activity's own getPreferences file, which holds scroll position and player state.
	 */
	private SharedPreferences getPlaylistPreferences() {
		return getSharedPreferences(
				"com.mivorio.dev396765.app385832.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The stored mode, else the playlist's, else the service's, else ShuffleMode.SEQUENTIAL.
	 */
	private ShuffleMode getPlaylistDisplayMode() {
		String savedMode = getPlaylistPreferences().getString("PLAYLIST_MODE", null);
		// Enum.valueOf throws IllegalArgumentException when the stored string is not a ShuffleMode
		// constant name.
		ShuffleMode mode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void restoreListPosition() {
		// Restore the last display position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// With nothing saved the list scrolls to position 0.
			int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Saves the first fully visible row and, when a playlist exists, its playback state name and
	 * current index.
	 */
	private void saveListPosition() {
		// Save the current display position
		if (layoutManager != null) {
			// Getting first completely visible item and saving that for reference
			int firstVisibleItem = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) comes back when no row is fully visible, for example an empty list;
			// it is stored as 0.
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						// Save the playlist state
						String state = playlist.playbackState.name();
						editor.putString("playerState", state);
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False when either side is missing; otherwise Playlist.isSameAs decides.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			// Make sure we have the same playlist
			Playlist servicePlaylist = audioService.getPlaylist();

			result = playlist.isSameAs(servicePlaylist);
		}

		return result;
	}

	/**
	 * Before API 23 (M) no runtime write-settings access exists, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * With no TelephonyManager the device is assumed able to take calls. PHONE_TYPE_NONE, as on
	 * devices without a cellular radio, gives false.
	 */
	private boolean hasTelephony() {
		boolean result = true;

		// Get the cellular capability of the device
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount gives false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with the service's
	 * playback state. It returns Boolean true when any entry changed. The activity field is
	 * dereferenced without a check, so it must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio71287 activity;

		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;

			// Results from a cancelled task are dropped; a change only redraws the list, because
			// rows read their state from the cache service.
			if (!isCancelled() && changed) {
				// Refresh the list
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		protected final void onCancelled() {
		}

		/**
		 * The loop checks isCancelled before each item, so a cancel from onStop stops it between
		 * items rather than after the whole list.
		 */
		protected final Object doInBackground(final Object[] params) {
			boolean updated = false;

			// Sync the cache state of each track in the playlist
			if (activity.playlist != null && activity.cacheService != null) {
				// File checks run only when this flag is true; when it is false, every cached file
				// counts as invalid and its entry is reset.
				boolean wifiOn = NetworkState.isStorageReadable();
				boolean networkOn = NetworkState.isConnected();

				AudioCacheService cacheService = activity.cacheService;

				// With a bound audio service, stale PLAYING or STREAMING states are also cleared
				// and the current track's state is written; without one, only the file checks run.
				if (activity.audioService != null) {
					// Get the current song
					boolean playingThisPlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = null;
					// When another list is playing, the current track is AudioItem.empty(), so no
					// item here is treated as current.
					if (playingThisPlaylist) {
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileOrURI = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);

							// Check the service's cache
							if (cacheService.isDownloaded(fileOrURI)) {
								CacheItem cacheItem = cacheService
										.getCacheItem(fileOrURI);
								// An entry flagged downloaded whose file is gone, or cannot be
								// checked, has its flag cleared.
								if (cacheItem.downloaded) {
									// Marked as cached; make sure the cache
									// file is still there
									boolean validFile = false;
									if (wifiOn) {
										if (cacheService != null) {
											String cacheFile = cacheItem.fileName;
											if (cacheFile != null
													&& cacheFile.length() > 0) {
												String cacheFilePath = cacheService
														.getFilePath(cacheFile);
												File file = new File(cacheFilePath);
												if (file.exists()) {
													validFile = true;
												}
											}
										}
									}

									if (!validFile) {
										// Reset the cached flag
										cacheService.setDownloaded(fileOrURI, false);
										updated = true;
									}
								} else {
									// Not marked as cached; check a downloaded
									// file
									if (cacheItem.state == CacheState.DOWNLOADED) {
										// State DOWNLOADED without the flag: an existing file sets
										// the flag, anything else resets the state to NONE. Either
										// way the entry counts as changed.
										boolean validFile = false;
										if (wifiOn) {
											if (cacheService != null) {
												String cacheFile = cacheItem.fileName;
												if (cacheFile != null
														&& cacheFile.length() > 0) {
													String cacheFilePath = cacheService
															.getFilePath(cacheFile);
													File file = new File(
															cacheFilePath);
													if (file.exists()) {
														validFile = true;
													}
												}
											}
										}

										if (validFile) {
											// It's okay to keep it; mark it
											// as cached
											cacheService
													.setDownloaded(fileOrURI, true);
										} else {
											// Reset the cache state
											cacheService.setStatus(fileOrURI,
													CacheState.NONE);
										}
										updated = true;
									}
								}

								CacheState state = cacheItem.state;
								// Queued downloads start only with a network connection, and only
								// for downloadable items that are not live streams.
								if (networkOn && state == CacheState.QUEUED) {
									// There is a network connection, so
									// start the download
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.downloadFile(item.uri);
									}
								} else if (state == CacheState.PLAYING
										|| state == CacheState.STREAMING) {
									// The state may have been left as
									// PLAYING or STREAMING
									if (!playingThisPlaylist
											|| !isCurrentTrack) {
										// A PLAYING or STREAMING state left on a track that is not
										// the service's current one is set back to STOPPED.
										cacheService.setStatus(fileOrURI,
												CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused. It counts as changed on each run, even when the state
							// was already the same.
							if (playingThisPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									CacheState cacheState = CacheState.PLAYING;
									if (activity.audioService.isStreaming()) {
										cacheState = CacheState.STREAMING;
									}
									cacheService.setStatus(fileOrURI, cacheState);
									updated = true;
								} else if (activity.audioService.isPaused()) {
									cacheService.setStatus(fileOrURI,
											CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileOrURI = item.uri;

							// Check the service's cache
							if (cacheService.isDownloaded(fileOrURI)) {
								CacheItem cacheItem = cacheService
										.getCacheItem(fileOrURI);
								if (cacheItem.downloaded) {
									// Marked as cached; make sure the cache
									// file is still there
									boolean validFile = false;
									if (wifiOn) {
										if (cacheService != null) {
											String cacheFile = cacheItem.fileName;
											if (cacheFile != null
													&& cacheFile.length() > 0) {
												String cacheFilePath = cacheService
														.getFilePath(cacheFile);
												File file = new File(cacheFilePath);
												if (file.exists()) {
													validFile = true;
												}
											}
										}
									}

									if (!validFile) {
										// Reset the cached flag
										cacheService.setDownloaded(fileOrURI, false);
										updated = true;
									}
								} else {
									// Not marked as cached; check a downloaded
									// file
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean validFile = false;
										if (wifiOn) {
											if (cacheService != null) {
												String cacheFile = cacheItem.fileName;
												if (cacheFile != null
														&& cacheFile.length() > 0) {
													String cacheFilePath = cacheService
															.getFilePath(cacheFile);
													File file = new File(
															cacheFilePath);
													if (file.exists()) {
														validFile = true;
													}
												}
											}
										}

										if (validFile) {
											// It's okay to keep it; mark it
											// as cached
											cacheService
													.setDownloaded(fileOrURI, true);
										} else {
											// Reset the cache state
											cacheService.setStatus(fileOrURI,
													CacheState.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}

			return updated;
		}
	}

	/**
	 * Updates the bottom controls from AudioService broadcasts. Every action is ignored unless the
	 * service's playlist isSameAs this one, so another list's playback cannot change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED"
						.equals(action)) {
					String playbackStateString = intent
							.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
					intent.getIntExtra(
							"com.mivorio.dev396765.app385832.extra.PLAYER_TYPE",
							0);

					// PlaybackState.valueOf throws on a null or unknown state string.
					PlaybackState state = PlaybackState
							.valueOf(playbackStateString);
					switch (state) {
						// Paused shows the play button and starts the blink; Playing restarts
						// position polling through updatePlaybackUi and stops the blink.
						case Paused:
							updatePlayPauseButtons(false);

							if (blinkHelper != null) {
								blinkHelper.start();
							}
							break;
						case Playing:
							updatePlaybackUi();

							updatePlayPauseButtons(true);

							if (blinkHelper != null && currentTimeView != null) {
								// Stop blinking the position
								blinkHelper.stop();

								currentTimeView
										.setVisibility(View.VISIBLE);
							}
							break;
						// Preparing shows the service's now-playing text and resets the position
						// to 0:00 while the track loads.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							if (blinkHelper != null && currentTimeView != null) {
								// Stop blinking the position
								blinkHelper.stop();

								currentTimeView
										.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setTimeText("0:00");
							break;
						// Stopped looks the seek bar up if needed, resets position and buttons,
						// and blanks the title unless it is already the no_track string.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setTimeText("0:00");

							updatePlayPauseButtons(false);

							if (blinkHelper != null && currentTimeView != null) {
								// Stop blinking the position
								blinkHelper.stop();

								currentTimeView
										.setVisibility(View.VISIBLE);
							}

							// Clear the current track info if it appears the
							// info isn't available
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}

					// Update the selection state
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// Every state change redraws the list, so row highlighting follows the current
					// track.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// The seek bar, when present, and the time text both show the broadcast
					// position; a missing extra gives 0.
					if (seekBar != null) {
						int seekPos = intent
								.getIntExtra(
										"com.mivorio.dev396765.app385832.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(seekPos);

						String timeText = TimeFormatter.format(seekPos);
						setTimeText(timeText);
					} else {
						int seekPos = intent
								.getIntExtra(
										"com.mivorio.dev396765.app385832.extra.SEEK_POSITION",
										0);

						String timeText = TimeFormatter.format(seekPos);
						setTimeText(timeText);
					}
				} else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent
							.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. When the service is stopped and the
					// title is not already no_track, the text is blanked instead.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getState() == PlaybackState.Stopped
							&& statusText != null
							&& !statusText
							.equals(getString(R.string.no_track))) {
						// Playback is stopped, so clear the previous status
						text = "";
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev396765.app385832.broadcast.ERROR"
						.equals(action)) {
					// Errors replace the title text; a missing message leaves the title as it was.
					String status = intent
							.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
					if (status != null) {
						setTrackTitle(status);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Hands a freshly loaded list to the service while keeping the service's current track. The
	 * playlist field already holds newPlaylist at both call sites, so matches compares against the
	 * new list. When the service holds a list that differs in both matches and isSameAs, the
	 * method returns without touching the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keep the same selected item
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the item being
					// played. Otherwise the playing item is looked up in the new list, first as an
					// item and then by uri. Example: service index 3 while the playing track sits
					// at position 5 of the new list gives index 5.
					if (currentIndex == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						// Look up the playing item in the new playlist
						int newIndex = -1;
						AudioItem currentItem = audioService
								.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist
									.indexOf(currentItem);
							if (newIndex == -1) {
								newIndex = newPlaylist
										.indexOfUri(currentItem.uri);
							}
						}
						currentIndex = newIndex;
					}
					// An index of -1, or one past the end of the new list, leaves the new list's
					// current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied from the service, so the new list matches what the
				// service is doing.
				newPlaylist.playbackState = audioService.getState();
			}

			// Reached also when the service has no playlist at all, so a first list is simply
			// handed over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies Radio71287_PlaylistManager results. Loaded and expanded lists replace the playlist
	 * field, a missing saved list triggers expansion, and ERROR_EXPANDING hides the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.Radio71287.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before the field is replaced. It is true when the service has no list or
				// has the old one, and it is false when no service is bound, which keeps the later
				// audioService call from running on null.
				boolean playingThisPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playingThisPlaylist = servicePlaylist == null
							|| servicePlaylist
							.isSameAs(playlist);
				}

				// The new list always comes in with repeat OFF and the shuffle mode from
				// getPlaylistDisplayMode(), read before the field is replaced.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistDisplayMode();
				Playlist newPlaylist = Radio71287_PlaylistManager
						.getLastPlaylist();
				if (newPlaylist != null) {
					// Keep the current playback mode
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Synced before the adapter refresh, so refreshAdapter's auto-play check sees
					// the service holding the new list.
					syncServicePlaylist(playlist);

					// Show the updated playlist in the activity
					refreshAdapter();

					// Only a loaded list is saved here; the expand request already told the
					// manager to save after expanding.
					savePlaylist();

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// When the service is paused on the new list, the time blink starts again, as
					// in onServiceConnected.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.mivorio.dev396765.app385832.Radio71287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// The playlist wasn't loaded from cache, so expand it
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app385832.Radio71287.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playingThisPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playingThisPlaylist = servicePlaylist == null
							|| servicePlaylist
							.isSameAs(playlist);
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistDisplayMode();
				Playlist tempPlaylist = Radio71287_PlaylistManager
						.getLastPlaylist();
				// Same handling as a loaded list, without the save; the spinner is hidden whether
				// or not a list arrived.
				if (tempPlaylist != null) {
					// Keep the current playback mode
					playlist = tempPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Show the updated playlist in the activity
					refreshAdapter();

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev396765.app385832.Radio71287.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Just a notification that it was saved
			} else if ("com.mivorio.dev396765.app385832.Radio71287.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent
						.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum.valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = Enum
							.valueOf(PlaylistStatus.class, status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							// Could not expand the playlist - hide the refresh
							// action
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the item exists. Otherwise it remembers the
	 * request, so onCreateOptionsMenu can show it once the menu is built.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		startProgressWhenReady = refreshItem == null;
	}

	/**
	 * Collapses the action view and clears the deferred request, so a later menu build does not
	 * show the spinner.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Syncs title, time and buttons with the service, but only while the service is on this
	 * playlist. The title is set only when trackTitleView is null, which is the case after onStop
	 * or autoPlayTrack.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPos = audioService.getPosition();
					String timeText = "0:00";
					if (seekPos != -1) {
						timeText = TimeFormatter.format(seekPos);
					}
					setTimeText(timeText);

					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							// The pending poll is removed before a new one is posted, so repeated
							// calls keep a single one-second loop.
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView
									.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
		}
	}

	/**
	 * Publishes the current playlist through the manager's static last-playlist slot, then sends
	 * SAVE; the manager is handed no other copy.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev396765.app385832.Radio71287.PlaylistManager.action.SAVE",
				null, this, Radio71287_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
				"Radio71287_playlist.json");

		Radio71287_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = false;
		// The pause button shows only while playing this playlist; exactly one of play and pause
		// is visible.
		if (playing && isPlayingThisPlaylist()) {
			showPause = true;
		}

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
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}

		autoPlayTrack(position);

		getEventName();
		getActivityTitleForAnalytics();

		Analytics.trackEvent("Radio",
				"Play", "Radio71287");
	}

	/**
	 * Each entry's group id names the action and its item id carries the playlist position, which
	 * onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm
	 * and 4 share.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				// Set header title
				menu.setHeaderTitle(item.title);

				// Add track info option
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with telephony, the same check setRingtoneOfType
			// makes.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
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
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		int selectedIndex = item.getItemId();
		// An item id of -1 carries no playlist position and goes to super.
		if (selectedIndex != -1) {
			switch (item.getGroupId()) {
				// Groups 1 to 3 first need write-settings access and then storage permission; each
				// step stores the type and position so it can resume after its system callback.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSetRingtone(1, selectedIndex);
						} else {
							requestWriteSettingsPermission(1, selectedIndex);
						}
					}
					break;
				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSetRingtone(2, selectedIndex);
						} else {
							requestWriteSettingsPermission(2, selectedIndex);
						}
					}
					break;
				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSetRingtone(3, selectedIndex);
						} else {
							requestWriteSettingsPermission(3, selectedIndex);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						final Playlist ownerPlaylist = playlist;
						Intent shareIntent = null;

						if (ownerPlaylist != null) {
							AudioItem currentItem = ownerPlaylist
									.getItem(selectedIndex);
							if (currentItem != null) {
								// Shares the tapped item's label, or the app-name fallback when
								// the label is empty.
								String trackInfo = buildTrackLabel(currentItem);
								if (trackInfo.length() == 0) {
									trackInfo = getString(R.string.listening_to,
											AppUtils.getAppName(Radio71287.this,
													themeId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT,
										trackInfo);
							} else {
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Info stores the item and opens the progress dialog; onPrepareDialog then starts
				// the matching fetch.
				case 6:
					if (playlist != null) {
						AudioItem selectedItem = playlist
								.getItem(selectedIndex);

						if (selectedItem != null) {
							pendingItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				// Download-then-play builds a PLAY intent for the track and wraps it in a
				// PendingIntent. The cache service fires it when the download completes, or it is
				// passed in the DOWNLOAD intent when the service is not bound.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist
								.getItem(selectedIndex);

						// Play the track and add it to the download queue
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.type.isLiveStream()) {
							// Separate request codes from RequestCodes.next() are used for the
							// play and load PendingIntents.
							final int requestCode = RequestCodes
									.next();
							Playlist ownerPlaylist = playlist;
							String trackTitle = audioItem.title;

							Intent playIntent = new Intent(
									"com.mivorio.dev396765.app385832.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent
									.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
											selectedIndex);
							playIntent
									.putExtra(
											"com.mivorio.dev396765.app385832.extra.PLAYER_TYPE",
											3);

							if (ownerPlaylist != null) {
								playIntent
										.putExtra(
												"com.mivorio.dev396765.app385832.extra.PLAYLIST_ID",
												ownerPlaylist.id);
							}
							playIntent
									.putExtra(
											"com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
											Radio71287_PlaylistManager
													.getPackagePrefix());
							if (trackTitle != null
									&& !trackTitle.isEmpty()) {
								playIntent
										.putExtra(
												"com.mivorio.dev396765.app385832.extra.TITLE",
												trackTitle);
							}

							// The autoplay intent carries the intent that
							// loads the playlist
							Intent loadIntent = Radio71287_PlaylistManager
									.buildLoadIntent(
											this,
											"Radio71287_playlist.json");
							// The load intent travels inside the play intent, so the audio service
							// can reload this playlist before playing.
							PendingIntent loadPendingIntent = PendingIntent
									.getService(
											this,
											RequestCodes
													.next(),
											loadIntent, 0);

							playIntent
									.putExtra(
											"com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
											loadPendingIntent);

							PendingIntent playBackIntent = PendingIntent
									.getService(this, requestCode,
											playIntent, 0);

							if (playBackIntent != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri,
											false, true,
											playBackIntent);
								} else {
									// AudioCacheService isn't bound yet
									Intent intent = new Intent(
											"com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.mivorio.dev396765.app385832.extra.FROM_URI",
											audioItem.uri);
									intent.putExtra(
											"com.mivorio.dev396765.app385832.extra.AUTOPLAY",
											true);
									intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playBackIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();

								Analytics.trackEvent("Radio",
										"Play",
										"Radio71287");
							} else {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Download only: a start-service intent when the cache service is not bound, a
				// direct call otherwise.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist
								.getItem(selectedIndex);
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.type.isLiveStream()) {
							if (cacheService == null) {
								Intent intent = new Intent(
										"com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev396765.app385832.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra(
										"com.mivorio.dev396765.app385832.extra.AUTOPLAY",
										false);

								startService(intent);
							} else {
								cacheService.downloadFile(audioItem.uri);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist
								.getItem(selectedIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Both groups play the item just as tapping its row does.
				case 14:
				case 15:
					// Same thing as clicking the item in the list
					autoPlayTrack(selectedIndex);

					getEventName();
					getActivityTitleForAnalytics();

					Analytics.trackEvent("Radio",
							"Play", "Radio71287");
					break;
				// Pause and stop act only when the selected row is the service's current track in
				// this same playlist.
				case 16:
					boolean pauseItem = false;
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSameAs(servicePlaylist)) {
							// There is a playlist match; now see if the
							// selected item is the current one
							if (playlist.isCurrentIndex(selectedIndex)) {
								pauseItem = true;
							}
						}
					}
					if (pauseItem) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					boolean playItemStop = false;
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSameAs(servicePlaylist)) {
							// There is a playlist match; now see if the
							// selected item is the current one
							if (playlist.isCurrentIndex(selectedIndex)) {
								playItemStop = true;
							}
						}
					}
					if (playItemStop) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// Resets the saved progress for the item to 0. When it is the track now playing,
				// playback is stopped first; the list is redrawn when anything was reset.
				case 18:
					if (audioService != null && playlist != null) {
						boolean invalidatePosition = false;

						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSameAs(servicePlaylist)
								&& playlist.isCurrentIndex(selectedIndex)) {
							// The item is the current track of the service
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(selectedIndex), 0);
							}
							invalidatePosition = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(selectedIndex), 0);
							invalidatePosition = true;
						}

						if (invalidatePosition) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the item's cached file, through a start-service intent when the cache
				// service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist
								.getItem(selectedIndex);
						if (audioItem != null) {
							if (cacheService == null) {
								Intent intent = new Intent(
										"com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev396765.app385832.extra.FROM_URI",
										audioItem.uri);

								startService(intent);
							} else {
								cacheService.deleteFile(audioItem.uri);
							}
						}
					}
					break;
				default:
					// Unknown menu item
					return super.onContextItemSelected(item);
			}

			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Step one of setting a sound on API 23 and later. It stores the request, then offers the
	 * system write-settings screen for this package. OK opens it with request code 50, which
	 * onActivityResult picks up; Cancel or dismiss clear the pending pair.
	 */
	private void requestWriteSettingsPermission(int type, int itemPosition) {
		pendingRequestType = type;
		pendingRequestItem = itemPosition;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
						startActivityForResult(
								settingsIntent,
								50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingRequestItem = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestItem = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}
}
