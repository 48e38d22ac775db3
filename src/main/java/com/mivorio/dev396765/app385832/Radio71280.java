/*
 * Shows a list of radio and audio tracks and drives a separately running AudioService that does
 * the actual playback. onCreate either builds the playlist at once from resource arrays or asks
 * Radio71280_PlaylistManager to load or expand it; that manager answers through local broadcasts,
 * and PlaylistManagerReceiver then swaps in the new playlist and keeps the service's copy in step.
 * onStart binds to AudioService and registers the broadcast receivers, which update the title,
 * time, seek bar and play/pause buttons; onStop undoes all of this and saves the playlist. The
 * per-track context menu and its handler start track info, ringtone, share and cache actions.
 * Track info uses two dialogs in order: dialog 3 shows progress and starts the fetch, and its
 * result opens dialog 2.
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

public class Radio71280 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

	int themeId = -1;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneSetReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Remembers which setting action (1 ringtone, 2 notification, 3 alarm) is waiting on a
	 * permission round trip; -1 means none, and every path that finishes or abandons the request
	 * resets it.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Track index paired with pendingPermissionType, so that onRequestPermissionsResult and
	 * onActivityResult can resume the action on the right track; -1 means none.
	 */
	private int pendingPermissionTrack = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private TrackInfoTask cacheUpdater;
	private Toast toast = null;
	private int toolbarColor = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop, so
	 * playTrack knows whether it still has to call bindService.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before any connection arrives, so a second onStart
	 * does not bind twice; onStop unbinds when this or serviceBound is set.
	 */
	private boolean bindRequested = false;
	private boolean cacheBound;
	private static boolean autoStartEnabled = true;
	private static ParentChecker parentNavigator = new ParentChecker();
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on every blink tick; when true, the next tick makes the time text visible again.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created with the activity, so runnables posted from info-task listeners run on the thread
	 * that owns the dialogs and views.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the AutoPlayTrack intent extra on first creation; -1 means none.
	 * Whichever of onServiceConnected and refreshPlaylistAdapter first has both a playlist and a
	 * service uses it and then resets it.
	 */
	private int autoPlayTrack = -1;
	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;
	private Playlist playlist;
	private boolean playlistExpandable;
	private boolean needsRefreshAction;
	/**
	 * Asks for track 0 to be played once the service and playlist are both present; the same two
	 * places that use autoPlayTrack clear it.
	 */
	private boolean autoPlayPending;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh progress had to be shown before the menu item existed;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean progressWhenReady;
	private boolean retainingInstance;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null while the progress dialog is active and is
	 * parcelled into the instance state so the fetch can resume after recreation.
	 */
	AudioItem pendingTrack;
	private int toolbarSwatchColor;
	private View trackInfoView;
	/**
	 * Running info task. The progress dialog's cancel and onDestroy cancel it; the result paths
	 * clear it.
	 */
	TrackInfoTask activeLoad;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView trackTitleText;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after the
	 * dialog has been laid out; new info resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * URI of the last live stream whose info fetch returned nothing. isNewBadHtml compares against
	 * it so that stream is not fetched again.
	 */
	volatile String lastBadHtml;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text given to setTrackTitle. It is kept even when the view is missing, so it can be
	 * saved and shown again after recreation.
	 */
	private String statusText;

	// Toggles the visibility of the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Does nothing until setTimeDisplay has looked up currentTimeText; stopBlinking makes
			// the text visible again when the timer stops.
			if (currentTimeText != null) {
				if (timeBlinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}

				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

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
	 * Connection to AudioService. On connect it adopts or hands over the playlist and runs any
	 * pending auto-play.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service comes from the binder's serviceRef; it may be null, which is why each
			// later step checks audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refreshes the controls before the playlist logic, so a paused track can start
			// blinking right after.
			updatePlaybackUi();

			if (audioService != null && isPlayingPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();

				if (state == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist boundPlaylist = audioService.getPlaylist();

					// A service with no playlist, or an empty one, is given this activity's
					// playlist. If the service already holds the same playlist, its instance
					// replaces ours, so the adapter and the service share one current index and
					// one playback state.
					if (boundPlaylist == null || boundPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					} else {
						if (playlist.isSameAs(boundPlaylist)) {
							playlist = boundPlaylist;
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();

							if (adapter != null) {
								adapter.setPlaylist(boundPlaylist);
							}
						}
					}

					// An explicit track from the intent wins over autoPlayPending, which plays
					// index 0; both flags are cleared so auto-play runs only once.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else {
						if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService, used for downloads, deletes and progress resets when it is
	 * bound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Points the cache service at its data file and passes this activity's own cache file
			// name to requestMergeAndDelete.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio71280_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// cacheUpdater is dropped with the connection, since it depends on the cache service.
			cacheBound = false;
			cacheUpdater = null;
		}
	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Callback with colors taken from an image palette; -1 for mutedColor means no color was
	 * found.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedColor, int textColor) {
		// Only a real swatch color repaints the controls bar; either way applyToolbarTheme is
		// called, and a textColor of -1 there falls back to the theme's primary color.
		if (mutedColor != -1) {
			toolbarSwatchColor = mutedColor;

			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	/**
	 * Callback from TrackListAdapter when a row is tapped.
	 */
	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
		// bound, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		buildEventName();
		getActivityTitleForAnalytics();

		Analytics.trackEvent("Radio", "Play", "Radio71280");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio71280_activity_title);

		// Inflate the music controls layout
		View v = findViewById(R.id.music_controls);
		// The music_controls view is a ViewStub, which is replaced by the radio_controls layout on
		// inflation.
		ViewStub vs = (ViewStub) v;

		if (vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id it has in its own layout instead of taking
			// the stub's id.
			vs.setInflatedId(View.NO_ID);

			View inflated = vs.inflate();
			if (inflated == null) {
				vs.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only after the stub has been inflated, so that views from the
		// inflated layout can be found; each lookup only runs while the field is still null.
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

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);

		// -1 marks themeId as not yet looked up.
		if (themeId == -1) {
			themeId = AppUtils.getThemeId(this);
		}

		// Becomes true when info was being shown or fetched before recreation; it forces a fresh
		// playlist load below (max age 0 instead of one day).
		boolean restoringTrackInfo = false;

		// Restores the values written by onSaveInstanceState under the same keys.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				restoringTrackInfo = true;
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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Intent extras are read only on first creation, so a rotation does not replay auto-play.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every creation; only onServiceConnected or refreshPlaylistAdapter set tracks
		// playing, and neither sets this flag in this class.
		autoPlayPending = false;

		// When no load is already running, an expandable playlist is loaded in the background and
		// arrives by broadcast; otherwise the playlist is built at once from the four parallel
		// resource arrays.
		if (!Radio71280_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio71280_track_types, R.array.Radio71280_track_files);

			if (playlistExpandable) {
				needsRefreshAction = true;
				// DAY_IN_MILLIS is 86,400,000 ms: a saved playlist file younger than that may be
				// reused, while 0 demands a fresh load.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || restoringTrackInfo) {
					maxAgeMillis = 0;
				}

				schedulePlaylistLoad(maxAgeMillis);
			} else {
				// The builder is given the name, shuffle mode and owner class, and repeat mode
				// starts OFF; refreshPlaylistAdapter then attaches the list and may auto-play.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio71280/radio_playlist_28";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio71280_track_files, R.array.Radio71280_track_titles, R.array.Radio71280_track_descriptions, R.array.Radio71280_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {

			// A load is already in flight, so its broadcast will deliver the playlist. The
			// expandable flags are recomputed only on a fresh start, because a restored bundle
			// already holds them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio71280_track_types, R.array.Radio71280_track_files);
				needsRefreshAction = playlistExpandable;
			}

			// Shows the refresh progress if the manager is currently expanding; if the menu does
			// not exist yet, progressWhenReady defers it.
			if (Radio71280_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme for the theme's primary color.
		applyToolbarTheme(-1);
	}

	/**
	 * Builds the action bar menu, keeping share and refresh only when they apply.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// shareActionEnabled decides whether share is pinned to the bar with its icon or removed
		// from the menu altogether.
		if (shareActionEnabled) {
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

		// The refresh item exists only for expandable playlists; keeping a reference lets
		// showRefreshAction and hideRefreshAction expand or collapse its action view later.
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Each menu item's group id selects the action and its item id carries the track position;
	 * onContextItemSelected decodes both.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem selectedItem = playlist.getItem(position);

				if (selectedItem != null) {
					menu.setHeaderTitle(selectedItem.title);
					// Group 6 (track info) is offered only when the row's item exists; the header
					// falls back to a generic title otherwise.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Ringtone (group 1) is offered only on devices that report a phone radio;
				// notification (2), alarm (3) and share (4) depend only on their flags.
				if (this.ringtoneEnabled && isPhoneDevice()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (this.notificationEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Dispatches on the group id; the item id is the track index set when the menu was built.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// An item id of -1 carries no track and goes straight to the superclass.
		if (itemId != -1) {
			int groupId = item.getGroupId();
			int trackIndex = itemId;

			switch (groupId) {
			// Stores the item and shows dialog 3. onPrepareDialog for that id starts the info
			// fetch, which later replaces it with dialog 2.
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);

					if (selectedItem != null) {
						pendingTrack = selectedItem;
						showDialog(3);
					}
				}
				break;
			// Groups 1 to 3 first need permission to write system settings on Android 6.0+.
			// Without it, the action and track are parked and the user is sent to the system
			// settings screen; onActivityResult resumes from there.
			case 1:
				if (this.ringtoneEnabled) {
					if (canWriteSettings()) {
						setAudioAsType(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						setAudioAsType(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (canWriteSettings()) {
						setAudioAsType(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			// Shares a text description of the track; an empty description falls back to the app
			// name in the listening_to string.
			case 4:
				if (this.shareEnabled) {
					Intent i = null;

					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(trackIndex);

						if (selectedItem != null) {
							String msg = getListeningDescription(selectedItem);

							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
							}

							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (i != null) {
						startActivity(i);
					}
				}
				break;
			// Download then play: builds a PendingIntent for AudioService's PLAY action, carrying
			// the track index, playlist id and manager prefix, so that the cache service can start
			// playback once the file arrives.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);

					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// Extras are not part of PendingIntent matching, so reusing a code with
						// flags 0 could return an earlier PendingIntent with old extras.
						int requestCode = RequestCodes.next();
						Playlist playlistRef = playlist;
						String trackTitle = selectedItem.title;
						Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

						if (playlistRef != null) {
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlistRef.id);
						}

						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
							Radio71280_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", trackTitle);
						}

						// A nested PendingIntent lets the service reload this playlist's JSON file
						// when it plays from the notification path.
						Intent loadPlaylistIntent = Radio71280_PlaylistManager.createLoadIntent(this,
							"Radio71280_playlist.json");
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						// With the cache service bound, the download is queued directly. Otherwise
						// AudioCacheService is started with the DOWNLOAD action and the autoplay
						// extras carrying the same PendingIntent.
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
							} else {
								// Download and play
								Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio71280");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only: the same two routes as group 11, but with AUTOPLAY false and no play
			// intent.
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);

					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent i = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", selectedItem.uri);
							i.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
							startService(i);
						} else {
							audioCacheService.downloadFile(selectedItem.uri);
						}
					}
				}
				break;
			// Cancelling a download needs the bound cache service; without it, nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);

					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both simply play the chosen track.
			case 14:
			case 15:
				playTrack(trackIndex);

				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio71280");
				break;
			// Pause (16) and stop (17) apply only when the service holds this playlist and the
			// chosen row is its current track, so another playing track is left alone.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Resets saved playback progress to 0. If the row is the service's current track,
			// playback is stopped first; the list is redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;

					// Stop service, if for selected track
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}

						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file, either through the bound cache service or by starting it
			// with the DELETE action.
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);

					if (selectedItem != null) {
						if (audioCacheService == null) {
							Intent i = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", selectedItem.uri);
							startService(i);
						} else {
							audioCacheService.deleteFile(selectedItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			// Any handled group consumes the event, even when its guard let nothing happen.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio71280_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Top level
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Dialog 3 is the indeterminate fetch progress and dialog 2 the track info view; other ids go
	 * to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
		case 3:
			// Show a progress dialog
			ProgressDialog pd = new ProgressDialog(this);

			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling aborts the fetch and discards the cached dialog with removeDialog, so the
			// next request builds a new one.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (activeLoad != null) {
						activeLoad.cancel(true);
						activeLoad = null;
						pendingTrack = null;
						Radio71280.this.removeDialog(3);
					}
				}
			});
			result = pd;
			break;
		// trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach its
		// child views.
		case 2:
			// Inflate the track info layout and add to dialog
			LayoutInflater inflater = LayoutInflater.from(this);
			int layoutId = R.layout.audio_track_info;

			trackInfoView = inflater.inflate(layoutId, null);

			result = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				// OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
				// the dialog.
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
			})
			.create();
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	/**
	 * Runs every time a managed dialog is shown, so the fetch for dialog 3 starts again on each
	 * show, including after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills dialog 2 from the trackInfo fields. For artist, album, year, stream status and
		// description, the heading, rule and text are shown together when the value is non-empty
		// and hidden together otherwise; an empty title shows track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleText != null) {
						if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
							titleText.setText(getString(R.string.track_has_no_title));
						} else {
							titleText.setText(trackInfoTitle);
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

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

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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

					View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutHeading != null) {
							shoutHeading.setVisibility(View.VISIBLE);
						}
						if (shoutLine != null) {
							shoutLine.setVisibility(View.VISIBLE);
						}
						if (shoutText != null) {
							shoutText.setText(trackInfoShoutcast);
							shoutText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutHeading != null) {
							shoutHeading.setVisibility(View.GONE);
						}
						if (shoutLine != null) {
							shoutLine.setVisibility(View.GONE);
						}
						if (shoutText != null) {
							shoutText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted because the new text has not been laid out yet,
							// and scrolling before layout would be limited to the old content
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
			}
		} else {
			// Starts the fetch for pendingTrack. Live streams go to ShoutcastInfoTask, assets to
			// AssetInfoTask, and other URIs to StreamInfoTask.
			if (id == 3) {
				final AudioItem curItem = pendingTrack;

				if (curItem != null) {
					if (curItem.type.isLiveStream()) {
						// Get the Shoutcast feed
						String url = curItem.uri;

						// A live stream whose URI equals lastBadHtml is not fetched again; the
						// dialog shows empty stream info at once.
						if (isNewBadHtml(url)) {
							pendingTrack = curItem;

							ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {

								@Override
								public void onTrackInfo(StreamInfo info) {
									// A null or empty result marks this URI as bad before
									// showTrackInfo runs, which also sets the analytics label
									// there.
									if (info == null || info == StreamInfo.empty()) {
										lastBadHtml = curItem.uri;
									}

									showTrackInfo(curItem, info);
								}
							});

							activeLoad = task;
							task.execute(url);
						} else {
							showTrackInfo(curItem, StreamInfo.empty());
						}
					} else {
						// For non-live items the listener clears the fetch state and, on the main
						// handler, closes the progress dialog, copies title, album, artist and
						// year from the result, uses the item's own description, and opens dialog
						// 2.
						pendingTrack = curItem;

						TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {

							@Override
							public void onTrackInfo(final StreamInfo info) {
								activeLoad = null;
								pendingTrack = null;

								if (mainHandler != null) {
									mainHandler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(3);

											trackInfoTitle = info.title;
											trackInfoAlbum = info.album;
											trackInfoArtist = info.artist;
											trackInfoYear = info.year;
											trackInfoShoutcast = "";
											trackInfoDescription = curItem.description;
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};

						if (curItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(infoListener);

							activeLoad = task;
							try {
								String fileName = curItem.uri;
								String folderName = playlist != null ? playlist.folder : null;

								// An asset name is prefixed by the playlist's folder; for example,
								// folder "radio" and uri "a.mp3" open "radio/a.mp3".
								if (folderName != null && !"".equals(folderName)) {
									fileName = folderName + "/" + fileName;
								}

								task.execute(getAssets().openFd(fileName));
							} catch (IOException e) {
								e.printStackTrace();
								activeLoad = null;
								pendingTrack = null;

								if (mainHandler != null) {
									mainHandler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(infoListener);

							activeLoad = task;
							task.execute(curItem.uri);
						}
					}
				} else {
					// No item to fetch (for example, after a cancel): close the progress dialog
					// and log an analytics error event.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}

					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
			}
		}
	}

	/**
	 * Cancels any in-flight info fetch and drops the service reference before the activity is torn
	 * down.
	 */
	@Override
	public void onDestroy() {
		if (activeLoad != null) {
			activeLoad.cancel(true);
			activeLoad = null;
		}

		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles action bar items; anything not consumed here goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(i);
			}
			consumed = true;
			break;
		case R.id.share: {
			String message = "";

			// Prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the stream URI for remote items. For example, "Song" with uri "u" gives
			// listening_to("Song") + " u".
			if (audioService != null && audioService.hasTrack()) {
				// Show the Playlist item name
				String selectedItem = audioService.getNowPlayingText();

				if (selectedItem != null && selectedItem.length() > 0
						&& !selectedItem.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, selectedItem);
				}

				// Show the stream if available
				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}

					message += currentItem.uri;
				}
			} else if (this.playlist != null
					&& this.playlist.getCurrentIndex() != -1) {
				// Without a service track, the playlist's current item is described by
				// getListeningDescription.
				message = getListeningDescription(playlist.getCurrentItem());
			}

			// Anything still empty becomes listening_to with the app name, so the share text is
			// never blank.
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
			}

			Intent i = new Intent(Intent.ACTION_SEND);

			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(i);
			consumed = true;
			break;
		}
		// Saves the scroll position first, because the expanded playlist replaces the adapter's
		// data and restoreListPosition reads it back.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();

			buildEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio71280");
			Analytics.trackEvent("Radio", "Refresh", null);
			consumed = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		// The shuffle cases leave consumed false, so the returned value comes from the superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat changes count as handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		default:
			break;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the scroll position and current track each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		// Cleared here and set by onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int itemId = view.getId();
			// Handle click on play button
			if (itemId == R.id.play) {
				// Play gives the service this playlist and starts it at the playlist's current
				// index, or 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;

					i.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
					i.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
					startService(i);

					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio71280");
				}
			} else if (itemId == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(i);
				}
			} else if (itemId == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(i);
				}
			} else if (itemId == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise only the local cursor moves and the list is redrawn.
				if (isPlayingPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

					startService(i);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (itemId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(i);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (itemId == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (itemId == R.id.indicator_repeat) {
				// Each tap advances repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
				// naming the new mode; no playlist counts as OFF.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The keys written here are the ones onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the info dialog is up and its view exists;
		// otherwise the last stored value is not written.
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Coming back from the stopped state, an expandable playlist is re-checked: EXPANDED triggers
	 * expansion again and SAVED reloads it if the file is older than a day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio71280_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Reload the playlist in the background
				schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Binds once per start and registers three local receivers. Each receiver is created only
	 * while its field is null, and onStop nulls them, so a start/stop pair registers and
	 * unregisters exactly once.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// The START intent also carries the player type for the bind.
		if (!serviceBound && !bindRequested) {
			// Attempt to bind to the service
			bindRequested = true;

			Intent i = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, Radio71280.this, AudioService.class);

			i.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(i, playlistConnection, BIND_AUTO_CREATE);
		}

		// Start listening for broadcasts
		if (audioServiceReceiver == null) {
			// Service events: state, now-playing text, position, track changes and errors, all
			// handled by AudioServiceReceiver.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");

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

		// Completion and error broadcasts from SetRingtoneService.
		if (ringtoneSetReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneSetReceiver = new SetRingtoneReceiver();

			if (ringtoneSetReceiver != null) {
				broadcastManager.registerReceiver(ringtoneSetReceiver, intentFilter);
			}
		}

		// Results from the playlist manager, handled by PlaylistManagerReceiver.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71280.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71280.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71280.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Brings the controls up to date if the service is already connected.
		updatePlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Reverses onStart: saves the playlist, cancels the sync task, unbinds, unregisters the
	 * receivers, and stops the blink and progress timers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The playlist is not saved while the manager is already saving it.
		if (playlistExpandable && !Radio71280_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from service
		if (serviceBound || bindRequested) {
			// Unbinding is also done for a bind that was requested but not yet connected, so the
			// pending connection is released too.
			unbindService(playlistConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneSetReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneSetReceiver);
			ringtoneSetReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		stopBlinking();

		// Removes the one-second progressUpdater chain posted on the time view.
		if (currentTimeText != null) {
			currentTimeText.removeCallbacks(progressUpdater);
		}

		// Clearing these makes the next updatePlaybackUi set the title from the service again and
		// look the views up afresh.
		trackTitleText = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * -1 takes the toolbar theme's primary color; if the theme attribute does not resolve, the
	 * previous toolbarColor (initially 0xdfffffff) is kept.
	 */
	private void applyToolbarTheme(int backgroundColor) {
		if (backgroundColor == -1) {
			int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (toolbarThemeRes != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeRes);
				backgroundColor = ThemeUtils.getPrimaryColor(themedContext);
				toolbarColor = backgroundColor;
			}
		} else {
			toolbarColor = backgroundColor;
		}

		// The text color starts as the background color and is replaced by the theme's secondary
		// color for that background when the theme resolves.
		toolbarTextColor = toolbarColor;

		int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (toolbarThemeRes != 0) {
			Context themeBackgroundColor = ThemeUtils.getThemedContext(this, toolbarThemeRes);

			toolbarTextColor = ThemeUtils.getSecondaryColor(themeBackgroundColor, toolbarColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);

		if (playImage != null) {
			// SRC_IN draws the icon's shape in the given color, keeping its alpha, so all control
			// icons and texts take toolbarColor.
			playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);

		if (pauseImage != null) {
			pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);

		if (tv != null) {
			tv.setTextColor(toolbarColor);
		}

		tv = (TextView) findViewById(R.id.time_current);

		if (tv != null) {
			tv.setTextColor(toolbarColor);
		}

		ImageView stopImage = (ImageView) findViewById(R.id.stop);

		if (stopImage != null) {
			stopImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist; the result comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void schedulePlaylistLoad(long maxAgeMillis) {
		Intent i = new Intent("com.mivorio.dev396765.app385832.Radio71280.PlaylistManager.action.LOAD", null, this, Radio71280_PlaylistManager.class);

		i.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71280_playlist.json");
		i.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	/**
	 * Clears the fetch state at once and switches dialogs on the main handler: it removes progress
	 * dialog 3, fills the fields and opens dialog 2 scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		activeLoad = null;
		pendingTrack = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Radio71280.this.removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio71280.this.showDialog(2);
					// The label is checked after the listener may have stored this URI as bad, so
					// a failed fetch logs the invalid label.
					Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Fills the dialog fields for a live stream; artist, album and year are always blanked, since
	 * stream info does not supply them.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;

		// With real info, the song title follows the item title after two line separators. The
		// stream text lists online or offline status (status non-zero means online), current and
		// unique listeners, peak, maximum and bitrate.
		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Sets shuffle on both the local playlist and the service's playlist (often the same object)
	 * and stores it under PLAYLIST_MODE, which getPlaylistMode reads first.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// commit writes synchronously, so the mode is stored before the toast appears.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets repeat mode on the service and the local playlist and stores it under REPEAT_MODE; a
	 * null or empty toastMessage shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Returns OFF in every case; PlaylistManagerReceiver applies it to each loaded or expanded
	 * playlist.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * cancelling the dialog goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * False without a bound cache service or a file name; otherwise checks the file at the cache
	 * service's path for that name.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place in the playlist it was
	 * already playing.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();

			// A service without a playlist simply takes the new one.
			if (oldPlaylist != null) {
				Playlist.prepare();

				// When the service holds a different playlist that is not the same as the new one,
				// the method returns and the service keeps playing its own.
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The old current index is trusted only if its item matches what the service
					// is playing. Otherwise the playing item is searched in the new list, first as
					// an item and then by URI; -1 leaves the new index unchanged.
					int rowIndex = oldPlaylist.getCurrentIndex();

					if (rowIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(rowIndex), audioService.getCurrentItem())) {
						AudioItem curItem = audioService.getCurrentItem();

						if (curItem != null) {
							rowIndex = newPlaylist.indexOf(curItem);

							if (rowIndex == -1) {
								// Look by file name
								rowIndex = newPlaylist.indexOfUri(curItem.uri);
							}
						} else {
							rowIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(rowIndex)) {
						newPlaylist.setCurrentIndex(rowIndex);
					}
				}

				// The new playlist inherits the service's playback state, so the list rows render
				// the right play or pause state.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast so a rapid series of messages replaces the text instead of stacking toasts.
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
	 * Stopping the blink also forces the time visible, since the timer may have stopped while it
	 * was hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Puts the seek bar at 0 and the time at "0:00", looking the seek bar up on first use.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeDisplay("0:00");
	}

	/**
	 * Refreshes the controls only while the service plays this playlist.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is taken from the service only when the view reference is unset, which
				// is the case after onStop or playTrack.
				if (trackTitleText == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}

				int currentPosition = audioService.getPosition();

				// A position of -1 from the service means none and shows "0:00".
				if (currentPosition != -1) {
					setTimeDisplay(TimeFormatter.format(currentPosition));
				} else {
					setTimeDisplay("0:00");
				}

				if (audioService.isPlaying() && currentTimeText != null) {
					// Removes any earlier progressUpdater before posting a new one, so only one
					// one-second chain runs.
					currentTimeText.removeCallbacks(progressUpdater);
					currentTimeText.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeDisplay("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Checks whether the audio service is playing this activity's playlist
	 *
	 * @return boolean True if the service's playlist is this playlist
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Saves the playlist through the manager service.
	 */
	private void savePlaylistFile() {
		Intent i = new Intent("com.mivorio.dev396765.app385832.Radio71280.PlaylistManager.action.SAVE", null, this, Radio71280_PlaylistManager.class);

		i.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71280_playlist.json");
		// The playlist is passed through a static slot that must be filled before startService,
		// because the intent carries only the file name.
		Radio71280_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Plays a row through the service; without an adapter item or a service, only the playlist's
	 * current index changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();

		// The item is looked up through the adapter, so a missing adapter or an invalid index
		// yields null and nothing is played.
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
				startService(i);
				trackTitleText = null;

				// If not yet bound, the play intent is also used to bind; onServiceConnected then
				// refreshes the controls.
				if (!serviceBound) {
					// Attempt to bind to the service
					bindRequested = true;
					bindService(i, playlistConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Asks the manager to build the full playlist from the four resource arrays, starting from an
	 * empty playlist carrying this activity's name, shuffle mode and owner.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev396765.app385832.Radio71280.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71280_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio71280/radio_playlist_28";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		// The empty shell goes through the same static slot the manager reads; it fills the shell
		// and reports PLAYLIST_EXPANDED.
		Radio71280_PlaylistManager.setCurrentPlaylist(builder.build());

		i.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71280_track_files);
		i.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71280_track_titles);
		i.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71280_track_descriptions);
		i.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71280_track_types);
		i.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71280_playlist.json");
		// SAVE_AFTER_EXPANDING makes the manager write the JSON file, which is why the EXPANDED
		// handler does not save again.
		i.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the saved
	 * scroll position.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71280));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			restoreListPosition();

			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isCurrent = playlist.isSameAs(servicePlaylist);

					// Auto-play starts only if the service is stopped, or paused on another
					// playlist, so a track paused in this playlist is not restarted.
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
						playTrack(autoPlayTrack);
					}
					// The requested track is consumed whether or not it played.
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isCurrent = playlist.isSameAs(servicePlaylist);

					if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
						playTrack(0);
					}
				} else {
					// With nothing to auto-play, autoPlayPending is left as it is.
					return;
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Preferences file shared for shuffle and repeat settings, separate from the activity-private
	 * one used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order of sources: the saved PLAYLIST_MODE, then the local playlist, then the service, and
	 * finally SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);

		if (savedMode != null) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant.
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
	 * Play and pause are mutually exclusive: pause shows only while the service is playing this
	 * playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingStream = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingStream) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingStream) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Background pass that brings each track's cache record in line with the files on storage and
	 * with what the service is playing; it returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio71280 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Reads the owning activity's playlist and services through radio.
			Playlist currentPlaylist = radio.playlist;
			boolean updatedCacheStatus = false;

			if (currentPlaylist != null && radio.audioCacheService != null) {
				boolean cacheAvailable = NetworkState.isStorageReadable();
				boolean allowCaching = NetworkState.isConnected();

				if (radio.audioService != null) {
					boolean isPlayingPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());

					// Only the service's current item can be active; AudioItem.empty() is used
					// when the service plays another playlist.
					AudioItem selectedItem = isPlayingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

					// Check for downloaded or queued items
					int size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);

						if (item != null) {
							String filename = item.uri;
							boolean active = item.isSameAs(selectedItem);

							// The downloaded flag is cleared if storage is unreadable or the file
							// is gone. A record that is in DOWNLOADED state without the flag is
							// either confirmed or reset to NONE.
							if (radio.audioCacheService.isDownloaded(filename)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(filename);

								if (cacheItem.downloaded) {
									if (!(cacheAvailable && radio.cacheFileExists(cacheItem.fileName))) {
										radio.audioCacheService.setDownloaded(filename, false);
										updatedCacheStatus = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAvailable && radio.cacheFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setDownloaded(filename, true);
									} else {
										radio.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
									}

									updatedCacheStatus = true;
								}

								CacheItem.CacheState cacheStatus = cacheItem.state;

								// QUEUED downloads are restarted only while connected and only for
								// downloadable, non-live items. PLAYING or STREAMING marks on any
								// track other than the active one become STOPPED.
								if (allowCaching && cacheStatus == CacheItem.CacheState.QUEUED) {
									// Ensure item can be downloaded
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
										&& (!isPlayingPlaylist || !active)) {
									radio.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
									updatedCacheStatus = true;
								}
							}

							// The active track is marked STREAMING, PLAYING or PAUSED from the
							// service state; in any other state it is skipped without change.
							if (isPlayingPlaylist && active) {
								CacheItem.CacheState cacheStatus;

								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										cacheStatus = CacheItem.CacheState.STREAMING;
									} else {
										cacheStatus = CacheItem.CacheState.PLAYING;
									}
								} else if (radio.audioService.isPaused()) {
									cacheStatus = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}

								radio.audioCacheService.setStatus(filename, cacheStatus);
								updatedCacheStatus = true;
							}
						}
					}
				} else {
					// Check for downloaded items
					int size = radio.playlist.size();
					// Without a service, only the file checks run; continue skips records that
					// already match their files.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);

						if (item != null) {
							String filename = item.uri;

							if (radio.audioCacheService.isDownloaded(filename)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(filename);

								if (cacheItem.downloaded) {
									if (cacheAvailable && radio.cacheFileExists(cacheItem.fileName)) {
										continue;
									}

									radio.audioCacheService.setDownloaded(filename, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (cacheAvailable && radio.cacheFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setDownloaded(filename, true);
									} else {
										radio.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
									}
								}

								updatedCacheStatus = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.audioCacheService;
			}

			return updatedCacheStatus;
		}

		/**
		 * Redraws the list only if the task was not cancelled and some record changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;

			if (!isCancelled() && updated && radio.playlistView != null) {
				RecyclerView.Adapter adapter = radio.playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Looks up the time view on first use and ignores the call if it is absent.
	 */
	private void setTimeDisplay(String timeString) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(timeString);
		}
	}

	/**
	 * Updates the position once a second and reposts itself while the service is playing; it stops
	 * when playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeDisplay(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeDisplay("0:00");
					}

					// Reposts through the seek bar when one exists and through the time view
					// otherwise.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						setTimeDisplay(TimeFormatter.format(currentPosition));
					} else {
						setTimeDisplay("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeText.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playlist manager results.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// isPlaylistCurrent is computed against the old playlist before it is replaced; a
			// service with no playlist counts as current. It can only be true when audioService is
			// non-null.
			if ("com.mivorio.dev396765.app385832.Radio71280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlaylistCurrent = false;

				if (audioService != null) {
					Playlist other = audioService.getPlaylist();

					isPlaylistCurrent = other == null || other.isSameAs(playlist);
				}

				// The loaded playlist gets repeat OFF and the stored shuffle mode, is synced with
				// the service, and is shown; it is then saved back through the manager.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio71280_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();

					savePlaylistFile();

					// If the service was on this playlist or had none, it takes the new instance.
					if (isPlaylistCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Sync with bound service
					updatePlaybackUi();

					if (audioService != null && isPlayingPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();

						if (state == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.mivorio.dev396765.app385832.Radio71280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was found, so the full one is built instead.
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app385832.Radio71280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded playlist, without saving; afterwards the refresh
				// progress is hidden.
				boolean isPlaylistCurrent = false;

				if (audioService != null) {
					Playlist other = audioService.getPlaylist();

					isPlaylistCurrent = other == null || other.isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio71280_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();

					if (isPlaylistCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if ("com.mivorio.dev396765.app385832.Radio71280.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Of the error statuses, only ERROR_EXPANDING changes the UI, by hiding the
				// refresh progress.
				String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (!isPlayingPlaylist()) {
				// Ignore actions not involving this player
				return;
			}

			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

				// Preparing shows the new title, the pause button and a zeroed time; Playing
				// restarts progress updates; Paused shows play and blinks the time.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeDisplay("0:00");
					break;
				// On stop the title is cleared unless it already shows the no_track text.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}

				// Each state change redraws the rows, so the per-row play state stays in step.
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position is shown on the seek bar when it exists and always as
				// formatted time.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setTimeDisplay(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);

					setTimeDisplay(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While stopped, new text is blanked unless the title
				// shows no_track; for example, title "Song" and text "X" while stopped give "".
				String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");

				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							message = "";
						}
					}
				}

				setTrackTitle(message);
			} else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
				// A service error message is shown in place of the title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored before the view lookup, so the text survives recreation even if the
		// view is missing.
		statusText = title;

		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}

	// Returns false only on Android 23+ when the app may not modify system settings
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Determines whether this is a Phone or Tablet device.
	 *
	 * @return true if Phone, false if Tablet
	 */
	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			int type = manager.getPhoneType();

			return type != TelephonyManager.PHONE_TYPE_NONE;
		}

		// Without a telephony service the device is treated as a phone.
		return true;
	}

	/**
	 * Whether the device has an external storage mounted or not.
	 *
	 * @return true is external storage is mounted, false otherwise.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * A null URI counts as not new, so it is never fetched.
	 */
	private boolean isNewBadHtml(String s) {
		if (s != null) {
			return !s.equals(lastBadHtml);
		}

		return false;
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state and current track, in
	 * activity-private preferences.
	 */
	private void saveListPosition() {
		if (playlistLayoutManager != null) {
			int pos = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is fully visible, for example with an empty list, and is stored as
			// 0.
			if (pos == -1) {
				pos = 0;
			}

			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);

			if (sharedPrefs != null) {
				SharedPreferences.Editor sharedEdit = sharedPrefs.edit();

				if (sharedEdit != null) {
					sharedEdit.putInt("listIndex", pos);

					if (playlist != null) {
						sharedEdit.putString("playerState", playlist.playbackState.name());
						sharedEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					sharedEdit.commit();
				}
			}
		}
	}

	/**
	 * Scrolls back to the stored row, defaulting to 0.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		int index = 0;

		if (sharedPrefs != null) {
			index = sharedPrefs.getInt("listIndex", index);

			if (playlistLayoutManager != null) {
				playlistLayoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Expands the refresh item's action view to show progress; without the item, the request is
	 * kept in progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean pending;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}

		progressWhenReady = pending;
	}

	/**
	 * Collapses the progress view and drops any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	/**
	 * Applies a track as ringtone (1), notification (2) or alarm (3) once write access to external
	 * storage is granted.
	 */
	private void setAudioAsType(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;

		// Without the permission, the type is used as the request code, so
		// onRequestPermissionsResult can tell which action to resume; pendingPermissionTrack
		// supplies the track.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is made only after the user confirms the
			// dialog; declining or cancelling clears the pending fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio71280.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}

		// Maps the action to the ringtone type passed on: 1 → 1, 2 → 2, 3 → 4.
		switch (type) {
		case 1:
			setRingtone(trackIndex, 1);
			break;
		case 2:
			setRingtone(trackIndex, 2);
			break;
		case 3:
			setRingtone(trackIndex, 4);
			break;
		default:
			break;
		}

		// Reached only when the action ran, so the pending state is cleared here.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
	 * phone device for ringtones. Each failure shows a toast naming the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem;

				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				} else {
					selectedItem = null;
				}

				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!isPhoneDevice() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The item, its playlist folder and the type go to SetRingtoneService, which
					// reports back with RINGTONE_SET or ERROR.
					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", selectedItem);
					i.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(i);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;

		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Parks the action and track, then offers to open the system screen for this package's
	 * write-settings permission.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Request code 50 lets onActivityResult recognise the return from the settings
					// screen.
					Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					i.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
					startActivityForResult(i, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		String msg = getString(R.string.write_settings_permission_request);

		showPermissionDialog(msg, okListener, cancelListener);
	}

	/**
	 * Request codes 1 to 3 are the action types from setAudioAsType, mapped to ringtone types 1, 2
	 * and 4 when the first permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Pending state is cleared whatever the outcome, including codes handled by the
		// superclass.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Back from the write-settings screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// With access now granted, resumes the parked action through setAudioAsType, which
				// may still ask for the storage permission.
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setAudioAsType(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the share text. A title with artist "A", album "B" and date "2001" gives "Title (A,
	 * B, 2001)", followed by the URI for remote items. Without a title, the URI alone is used. A
	 * non-empty result is wrapped in the listening_to string; otherwise "" is returned.
	 */
	private String getListeningDescription(AudioItem selectedItem) {
		String message = "";

		if (selectedItem != null) {
			// Get title and info track, if any
			String trackTitle = selectedItem.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				message = trackTitle;

				String artist = selectedItem.artist;
				String album = selectedItem.album;
				String date = selectedItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;

				if (hasArtist || hasAlbum || hasDate) {
					message += " (";

					if (hasArtist) {
						message += artist;

						if (hasAlbum) {
							message += ", " + album;
						}

						if (hasDate) {
							message += ", " + date;
						}
					} else if (hasAlbum) {
						message += album;

						if (hasDate) {
							message += ", " + date;
						}
					} else if (hasDate) {
						message += date;
					}

					message += ")";
				}

				if (selectedItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}

					message += selectedItem.uri;
				}
			} else {
				String url = selectedItem.uri;

				if (url != null && url.length() > 0) {
					message = selectedItem.uri;
				}
			}
		}

		String result = message.length() > 0 ? getString(R.string.listening_to, message) : "";

		return result;
	}
}
