/*
 * Shows a radio station list and drives playback through a bound AudioService. onStart binds the
 * service and registers three local broadcast receivers; onStop saves the playlist, unbinds and
 * unregisters them. The playlist is either built here from resource arrays or, when expandable,
 * loaded or expanded by Radio71270_PlaylistManager, whose broadcasts replace the playlist field,
 * refresh the adapter and hand the list to the service. Row taps, footer buttons and context-menu
 * picks send play, pause, stop, previous or next intents, and service broadcasts update the title,
 * time text, seek bar and play/pause buttons. Context-menu items can also set device sounds, share
 * text or open a track info dialog.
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

/**
 * The activity is its own click, track-click and context-menu listener, so refreshList passes this
 * three times when it creates the TrackListAdapter.
 */
public class Radio71270 extends MivorioActivity implements View.OnClickListener,
		TrackListAdapter.TrackClickListener,
		TrackListAdapter.ContextMenuListener {
	/**
	 * Taken from the binder in onServiceConnected and set back to null in onDestroy. It stays null
	 * until a bind completes, so every use is guarded by a null check or by
	 * isCurrentPlaylistPlaying.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set only by cacheServiceConnection. When it is null, the cache actions in
	 * onContextItemSelected send startService intents with explicit DOWNLOAD or DELETE actions
	 * instead of calling the service directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	private TrackInfoTask trackInfoLoader;
	private boolean cacheBound = false;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The list shown by the adapter. It can be a different object from the service's playlist, and
	 * isCurrentPlaylistPlaying compares the two with isSameAs to decide whether service state
	 * belongs on this screen.
	 */
	private Playlist playlist;
	int themeId = -1;
	/**
	 * pendingRingtoneType and pendingTrackIndex hold a sound request while the permission dialogs
	 * or the write-settings screen are open. A value of -1 in either means nothing is pending, and
	 * each decline, cancel or completion path resets both to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * The colors are ARGB and both start as a mostly opaque white. applyToolbarTheme replaces them
	 * with colors from the toolbar theme or from the swatch passed to onToolbarSwatchReady.
	 */
	private int iconColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
	 * bindPending marks a bindService call whose connection has not arrived yet, so onStart does
	 * not bind twice and onStop still unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	private boolean trackTitleVisible = false;
	private String statusText;
	private final Handler handler = new Handler();
	private int toolbarColor;
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, read only on a fresh start; -1 means
	 * none. Whichever of onServiceConnected and refreshList first has both a playlist and a
	 * service consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * On connect, the playlist the service already holds decides the next step. A missing or empty
	 * service playlist receives this screen's list with auto start off. A service list that
	 * isSameAs this one is adopted instead, so the screen and the service share one object.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			// The binder carries a reference to the service, and get() may return null. That is
			// why the blocks below test audioService again after serviceBound has been set.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null) {
				// When the service is already paused on this list, the time text starts blinking
				// here, the same way it does when a Paused broadcast arrives later.
				if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(currentPlaylist)) {
					// With the service's instance in the field and in the adapter, selection
					// changes made in the list act on the object the service plays from.
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// This runs after the playlist hand-off above, so playTrack finds both the service
				// and the right list. Both auto-play flags are cleared so that refreshList does
				// not start the same track a second time.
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
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is told to use "audio_cache.dat" as its current file and to
	 * merge in and delete "Radio71270_cache.dat". On disconnect the flag is cleared and the
	 * trackInfoLoader reference is dropped.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio71270_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};
	/**
	 * Each tick flips timeCurrentView between visible and invisible, which makes the time blink
	 * while playback is paused. Every place that stops the timer also forces the view back to
	 * VISIBLE, so it never stays hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(trackTitleVisible ? View.VISIBLE : View.INVISIBLE);
				trackTitleVisible = !trackTitleVisible;
			}
		}
	});
	private static boolean initialized = true;
	/**
	 * Shared by all instances of the activity; isParentReachable asks it whether the "material"
	 * parent can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when startRefreshing runs before the options menu exists. onCreateOptionsMenu then
	 * starts the refresh animation once refreshMenuItem has been found. The flag is saved and
	 * restored with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu. It is set only for expandable playlists, and
	 * onCreateOptionsMenu removes the item when it is false.
	 */
	private boolean needRefreshAction;
	/**
	 * showingTrackInfo and the trackInfo fields below hold the info dialog's content.
	 * onPrepareDialog refills dialog 2 from them, and all of them go into the saved state bundle
	 * so the dialog can reappear after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while dialog 3 is showing. It is saved under
	 * "GettingTrackInfo", so after recreation onPrepareDialog for dialog 3 starts the fetch again.
	 */
	AudioItem pendingAudioItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A uri string that isNewBadTrackInfo compares against. It is saved and restored under
	 * "LastBad7Html" and set back to null by MediaItemListener when a live stream's info arrives.
	 */
	volatile String lastBadTrackHtml;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and to false in onPause.
	 */
	private boolean retainingConfig;


	/**
	 * Shows progress as the track plays. Reposts itself every second while playing to keep the
	 * seek bar current.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				// Without a seek bar, only the time text is updated and the next tick is posted on
				// timeCurrentView. onStop removes this runnable from both views, so posts on
				// either view are cancelled. A position of -1 means the service has none and shows
				// "0:00".
				if (seekBar == null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					seekBar.setProgress(pos);

					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio71270");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio71270_activity_title);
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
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
	public void onClick(View view) {
		if (view != null) {
			if (view.getId() == R.id.play) {
				if (audioService != null) {
					// The service is given this playlist first, so it plays the list on screen.
					// The start index is the playlist's current selection, or 0 when there is no
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int position = playlist != null ? playlist.getCurrentIndex() : 0;
					service.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
					service.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
					startService(service);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio71270");
				}
			} else if (view.getId() == R.id.pause) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(service);
				}
			} else if (view.getId() == R.id.stop) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
			} else if (view.getId() == R.id.prev) {
				// When the service is playing a different list, previous and next only move this
				// list's selection and redraw the rows; playback is not touched.
				if (!isCurrentPlaylistPlaying()) {
					// Not the current playlist, only move the selection
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}

					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(service);
				}
			} else if (view.getId() == R.id.next) {
				if (!isCurrentPlaylistPlaying()) {
					// Not the current playlist, only move the selection
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}

					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(service);
				}
			} else if (view.getId() == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE. Any stored mode other than
				// SEQUENTIAL counts as on, so the tap turns shuffle off.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					// Turn shuffle on
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// Turn shuffle off
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (view.getId() == R.id.indicator_repeat) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
				// playlist or a null mode counts as OFF, so the first tap in that case selects
				// ONE_TRACK.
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
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int group = item.getGroupId();
			switch (group) {
				case 1:
					// Groups 1 to 3 each check their allow flag. If settings can already be
					// written they go straight to the storage-permission step; otherwise they
					// first ask for write-settings access. The numbers 1, 2 and 3 travel on as
					// pendingRingtoneType and as the permission request codes.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, position);
						} else {
							requestWriteSettings(1, position);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, position);
						} else {
							requestWriteSettings(2, position);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, position);
						} else {
							requestWriteSettings(3, position);
						}
					}
					break;
				case 4:
					// The share text comes from buildNowPlayingText. When that returns "", which
					// happens for an item with neither a title nor a uri, the app-name "listening
					// to" text is used instead.
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0) shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) startActivity(intent);
					}
					break;
				case 6:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The item is kept in pendingAudioItem because showDialog(3) leads to
							// onPrepareDialog, which reads this field to choose and start the info
							// fetch.
							pendingAudioItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Download first then cache
							int requestCode = RequestCodes.next();
							final Playlist playlist = this.playlist;
							final String audioTitle = audioItem.title;

							Intent serviceIntent = new Intent(
									"com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
							serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

							if (playlist != null) {
								serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
							}

							serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
									Radio71270_PlaylistManager.getActionPrefix());
							if (audioTitle != null && !audioTitle.isEmpty()) {
								serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", audioTitle);
							}

							// Tells the AudioService how to load this playlist
							Intent intent = Radio71270_PlaylistManager.buildLoadIntent(this, "Radio71270_playlist.json");
							int playlistLoadRequestCode = RequestCodes.next();
							PendingIntent playlistLoadRequestIntent = PendingIntent.getService(this, playlistLoadRequestCode, intent, 0);
							serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", playlistLoadRequestIntent);

							// This PendingIntent is what will actually send the track to the AudioService
							PendingIntent playRequestIntent = PendingIntent.getService(
									this, requestCode, serviceIntent, 0);

							if (playRequestIntent != null) {
								// With the cache service bound, the download is requested
								// directly. Otherwise a DOWNLOAD intent carries the same uri,
								// AUTOPLAY true and the play PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, playRequestIntent);
								} else {
									Intent downloadIntent = new Intent(
											"com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playRequestIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Radio", "Play", "Radio71270");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Download only: the track is fetched without auto-play, either through
						// the bound cache service or through a DOWNLOAD intent with AUTOPLAY
						// false. Live streams and items that cannot be downloaded are skipped.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							Intent serviceIntent;
							if (audioCacheService == null) {
								serviceIntent = new Intent(
										"com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
								startService(serviceIntent);
							} else {
								audioCacheService.downloadFile(audioItem.uri);
							}
						}
					}
					break;
				case 13:
					// Cancelling a download needs the bound cache service; without it this group
					// does nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio71270");
					break;
				case 16:
					// Groups 16 and 17 pause or stop only when the row is the current track of the
					// list the service is playing. Any other row is ignored.
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean isPlaying = isCurrentPlaylist && playlist.isCurrentIndex(position);
						if (isPlaying) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(service);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean isPlaying = isCurrentPlaylist && playlist.isCurrentIndex(position);
						if (isPlaying) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(service);
						}
					}
					break;
				case 18:
					// Resets the row's saved progress to 0 in the cache. For the row that is
					// playing, playback is stopped first. The rows are redrawn only when one of
					// the two branches actually ran.
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean isPlaying = isCurrentPlaylist && playlist.isCurrentIndex(position);
						boolean isCurrentTrack = false;
						if (isPlaying) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							isCurrentTrack = true;
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							isCurrentTrack = true;
						}
						if (isCurrentTrack) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Deletes the row's cached file, either through the bound service or through a
					// DELETE intent with the row's uri.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							Intent serviceIntent;
							if (audioCacheService == null) {
								serviceIntent = new Intent(
										"com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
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
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Create the broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio71270_activity_title);

		// Add the media controls to the footer
		ViewStub stub = ((ViewStub)findViewById(R.id.music_controls));

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated layout keep its own root id instead of taking the stub's id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				// Inflation failed, hide the stub view
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = ((ImageButton)findViewById(R.id.play));
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = ((ImageButton)findViewById(R.id.stop));
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the current theme
		if (themeId == -1) {
			themeId = AppUtils.getThemeId(this);
		}

		boolean gettingTrackInfo = false;

		// gettingTrackInfo becomes true when the info dialog was open or an info fetch was under
		// way. Below, it only changes the max age passed to loadPlaylist.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				gettingTrackInfo = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the startup intent
		Intent intent = getIntent();

		if (intent != null) {
			// The extra is read only on a fresh launch. After recreation savedInstanceState is
			// non-null and the value stays -1, so a rotation does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		// Create or restore the playlist
		autoPlayPending = false;
		// When the manager is idle, an expandable list is loaded from its saved JSON with a
		// one-day max age, or 0 when track info is showing or being fetched; a fixed list is built
		// right away. When the manager is already loading or expanding, its broadcast will deliver
		// the list, so only the flags and the spinner are set here.
		if (!Radio71270_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio71270_track_types,
					R.array.Radio71270_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio71270/radio_playlist_18";
				builder = builder.fromResources(this, R.array.Radio71270_track_files,
						R.array.Radio71270_track_titles,
						R.array.Radio71270_track_descriptions,
						R.array.Radio71270_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				// The stored shuffle preference is used for the new playlist, while repeat always
				// starts OFF.
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// This is a new instance, so the expandable state has to be read again
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio71270_track_types,
						R.array.Radio71270_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio71270_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Listen to the volume buttons even when no music is playing
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Save the display orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = builder
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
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

			case 3:
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog)dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingAudioItem = null;
							Radio71270.this.removeDialog(3);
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
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingAudioItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(audioItem);
				}
				if (shareText.length() == 0) shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				result = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before the manager is asked to expand the playlist
				// again; the new list comes back as PLAYLIST_EXPANDED.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio71270");
				Analytics.trackEvent("Radio", "Refresh", null);
				result = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}

				result = true;
				break;

			// The shuffle items set the mode without a toast and leave result false, so the
			// superclass also receives these items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}

				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title;

						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}

						titleText.setText(title);
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// The scroll is posted so that it runs after the new text has been
								// laid out; scrolling at once would measure against the old
								// content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				// Live streams use ShoutcastInfoTask, unless isNewBadTrackInfo is false for the
				// uri, in which case an empty StreamInfo is shown at once. Assets open a file
				// descriptor for AssetInfoTask, with the path prefixed by the playlist folder when
				// there is one. All other items use StreamInfoTask on the uri.
				final AudioItem audioItem = pendingAudioItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// isNewBadTrackInfo is false only for a null uri or for one equal to
						// lastBadTrackHtml.
						if (isNewBadTrackInfo(audioItem.uri)) {
							pendingAudioItem = audioItem;
							MediaItemListener callback = new MediaItemListener(this, audioItem);
							ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(audioItem.uri);
						} else {
							showTrackInfo(audioItem, StreamInfo.empty());
						}
					} else {
						pendingAudioItem = audioItem;
						TrackInfoReadyCallback callback = new TrackInfoReadyCallback(this, audioItem);
						if (audioItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							try {
								String assetPath = audioItem.uri;
								final String assetFolder = playlist != null ? playlist.folder : null;

								if (assetFolder != null && !"".equals(assetFolder)) {
									assetPath = assetFolder + "/" + assetPath;
								}
								assetInfoTask.execute(getAssets().openFd(assetPath));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingAudioItem = null;
								if (handler != null) handler.post(new ShowTrackInfoErrorTask(this, audioItem));
							}
						} else {
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(audioItem.uri);
						}
					}
				} else {
					// With no pending item, the posted task only removes the progress dialog, and
					// an analytics error event is sent.
					if (handler != null) handler.post(new ShowUnableToGetTrackInfoTask(this));
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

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

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio71270_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// Already expanded without us knowing
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Load it again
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadTrackHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent service = new Intent(
					"com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
			// The START intent carries PLAYER_TYPE 3, the same value the play intents and the
			// playerType assignments use elsewhere.
			service.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio71270_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService runs even when only a bind is pending, because bindService with
		// BIND_AUTO_CREATE registers the connection at once.
		if (serviceBound || bindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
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

		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * iconColor takes the given text color, or for -1 the toolbar theme's primary color, and keeps
	 * its old value when there is no toolbar theme. accentColor starts as iconColor and is
	 * replaced by the theme's secondary color. The play, pause and stop icons are then tinted with
	 * SRC_IN, and the title and time texts take iconColor.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor != -1) {
			iconColor = textColor;
		} else {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				iconColor = ThemeUtils.getPrimaryColor(themedContext);
			}
		}

		accentColor = iconColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			accentColor = ThemeUtils.getSecondaryColor(themedContext, iconColor);
		}

		ImageView playControl = (ImageView)findViewById(R.id.play);
		if (playControl != null) playControl.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		playControl = (ImageView)findViewById(R.id.pause);
		if (playControl != null) playControl.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(iconColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(iconColor);
		playControl = (ImageView)findViewById(R.id.stop);
		if (playControl != null) playControl.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The WRITE_SETTINGS check applies from API 23 (M) on; on earlier versions it always passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				android.provider.Settings.System.canWrite(this);
	}

	/**
	 * A missing telephony service counts as a phone. Only PHONE_TYPE_NONE marks a device without a
	 * phone radio, which hides the ringtone menu entry and makes setSound refuse ringtones.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The refresh animation is the expanded action view of the refresh item. Before the menu
	 * exists, startProgressWhenReady defers it to onCreateOptionsMenu.
	 */
	private void startRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Acts only when this screen's list is the one the service plays. The title is written only
	 * while trackTitleView is null, which is the case after onStop or playTrack. If playing,
	 * earlier posts are removed before the next tick is posted one second later, so only one
	 * update chain runs.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();

				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Play and pause share one place in the footer. Playing this list shows pause and hides play;
	 * any other state does the reverse. The buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isCurrentPlaylistPlaying()) {
			if (playButton == null) {
				playButton = ((ImageButton)findViewById(R.id.play));
			}

			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}

			if (pauseButton == null) {
				pauseButton = ((ImageButton)findViewById(R.id.pause));
			}

			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = ((ImageButton)findViewById(R.id.play));
			}

			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}

			if (pauseButton == null) {
				pauseButton = ((ImageButton)findViewById(R.id.pause));
			}

			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The mode is applied to both this list and the service's list, since they can be different
	 * objects, then stored as PLAYLIST_MODE where getPlaylistMode reads it. A toast appears only
	 * for non-empty text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences sharedPreferences = getAudioPreferences();

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service's repeat mode is set through its setter, this list's mode through the field, and
	 * the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences sharedPreferences = getAudioPreferences();

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The time view is looked up lazily, so calls made before the controls exist do nothing.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = ((TextView)findViewById(R.id.time_current));
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, then appends the URI if it is
	 * shareable. For example, title "Song", album "A" and year "1999" give "Song (A, 1999)".
	 * Without a title the URI alone is used. A non-empty result passes through listening_to; an
	 * empty one is returned as "".
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String audioTitle = "";

		if (audioItem != null) {
			String oldTitle = audioItem.title;

			if (oldTitle != null && oldTitle.length() > 0) {
				audioTitle = oldTitle;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// For example, title "Song" with only artist "B" gives "Song (B)"; with no album,
				// artist or year, the title stays bare, as in "Song".
				if (hasAlbum || hasArtist || hasYear) {
					String titleDetails = audioTitle + " (";

					if (hasAlbum) {
						titleDetails += album;

						if (hasArtist) {
							titleDetails += ", " + artist;
						}

						if (hasYear) {
							titleDetails += ", " + year;
						}
					} else if (hasArtist) {
						titleDetails += artist;

						if (hasYear) {
							titleDetails += ", " + year;
						}
					} else if (hasYear) {
						titleDetails += year;
					}

					audioTitle = titleDetails + ")";
				}

				// For a remote item the uri is added after a space; a local asset keeps only the
				// title text.
				if (audioItem.isRemote()) {
					String embeddedLink = audioItem.uri;

					if (audioTitle.length() > 0) {
						audioTitle += " ";
					}

					audioTitle += embeddedLink;
				}
			} else {
				// Reached only when there is no title. A non-empty uri becomes the whole text;
				// otherwise "" is returned without the listening_to wrapper.
				String embeddedLink = audioItem.uri;
				if (embeddedLink != null && embeddedLink.length() > 0) {
					audioTitle = audioItem.uri;
				}
			}
		}

		return audioTitle.length() > 0 ? getString(R.string.listening_to, audioTitle) : "";
	}

	/**
	 * The text is also kept in statusText, which is saved across recreation and compared with the
	 * no_track string in AudioServiceReceiver.
	 */
	private void setTrackTitle(String toastText) {
		statusText = toastText;
		if (trackTitleView == null) {
			trackTitleView = ((TextView)findViewById(R.id.track_title));
		}

		if (trackTitleView != null) {
			trackTitleView.setText(toastText);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button value.
		AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
		alertDialog.show();
	}

	/**
	 * Second step after write-settings access: the storage permission. When it is granted, the
	 * sound is set at once. Otherwise a rationale dialog or a direct request follows, using the
	 * type (1 to 3) as the request code, so onRequestPermissionsResult can pick the matching
	 * RingtoneManager type.
	 */
	private void setSoundWithPermission(int type, int position) {
		pendingRingtoneType = type;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio71270.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				case 1:
					setSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * After confirmation, opens the system write-settings screen for this package with request
	 * code 50, and onActivityResult picks up the pending values on return. Declining or cancelling
	 * clears them.
	 */
	private void requestWriteSettings(int ringtoneType, int position) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;
		DialogInterface.OnClickListener clickListenerInner = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int button) {
				switch (button) {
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
		};

		DialogInterface.OnCancelListener cancelListenerInner = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListenerInner, cancelListenerInner);
	}

	/**
	 * Checks, in order: external storage mounted, playlist present, index valid, item not a live
	 * stream, and a phone radio for ringtones. Then it hands the item, the playlist folder and the
	 * RingtoneManager type to SetRingtoneService. Each failed check shows a toast naming the sound
	 * type where that applies.
	 */
	private void setSound(int position, int soundType) {
		if (!isExternalStorageMounted()) {
			String typeStr = getSoundTypeName(soundType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeStr), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem != null) {
			if (audioItem.type.isLiveStream()) {
				String type = getSoundTypeName(soundType);
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG).show();
			} else {
				if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent msgIntent = new Intent(this, SetRingtoneService.class);
				msgIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
				msgIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				msgIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(msgIntent);
			}
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(stringId);
	}

	/**
	 * Clears the pending fetch at once, then on the handler removes the progress dialog, fills the
	 * fields and shows dialog 2. With real stream info, the title gets the current song after two
	 * line breaks and the shoutcast text lists status, listeners, peak, maximum and bitrate.
	 * Artist, album and year are always blanked, so those rows stay hidden.
	 */
	private void showTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingAudioItem = null;
		final StreamInfo streamInfoFinal = streamInfo;

		if (handler != null) {
			final AudioItem audioItemFinal = audioItem;
			handler.post(new Runnable() {
				@Override
				public void run() {
					Radio71270.this.removeDialog(3);
					final boolean useStreamInfo = streamInfoFinal != null && streamInfoFinal != StreamInfo.empty();
					String streamDescription;

					if (useStreamInfo) {
						String lf = System.getProperty("line.separator");
						trackInfoTitle = streamInfoFinal.getSongTitle().length() > 0 ? audioItemFinal.title + lf + lf + streamInfoFinal.getSongTitle() : audioItemFinal.title;
						// A status of 0 shows offline; any other value shows online.
						String onlineString = streamInfoFinal.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						streamDescription =
								onlineString + lf +
									getString(R.string.metadata_current_listeners, streamInfoFinal.currentListeners, streamInfoFinal.uniqueListeners) + lf +
									getString(R.string.metadata_peak_listeners, streamInfoFinal.peakListeners) + lf +
									getString(R.string.metadata_max_listeners, streamInfoFinal.maxListeners) + lf +
									getString(R.string.metadata_bitrate, streamInfoFinal.bitrate);
					} else {
						trackInfoTitle = audioItemFinal.title;
						streamDescription = "";
					}

					trackInfoShoutcast = streamDescription;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = audioItemFinal.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.trackEvent("Radio", "Show Track Info", (isNewBadTrackInfo(audioItemFinal.uri) ? "Valid 7.html" : "Invalid 7.html"));
				}
			});
		}
	}

	private boolean isNewBadTrackInfo(String html) {
		return html != null && !html.equals(lastBadTrackHtml);
	}

	/**
	 * Most playback UI updates and all service broadcasts are gated on this check.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The cache service turns a stored file name into a full path, and the file must exist on
	 * disk.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	// Hands the newly loaded playlist to the service, keeping the playing track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list no longer matches the old one but isSameAs the new one,
				// the playing track's index is carried over. The service's index is kept if it
				// still points at its current item; otherwise the item is searched for in the new
				// list by identity, then by uri. An unrelated service list returns early and keeps
				// its own playlist.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// Find the playing item in the new playlist
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied onto the new list before the hand-off, so
				// the adapter shows the right status for it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Selects the row, then, if the adapter has an item there and the service exists, hands the
	 * list over and sends the play intent with the index. trackTitleView is cleared so
	 * refreshPlaybackUi writes the new title. If not bound, the same intent is used to bind, and
	 * onServiceConnected then refreshes the UI.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
			startService(service);
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Stores the first fully visible row in this activity's private preferences; 0 is used when no
	 * row is fully visible, for example while the list is empty. With a playlist, its playback
	 * state name and selected index are stored too, but restoreListScroll reads only listIndex.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						AudioService.PlaybackState state = playlist.playbackState;
						editor.putString("playerState", state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Called by refreshList each time the adapter receives a list, so a load or expansion brings
	 * the list back to the saved row.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Listener for live-stream info. A reply clears lastBadTrackHtml and shows the dialog, turning
	 * a null StreamInfo into an empty one.
	 */
	private class MediaItemListener implements TrackInfoTask.Listener {
		Radio71270 activity;
		AudioItem audioItem;

		MediaItemListener(Radio71270 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void onTrackInfo(StreamInfo streamInfo) {
			trackInfoTask = null;
			lastBadTrackHtml = null;
			activity.showTrackInfo(audioItem, streamInfo != null ? streamInfo : StreamInfo.empty());
		}
	}

	/**
	 * Listener for asset and other non-live tracks; a null StreamInfo is turned into an empty one
	 * before the dialog is shown.
	 */
	private class TrackInfoReadyCallback implements TrackInfoTask.Listener {
		Radio71270 activity;
		AudioItem audioItem;

		TrackInfoReadyCallback(Radio71270 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void onTrackInfo(StreamInfo streamInfo) {
			activity.showTrackInfo(audioItem, streamInfo != null ? streamInfo : StreamInfo.empty());
		}
	}

	/**
	 * Posted after an asset could not be opened; it only closes the progress dialog.
	 */
	private class ShowTrackInfoErrorTask implements Runnable {
		Radio71270 activity;
		AudioItem audioItem;

		ShowTrackInfoErrorTask(Radio71270 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
		}
	}

	/**
	 * Posted when dialog 3 is prepared without a pending item; it only closes the progress dialog.
	 */
	private class ShowUnableToGetTrackInfoTask implements Runnable {
		Radio71270 activity;

		ShowUnableToGetTrackInfoTask(Radio71270 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
		}
	}

	/**
	 * The service broadcasts for whatever list it plays, so everything is dropped unless this
	 * screen shows that list. STATE_CHANGED updates the controls for the new state and redraws the
	 * rows. POSITION_CHANGED moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title,
	 * and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the playlist the service is playing gets updates
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = ((SeekBar)findViewById(R.id.seekbar));
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						Radio71270.this.setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// On stop the title is blanked, unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							Radio71270.this.setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;

					// Paused starts the blink; Stopped, Playing and Preparing stop it and force
					// the time text visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					Radio71270.this.setTimeText(TimeFormatter.format(progress));
				} else {
					int progress = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					Radio71270.this.setTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, a real title is
				// replaced by "" unless the current status is already no_track, the same rule the
				// Stopped branch follows.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() ==
						AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				Radio71270.this.setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");

				if (message != null) {
					Radio71270.this.setTrackTitle(message);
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
	 * LOADED and EXPANDED both adopt the manager's current playlist with repeat OFF and the stored
	 * shuffle mode, sync it to the service and refresh the adapter. LOADED also saves the list and
	 * refreshes the playback UI, while EXPANDED ends the refresh spinner. NOT_LOADED starts an
	 * expansion, and an ERROR with ERROR_EXPANDING ends the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isSamePlaylist is computed before the field is replaced, so it compares the
				// service's list with the old list. It is also true when the service has no list,
				// and only ever true when audioService is non-null, which the hand-off below
				// depends on.
				boolean isSamePlaylist = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.isSameAs(playlist)) {
						isSamePlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist currentPlaylist = Radio71270_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					savePlaylist();

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null) {
						// A list that reloads while the service is paused on it restarts the
						// blinking time, matching onServiceConnected.
						if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand it, then load it
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.isSameAs(playlist)) {
						isSamePlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist currentPlaylist = Radio71270_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				Radio71270.this.stopRefreshing();
			} else if ("com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
					}
				}
			}
		}
	}

	/**
	 * Walks the playlist in the background and reconciles each item's cache record with the files
	 * on disk and with playback. It returns whether anything changed, so onPostExecute redraws the
	 * rows only then. The loops check isCancelled on each item, and onStop cancels the task. The
	 * activity is read through the task's own activity field.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio71270 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean anyUpdates = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean cacheEnabled = NetworkState.isStorageReadable();
				final boolean autoDownload = NetworkState.isConnected();
				final int count;

				if (activity.audioService != null) {
					final boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Items of a list the service is not playing are compared against
					// AudioItem.empty(); the current-item checks below also require
					// currentPlaylist.
					final AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.size();

					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);

						if (audioItem != null) {
							final String audioUrl = audioItem.uri;
							final boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (activity.audioCacheService.isDownloaded(audioUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);

								if (cacheItem.downloaded) {
									// A downloaded flag is cleared when storage cannot be read or
									// the file is gone. A DOWNLOADED state without the flag is set
									// back to downloaded if the file exists, and reset to NONE
									// otherwise.
									if (!cacheEnabled || !activity.isCachedFileAvailable(cacheItem.fileName)) {
										// Can't be downloaded if the file is not available or we can't cache
										activity.audioCacheService.setDownloaded(audioUrl, false);
										anyUpdates = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Still available?
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(audioUrl, true);
									} else {
										activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
									}
									anyUpdates = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// With a network connection, QUEUED items that can be downloaded
								// and are not live start downloading. A PLAYING or STREAMING mark
								// on any item other than the service's current one becomes
								// STOPPED.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// Only the current item can be playing or streaming
									if (!currentPlaylist || !isCurrentItem) {
										activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
										anyUpdates = true;
									}
								}
							}

							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused, and unchanged otherwise.
							if (currentPlaylist && isCurrentItem) {
								// Set the status to streaming, playing or paused, depending on what's happening
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
									}
									anyUpdates = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
									anyUpdates = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded flags are reconciled; playback marks
					// are left as they are.
					count = activity.playlist.size();

					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem currentItem = activity.playlist.getItem(index);

						if (currentItem != null) {
							String audioUrl = currentItem.uri;

							if (activity.audioCacheService.isDownloaded(audioUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);

								if (cacheItem.downloaded) {
									if (!cacheEnabled || !activity.isCachedFileAvailable(cacheItem.fileName)) {
										// Can't be downloaded if the file is not available or we can't cache
										activity.audioCacheService.setDownloaded(audioUrl, false);
										anyUpdates = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Still available?
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(audioUrl, true);
									} else {
										activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
									}
									anyUpdates = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return anyUpdates;
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground returns a Boolean on every path, so the cast holds.
			final boolean anyUpdates = (Boolean)result;

			if (!isCancelled() && anyUpdates) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Preferences stored under the AudioActivity name hold PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored mode name takes priority. Without one, the mode comes from this playlist, then from
	 * the service, and finally defaults to SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getAudioPreferences();
		String savedMode = sharedPreferences != null ? sharedPreferences.getString("PLAYLIST_MODE", null) : null;

		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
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
	 * Seeds the manager with a playlist carrying name, source, modes and owner, built without the
	 * resource arrays. It then asks the manager to expand from the four arrays and save to
	 * "Radio71270_playlist.json" afterwards. The spinner starts now and stops on PLAYLIST_EXPANDED
	 * or on ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent service = new Intent("com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio71270_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.name = "Radio71270/radio_playlist_18";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio71270_PlaylistManager.setCurrentPlaylist(builder.build());
		service.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71270_track_files);
		service.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71270_track_titles);
		service.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71270_track_descriptions);
		service.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71270_track_types);
		service.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71270_playlist.json");
		service.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);
		startRefreshing();
	}

	/**
	 * Asks the manager to load the saved JSON with maxAge in milliseconds; PlaylistManagerReceiver
	 * handles the LOADED and NOT_LOADED replies.
	 */
	private void loadPlaylist(long maxAge) {
		Intent service = new Intent("com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.action.LOAD", null,
				this, Radio71270_PlaylistManager.class);
		service.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71270_playlist.json");
		service.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(service);
	}

	/**
	 * This screen's list is made the manager's current playlist before the SAVE request, so the
	 * list on screen is what gets saved.
	 */
	private void savePlaylist() {
		Intent service = new Intent("com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.action.SAVE", null,
				this, Radio71270_PlaylistManager.class);
		service.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71270_playlist.json");
		Radio71270_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
	 * position. A pending auto-play runs only when the service is stopped, or paused on a
	 * different list. For example, with autoPlayTrack 2 and the service paused on this same list,
	 * nothing plays and autoPlayTrack is reset to -1. The pending flags are cleared either way.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio71270));
		} else {
			TrackListAdapter trackAdapter = (TrackListAdapter)adapter;
			if (trackAdapter != null) {
				trackAdapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final Playlist existingPlaylist = audioService.getPlaylist();
				final boolean samePlaylist = playlist.isSameAs(existingPlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				final Playlist existingPlaylist = audioService.getPlaylist();
				final boolean samePlaylist = playlist.isSameAs(existingPlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
}
