/*
 * Shows a radio track list and drives a bound audio service from it. On creation the playlist is
 * either built directly from four resource arrays or, when those tracks are expandable, requested
 * from a playlist manager service, whose local broadcasts hand the result back through
 * PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers,
 * and onStop undoes both, so the service reference, the receivers and the progress callbacks are
 * live only between those two calls. Track clicks, the control buttons, the context menu and the
 * options menu all end in start intents to the audio service or the cache service. Service
 * broadcasts then update the title, the time, the play/pause buttons and the list rows. Setting a
 * ringtone, notification or alarm sound runs through a write-settings and storage permission chain
 * that parks its request in permissionRequestCode and pendingTrackIndex.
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
 * Audio list activity
 */
public class Radio71265 extends MivorioActivity
		implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
	/**
	 * Ids for the managed dialogs. DIALOG_TRACK_UPDATE is the indeterminate progress dialog, and
	 * showing it makes onPrepareDialog start a metadata loader. DIALOG_TRACK_INFO is the dialog
	 * that displays the collected trackInfo strings once showTrackInfo replaces the progress
	 * dialog with it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_UPDATE = 3;

	private static boolean firstStart = true;

	/**
	 * Static, so one checker serves every instance of this activity. isParentReachable asks it
	 * whether a parent activity can be reached, passing "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * On connect, takes the service instance from the binder, refreshes the now-playing area and
	 * resumes the pause blink if the service holds this playlist in the Paused state. It then
	 * reconciles the two playlists and finally consumes any pending auto-play. Auto-play comes
	 * last because playTrack needs audioService set and may need the adopted playlist.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName comp, IBinder binder) {
			// serviceRef is read with get(), so the result can be null. Every later use in this
			// callback therefore checks audioService before touching it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					// A null or empty service playlist is replaced by this activity's playlist
					// with auto-start off. A non-empty one is adopted only when isSameAs matches;
					// otherwise each side keeps its own instance, and this activity only reads the
					// service's playlist.
					if ((audioServicePlaylist == null) || audioServicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);;
					} else {
						if (playlist.isSameAs(audioServicePlaylist)) {
							// Adopting the service's own instance, and handing it to the adapter,
							// means index and state changes the service makes to it show up in
							// this activity's list without copying.
							playlist = audioServicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoStart(false);;
							TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(audioServicePlaylist);
							}
						}
					}
					// Play the requested track, or the first one if auto-play is pending.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						// Both flags are cleared after one attempt, so a later reconnect does not
						// replay the requested track.
						autoPlayTrack = -1;
						needsAutoPlay = false;
					} else if (needsAutoPlay) {
						playTrack(0);
						needsAutoPlay = false;
					}
				}
			}
		}
		// Only the bound flag is cleared here. audioService keeps its last reference until
		// onDestroy sets it to null, so the null checks elsewhere do not catch a lost connection.
		public final void onServiceDisconnected(ComponentName comp) {
			serviceBound = false;
		}
	};

	/**
	 * When this connection is bound, it points the cache service at audio_cache.dat and asks it to
	 * merge and delete Radio71265_cache.dat. On disconnect the cache loader reference is dropped
	 * along with the bound flag.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName comp, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio71265_cache.dat");
		}
		public final void onServiceDisconnected(ComponentName comp) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop. Together
	 * with bindRequested it decides whether onStart and playTrack must bind and whether onStop
	 * must unbind.
	 */
	private boolean serviceBound = false;

	private boolean cacheServiceBound;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private AudioService audioService;

	private AudioCacheService audioCacheService;

	private TrackInfoTask cacheLoader;

	private SeekBar seekBar;

	private TextView trackTitleView;

	private TextView timeCurrentView;

	/**
	 * Cancelled and dropped in onStop, so a background pass never outlives the visible activity.
	 */
	private Radio71265.CacheSyncTask cacheSyncTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Set when a refresh animation is requested before the options menu exists.
	 * onCreateOptionsMenu replays the request once refreshMenuItem is found. The flag is saved in
	 * the instance state so the request survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it only for expandable
	 * playlists, and it is saved and restored with the instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * When true, the first track is played once a playlist and a service are both available.
	 * onCreate resets it to false, and it is cleared after one attempt.
	 */
	private boolean needsAutoPlay;

	/**
	 * State of the track info dialog. The strings below hold the text the dialog shows, and
	 * onPrepareDialog hides every section whose string is null or empty. All of them are saved in
	 * onSaveInstanceState and restored in onCreate.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. A non-null value means a fetch is pending. It survives
	 * recreation under the GettingTrackInfo key, and a restored value makes onCreate request the
	 * playlist with a max age of 0.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoLoader;
	/**
	 * URI that isNewTrackInfoHtml compares against. A live stream whose uri equals it is shown
	 * with empty info instead of being queried. Being volatile, a write made on another thread is
	 * seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource track list is expandable. In that case the playlist comes from the
	 * playlist manager, is saved in onStop, and is reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;

	/** The recycler view. */
	protected RecyclerView recyclerView;

	/** The layout manager. */
	protected LinearLayoutManager layoutManager;

	/** Set while a non-configuration instance is being retained. */
	private boolean configChanging;

	/**
	 * -1 until onCreate reads the theme id from AppUtils. It is passed to getAppName when building
	 * the fallback share text.
	 */
	int themeId = -1;

	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Index from the AutoPlayTrack intent extra on a fresh start, or -1 when there is none.
	 * refreshPlaylistView or the service connection plays it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * A permission request parked across asynchronous steps. The code is 1 for ringtone, 2 for
	 * notification and 3 for alarm, and the index is the track. Both go back to -1 when the
	 * request finishes, is declined or is cancelled.
	 */
	private int pendingTrackIndex = -1;
	private int permissionRequestCode = -1;
	/**
	 * These flags gate which context menu entries are added and which selected entries are
	 * honoured. Sharing is the only one that starts as true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored so the title survives
	 * recreation, and it is compared with no_track to decide whether a stopped state may clear the
	 * title.
	 */
	private String statusText;

	private MenuItem refreshMenuItem;

	/**
	 * One Toast reused by showToast, so rapid mode toggles replace the visible text instead of
	 * queueing a new toast for each change.
	 */
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * Default tints for the control bar until applyToolbarColor replaces them with theme or
	 * toolbar colors.
	 */
	private int controlColor = 0xdfffffff;
	private int controlColorAccent = 0xdfffffff;
	private int displayRotation = -1;
	private boolean titleBlinkOn = false;
	/**
	 * Each tick flips timeCurrentView between visible and invisible, which makes the elapsed time
	 * blink while paused. The timer can stop in the invisible phase, so every caller that stops it
	 * also sets the view back to VISIBLE.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleBlinkOn? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Created with the activity's looper, so runnables posted from loader callbacks run on the UI
	 * thread where the dialogs and views can be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reschedules itself one second later only while the service reports that it is playing, so
	 * the loop ends by itself once playback stops; onStop also removes it. It posts on the seek
	 * bar when one has been found, and on timeCurrentView otherwise. A position of -1 shows as
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Update the progress every second while the audio is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)" and leaves out empty parts. For example, title "Song",
	 * album "Live" and year "1999" give "Song (Live, 1999)", and a title alone stands by itself.
	 * Without a title the URI is used, and a web link also gets its URI added after a space. A
	 * non-empty result is wrapped in the listening_to string; an empty one is returned as "".
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder sb = new StringBuilder(trackTitle).append(" (");
					if (hasArtist) {
						sb.append(artist);
						if (hasAlbum) {
							sb.append(", ").append(album);
						}
						if (hasYear) {
							sb.append(", ").append(year);
						}
					} else if (hasAlbum) {
						sb.append(album);
						if (hasYear) {
							sb.append(", ").append(year);
						}
					} else {
						sb.append(year);
					}
					sb.append(')');
					text = sb.toString();
				} else {
					text = trackTitle;
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// Without a title, a null or empty uri leaves the text empty. The share menu then
				// falls back to listening_to with the app name.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Second step of the ringtone chain, reached once write-settings access is held. It parks the
	 * type and index and asks for external-storage write permission, showing a rationale dialog
	 * first when the platform asks for one. The request code equals the type, so
	 * onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {
		permissionRequestCode = type;
		pendingTrackIndex = trackIndex;
		// Check if we have permission to write to external storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Check if we need to show rationale
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio71265.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining clears the parked request, so a later
										// onActivityResult finds nothing to resume.
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// Request a permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission has already been granted. Use it.
			switch (type) {
				// The permission is already granted, so the sound is applied immediately. Any type
				// other than 1, 2 or 3 applies nothing, but the parked request is still cleared
				// below.
				case 1:
					setAudioAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAudioAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAudioAsType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load Radio71265_playlist.json, passing maxAge in the
	 * MAX_AGE_MILLISECS extra. onCreate passes 0 while a track info dialog is pending or open and
	 * one day otherwise; onRestart always passes one day. The outcome arrives as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		Intent pmIntent = new Intent("com.mivorio.dev396765.app385832.Radio71265.PlaylistManager.action.LOAD", null, this, Radio71265_PlaylistManager.class);
		pmIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71265_playlist.json");
		pmIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(pmIntent);
	}

	/**
	 * Receives the stream info for an item, or StreamInfo.empty() as onPrepareDialog passes for an
	 * already-seen stream. It clears the pending fetch at once, then on the handler thread
	 * replaces the progress dialog with the info dialog. Artist, album and year are blanked, so
	 * for streams only the title, the listener summary and the description can appear.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoLoader = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(DIALOG_TRACK_UPDATE);
					{
						String shoutcastText = "";
						// The comparison with StreamInfo.empty() is by identity, so only that
						// exact instance counts as no data. With data, a title of "Jazz FM" and a
						// song "Blue" give "Jazz FM", a blank line, then "Blue".
						if (info != null && info != StreamInfo.empty()) {
							String newl = System.getProperty("line.separator");
							if (info.getSongTitle().length() > 0) {
								trackInfoTitle = item.title + newl + newl + info.getSongTitle();
							} else {
								trackInfoTitle = item.title;
							}
							// A status of 0 reads as offline and any other value as online.
							// Current and unique listeners, peak, maximum and bitrate are
							// formatted into localized lines joined by the platform line
							// separator.
							shoutcastText =
									getString(info.status != 0?
											R.string.metadata_status_online : R.string.metadata_status_offline) +
											newl + getString(R.string.metadata_current_listeners,
											info.currentListeners, info.uniqueListeners) + newl +
											getString(R.string.metadata_peak_listeners,
													info.peakListeners) + newl +
											getString(R.string.metadata_max_listeners,
													info.maxListeners) + newl +
											getString(R.string.metadata_bitrate, info.bitrate);
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = shoutcastText;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
					}
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog with an existing id reuses the dialog, and onPrepareDialog then
					// refills it from the fields set just above, so those fields must be set
					// before this call.
					showDialog(DIALOG_TRACK_INFO);
					String subcat;
					// The analytics label records whether the uri differed from lastBadHtml, which
					// is the same test that decides whether a live stream is queried at all.
					if (isNewTrackInfoHtml(item.uri)) {
						subcat = "Valid 7.html";
					} else {
						subcat = "Invalid 7.html";
					}
					Analytics.trackEvent("Radio", "Show Track Info", subcat);
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to whatever playlist the service holds, even
	 * when that is a different one. The mode name is then stored under PLAYLIST_MODE, which
	 * getPlaylistMode reads first. commit writes synchronously. The toast is skipped for a null or
	 * empty msg, which is what the options menu passes.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist tempPl = null;
		if (audioService != null) {
			tempPl = audioService.getPlaylist();
		}
		if (tempPl != null) {
			tempPl.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Repeat mode goes to the service through setRepeatMode and onto the activity's playlist, then
	 * is stored under REPEAT_MODE. The options menu passes null to stay silent, while the repeat
	 * indicator passes a message for the toast.
	 */
	private void setRepeatMode (Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Both buttons share one listener that switches on which. cancelListener covers back presses
	 * and outside touches, because those fire no button, and it must clear any parked request too.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener buttonListener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows pause only when playing is true and the service holds this playlist; in every other
	 * case play is shown. The buttons are looked up lazily because the control bar is inflated
	 * from a ViewStub.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playPlaylist = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is present, the name is non-empty and the path the service
	 * maps the name to exists on disk. The cache sync task relies on this to detect downloads
	 * whose file has been removed.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null uri never counts as new, so such an item is shown with empty info instead of being
	 * queried.
	 */
	private boolean isNewTrackInfoHtml(String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * First step of the ringtone chain, used when canWriteSettings is false. It parks the request,
	 * and on OK opens the system write-settings screen for this package with request code 50.
	 * onActivityResult resumes the chain with setRingtoneWithPermission if access was granted.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		permissionRequestCode = type;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
								startActivityForResult(writeSettingsIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Hands the given playlist to the audio service, carrying over the service's current track.
	private void updateServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist differs from the activity's playlist but isSameAs the new
		// one, the current track is carried over. The service playlist's own index is used if it
		// still points at the service's current item; otherwise the new list's index of that item;
		// otherwise the index of its uri. For example, if the service plays item X at index 4 and
		// the new list holds X at 6, the new list is set to 6.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A service playlist matching neither list leaves the service untouched.
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							currentIndex = newPlaylist.indexOf(nowPlaying);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied onto the new playlist whenever the
				// service already had a playlist, so row indicators keep showing playing or
				// paused.
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist, which is then simply replaced.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String msg) {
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
	 * A value of -1 means the color is derived from the toolbar_theme attribute; if that theme is
	 * missing, controlColor keeps its previous value. The accent falls back to controlColor
	 * without a theme. The icons use SRC_IN tinting, which keeps each icon's shape and paints it
	 * entirely in controlColor.
	 */
	private void applyToolbarColor(int primaryColor) {
		if (primaryColor == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
				controlColor = primaryColor;
			}
		} else {
			controlColor = primaryColor;
		}
		controlColorAccent = controlColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			controlColorAccent = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), controlColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(controlColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(controlColor);
		}
		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Final step of the ringtone chain. It refuses with a toast when external storage is not
	 * mounted, when there is no playlist or no item at that index, when the item is a live stream,
	 * or when a ringtone is asked for on a device without telephony. Otherwise the item, the
	 * playlist folder and the RingtoneManager type go to SetRingtoneService.
	 */
	private void setAudioAsType(int trackIndex, int ringtoneType) {
		// Check if external storage is available and mounted
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG
						).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	// Start playing the given track of the playlist.
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is taken from the adapter, so nothing plays until refreshPlaylistView has
		// created one, and recyclerView must already be set by onCreate.
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem audioItem;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		} else {
			audioItem = null;
		}
		if (audioItem != null) {
			if (audioService != null) {
				// The whole playlist is handed over, and the play intent carries only the index,
				// so the service resolves the track from its own playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);

				// Dropping the cached title view makes updateNowPlayingUi set the title again,
				// since it only sets the title when this reference is null.
				trackTitleView = null;

				// If the service is not bound yet, binding with the play intent makes
				// onServiceConnected refresh the UI once the service is up.
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// Recorded before the view lookup, so the text is kept for the saved instance state even
		// when the view is not found.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private static String getAnalyticsEvent() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its localized name for toasts. Any other value throws
	 * IllegalArgumentException, so callers must pass TYPE_ALARM, TYPE_NOTIFICATION or
	 * TYPE_RINGTONE.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int descResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				descResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				descResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				descResId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(descResId);
	}

	/**
	 * Builds an automatic playlist with a name, source, the saved shuffle mode, repeat off and
	 * this class as owner, but no track arrays. It stores that playlist as the manager's current
	 * one, then asks the manager to expand it from the four resource arrays and save the result to
	 * Radio71265_playlist.json. The refresh animation started here stops on PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent pmIntent = new Intent("com.mivorio.dev396765.app385832.Radio71265.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio71265_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio71265/radio_playlist_13";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		// This local playlist shadows the field. The activity's own playlist is only replaced when
		// the expanded result arrives by broadcast.
		Playlist playlist = builder.build();
		Radio71265_PlaylistManager.setCurrentPlaylist(playlist);

		pmIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71265_track_files);
		pmIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71265_track_titles);
		pmIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71265_track_descriptions);
		pmIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71265_track_types);
		pmIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71265_playlist.json");
		pmIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pmIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the saved scroll position. Pending auto-play fires only when the service is stopped, or
	 * paused on a different playlist, so a paused session of this playlist is not restarted. In
	 * every case the request is consumed, so it never fires twice.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71265);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean hasAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !hasAudioPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					needsAutoPlay = false;
				} else if (needsAutoPlay) {
					boolean hasAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !hasAudioPlaylist)) {
						playTrack(0);
					}
					needsAutoPlay = false;
				}
			}
		}
	}

	private SharedPreferences getPrefs() {
		// A fixed preferences name, so any activity that opens the same name reads and writes the
		// same shuffle and repeat modes.
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Resolution order is the stored PLAYLIST_MODE name, then the activity playlist's mode, then
	 * the service's mode, then SEQUENTIAL. valueOf throws IllegalArgumentException for a stored
	 * name that is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", null);
			if (name != null) {
				mode = Playlist.ShuffleMode.valueOf(name);
			}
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

	private void restoreScrollPosition() {
		// getPreferences is private to this activity class, so listIndex does not mix with other
		// screens. It is applied after every adapter creation or playlist swap.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisiblePosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example on an empty list; that case is stored as 0.
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == -1) {
				currentIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", currentIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Gate for most UI updates. Service broadcasts are ignored, and the play button stays shown,
	 * unless the service holds a playlist that isSameAs this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio71265_activity_title);
	}

	private boolean canWriteSettings() {
		// Before API 23, modifying system settings needed no runtime grant, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasPhoneService() {
		// A phone is assumed when the telephony manager is unavailable. Only PHONE_TYPE_NONE
		// counts as having no phone.
		boolean hasPhone = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	private static boolean isExternalStorageMounted() {
		// Check if external storage is available and mounted
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view as the busy indicator. Before the menu exists, it only sets
	 * startProgressWhenReady so that onCreateOptionsMenu can start it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is set only when the view
	 * reference is null, which playTrack and onStop force. The progress loop is removed before it
	 * is posted, so repeated calls cannot run two loops at once.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying() && timeCurrentView != null) {
						// Update the progress every second while the audio is playing.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void savePlaylist() {
		Intent pmIntent = new Intent("com.mivorio.dev396765.app385832.Radio71265.PlaylistManager.action.SAVE", null, this, Radio71265_PlaylistManager.class);
		pmIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71265_playlist.json");
		// The manager takes the playlist through this static handoff, because the intent only
		// carries the file name, so the playlist must be set before the service is started.
		Radio71265_PlaylistManager.setCurrentPlaylist(playlist);
		startService(pmIntent);
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Asks the static checker whether a parent can be reached, passing "material".
	 */
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public final void onTrackClick(int trackIndex) {
		// Negative indexes, such as -1 for a row without a position, are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);

		// Log play
		String event = getAnalyticsEvent();
		String type = getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio71265");
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		// The group id carries the action and the item id carries the track index, and
		// onContextItemSelected decodes them: 6 is track info, 1 ringtone, 2 notification, 3 alarm
		// and 4 share. The ringtone entry also requires a phone.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 comes from the write-settings screen. When access was granted, the parked
		// request re-enters setRingtoneWithPermission, which moves on to the storage permission.
		// The superclass still receives every result.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public final void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist.
					// PLAYER_TYPE 3 matches the playerType value this activity sets wherever it
					// hands the service a playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
					startService(intent);
					// Log play
					String event = getAnalyticsEvent();
					String type = getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio71265");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds another playlist, prev and next only move this list's
				// cursor and redraw the rows; nothing is played.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle mode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Toggle repeat mode.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. A missing playlist or a
				// null mode counts as OFF.
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The item id is the track index and the group id is the action. An item id of -1 carries
		// no track and is passed to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Only stores the item and shows the progress dialog. onPrepareDialog then starts the
		// loader that matches the item's kind.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(DIALOG_TRACK_UPDATE);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				if (ringtoneAllowed) {
					// canWriteSettings decides whether the chain starts at the write-settings
					// screen or goes straight to the storage permission step.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String shareText = getNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
			// Builds a deferred play intent for the service that carries the index, the playlist
			// id, the manager prefix and a nested PendingIntent for loading
			// Radio71265_playlist.json. That intent is handed to the cache service to fire after
			// the download; without a bound cache service, the same request goes out as a DOWNLOAD
			// intent. Each PendingIntent gets a fresh RequestCodes.next() code, because intents
			// that differ only in extras would otherwise resolve to the same PendingIntent.
			case 11: {
				// Download the track and play it once it is cached.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
								Radio71265_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
						}
						Intent loadIntent = Radio71265_PlaylistManager.createLoadIntent(this, "Radio71265_playlist.json");
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							// Log play
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio71265");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				// Download the track without playing it.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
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
			}
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
				playTrack(itemId);
				// Log play
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio71265");
				break;
			case 16:
				// Pause and stop act only when the item is the current track of a playlist the
				// service holds that isSameAs this one; otherwise the selection is swallowed.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Resets the cached progress to 0, stopping playback first when the item is the
				// service's current track. Rows are redrawn only if something changed.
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
			case 19: {
				// Delete the cached file.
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
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when its guards did nothing.
		return true;
	}

	public void onCreate(Bundle savedInstanceState) {
		// The order of steps matters here. The control bar is inflated from its ViewStub before
		// the buttons are looked up, and the recycler gets its layout manager before any
		// refreshPlaylistView call can set an adapter.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio71265_activity_title);

		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			int id = View.NO_ID;
			// NO_ID keeps the inflated layout's own root id, so lookups of music_controls still
			// find the bar.
			vs.setInflatedId(id);
			if (vs.inflate() == null) vs.setVisibility(View.GONE);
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

		boolean showTrackInfo = false;
		if (themeId == -1) {
			themeId = AppUtils.getThemeId(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) showTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh start, so a rotation does not replay the
			// track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		needsAutoPlay = false;

		// If the manager is already loading or expanding, no new request is sent; only the refresh
		// flags are set, and the animation resumes when an expansion is running.
		if (!Radio71265_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio71265_track_types, R.array.Radio71265_track_files);
			if (playlistExpandable) {
				// Load the saved playlist, refreshing it when stale.
				needRefreshAction = true;
				// A pending or open track info dialog asks for a max age of 0 instead of one day.
				loadPlaylistIfStale((!showingTrackInfo && !showTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A list that is not expandable is built synchronously from the four resource
				// arrays and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio71265/radio_playlist_13";
				builder = builder.fromResources(this, R.array.Radio71265_track_files, R.array.Radio71265_track_titles,
						R.array.Radio71265_track_descriptions, R.array.Radio71265_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// Playlist is being loaded or expanded.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio71265_track_types, R.array.Radio71265_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Playlist may still be being expanded.
			if (Radio71265_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ll);

		WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = windowMgr.getDefaultDisplay();
		if (d != null) {
			// The display rotation is recorded once at creation.
			displayRotation = d.getRotation();
		}
		applyToolbarColor(-1);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The info view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its fields. Dismissing the dialog by button or by
				// cancel clears showingTrackInfo.
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
				break;
			}
			case DIALOG_TRACK_UPDATE: {
				dialog = new ProgressDialog(this);
				ProgressDialog pd = (ProgressDialog) dialog;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog interrupts the running loader, clears the pending
				// item and removes the dialog, so the next showDialog builds a fresh one.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						// Cancel the loader.
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_UPDATE);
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

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		MenuItem menuItem;

		if (shareMenuEnabled) {
			menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// Set an icon in the ActionBar
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only when needRefreshAction is true, and a refresh requested
		// before the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ll);
	}

	public void onDestroy() {
		// Cancels any loader and drops the service reference. Unbinding has already happened in
		// onStop.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				// The scroll position is saved first, so refreshPlaylistView restores it when the
				// expanded list arrives.
				saveScrollPosition();
				expandPlaylist();

				// Log refresh
				String event = getAnalyticsEvent();
				String type = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio71265");

				Analytics.trackEvent("Radio", "Refresh", null);

				handled = true;
				break;
			}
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
			case R.id.shuffle_mode_off:
				// The shuffle items leave handled false, so the superclass also sees them after
				// the mode changes.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share: {
				String nowPlayingText = "";
				// Prefers the service's now-playing text, skipping the no_track placeholder, and
				// appends the uri of a remote item. Without a service track it uses the playlist's
				// current item, and as a last resort the app name.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					if (audioService != null) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null && nowPlaying.isRemote()) {
							if (nowPlayingText.length() > 0) {
								nowPlayingText += " ";
							}
							nowPlayingText += nowPlaying.uri;
						}
					}
				} else {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
						}
					}
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			}
		}
		// Let the superclass handle anything not handled here.
		return handled || super.onOptionsItemSelected(item);
	}

	public void onPause() {
		super.onPause();
		// The scroll position is saved here because the activity may be destroyed after pausing.
		// configChanging is reset because a retained configuration instance sets it afresh.
		saveScrollPosition();
		configChanging = false;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		// This is run every time the Dialog is shown.
		super.onPrepareDialog(id, dialog);
		// For the info dialog, each section is shown only when its text is non-empty. For the
		// update dialog, the loader is chosen by item kind: ShoutcastInfoTask for a new live
		// stream, AssetInfoTask for an asset, StreamInfoTask for anything else.
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (!showingTrackInfo) return;
				if (trackInfoView == null) return;
				{
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String oldTitle;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							oldTitle = trackInfoTitle;
						} else {
							oldTitle = getString(R.string.track_has_no_title);
						}
						titleView.setText(oldTitle);
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoView != null) {
							infoView.setText(trackInfoArtist);
							infoView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoView != null) {
							infoView.setText(trackInfoAlbum);
							infoView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoView != null) {
							infoView.setText(trackInfoYear);
							infoView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoView != null) {
							infoView.setText(trackInfoShoutcast);
							infoView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoView != null) {
							infoView.setText(trackInfoDescription);
							infoView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so that the saved offset is applied after the new
								// description has been laid out.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
					}
					break;
				}
			case DIALOG_TRACK_UPDATE:
				if (trackInfoItem != null) {
					AudioItem item = trackInfoItem;
					if (item.type.isLiveStream()) {
						if (isNewTrackInfoHtml(item.uri)) {
							// Query the stream's status page.
							trackInfoItem = item;
							Radio71265StreamLoadListener listener = new Radio71265StreamLoadListener(this, item);
							ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
							trackInfoLoader = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						trackInfoItem = item;
						Radio71265MetadataListener listener = new Radio71265MetadataListener(this, item);
						// Asset paths are relative to the playlist folder when it is set. For
						// example, folder "radio" and uri "a.mp3" open "radio/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoLoader = task;
							try {
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								AssetFileDescriptor afd = getAssets().openFd(filename);
								task.execute(afd);
							} catch (IOException e) {
								// The pending state is cleared before the error runnable is
								// posted, so a saved instance state cannot restart the failed
								// fetch.
								e.printStackTrace();
								trackInfoLoader = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Radio71265AssetErrorRunnable(this, item));
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoLoader = task;
							task.execute(item.uri);
						}
					}
					break;
				} else {
					// No item to show info for.
					if (handler != null) {
						// Without an item, an error runnable is posted and the failure is logged
						// to analytics under its own label.
						handler.post(new Radio71265NoItemRunnable(this));
					}
					String subcat = "Error (AudioItem null)";
					Analytics.trackEvent("Radio", "Show Track Info", subcat);
				}
				break;
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled = false;
		if (!handled) {
			handled = super.onPrepareOptionsMenu(menu);
		}
		return handled;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 equal the type parked by setRingtoneWithPermission, and a denial does
		// nothing. The parked values are cleared afterwards for every code, including codes passed
		// to the superclass.
		switch (requestCode) {
			case 1:
				// Check to see if we received write external storage permission
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// Check to see if we received write external storage permission
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// Check to see if we received write external storage permission
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed. EXPANDED re-runs the expansion, SAVED requests a
		// load with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio71265_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown. Otherwise no
		// TrackInfoScrollY key is written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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

	/**
	 * Set as soon as a bind is asked for, before the connection arrives. This keeps onStart and
	 * playTrack from binding twice and lets onStop unbind even if the service never connected.
	 */
	private boolean bindRequested = false;

	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with a START intent instead of starting the service. The receivers are registered
		// only if they are not already registered, and the now-playing area is refreshed from
		// whatever service state is already known.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71265.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71265.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71265.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateNowPlayingUi();
	}

	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding, since
		// those jobs write the same file.
		if (playlistExpandable) {
			if (!Radio71265_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The receivers are set to null after being unregistered, so the next onStart registers
		// them again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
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
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (titleBlinker != null) {
			// The timer may stop in its invisible phase, so the time view is forced visible again.
			titleBlinker.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// The view references are dropped so that the next lookups rerun, and so that
		// updateNowPlayingUi sets the title again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	protected void onToolbarSwatchReady(int primaryColor, int tintColor) {
		// A primary color of -1 leaves the control bar background unchanged. The tint always goes
		// through applyToolbarColor, where -1 means the theme color.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout llBottom = (LinearLayout) findViewById(R.id.music_controls);
			if (llBottom != null) {
				llBottom.setBackgroundColor(primaryColor);
			}
		}
		applyToolbarColor(tintColor);
	}

	protected void onUserLeaveHint() {
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with the service's playback, and returns whether any record changed so that onPostExecute
	 * redraws the rows only in that case. It reads radio's fields directly, so radio must be set
	 * before execute. Each loop step checks isCancelled, so onStop's cancel ends the pass early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio71265 radio;

		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			Playlist playlist = radio.playlist;
			if (playlist != null && radio.audioCacheService != null) {
				boolean isWifi = NetworkState.isStorageReadable();
				boolean networkAvailable = NetworkState.isConnected();

				if (radio.audioService != null) {
					// Update the cache states, taking the service's current track into account.
					boolean isAudioServicePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service holds a different playlist, AudioItem.empty() stands in for
					// its current item.
					AudioItem nowPlaying = isAudioServicePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int size = radio.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) continue;
						String from = item.uri;
						boolean isNowPlaying = item.isSameAs(nowPlaying);
						if (radio.audioCacheService.isDownloaded(from)) {
							CacheItem ci = radio.audioCacheService.getCacheItem(from);
							if (ci.downloaded) {
								// A record flagged as downloaded is cleared when the isWifi check
								// fails or the cached file is gone.
								if (!(isWifi && radio.isCachedFileAvailable(ci.fileName))) {
									// File has been deleted. Change the status.
									radio.audioCacheService.setDownloaded(from, false);
									changed = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								if (isWifi && radio.isCachedFileAvailable(ci.fileName)) {
									radio.audioCacheService.setDownloaded(from, true);
								} else {
									radio.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = ci.state;
							// Queued entries start downloading when a network is connected and the
							// item is downloadable and not a live stream.
							if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									radio.audioCacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isAudioServicePlaylist || !isNowPlaying)) {
								// Mark as partially cached.
								radio.audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The service's current item gets STREAMING or PLAYING while playing and
						// PAUSED when paused. In any other state it is skipped and left unchanged.
						if (isAudioServicePlaylist && isNowPlaying) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setStatus(from, CacheItem.CacheState.STREAMING);
								} else {
									radio.audioCacheService.setStatus(from, CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!radio.audioService.isPaused()) {
									continue;
								}
								radio.audioCacheService.setStatus(from, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				} else {
					// Update the cache states from the cache alone.
					int size = radio.playlist.size();
					// Without a service, only the downloaded flag and the DOWNLOADED state are
					// reconciled. Every record that reaches the end of the loop body counts as
					// changed.
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String from = item.uri;
							if (radio.audioCacheService.isDownloaded(from)) {
								CacheItem ci = radio.audioCacheService.getCacheItem(from);
								if (ci.downloaded) {
									if (isWifi && radio.isCachedFileAvailable(ci.fileName)) {
										continue;
									}
									radio.audioCacheService.setDownloaded(from, false);
								} else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isWifi && radio.isCachedFileAvailable(ci.fileName)) {
										radio.audioCacheService.setDownloaded(from, true);
									} else {
										radio.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.audioCacheService;
			}
			return Boolean.valueOf(changed);
		}

		protected final void onCancelled() {
		}

		protected final void onPostExecute(Object result) {
			Boolean changedResult = (Boolean) result;
			// Only an uncancelled pass that reported a change redraws the rows.
			if (!isCancelled() && changedResult) {
				if (radio.recyclerView != null) {
					// Update the Views.
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Translates service broadcasts into UI updates, but only while the service holds this
			// playlist.
			if (!isPlayingThisPlaylist()) {
				// This audio's not playing the track, so ignore everything to do with it.
				return;
			}
			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
				// Get the state and player type
				String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant. valueOf throws
				// IllegalArgumentException for any other name and NullPointerException for a
				// missing extra.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (timeCurrentView != null) {
							if (titleBlinker != null) {
								titleBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// Only reset the title message status if it isn't already a message.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing refreshes the title and time, shows pause and ends the blink. Paused
					// shows play and starts the blink.
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (timeCurrentView != null) {
							if (titleBlinker != null) {
								titleBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					// Preparing shows the service's text and counts as playing for the buttons,
					// while the progress and time are reset to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (timeCurrentView != null) {
							if (titleBlinker != null) {
								titleBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
				}
				// Every state change redraws all rows, so the per-row indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeStr = TimeFormatter.format(seekPosition);
					setTimeText(timeStr);
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					String timeStr = TimeFormatter.format(seekPosition);
					setTimeText(timeStr);
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingTitle = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track string.
				if (nowPlayingTitle == null || nowPlayingTitle.length() == 0) {
					nowPlayingTitle = getString(R.string.no_track);
				} else {
					// If this is Stopped and we've set a status message, ignore the title change.
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingTitle = "";
					}
				}
				setTrackTitle(nowPlayingTitle);
			} else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
				// An error message becomes the title and so also becomes statusText, which is kept
				// across recreation.
				String errorMsg = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED and EXPANDED both adopt the manager's current playlist, force repeat OFF and
			// the stored shuffle mode, sync the playlist to the service and redraw. LOADED also
			// saves the list back and refreshes the now-playing area; EXPANDED stops the refresh
			// animation.
			if ("com.mivorio.dev396765.app385832.Radio71265.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares against the old
				// list. It is true when the service has no playlist or one equal to the old list.
				boolean playWhenReady = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist storedPlaylist = Radio71265_PlaylistManager.getCurrentPlaylist();
				if (storedPlaylist != null) {
					playlist = storedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();

					savePlaylist();

					if (playWhenReady) {
						// The service then receives the new instance even when
						// updateServicePlaylist returned early.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Paused) {
								if (titleBlinker != null) {
									titleBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev396765.app385832.Radio71265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load is followed by expansion from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app385832.Radio71265.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playWhenReady = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist storedPlaylist = Radio71265_PlaylistManager.getCurrentPlaylist();
				if (storedPlaylist != null) {
					playlist = storedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					if (playWhenReady) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Now that the playlist has been expanded, stop the refresh animation.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev396765.app385832.Radio71265.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev396765.app385832.Radio71265.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status is passed as the STATUS extra of the Intent.
				String statusStr = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				// Only ERROR_EXPANDING is acted on. valueOf throws on a status name that is not a
				// PlaylistStatus constant.
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}
}
