/*
 * Shows a list of radio tracks and drives a bound audio service to play, pause, stop and step
 * through them, mirroring the service's state in the on-screen controls. The list is either built
 * directly from resource arrays or, when expandable, loaded, expanded and saved through a playlist
 * manager service whose broadcasts replace the playlist field and push it into the audio service.
 * The audio service is bound and three local broadcast receivers are registered in onStart, and
 * all of them are released in onStop, so service-driven UI updates only arrive between those two
 * calls. Context-menu actions show stream or file info through a progress dialog followed by an
 * info dialog, share a text label, or set a track as a ringtone, notification or alarm sound after
 * a chain of permission checks that carries the chosen type and track in pendingRingtoneType and
 * pendingTrackIndex.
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
 * Receives taps on the control buttons through onClick, and row taps and context-menu requests
 * from TrackListAdapter; the context menu's group id picks the action and its item id carries the
 * row position.
 */
public class Radio114543 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog; the
	 * progress dialog with id 3 is replaced by the info dialog with id 2 once a lookup finishes.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen. It lies outside 1 to 3, which are used as
	 * storage-permission request codes, so onActivityResult and onRequestPermissionsResult never
	 * confuse the two.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Sent as the max-age extra when loading the saved playlist; onCreate sends 0 instead while
	 * the track info dialog is showing or loading.
	 */
	private final static long PLAYLIST_MAX_AGE_MSECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getThemeId, and it is later used
	 * to get the app name for fallback share text.
	 */
	int themeId = -1;

	/**
	 * Each receiver is created and registered in onStart only while null, and unregistered and set
	 * back to null in onStop, so a non-null receiver means it is currently registered.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it with
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static boolean firstRun = true;
	/**
	 * Set only by onToolbarSwatchReady when a swatch colour arrives, and then used as the control
	 * bar's background.
	 */
	private int toolbarSwatchColor;

	/**
	 * Last text passed to setTrackTitle. It is saved under "StatusText" so the title can be
	 * restored after recreation, and is compared with R.string.no_track to decide whether a stop
	 * should clear the title.
	 */
	private String statusText;

	/**
	 * Pending sound request for the permission flow: a type of 1, 2 or 3 and a row index, with -1
	 * in both meaning nothing is pending. Every grant, refusal or cancel resets both to -1.
	 */
	private int pendingRingtoneType = -1;

	private int pendingTrackIndex = -1;
	/**
	 * The list shown here. Receivers replace it, and isSameAs against the service's playlist
	 * decides throughout whether the service is playing this list.
	 */
	private Playlist playlist;
	/**
	 * Set when the service connects and cleared in onDestroy. Most actions check it for null and
	 * do nothing, or fall back to starting the service by intent, when it is missing.
	 */
	private AudioService audioService;
	/**
	 * Set through cacheConnection. While it is null, the download and delete actions start
	 * AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private TrackInfoTask cacheObserver;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Inflated when the info dialog is first created and kept, so onPrepareDialog can refill the
	 * same views and onSaveInstanceState can read their scroll offset.
	 */
	private View trackInfoView;
	/**
	 * A single Toast is reused by showToast, so quickly toggling shuffle or repeat replaces the
	 * shown text instead of queuing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Both are overwritten by applyThemeColor, which onCreate calls; the initial value only
	 * survives when no toolbar theme resolves and no swatch colour arrives.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound becomes true once the connection callback runs. bindRequested stays true from
	 * the bindService call until onStop, so onStart binds only once and onStop unbinds even if the
	 * connection has not yet arrived.
	 */
	private boolean cacheBound;
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/** Show a "set as ringtone" menu item? */
	private boolean ringtoneAllowed = false;

	/** Show a "set as notification sound" menu item? */
	private boolean notificationAllowed = false;

	/** Show a "set as alarm sound" menu item? */
	private boolean alarmAllowed = false;

	/** Show a "share with" menu item? */
	private boolean shareAllowed = true;

	/** Show the share button as an action menu item? */
	private boolean shareAsAction = true;
	/**
	 * Contents of the info dialog. setTrackInfo fills them, onPrepareDialog displays them, and
	 * they are saved and restored with the instance state so an open dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from the moment the info dialog is shown until it is dismissed with OK or cancelled.
	 */
	boolean showingTrackInfo;
	/**
	 * Non-null only while a lookup for this item is in progress. It is saved as "GettingTrackInfo"
	 * so onCreate knows a lookup was running.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Uri of the last live stream whose status lookup came back empty. isNewHtml compares against
	 * it so that stream's status page is skipped next time. It is volatile so a write made in the
	 * lookup callback is visible to reads on another thread.
	 */
	volatile String lastBadHtml;

	/** True while the blink timer keeps the current time text hidden. */
	private boolean textBlinkOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * lookup callbacks run there and may touch dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Pending auto-play request. The index comes from the "AutoPlayTrack" extra on a fresh start
	 * only. Whichever of onServiceConnected or refreshAdapter first has both a playlist and the
	 * service consumes it and resets it to -1.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrackIndex = -1;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item, present only when needRefreshAction is set. startProgressWhenReady
	 * records a refresh animation that was requested before this item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	/**
	 * needRefreshAction shows the refresh menu item and is set for expandable playlists;
	 * expandable comes from Playlist.isExpandable on the track resource arrays. Both are saved
	 * with the instance state.
	 */
	private boolean needRefreshAction;
	private boolean expandable;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Runs when the bound audio service connects. It syncs the playlists, updates the controls and
	 * consumes any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// get() on the binder's reference may yield null; the later checks guard against that.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			hasTimeDisplay();
			updatePlaybackUi();
			// If the service is paused on this list, restart the blink so the paused state is
			// visible again after the rebind.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service list that isSameAs ours replaces our instance, so both sides
				// share one current index and state. A null or empty service list receives ours. A
				// different non-empty list is left alone, and the service keeps playing it.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(isCachingEnabled());
						isCachingEnabled();

						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isCachingEnabled());
				}

				isCachingEnabled();

				// An explicit index wins over the plain pending flag. For example, index 4 plays
				// track 4, while the flag alone plays track 0. Both are cleared afterwards, so
				// auto-play happens once.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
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
	 * Once the cache service connects, it is given the shared cache file name, and this screen's
	 * own cache file name is passed to requestMergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestMergeAndDelete("Radio114543_cache.dat");
			isCachingEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The observer is dropped together with the service it watched.
			cacheObserver = null;
			isCachingEnabled();
		}
	};

	/** Toggles the current time text on and off while playback is paused. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// A tick with the flag set shows the text and the next tick hides it, so the text
				// alternates on each timer tick. Stopping the timer does not reset the flag, which
				// is why callers also force the view to VISIBLE.
				if (textBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				textBlinkOn = !textBlinkOn;
			}
		}
	});

	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio114543");
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony; a phone type of NONE hides it.
			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Builds the share text for one item. Title "News", artist "Ann" and year "2001" with no album
	 * give "News (Ann, 2001)", and an external item then gets a space and its uri appended. With
	 * no title only the uri is used, and with neither an empty string. A non-empty result is
	 * wrapped in R.string.listening_to.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String trackLabel = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parentheses appear only when at least one of artist, album or year is
				// non-empty. Missing parts are skipped together with their comma, so album "Hits"
				// and year "1999" alone give "News (Hits, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				// Remote items also carry their uri after a space, so the recipient gets a
				// playable address.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += audioItem.uri;
				}

				trackLabel = title;
			} else { // audioItem has no title. Make sure it has a URI
				String uri = audioItem.uri;

				if (uri != null && uri.length() > 0) {
					trackLabel = audioItem.uri;
				}
			}
		}

		// Only a non-empty label is wrapped, so callers can test length() == 0 and fall back to
		// the app name.
		trackLabel = trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
		return trackLabel;
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio114543_activity_title);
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
		// Class names of screens that count as parents, read from a string-array resource.
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		// Delegates to the static checker shared by all instances.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// The result code is not trusted; the permission is checked again. If it was
				// granted, the remembered request moves on to the storage-permission step, and
				// otherwise it is dropped.
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						saveTrackWithPermission(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Sets the track as a ringtone, notification sound or alarm sound, asking
	 * for permission to write to external storage first if needed.
	 */
	private void saveTrackWithPermission(int ringtoneType, int trackIndex) {
		// Stored first, because the rationale dialog and onRequestPermissionsResult run later and
		// read the request from these fields.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		// There are three paths: show a rationale dialog, ask for the permission directly, or,
		// with the permission already held, set the sound now.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the sound type, 1 to 3, so
								// onRequestPermissionsResult can map it back to a RingtoneManager
								// type; at this point pendingRingtoneType equals ringtoneType.
								ActivityCompat.requestPermissions(Radio114543.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							default:
								// Cancel, or any button other than OK, abandons the pending
								// request.
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Type 1 maps to RINGTONE, 2 to NOTIFICATION and 3 to ALARM. Any other value sets
			// nothing but still clears the pending fields.
			switch (ringtoneType) {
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

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				// Hands this playlist to the service, then starts it at the playlist's current
				// index, or at 0 when there is no playlist, with the player type extra. Nothing
				// happens until the service is bound.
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

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio114543");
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
				// When the service is playing this list, it steps the track. Otherwise only the
				// local cursor moves, and the rows are redrawn so the highlight follows the
				// cursor, without starting playback.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles
				// between exactly two modes.
				Playlist.ShuffleMode currentMode = currentPlaylistMode();

				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
				// counts as OFF, so the first tap with no playlist still stores ONE_TRACK in the
				// preferences and in the service.
				Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (currentMode) {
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
		Intent intent = null;
		boolean consumed = true;
		// The item id is the row position set by onCreateTrackContextMenu; -1 marks items from
		// elsewhere, which the superclass handles.
		int trackIndex = item.getItemId();

		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Remembers the item and shows the progress dialog; onPrepareDialog then starts the
			// lookup for trackInfoItem.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 1:
				// Each sound group first asks for the write-settings permission when it is
				// missing; saveTrackWithPermission then handles the storage permission.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						saveTrackWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						saveTrackWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						saveTrackWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null) {
							String trackTitle = buildTrackLabel(audioItem);

							// An item with neither title nor uri yields an empty label, so the
							// share text falls back to the app name.
							if (trackTitle.length() == 0) {
								trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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
			// Download then play. A PLAY intent for AudioService, holding the track, player type,
			// playlist id, manager prefix, title and a PendingIntent for the manager's load
			// action, is wrapped in a PendingIntent that the cache service fires once the download
			// is done.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code. Intents that differ only
						// in their extras match an existing PendingIntent, and with flags 0 the
						// earlier one would be returned with its old extras.
						int reqCode = RequestCodes.next();
						Playlist originalPlaylist = playlist;
						String title = audioItem.title;
						Intent autoPlayIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
						autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

						if (originalPlaylist != null) {
							autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", originalPlaylist.id);
						}
						autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio114543_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
						}

						Intent loadIntent = Radio114543_PlaylistManager.createLoadIntent(this, "Radio114543_playlist.json");
						autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, autoPlayIntent, 0);

						if (pendingIntent != null) {
							// When the cache service is bound it is called directly; otherwise the
							// same request goes out as a DOWNLOAD intent.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pendingIntent);
							} else { // Ask the cache service to download and then play
								intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio114543");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only, with AUTOPLAY false, and only for downloadable items that are not
			// live streams.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it this does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio114543");
				break;
			// Pause and stop (groups 16 and 17) act only on the row the service is currently
			// playing from this list, and they turn off auto-start first.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Rewinds the row: if it is the service's current track, playback stops first, and the
			// cache service's saved progress for its uri is set to 0. The rows are redrawn only
			// when one of these happened.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}

						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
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
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						if (cacheService == null) {
							intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteFile(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group reports the item as consumed.
		return consumed;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio114543_activity_title);

		// Inflates the radio controls into the stub. NO_ID as the inflated id keeps whatever id
		// the inflated root already has. A failed inflate hides the stub.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View view = controlsStub.inflate();

			if (view == null) { // Something went wrong
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up once and all of them route to onClick.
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

		boolean gettingTrackInfo = false;

		// Restores the dialog and menu state. A saved trackInfoItem means a lookup was running,
		// and that lookup is restarted when the progress dialog is re-prepared.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (trackInfoItem != null);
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
			expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			// Auto-play is read only on a fresh start, so recreating the screen does not start the
			// track again.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is idle, an expandable list is requested from the saved file, arriving
		// later as a broadcast, while a fixed list is built from the resource arrays and shown at
		// once.
		if (!Radio114543_PlaylistManager.isLoadingOrExpanding(this)) {
			expandable = Playlist.isExpandable(this, R.array.Radio114543_track_types, R.array.Radio114543_track_files);

			if (expandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : PLAYLIST_MAX_AGE_MSECS);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio114543/radio_playlist_98";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio114543_track_files, R.array.Radio114543_track_titles,
					R.array.Radio114543_track_descriptions, R.array.Radio114543_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = currentPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				expandable = Playlist.isExpandable(this, R.array.Radio114543_track_types, R.array.Radio114543_track_files);
				needRefreshAction = expandable;
			}

			if (Radio114543_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColor read the colour from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling aborts the running lookup and discards the dialog with removeDialog,
				// so the next request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				// The view is kept in a field because onPrepareDialog refills it each time the
				// dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear the flag, so a later recreation does not reopen
						// the dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Shares from the action bar with an icon, or drops the share item entirely.
		if (shareAsAction) {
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

		// The refresh item is kept only for expandable lists. A spinner requested before the menu
		// existed is started now.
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
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels the lookup and drops the item and the service reference, so a finished lookup
		// has nothing left to show.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;

		switch (item.getItemId()) {
			// This item always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the list is replaced by the expanded one.
				saveListState();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio114543");
				Analytics.trackEvent("Radio", "Refresh", null);
				consumed = true;
				break;
			// The shuffle items report false, so the superclass also sees them after the mode is
			// set.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			case R.id.repeat_mode_all:
				consumed = false;

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}

				break;
			case R.id.repeat_mode_off:
				consumed = false;

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}

				break;
			case R.id.repeat_mode_single:
				consumed = false;

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}

				break;
			case R.id.share:
				String trackTitle = "";

				// Prefers the service's now-playing text unless it is the no_track placeholder,
				// and appends the uri of a remote current item. Without a service track, the
				// playlist's current item is used, and with no label at all the app name.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						trackTitle = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentTrack = audioService.getCurrentItem();

					if (currentTrack != null && currentTrack.isRemote()) {
						if (trackTitle.length() > 0) {
							trackTitle += " ";
						}

						trackTitle += currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackTitle = buildTrackLabel(playlist.getCurrentItem());
				}

				if (trackTitle.length() == 0) {
					trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(sendIntent);
				consumed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				consumed = true;
				break;
			default:
				consumed = false;
		}

		// Anything not consumed here goes to the superclass.
		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position and playback state every time the screen leaves the
		// foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Refilling is skipped unless the dialog is meant to be showing and its view
				// exists.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					String text;

					// A missing or empty title shows the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text = trackInfoTitle;
					} else {
						text = getString(R.string.track_has_no_title);
					}

					textView.setText(text);
				}

				// Each optional section hides its heading, divider and text together when the
				// value is null or empty. setTrackInfo blanks artist, album and year, so only the
				// sections it fills appear.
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
						// The saved scroll offset is applied in a posted runnable, so it runs
						// after the new text has been laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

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
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem podcast = trackInfoItem;

				if (podcast != null) {
					// Live streams look up the stream status, unless this uri failed last time, in
					// which case the dialog shows the item alone without a lookup.
					if (podcast.type.isLiveStream()) {
						if (isNewHtml(podcast.uri)) {
							trackInfoItem = podcast;
							TrackInfoTask.Listener responder = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(final StreamInfo streamInfo) {
									// A failed lookup records the uri, so the next request for it
									// skips the status page.
									if (streamInfo == StreamInfo.empty()) {
										lastBadHtml = podcast.uri;
									}
									showTrackInfo(podcast, streamInfo);
								}
							};

							ShoutcastInfoTask loader = new ShoutcastInfoTask(responder);
							trackInfoLoader = loader;
							loader.execute(new String[]{podcast.uri});
						} else { // The stream's status page failed before
							showTrackInfo(podcast, StreamInfo.empty());
						}
					} else {
						trackInfoItem = podcast;
						TrackInfoTask.Listener responder = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final StreamInfo streamInfo) {
								// Non-stream items show only when the lookup returns data.
								if (streamInfo != StreamInfo.empty()) {
									showTrackInfo(podcast, streamInfo);
									return;
								}
								// A failed lookup only removes the progress dialog.
								trackInfoLoader = null;
								trackInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						};

						// Asset items are read from the app's assets. With folder "radio" and uri
						// "a.mp3" the path is "radio/a.mp3"; a null or empty folder uses the uri
						// alone.
						if (podcast.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(responder);
							trackInfoLoader = assetTask;

							try {
								String trackUri = podcast.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + trackUri : trackUri;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoLoader = null;
								trackInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(podcast, null);
										}
									});
								}
							}
						} else {
							StreamInfoTask loader = new StreamInfoTask(responder);
							trackInfoLoader = loader;
							loader.execute(new String[]{podcast.uri});
						}
					}
				} else { // podcast is null
					// Without an item the progress dialog is removed on the main thread and the
					// error is logged to analytics.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}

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
			// Codes 1 to 3 come from saveTrackWithPermission, which uses the sound type as the
			// request code. Here each code sets the matching sound for the remembered row.
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, including the codes passed to the
		// superclass.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back to an expandable list: status EXPANDED expands it again and SAVED reloads
		// the file; any other status leaves it alone.
		if (expandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio114543_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MSECS);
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
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		/** Save if still loading and the user has not clicked Cancel. */
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is open; otherwise
		// the key is left out and onCreate restores 0.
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
		savedInstanceState.putBoolean("PlaylistIsExpandable", expandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);

		// Binds once per start, with a START action and the player type extra. BIND_AUTO_CREATE
		// creates the service if it is not running yet.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, Radio114543.this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Receives state, position, now-playing, track-change and error broadcasts from the
			// audio service.
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			// Receives the ringtone service's success and error broadcasts.
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			statusIntentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, statusIntentFilter);
			}
		}

		if (playlistReceiver == null) {
			// Receives the playlist manager's loaded, not-loaded, saved, expanded and error
			// broadcasts.
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.broadcast.PLAYLIST_LOADED");
			statusIntentFilter.addAction("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			statusIntentFilter.addAction("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.broadcast.PLAYLIST_SAVED");
			statusIntentFilter.addAction("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			statusIntentFilter.addAction("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, statusIntentFilter);
			}
		}

		updatePlaybackUi();
	}
	@Override
	public void onStop() {
		super.onStop();

		// Saves an expandable list unless the manager is already saving or expanding it.
		if (expandable && !Radio114543_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even if only a bind was requested, and resets both flags so the next onStart
		// binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blink and the progress updates restart when the service connects again.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// The cached views are dropped, so they are looked up again. Because updatePlaybackUi
		// writes the title only while trackTitleView is null, the title is refreshed on the next
		// update.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	@Override
	protected void onToolbarSwatchReady(int primary, int secondary) {
		// A primary of -1 means no swatch colour, so the control background stays as it is; the
		// secondary value goes to applyThemeColor, where -1 means the theme colour is used.
		if (primary != -1) {
			toolbarSwatchColor = primary;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColor(secondary);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Maps a RingtoneManager type to its display name and throws for any other value. Callers pass
	 * only the three RingtoneManager constants.
	 */
	private String getSoundTypeName(int type) {
		int nameId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameId);
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/** The list rows show no cover art. */
	private static boolean hasCoverArt() {
		return false;
	}

	/** The controls always show the current play time. */
	private static boolean hasTimeDisplay() {
		return true;
	}

	/** The controls always show the now playing text. */
	private static boolean hasNowPlayingDisplay() {
		return true;
	}

	/** Radio tracks aren't kept in the audio cache. */
	private static boolean isCachingEnabled() {
		return false;
	}

	/**
	 * Lists delivered by the playlist manager are reset to this repeat mode.
	 */
	private static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * False without a bound cache service or for a null or empty name. Otherwise the file is
	 * looked up at the path the cache service returns.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Asks the manager to load the saved JSON list, giving the max age. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMsecs) {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.action.LOAD", null, this, Radio114543_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio114543_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
		startService(intent);
	}
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter and later calls only swap its playlist. The saved
		// scroll position is applied after either.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114543));
		} else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		// Pending auto-play starts only if the service is stopped, or paused on another list, so
		// music that is already playing is not interrupted. For example, with the service paused
		// on this same list, nothing is played and the request is still cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}
	/**
	 * True for a non-null uri that differs from the last failed one; null gives false.
	 */
	private boolean isNewHtml(String htmlAddress) {
		boolean isNew = false;

		if (htmlAddress != null && !htmlAddress.equals(lastBadHtml)) {
			isNew = true;
		}

		return isNew;
	}
	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			// The row saved by saveListState, or 0 when nothing has been saved yet.
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	/**
	 * Saves the list position and the playlist's playback state.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			// With no fully visible row, position 0 is stored.
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) { // Save current list position
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);

					if (playlist != null) {
						// The playback state name and the current index are stored next to the
						// scroll position, and commit writes them synchronously.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
	private void setTrackTitle(String message) {
		String text;
		// The text is stored even if the view is missing, so it is saved and reapplied later.
		statusText = message;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			text = message;
			trackTitleView.setText(text);
		}
	}
	private void setCurrentTimeText(String message) {
		String text;

		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			text = message;
			currentTimeView.setText(text);
		}
	}

	/**
	 * Shows the service position every second and reschedules itself only while the service is
	 * playing. A position of -1 shows "0:00". Without a seek bar it reposts on the time view
	 * instead.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPos = audioService.getPosition();

					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTimeText(formatTime(currentPos));
					} else {
						seekBar.setProgress(currentPos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				} else {
					hasTimeDisplay();
					int currentPos = audioService.getPosition();

					if (currentPos != -1) {
						setCurrentTimeText(formatTime(currentPos));
					} else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000L);
					}
				}

			}
		}
	};
	private Playlist.ShuffleMode currentPlaylistMode() {
		// Preference order: the saved PLAYLIST_MODE, then the playlist's mode, then the service's
		// mode, and finally SEQUENTIAL.
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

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
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The mode is applied to both our list and the service's list, which may be the same
		// object, and then persisted, so the next list that is built or loaded starts with it.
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

		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service gets the mode through its own setter rather than through the playlist; the
		// mode is then stored under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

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
	 * Fills the track info fields from the item and, for Shoutcast streams,
	 * from the stream's status.
	 */
	private void setTrackInfo(AudioItem podcast, StreamInfo streamInfo) {
		String describingText;

		// With stream data, the title gains the current song after two line breaks, for example
		// "Jazz FM", blank line, "Song". The status line reads online for any non-zero status, and
		// the listener counts and bitrate follow, one per line.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String eol = System.getProperty("line.separator");

			if (streamInfo.getSongTitle().length() > 0) {
				trackInfoTitle = podcast.title + eol + eol + streamInfo.getSongTitle();
			} else {
				trackInfoTitle = podcast.title;
			}

			describingText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
				getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
				eol + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
				eol + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
				eol + getString(R.string.metadata_bitrate, streamInfo.bitrate);
		} else {
			trackInfoTitle = podcast.title;
			describingText = "";
		}

		trackInfoShoutcast = describingText;
		// Artist, album and year are blanked, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = podcast.description;
	}
	/**
	 * Replaces the progress dialog with the track info dialog on the main
	 * thread.
	 */
	private void showTrackInfo(final AudioItem podcast, final StreamInfo streamInfo) {
		// Cleared before posting, so a cancel arriving in the meantime no longer finds a running
		// task.
		trackInfoLoader = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(podcast, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					String eventLabel;

					// Runs after any listener that recorded a failure, so a failed stream lookup
					// is labelled with the second event label.
					if (isNewHtml(podcast.uri)) {
						eventLabel = "Valid 7.html";
					} else {
						eventLabel = "Invalid 7.html";
					}

					Analytics.trackEvent("Radio", "Show Track Info", eventLabel);
				}
			});
		}
	}
	private void playTrack(int trackIndex) {
		// The playlist cursor moves even when nothing can be played. Playback needs both an item
		// from the adapter and a bound service.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;

		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(trackIndex);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so that updatePlaybackUi writes the now-playing text again.
			trackTitleView = null;

			// If not yet bound, the play intent is reused to bind, so the connection callback
			// updates the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track when the service already plays a matching playlist.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// Called after playlist was replaced, so this compares the service list with the
				// new list. If they match, only the playback state is copied. A list the service
				// considers different is not handed over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int playlistPosition = servicePlaylist.getCurrentIndex();

					// Keeps the service's track. If the service's index is -1 or no longer points
					// at its current item, that item is found in the new list by identity, then by
					// uri. For example, a track that moved from row 3 to row 5 ends up with index
					// 5.
					if (playlistPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistPosition), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();

						if (currentTrack != null) {
							playlistPosition = newPlaylist.indexOf(currentTrack);

							if (playlistPosition == -1) {
								playlistPosition = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							playlistPosition = -1;
						}
					}

					if (newPlaylist.isValidIndex(playlistPosition)) {
						newPlaylist.setCurrentIndex(playlistPosition);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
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
	 * Updates the controls and the list when the audio service reports a
	 * change for the playlist shown here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored while the service plays a different list.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the pause button, stops the blink and resets the position to
					// 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Stopping clears the title, unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						hasCoverArt();
						hasTimeDisplay();
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused blinks the time text until another state stops the blink.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}

				// Every state change redraws the rows, so row state matches the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPos);
					setCurrentTimeText(formatTime(currentPos));
				} else {
					hasTimeDisplay();
					int currentPos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(currentPos));
				}

			} else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				hasNowPlayingDisplay();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no_track placeholder. Non-empty text that arrives while
				// stopped, with a title already shown, clears the title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
				&& "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
				String openMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");

				if (openMessage != null) {
					setTrackTitle(openMessage);
				}
			}
		}
	}
	/**
	 * Picks up playlists that the playlist manager loaded or expanded, and
	 * stops the refresh animation when expanding fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced: the service counts as playing our list
				// if it holds none at all, or one that isSameAs the old list.
				boolean playlistPlaying = false;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null) {
						playlistPlaying = servicePlaylist.isSameAs(playlist);
					} else { // No playlist loaded into audioService.
						playlistPlaying = true;
					}
				}

				// A loaded list gets the default repeat mode and the stored shuffle mode. It is
				// then synced, shown and saved, and given to the service if the service was
				// playing the old list.
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
				Playlist newPlaylist = Radio114543_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();

					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					hasCoverArt();
					hasTimeDisplay();
					updatePlaybackUi();

					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}

					isCachingEnabled();
				}
			} else if ("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is expanded from the resource arrays.
				refreshPlaylist();
			} else if ("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistPlaying = false;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null) {
						playlistPlaying = servicePlaylist.isSameAs(playlist);
					} else { // No playlist loaded into audioService.
						playlistPlaying = true;
					}
				}

				// Same as a load but without saving here, because refreshPlaylist asked the
				// manager to save after expanding. The spinner stops either way.
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
				Playlist newPlaylist = Radio114543_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();

					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCachingEnabled();
				}

				stopRefreshAnimation();
			} else if (!"com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status reacts, by stopping the spinner; other statuses
				// are ignored.
				String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");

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
	private SharedPreferences getAudioPreferences() {
		// Preferences file holding PLAYLIST_MODE and REPEAT_MODE, shared with any screen that
		// opens the same file name.
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
	}
	private boolean canWriteSettings() {
		boolean canWrite = true;

		// Before API 23 this is always true; from API 23 it asks Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}
	/**
	 * Brings the cache state of the playlist's tracks in line with the files
	 * on disk and with what the audio service is playing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Must be set before execute, because doInBackground and onPostExecute dereference it
		 * without checks.
		 */
		Radio114543 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Boolean doInBackground(Object... params) {
			AudioItem audioItem;
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// phoneMode gates the file-existence checks and wifiMode gates starting queued
				// downloads.
				boolean phoneMode = NetworkState.isStorageReadable();
				boolean wifiMode = NetworkState.isConnected();

				if (activity.audioService != null) {
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					boolean isPlayingPlaylist = activity.playlist.isSameAs(servicePlaylist);

					// When the service plays another list, the current track is AudioItem.empty(),
					// so no row counts as current.
					AudioItem currentTrack = (isPlayingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();

					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
						audioItem = activity.playlist.getItem(trackIndex);

						if (audioItem != null) {
							String key = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentTrack);

							if (activity.cacheService.isDownloaded(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);

								// The downloaded flag is kept in line with the disk: a missing
								// file clears it, and a row in state DOWNLOADED whose file exists
								// gets the flag set, otherwise its state goes to NONE.
								if (cacheItem.downloaded) { // Track Downloaded
									boolean localFileFound = phoneMode && activity.cacheFileExists(cacheItem.fileName);

									if (!localFileFound) {
										activity.cacheService.setDownloaded(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // Track Not Downloaded
									boolean localFileFound = phoneMode && activity.cacheFileExists(cacheItem.fileName);

									if (localFileFound) {
										activity.cacheService.setDownloaded(key, true);
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued downloads start only while connected, and only for
								// downloadable items that are not live streams.
								if (wifiMode && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) { // There's something to download
										activity.cacheService.downloadFile(audioItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isPlayingPlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current row is marked STREAMING or PLAYING while playing, and
							// PAUSED while paused.
							if (isPlayingPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else { // No audioService
					// Without a service only the disk check runs; continue skips rows whose flag
					// already matches, so they do not count as changed.
					int trackCount = activity.playlist.size();

					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
						audioItem = activity.playlist.getItem(trackIndex);

						if (audioItem != null) {
							String key = audioItem.uri;

							if (activity.cacheService.isDownloaded(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);

								if (cacheItem.downloaded) { // Track Downloaded
									boolean localFileFound = phoneMode && activity.cacheFileExists(cacheItem.fileName);

									if (!localFileFound) {
										activity.cacheService.setDownloaded(key, false);
									} else {
										continue;
									}
								} else { // Track Not Downloaded
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean localFileFound = phoneMode && activity.cacheFileExists(cacheItem.fileName);

										if (localFileFound) {
											activity.cacheService.setDownloaded(key, true);
										} else {
											activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
										}
									} else {
										continue;
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean hasChanged = (Boolean)result;

			// Rows are redrawn only for a finished run that changed something.
			if (!isCancelled() && hasChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114543_PlaylistManager.class);
		// Seeds the manager with a list that carries only name, source, modes and owner, then asks
		// it to expand from the resource arrays and save the result. PLAYLIST_EXPANDED reports
		// back.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio114543/radio_playlist_98";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio114543_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114543_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114543_track_titles);

		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114543_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114543_track_types);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio114543_playlist.json");

		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.action.SAVE", null, Radio114543.this, Radio114543_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio114543_playlist.json");
		// The SAVE intent carries only the file name, so the list itself is handed over through
		// setLoadedPlaylist before the service starts.
		Radio114543_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	private void setAsSound(int trackIndex, int ringtoneType) {
		// Checks in order: external storage is mounted, a playlist exists, the row is valid, the
		// item is not a live stream, and a ringtone needs telephony. The first failure shows a
		// toast; passing all of them sends the item, folder and type to SetRingtoneService.
		if (isExternalStorageMounted()) {
			AudioItem selectedItem = null;

			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}

				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(Radio114543.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio114543.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
					} else {
						Intent intent = new Intent(Radio114543.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", selectedItem);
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
		} else {
			Toast.makeText(Radio114543.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Asks the user to let the app modify system settings, remembering which
	 * sound to set once that is allowed.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		// Stored so that onActivityResult can continue with this request after the system screen
		// closes.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the write-settings screen for this package, and the result comes
						// back under REQUEST_WRITE_SETTINGS.
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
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
	 * Counts as playing whenever the service holds a list that isSameAs ours, whether that list is
	 * playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		boolean playing = false;

		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			playing = playlist.isSameAs(servicePlaylist);
		}

		return playing;
	}
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	private boolean isPhoneCapable() {
		// Without a TelephonyManager the device counts as phone-capable; otherwise a phone type of
		// NONE means it is not.
		boolean phoneCapable = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			phoneCapable = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return phoneCapable;
	}
	private void startRefreshAnimation() {
		// Expands the refresh item's action view, or records the request when the menu does not
		// exist yet.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			/** Start it once the refresh action exists */
			startProgressWhenReady = true;
		}
	}
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}
	private void applyThemeColor(int candidateColor) {
		// -1 resolves the colour from the toolbar theme. The play, pause and stop buttons and the
		// title and time text are tinted with primaryColor, while secondaryColor is only computed.
		if (candidateColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				candidateColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = candidateColor;
			}
		} else {
			primaryColor = candidateColor;
		}

		secondaryColor = primaryColor;
		int colorThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (colorThemeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, colorThemeResId), primaryColor);
		}

		ImageView button = (ImageView)findViewById(R.id.play);

		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.pause);

		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		button = (ImageView)findViewById(R.id.stop);

		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}
	private void updatePlaybackUi() {
		// Does nothing unless the service holds this list. The title is written only while
		// trackTitleView is null.
		if (audioService != null && isPlaylistPlaying()) {
			boolean hasData = audioService.hasTrack();

			if (hasData) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();

				String timeStr = "0:00";

				if (currentPosition != -1) {
					timeStr = TimeFormatter.format(currentPosition);
				}

				setCurrentTimeText(timeStr);

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removes pending callbacks first, so repeated calls keep a single
						// one-second update chain.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	/**
	 * Shows either the Play or the Pause button, whichever fits the current
	 * state.
	 */
	private void updatePlayPauseButtons(boolean showPause) {

		// Pause shows only when asked for and the service holds this list; Play shows in every
		// other case, so exactly one of the two is visible.
		final boolean enabled = showPause && isPlaylistPlaying();
		final boolean showPlay = !enabled;

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (!showPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (enabled) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Shows a dialog explaining why a permission is needed.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both OK and Cancel and tells them apart by which button. Back or a
		// touch outside the dialog goes to the cancel listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener);
		builder.create().show();
	}
	@Override
	protected void setContentView() {
		// Fills the activity with the shared audio layout that holds the controls stub, the list
		// and the ad area.
		setContentView(R.layout.audio_main);
	}
}
