/*
 * Shows a radio track list in a RecyclerView and drives playback through a bound AudioService. The
 * playlist is built directly from resource arrays, or, when those arrays need expanding, loaded,
 * expanded and saved through Radio71311_PlaylistManager service intents whose results come back as
 * local broadcasts. AudioService is bound in onStart and unbound in onStop, and three local
 * broadcast receivers are registered over the same span; they update the title, time text,
 * play/pause buttons and list as the service and playlist manager report back. currentPlaylist is
 * the shared state: manager broadcasts replace it, updateServicePlaylist pushes it to the service,
 * and playTrack and onClick send play, pause, stop and skip intents against it. Context-menu
 * actions cover track info (a progress dialog that starts a TrackInfoTask, then a details dialog),
 * setting ringtone, notification or alarm sounds behind permission prompts, sharing, and cache
 * downloads.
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

public class Radio71311 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; each key pairs with
	 * one field or flag of the same meaning, so changing a key loses that value across recreation.
	 */
	private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String SAVE_DOWNLOADING_ITEM = "GettingTrackInfo";

	private static final String SAVE_LAST_BAD_HTML = "LastBad7Html";

	private static final String SAVE_TRACK_SCROLL_Y = "TrackInfoScrollY";

	private static final String SAVE_TRACK_TITLE = "TrackInfoTitle";

	private static final String SAVE_TRACK_ALBUM = "TrackInfoAlbum";

	private static final String SAVE_TRACK_ARTIST = "TrackInfoArtist";

	private static final String SAVE_TRACK_YEAR = "TrackInfoYear";

	private static final String SAVE_TRACK_SHOUTCAST = "TrackInfoShoutcast";

	private static final String SAVE_TRACK_DESCRIPTION = "TrackInfoDescription";

	private static final String SAVE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

	private static final String SAVE_NEED_REFRESH = "NeedRefreshAction";

	private static final String SAVE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	private static final String SAVE_STATUS_TEXT = "StatusText";

	/**
	 * True while the details dialog (id 2) should display; set by showTrackInfo, cleared by that
	 * dialog's OK and cancel listeners, and onPrepareDialog fills the view only when it is true.
	 */
	boolean showingTrackInfo;

	/**
	 * Vertical scroll offset of the details dialog's scroll view; captured in onSaveInstanceState,
	 * reset to 0 for each new info, and reapplied through a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Texts shown in the details dialog; onPrepareDialog hides the heading, divider and text of
	 * any section whose value is null or empty, so showTrackInfo blanks artist, album and year to
	 * hide them.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; set before showDialog(3), cleared by showTrackInfo, by
	 * cancelling the progress dialog and in onDestroy. It is kept in the bundle, and a restored
	 * value makes onCreate treat the info as already showing.
	 */
	AudioItem trackInfoItem;

	/**
	 * Uri of the last live stream whose status lookup returned nothing; isNewBadHtml compares
	 * against it so that stream is not queried again, and it is kept in the bundle.
	 */
	volatile String lastBadHtml;

	/**
	 * Task currently fetching track info; cancelled by the progress dialog's cancel listener and
	 * in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	private static final String MY_TAG = "Radio71311";

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * delegates to it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static boolean enabled = true;

	/**
	 * Name of the shared preferences file holding the shuffle and repeat modes, opened by
	 * getAudioPreferences.
	 */
	private static final String SHARED_PREFS_LABEL = "com.mivorio.dev396765.app385832.AudioActivity";

	// constants
	private static final String FOLDER_NAME = "Radio71311/radio_playlist_58";

	/**
	 * File name sent with every playlist manager load, save and expand intent and to
	 * createLoadIntent, so all of them refer to the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio71311_playlist.json";

	/**
	 * Given to the cache service on connect as its current file; the next constant is passed to
	 * requestMergeAndDelete at the same time.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	private static final String CACHE_INTENT_FILENAME = "Radio71311_cache.dat";

	/**
	 * Keys inside SHARED_PREFS_LABEL; each stores an enum constant's name() and is read back with
	 * valueOf.
	 */
	private static final String PLAYLIST_KEY = "PLAYLIST_MODE";

	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Codes 1 to 3 serve both as storage-permission request codes and as the pending action;
	 * setRingtoneWithPermission and onRequestPermissionsResult map them to the ringtone,
	 * notification and alarm types.
	 */
	private static final int RINGTONE_REQUEST = 1;

	private static final int NOTIFICATION_REQUEST = 2;

	private static final int ALARM_REQUEST = 3;

	/**
	 * Activity-result code for the system write-settings screen; onActivityResult matches it to
	 * resume the pending ringtone action.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Whether the resource arrays describe a playlist that has to be expanded; decides between
	 * loading and building in onCreate, and gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, refreshList or onServiceConnected start track 0; both clear it after use.
	 */
	private boolean autoPlayFirst;

	private boolean retaining;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item, or null before the menu exists or when refresh was removed from it;
	 * startRefreshProgress falls back to startProgressWhenReady while it is null.
	 */
	private MenuItem refreshItem;

	/**
	 * Records a progress request made before the menu existed; onCreateOptionsMenu replays it once
	 * refreshItem is found, and it is kept in the bundle.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Keys in this activity's own preferences written by saveListIndex; restoreListIndex reads
	 * only the list index.
	 */
	private static final String SAVED_LIST_INDEX_KEY = "listIndex";

	private static final String SAVED_PLAYER_STATE_KEY = "playerState";

	private static final String SAVED_CURRENT_TRACK_KEY = "currentTrack";

	/**
	 * The playlist the list shows; replaced by playlist manager broadcasts and by the service's
	 * instance when both describe the same playlist.
	 */
	private Playlist currentPlaylist;

	private TrackInfoTask trackInfoLoader;

	/**
	 * Looked up lazily by resetSeekBar and dropped in onStop; progressUpdater and the receivers
	 * skip it while it is null.
	 */
	private SeekBar seekBar;

	private TextView timeCurrent;

	private TextView trackTitleView;

	/**
	 * Obtained from the binder in onServiceConnected; null until then and after onDestroy, and
	 * almost every playback action checks it first.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private boolean cacheBound;

	/**
	 * Set by cacheConnection; while it is null, the cache actions in onContextItemSelected send
	 * intents to AudioCacheService instead.
	 */
	private AudioCacheService cacheService;

	private LocalBroadcastManager broadcastManager;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Last text given to setTrackTitle; saved in the bundle and written back in onCreate so the
	 * title survives recreation.
	 */
	private String statusText;

	private int swatchColor;

	/**
	 * -1 until onCreate resolves it from AppUtils; used for the app name in share messages.
	 */
	int themeId = -1;

	/**
	 * Ringtone action and track index held across permission dialogs and the settings screen; -1
	 * means nothing is pending, and every outcome path resets both.
	 */
	private int pendingRequestCode = -1;

	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast so that a new shuffle or repeat message replaces the previous
	 * one instead of queuing behind it.
	 */
	private android.widget.Toast toast = null;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Tint for the control icons and texts; applyTheme replaces the default with the toolbar or
	 * theme color.
	 */
	private int primaryColor = 0xDFFFFFFF;

	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Content view of the details dialog, inflated in onCreateDialog(2); onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * serviceBound is set once the service connects and bindRequested once a bind is issued;
	 * onStop unbinds when either is set, so a bind still waiting for its connection is released
	 * too.
	 */
	private boolean serviceBound = false;

	private boolean bindRequested = false;

	/**
	 * Capability flags that gate both the context menu entries and their handlers; set, ringtone,
	 * notification and alarm actions stay disabled while these are false.
	 */
	private boolean canSetRingtone = false;

	private boolean canSetNotification = false;

	private boolean canSetAlarm = false;

	private boolean canShare = true;
	private boolean showShare = true;

	/**
	 * Visibility of the time text on the next blink tick; the blink runnable flips it after each
	 * use.
	 */
	private boolean blinkOn = false;

	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra on a fresh start, -1 for none;
	 * consumed by refreshList or onServiceConnected, whichever finds both a playlist and a service
	 * first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and, for the ringtone type only, that the device has
	 * phone telephony; each failed check shows a long toast, and only when all pass is
	 * SetRingtoneService started with the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (currentPlaylist != null) {
				AudioItem item = null;

				if (currentPlaylist.isValidIndex(trackIndex))
					item = currentPlaylist.getItem(trackIndex);

				if (item != null) {
					// A live stream has no finite file to install as a sound, so it is refused for
					// every type.
					if (item.type.isLiveStream()) {
						Toast
							.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
							.show();
					} else if (!isTelephonyUsable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						// Only TYPE_RINGTONE depends on telephony; notification and alarm sounds
						// are still allowed on a device without a phone radio.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names the sound type inside error messages; any value other than the three RingtoneManager
	 * types throws, and every caller in this class passes only those three.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. The empty
	 * playlist description has to be set on the manager's static slot before startService, because
	 * the intent carries only resource ids and the file name. The manager answers with
	 * PLAYLIST_EXPANDED or ERROR, and those broadcasts stop the refresh progress started here.
	 */
	private void expandPlaylist() {
		// get playlist expander for this activity
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71311_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.name = FOLDER_NAME;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio71311_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71311_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71311_track_titles);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71311_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71311_track_types);

		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Binds currentPlaylist to the list: the first call creates the TrackListAdapter, later calls
	 * swap the adapter's playlist, and then the saved scroll position is restored. Without a
	 * service or playlist it stops there.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio71311));
		else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(currentPlaylist);
		}
		restoreListIndex();

		if ((currentPlaylist != null) && (audioService != null)) {
			// A pending track starts only when the service is stopped, or paused on a different
			// playlist; e.g. autoPlayTrack 2 with the service paused on this same playlist starts
			// nothing, yet autoPlayTrack is still reset to -1 so it never fires later.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else
				return;
			// Reached only after one of the two auto-play branches ran; with neither pending, the
			// method has already returned.
			autoPlayFirst = false;
		}
	}

	/**
	 * Saves the action and track first so the dialog listeners and onRequestPermissionsResult can
	 * find them later. Without WRITE_EXTERNAL_STORAGE it either shows a rationale dialog whose OK
	 * requests the permission, or requests it directly; with the permission it acts at once and
	 * clears the pending pair.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// The stored pendingRequestCode is used as the request code so
								// onRequestPermissionsResult can tell which sound type was asked
								// for.
								ActivityCompat.requestPermissions(Radio71311.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Maps the request code to its RingtoneManager type; an unknown code does nothing but
			// still clears the pending pair.
			switch (requestCode) {
				case RINGTONE_REQUEST:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Below Android M the write-settings permission is granted at install time, so true is
	 * returned without asking the system.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Keeps the pending pair and, on OK, opens the system screen that grants write-settings access
	 * to this package; its result returns to onActivityResult under WRITE_SETTINGS_REQUEST, which
	 * resumes with the storage-permission step.
	 */
	private void requestWriteSettingsPermission(int action, int trackIndex) {
		pendingRequestCode = action;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});

	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing with back or outside goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static parentChecker with the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the controls and list, restores saved state, then picks how the playlist arrives:
	 * loaded or expanded through the manager, built directly from resources, or awaited from a
	 * manager already at work.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		long maxAge;
		boolean showedTrackInfo = false;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio71311_activity_title);

		// The stub is replaced by the radio controls layout; NO_ID lets the inflated layout keep
		// its own id, so the buttons below are found by their ids.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up only if still unset and gets this activity as its click
		// listener; onClick dispatches on the view id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1) {
			themeId = AppUtils.getThemeId(this);
		}

		// showedTrackInfo becomes true when the details dialog was showing or a fetch was in
		// progress before recreation; it lowers the load max age below.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
			showedTrackInfo = showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_HTML);
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVE_DOWNLOADING_ITEM);
			if (this.trackInfoItem != null) {
				showedTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(SAVE_TRACK_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_EXPANDABLE);

		}
		Intent intent = this.getIntent();
		if (intent != null) {
			// The auto-play extra is honoured only on a fresh creation, so a rotation does not
			// start the track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// The manager is idle here, so this activity starts the work itself: an expandable
		// playlist is loaded with a max age of one day, or 0 when track info was showing before
		// recreation; otherwise the playlist is built straight from the four resource arrays and
		// shown at once.
		if (!Radio71311_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio71311_track_types, R.array.Radio71311_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				maxAge = (!showingTrackInfo) && (!showedTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.name = FOLDER_NAME;
				expander = expander.fromResources(this, R.array.Radio71311_track_files, R.array.Radio71311_track_titles, R.array.Radio71311_track_descriptions,
					R.array.Radio71311_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				this.currentPlaylist = expander.build();
				refreshList();
			}
		} else {
			// The manager is still busy; its result will arrive as a broadcast. On a fresh start
			// the expandable flag is recomputed, and the refresh progress is restored if an
			// expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio71311_track_types, R.array.Radio71311_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio71311_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyTheme take the toolbar theme's primary color.
		applyTheme(-1);
	}

	/**
	 * Delivers fetched info; can be called from task callbacks, so it clears the fetch state at
	 * once and posts the UI work to handler, which was created with the activity. The posted block
	 * removes the progress dialog, builds the texts and opens the details dialog.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable() {

				public void run() {
					removeDialog(3);
					// No info or StreamInfo.empty() leaves only the item title. Otherwise e.g.
					// title "Station" with song "Song" becomes "Station", two line separators,
					// "Song", and the status block lists online or offline (status non-zero means
					// online), listeners, peak, max and bitrate on separate lines.
					if ((trackInfo == null) || (trackInfo == StreamInfo.empty())) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						StringBuilder shoutcast = new StringBuilder();
						shoutcast.append(getString((trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)))
							.append(newLine);
						shoutcast.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(newLine);
						shoutcast.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(newLine);
						shoutcast.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(newLine);
						shoutcast.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
						trackInfoShoutcast = shoutcast.toString();
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// A failed lookup has already stored this uri in lastBadHtml, so isNewBadHtml
					// is false and the event is labelled invalid; a successful lookup is labelled
					// valid.
					String label = (isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
					Analytics.trackEvent("Radio", "Show Track Info", label);
				}
			});
	}

	/**
	 * False for a null uri and for the uri already recorded as giving no info.
	 */
	private boolean isNewBadHtml(String newHtml) {
		return (newHtml != null) && (!newHtml.equals(lastBadHtml));
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, persists its name with
	 * a synchronous commit so getShuffleMode sees it at once, and toasts only a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (currentPlaylist != null)
			currentPlaylist.shuffleMode = mode;
		Playlist playlist = null;
		if (audioService != null)
			playlist = audioService.getPlaylist();
		if (playlist != null)
			playlist.shuffleMode = mode;
		SharedPreferences prefs = getAudioPreferences();
		SharedPreferences.Editor editor = null;
		if (prefs != null)
			editor = prefs.edit();
		if (editor != null) {
			editor.putString(PLAYLIST_KEY, mode.name());
			editor.commit();
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Same flow as setShuffleMode, except the service is told through setRepeatMode rather than by
	 * writing its playlist's field.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		SharedPreferences.Editor editor = null;
		if (prefs != null)
			editor = prefs.edit();
		if (editor != null) {
			editor.putString(REPEAT_MODE_KEY, mode.name());
			editor.commit();
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Creates the shared Toast on first use and then only changes its text, so consecutive
	 * messages replace each other.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * toolbarColor -1 means use the toolbar theme's primary color; if that theme attribute is
	 * missing, primaryColor keeps its previous value. The secondary color is derived from the
	 * theme and the primary color, and the control icons and texts are tinted with the primary
	 * color.
	 */
	private void applyTheme(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResourceId != 0) {
				int defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResourceId));
				toolbarColor = defaultColor;
				primaryColor = defaultColor;
			}
		} else {
			primaryColor = toolbarColor;
		}
		secondaryColor = primaryColor;

		int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResourceId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResourceId), primaryColor);
		}

		// apply to player controls
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * for onCreateOptionsMenu to replay.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	/**
	 * Collapses the action view and drops any deferred request, so a later menu creation will not
	 * restart it.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Binds AudioService with the START action and player type 3 unless a bind is active or
	 * pending. Each receiver is created and registered with the local broadcast manager only while
	 * null, mirroring onStop, which unregisters and nulls them. updatePlaybackUi does nothing
	 * until the service has connected.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if ((!serviceBound) && (!bindRequested)) {
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Asks the manager for the saved playlist no older than maxAge milliseconds; it replies with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand from
	 * resources.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.action.LOAD", null, this, Radio71311_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Stores the scroll position and playback state before the activity may be killed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListIndex();
		retaining = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The scroll offset is read from the live view only while the details dialog is showing;
	 * otherwise the key is left out and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable(SAVE_DOWNLOADING_ITEM, trackInfoItem);
		}
		outState.putString(SAVE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVE_TRACK_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVE_TRACK_TITLE, trackInfoTitle);
		outState.putString(SAVE_TRACK_ALBUM, trackInfoAlbum);
		outState.putString(SAVE_TRACK_ARTIST, trackInfoArtist);
		outState.putString(SAVE_TRACK_YEAR, trackInfoYear);
		outState.putString(SAVE_TRACK_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVE_TRACK_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(SAVE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(SAVE_NEED_REFRESH, needRefreshAction);
		outState.putBoolean(SAVE_PLAYLIST_EXPANDABLE, playlistExpandable);

		outState.putString(SAVE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the flag.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then tears
	 * down what onStart set up: the binding, the three receivers, blinking and the progress
	 * updater. The cached title and seek bar views are dropped, and since updatePlaybackUi sets
	 * the title only while trackTitleView is null, the next update writes it again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && (!Radio71311_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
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

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		stopBlinking();
		if (timeCurrent != null)
			timeCurrent.removeCallbacks(progressUpdater);

		trackTitleView = null;
		this.seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * The playlist is handed to the manager's static slot before startService because the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.action.SAVE", null, this, Radio71311_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio71311_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, e.g. an
	 * empty list, so 0 is stored instead. The playlist's state name and current index are saved in
	 * the same commit.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = null;
			if (prefs != null)
				editor = prefs.edit();
			if (editor != null) {
				editor.putInt(SAVED_LIST_INDEX_KEY, index);

				if (currentPlaylist != null) {
					editor.putString(SAVED_PLAYER_STATE_KEY, currentPlaylist.playbackState.name());
					editor.putInt(SAVED_CURRENT_TRACK_KEY, currentPlaylist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Scrolls to the saved first row; 0 when nothing was saved.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int savedIndex = prefs.getInt(SAVED_LIST_INDEX_KEY, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(savedIndex);
		}
	}

	/**
	 * Back from the write-settings screen: if access is now granted and an action is pending, it
	 * continues to the storage-permission step; otherwise the pending pair is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST:
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The track comes from pendingTrackIndex, saved before the request; the pending pair is
	 * cleared for every request code, including ones passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Share is promoted to an always-visible action with its own icon, or removed when sharing is
	 * off. The refresh item is kept only when needRefreshAction holds, and a progress request made
	 * earlier is replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShare) {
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
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items; the shuffle items leave done false so super also receives
	 * them, and the repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		Playlist.RepeatMode mode;
		String message;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before expanding because the refreshed playlist
				// reloads the list and restores it.
				saveListIndex();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", MY_TAG);
				Analytics.trackEvent("Radio", "Refresh", null);
				done = true;
				break;
			case R.id.share:
				// Builds the share text: with a track in the service, e.g. now-playing text "Jazz
				// FM" and a remote item, it is the listening_to text for "Jazz FM" plus a space
				// and the item uri. Otherwise the playlist's current item is used through
				// getListeningText, and an empty result falls back to listening_to with the app
				// name.
				message = "";
				if ((audioService != null) && (audioService.hasTrack())) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						message += (message.length() > 0 ? " " : "");
						message += currentItem.uri;
					}
				} else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
					message = getListeningText(currentPlaylist.getCurrentItem());
				}
				if (message.length() == 0)
					message = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				done = true;
				break;
			case R.id.goto_current_track:
				android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
				done = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					done = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					done = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					done = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				done = true;
				break;
			default:
				break;
		}
		return done || super.onOptionsItemSelected(item);
	}

	/**
	 * Managed dialogs: 3 is the indeterminate progress shown while track info is fetched, 2 the
	 * details dialog. Both are removed with removeDialog rather than dismissed, so this method
	 * builds them again for the next show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progressDialog = null;
		switch (id) {
			case 3:
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					// Cancelling the progress cancels a running fetch and forgets its item; with
					// no task running the cancel does nothing more.
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// The view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For 2 it fills the details view from the trackInfo fields; for 3
	 * it starts the fetch whose result comes back through showTrackInfo, which closes 3 and opens
	 * 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View heading;
		View line;
		TextView textView;
		switch (id) {
			case 2:
				if ((showingTrackInfo) && (trackInfoView != null)) {
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					// Each section below follows the same rule: heading, divider and text become
					// visible only when the field is non-empty, otherwise all three are GONE.
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text has been laid out;
								// scrolling before layout would clamp the offset to the old
								// content height.
								scrollView.post(new Runnable() {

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
				}
				break;
			case 3:
				// Live streams are queried with ShoutcastInfoTask unless their uri already gave
				// nothing, in which case empty info is shown at once; other items use
				// AssetInfoTask for bundled assets or StreamInfoTask for a uri.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							trackInfoItem = item;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

								public void onTrackInfo(StreamInfo trackInfo) {
									// remember a status page that gave no usable info
									if ((trackInfo == null) || (trackInfo == StreamInfo.empty())) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, trackInfo);
								}
							};
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[] { item.uri });
						} else {
							StreamInfo trackInfo = StreamInfo.empty();
							showTrackInfo(item, trackInfo);
						}
					} else {
						trackInfoItem = item;

						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

							public void onTrackInfo(StreamInfo trackInfo) {
								showTrackInfo(item, trackInfo);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask infoTask = new AssetInfoTask(listener);
							trackInfoTask = infoTask;
							try {
								String filename = item.uri;
								// An asset path is prefixed by the playlist folder when there is
								// one, e.g. folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
								String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
								if ((folder != null) && (!"".equals(folder))) {
									filename = folder + "/" + filename;
								}
								AssetFileDescriptor fd = getAssets().openFd(filename);
								infoTask.execute(new AssetFileDescriptor[] { fd });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
									handler.post(new Runnable() {

										public void run() {
											showTrackInfo(item, StreamInfo.empty());
										}
									});
							}
						} else {
							StreamInfoTask fileTask = new StreamInfoTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(new String[] { item.uri });
						}
					}
				} else {
					// No item to query: the progress dialog is removed in a posted runnable
					// because this method runs while that dialog is being prepared.
					if (handler != null)
						handler.post(new Runnable() {

							public void run() {
								removeDialog(3);
							}
						});
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		default:
			break;
		}
	}

	/**
	 * Only expandable playlists are refreshed: a manager status of EXPANDED triggers a new
	 * expansion, SAVED a reload with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio71311_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; the text color is passed to
	 * applyTheme, where -1 selects the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int toolbarTextColor) {
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(swatchColor);
			}
		}
		applyTheme(toolbarTextColor);
	}

	private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio71311_activity_title);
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
	protected void onUserLeaveHint() {
	}

	/**
	 * The item id carries the track position and the group id selects the action. An id of -1 and
	 * the unlisted groups go to super; every other group returns true, even when its checks stop
	 * it from acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if (id == -1)
			return super.onContextItemSelected(menuItem);
		else
			switch (menuItem.getGroupId()) {
				case 1:
					// Groups 1 to 3 set a sound: without write-settings access the system settings
					// screen is requested first, then storage permission, then setAsRingtone.
					if (canSetRingtone) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(RINGTONE_REQUEST, id);
						} else {
							requestWriteSettingsPermission(RINGTONE_REQUEST, id);
						}
					}
					break;
				case 2:
					if (canSetNotification) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(NOTIFICATION_REQUEST, id);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_REQUEST, id);
						}
					}
					break;
				case 3:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(ALARM_REQUEST, id);
						} else {
							requestWriteSettingsPermission(ALARM_REQUEST, id);
						}
					}
					break;
				case 4:
					// Shares the chosen track's listening text, or listening_to with the app name
					// when the text is empty; a missing playlist or item shows an error toast
					// instead.
					if (canShare) {
						int errorId = 0;
						Intent intent = null;
						if (currentPlaylist != null) {
							AudioItem item = currentPlaylist.getItem(id);
							if (item != null) {
								String message = getListeningText(item);
								if (message.length() == 0)
									message = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								errorId = R.string.error_could_not_get_selected_item;
							}
						} else {
							errorId = R.string.error_no_playlist;
						}
						if (intent != null) {
							startActivity(intent);
						} else {
							Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 5:
				case 7:
				case 8:
				case 9:
				case 10:
				default:
					return super.onContextItemSelected(menuItem);
				case 6:
					// Opens the progress dialog; its onPrepareDialog starts the fetch for
					// trackInfoItem.
					if (currentPlaylist != null) {
						AudioItem item = currentPlaylist.getItem(id);
						if (item != null) {
							trackInfoItem = item;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (currentPlaylist != null) {
						AudioItem item = currentPlaylist.getItem(id);
						// Downloads a non-live, downloadable track and plays it afterwards. The
						// PLAY intent holds the track index, player type 3, the playlist id, the
						// manager prefix, the title and a PendingIntent that reloads the saved
						// playlist, and is wrapped in a PendingIntent handed to the cache service
						// as its autoplay intent.
						if ((item != null) && item.isDownloadable() && (!item.type.isLiveStream())) {
							// Fresh request codes keep these PendingIntents from being matched
							// with, and replacing, earlier ones built from similar intents.
							int requestCode = RequestCodes.next();
							Playlist playlist = currentPlaylist;
							String itemTitle = item.title;

							Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", id);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71311_PlaylistManager.getPrefix());
							if (itemTitle != null && !itemTitle.isEmpty()) {
								intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", itemTitle);
							}

							Intent loadIntent = Radio71311_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent
								.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
									intent, 0);
							if (autoPlayIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent to AudioCacheService.
								if (cacheService != null) {
									cacheService.download(item.uri, false, true, autoPlayIntent);
								} else {
									Intent downloadIntent = new Intent(
											"com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
											item.uri);
									downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY",
											true);
									downloadIntent
											.putExtra(
													"com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
													autoPlayIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Radio", "Play", MY_TAG);
							} else {
								Toast
									.makeText(
											this,
											R.string.error_unable_to_start_audio_service,
											android.widget.Toast.LENGTH_LONG)
									.show();
							}
						}
					}
					break;
				case 12:
					if (currentPlaylist != null) {
						AudioItem item = currentPlaylist.getItem(id);
						// Download only, with autoplay false; live and non-downloadable items are
						// ignored.
						if ((item != null) && item.isDownloadable() && (!item.type.isLiveStream())) {
							Intent intent;
							if (cacheService != null) {
								cacheService.downloadFile(item.uri);
							} else {
								intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; without one nothing happens.
					if (currentPlaylist != null) {
						if (cacheService != null) {
							AudioItem item = currentPlaylist.getItem(id);
							if (item != null) {
								cacheService.cancelDownload(item.uri);
							}
						}
					}
					break;
				case 14:
				case 15:
					// Both play groups start the track through playTrack and record a play event.
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", MY_TAG);
					break;
				case 16:
					// Pause and stop act only when the service is playing this playlist and the
					// chosen track is its current one; otherwise the item is ignored.
					if ((audioService != null) && (isPlayingThisPlaylist()) && (currentPlaylist.isCurrentIndex(id))) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if ((audioService != null) && (isPlayingThisPlaylist()) && (currentPlaylist.isCurrentIndex(id))) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					// Resets the track's saved cache progress to 0, stopping playback first when
					// it is the current track of this playlist. With no cache service and a
					// different track it breaks out without refreshing the list.
					if ((audioService != null) && (currentPlaylist != null)) {
						if (isPlayingThisPlaylist() && (currentPlaylist.isCurrentIndex(id))) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (cacheService != null)
								cacheService.setProgress(currentPlaylist.getUri(id), 0);
						} else if (cacheService != null) {
							cacheService.setProgress(currentPlaylist.getUri(id), 0);
						} else
							break;
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					break;
				case 19:
					if (currentPlaylist != null) {
						AudioItem item = currentPlaylist.getItem(id);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteFile(item.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
			}
		return true;
	}

	/**
	 * Builds e.g. "Song (Album, Artist, 1999)", "Song (Artist)" or "Song (1999)", followed by the
	 * URL when shareable. With no title the URL alone is used. A non-empty result is wrapped in
	 * the listening_to string; with neither title nor URL it is an empty string.
	 */
	private String getListeningText(AudioItem item) {
		String result = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				String title = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if ((hasAlbum) || (hasArtist) || (hasYear)) {
					title += " (";
					if (hasAlbum) {
						title += album;
						title += (hasArtist ? ", " + artist : "");
						title += (hasYear ? ", " + year : "");
					} else if (hasArtist) {
						title += artist;
						title += (hasYear ? ", " + year : "");
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					title += (title.length() > 0 ? " " : "");
					title += item.uri;
				}
				result = title;
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				result = item.uri;
			}
		}
		return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
	}

	@Override
	public final void onTrackClick(int position) {
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", MY_TAG);
	}

	/**
	 * Moves the playlist cursor first so the playlist handed to the service already points at the
	 * track, then sends PLAY with the index. Without a service or an adapter item nothing is sent,
	 * though the cursor has still moved. Clearing trackTitleView lets the next updatePlaybackUi
	 * write the title; an unbound service is bound with the same intent.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(position);
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Play uses the playlist's current index, or 0 without a playlist. Previous and next go
	 * through the service when it plays this playlist; otherwise they only move the local cursor
	 * and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", MY_TAG);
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
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
				// playlist as OFF.
				switch ((currentPlaylist != null) ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF) {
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
	 * Shows the service position every second and reschedules itself only while the service is
	 * playing; it posts through the seek bar when present, otherwise through the time text. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrent.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Toggles the time text between visible and invisible on each tick while paused; stopBlinking
	 * halts it and leaves the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * On connect the service is taken from the binder's serviceRef. If the service already holds a
	 * non-empty playlist that isSameAs this one, the activity adopts the service's instance so
	 * both share cursor and state; if it holds none or an empty one, it is given currentPlaylist.
	 * Pending auto-play is started afterwards.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}

			if ((currentPlaylist != null) && (audioService != null)) {
				Playlist playlist = audioService.getPlaylist();
				if ((playlist != null) && (playlist.size() != 0)) {
					if (currentPlaylist.isSameAs(playlist)) {
						currentPlaylist = playlist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist);
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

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

		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Once connected, the cache service is pointed at CACHE_FILENAME and asked to merge and
		// delete the CACHE_INTENT_FILENAME records.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile(CACHE_FILENAME);
			cacheService.requestMergeAndDelete(CACHE_INTENT_FILENAME);
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * False without a cache service or with a null or empty name; otherwise checks that the
	 * service's path for the name exists on disk.
	 */
	private boolean cacheFileExists(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Walks the playlist in the background, reconciling cache records with the files on disk and
	 * with the service's playback state. It returns whether any record changed, and onPostExecute
	 * redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio71311 radio;

		CacheSyncTask(Radio71311 radio) {
			super();
			this.radio = radio;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((radio.currentPlaylist != null) && (radio.cacheService != null)) {
				boolean isCached;
				// Cached means a readable storage flag plus an existing file; this flag is taken
				// from NetworkState.isStorageReadable and allowDownloading from isConnected.
				boolean isStreaming = NetworkState.isStorageReadable();
				boolean allowDownloading = NetworkState.isConnected();
				AudioItem currentItem;

				if (radio.audioService != null) {
					boolean playListMatches = radio.currentPlaylist.isSameAs(radio.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another playlist, so no
					// item here counts as current.
					currentItem = playListMatches ? radio.audioService.getCurrentItem() : AudioItem.empty();
					boolean isCurrentItem;
					int count = radio.currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = radio.currentPlaylist.getItem(i);
						if (item != null) {
							String fromUrl = item.uri;
							isCurrentItem = item.isSameAs(currentItem);
							if (radio.cacheService.isDownloaded(fromUrl)) {
								CacheItem cacheItem = radio.cacheService.getCacheItem(fromUrl);
								CacheItem.CacheState cacheStatus;
								// Two repairs: a record flagged downloaded whose file is gone
								// loses the flag; a record in state DOWNLOADED without the flag
								// gains it if its file exists, or falls back to NONE.
								if (cacheItem.downloaded) {
									isCached = isStreaming && radio.cacheFileExists(cacheItem.fileName);
									if (!isCached) {
										radio.cacheService.setDownloaded(fromUrl, false);
										changed = true;
									}
								} else if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
									isCached = isStreaming && radio.cacheFileExists(cacheItem.fileName);
									if (isCached) {
										radio.cacheService.setDownloaded(fromUrl, true);
									} else {
										radio.cacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								cacheStatus = cacheItem.state;
								// Queued items are downloaded only while connected, and never live
								// or non-downloadable ones.
								if (allowDownloading && (cacheStatus == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && (!item.type.isLiveStream())) {
										radio.cacheService.downloadFile(item.uri);
									}
								} else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
									if (!playListMatches || !isCurrentItem) {
										radio.cacheService.setStatus(fromUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item gets its live state: STREAMING or PLAYING while
							// playing, PAUSED while paused.
							if (playListMatches && isCurrentItem) {
								if (radio.audioService.isPlaying()) {
									radio.cacheService.setStatus(fromUrl, radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (radio.audioService.isPaused()) {
									radio.cacheService.setStatus(fromUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No service: only the file reconciliation runs, without any playback state
					// updates.
					int count = radio.currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = radio.currentPlaylist.getItem(i);
						if (item != null) {
							String fromUrl = item.uri;
							if (radio.cacheService.isDownloaded(fromUrl)) {
								CacheItem cacheItem = radio.cacheService.getCacheItem(fromUrl);
								if (cacheItem.downloaded) {
									isCached = isStreaming && radio.cacheFileExists(cacheItem.fileName);
									if (!isCached) {
										radio.cacheService.setDownloaded(fromUrl, false);
										changed = true;
									}
								} else if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
									isCached = isStreaming && radio.cacheFileExists(cacheItem.fileName);
									if (isCached) {
										radio.cacheService.setDownloaded(fromUrl, true);
									} else {
										radio.cacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (radio.currentPlaylist != null) {
				AudioCacheService service = radio.cacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task leaves the list untouched even if records changed.
			if (!isCancelled()) {
				if (((Boolean) result) && (radio.recyclerView != null)) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Group ids mirror onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share, each with the position as item id. Info appears only when the item exists, and the
	 * ringtone entry also needs phone telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// add ringtone set menu if device can set ringtones
			if (canSetRingtone && isTelephonyUsable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			// add notification sound set menu if device supports this
			if (canSetNotification) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			// add alarm sound set menu if device supports this
			if (canSetAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(SHARED_PREFS_LABEL, Context.MODE_PRIVATE);
	}

	/**
	 * A saved name is converted with valueOf, which throws for a name that matches no constant.
	 * Without one the mode falls back to the current playlist's, then the service's, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String saved = getAudioPreferences().getString(PLAYLIST_KEY, null);
		Playlist.ShuffleMode result = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
		if (result == null) {
			if (currentPlaylist != null) {
				result = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Exactly one of play and pause is visible; e.g. playing true while the service plays another
	 * playlist still shows play.
	 */
	private void updateControls(boolean playing) {
		boolean controlsPlaying = (playing && isPlayingThisPlaylist());
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (controlsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (controlsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Acts only while the service plays this playlist. The title is written only when no title
	 * view is cached, the time comes from the service position with -1 as "0:00", and a playing
	 * service restarts the once-a-second updater after removing any pending one so two never run
	 * at once.
	 */
	private void updatePlaybackUi() {
		if ((audioService != null) && (isPlayingThisPlaylist())) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int duration = audioService.getPosition();
				if (duration != -1) {
					setTimeText(TimeFormatter.format(duration));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && (timeCurrent != null)) {
					timeCurrent.removeCallbacks(progressUpdater);
					timeCurrent.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * False whenever the service or the playlist is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null)
				&& (currentPlaylist != null)
				&& (currentPlaylist.isSameAs(audioService.getPlaylist()));
	}

	private boolean isTelephonyUsable() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a TelephonyManager is treated as usable; only PHONE_TYPE_NONE counts as
		// having no telephony.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Looks the time view up lazily, since onStop and onCreate order can leave it unset.
	 */
	private void setTimeText(String text) {
		if (timeCurrent == null)
			timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setText(text);
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved in the
	 * bundle.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void stopBlinking() {
		if ((blinkTimer != null) && (timeCurrent != null)) {
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist. A state change updates
	 * the title, buttons, blinking and time, then redraws the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");

				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name string and is converted with valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updateControls(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updateControls(false);
						stopBlinking();
						// Stopped clears the title unless it already shows the no_track text.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updateControls(true);
						stopBlinking();
						break;
					case Paused:
						updateControls(false);
						startBlinking();
						break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
				// Seeks move the bar when it exists; the time text updates either way.
				if (seekBar != null) {
					int seekTo = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTo);
					setTimeText(TimeFormatter.format(seekTo));
				} else {
					int seekTo = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekTo));
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; a stopped service with a title other than no_track
				// gets an empty title instead of the new text.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title; a missing message is ignored.
				String errorText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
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
	 * Reacts to playlist manager results: loaded and expanded playlists replace currentPlaylist, a
	 * missing saved playlist triggers expansion, and an expansion error stops the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or one matching the old currentPlaylist, so the service is handed the new one
				// again below.
				boolean repeatSameTrack = (audioService != null ? ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(currentPlaylist))) : false);
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				// The loaded playlist always gets repeat OFF and the saved shuffle mode, and is
				// saved back at once.
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getShuffleMode();
				Playlist playlist = Radio71311_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					updateServicePlaylist(currentPlaylist);
					refreshList();
					savePlaylist();
					if (repeatSameTrack) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused service on this playlist restarts the blinking time text, as
					// onServiceConnected does.
					if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, without saving; the refresh progress is stopped even
				// when no playlist came back.
				boolean repeatSameTrack = (audioService != null ? ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(currentPlaylist))) : false);
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getShuffleMode();
				Playlist playlist = Radio71311_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					updateServicePlaylist(currentPlaylist);
					refreshList();
					if (repeatSameTrack) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra is an enum name; only ERROR_EXPANDING stops the progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the playlist to the service with player type 3. If the service's playlist does not
	 * match currentPlaylist and is not the same playlist, it returns and the service keeps its
	 * own. Otherwise the index is taken from the service's cursor when that still points at its
	 * current item, else found by item or uri; e.g. cursor 3 while the service's item sits at 5
	 * gives 5. A valid index is applied and the service state copied.
	 */
	private void updateServicePlaylist(Playlist playlist) {
		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// keep the service's current track selected in the new playlist
				if (!servicePlaylist.matches(currentPlaylist)) {
					if (!servicePlaylist.isSameAs(playlist))
						return;
					int resetTo = servicePlaylist.getCurrentIndex();
					if ((resetTo == -1) || !AudioItem.areSame(servicePlaylist.getItem(resetTo), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							resetTo = playlist.indexOf(item);
							if (resetTo == -1) {
								resetTo = playlist.indexOfUri(item.uri);
							}
						} else {
							resetTo = -1;
						}
					}
					if (playlist.isValidIndex(resetTo)) {
						playlist.setCurrentIndex(resetTo);
					}
				}
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

}
