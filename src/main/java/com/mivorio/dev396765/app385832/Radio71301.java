/*
 * Drives a radio track-list screen. It builds a Playlist in one of two ways: directly from
 * string-array resources, or through LOAD, EXPAND and SAVE intents sent to
 * Radio71301_PlaylistManager. It shows the list in a RecyclerView through TrackListAdapter and
 * passes play, pause, stop, previous and next requests to a bound AudioService as action intents.
 * The services answer with local broadcasts, which AudioServiceReceiver and
 * PlaylistManagerReceiver turn into title, time, control and list updates. Setting a track as a
 * sound first passes a write-settings check, then a storage-permission check, with
 * pendingPermRequest and pendingTrackIndex carrying the request between callbacks. onStart sets up
 * receivers and the service binding, and onStop tears them down.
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
import com.mivorio.dev396765.app385832.AudioService.PlaybackState;

public class Radio71301 extends MivorioActivity implements android.view.View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * Starts at -1 so onCreate fetches the theme id only once. The value is also passed to
     * AppUtils.getAppName to build the fallback share text.
     */
    int themeId = -1;
    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() { return this.getString(R.string.Radio71301_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }
    @Override
    public String[] getParentClassNamesArray() { return this.getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean isParentReachable() { return sParentChecker.isReachable(this, "material"); }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected void onUserLeaveHint() {  }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid with an
     * item, item not a live stream, and not a ringtone on a device without telephony. Only when
     * all pass is the item handed to SetRingtoneService. Each failure shows a long toast instead
     * of throwing. The type must be one of the three RingtoneManager types, because
     * getSoundTypeName throws IllegalArgumentException for any other value on the live-stream and
     * no-storage paths.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // isValidIndex guards getItem, so an out-of-range index gives null and ends at the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the whole AudioItem, the playlist folder and the
                        // RingtoneManager type as extras of one start intent.
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) while a dialog, the
     * settings screen or the system permission prompt is open; -1 means nothing is pending. The
     * same number is used as the permission request code, so onRequestPermissionsResult can map
     * the answer back to a sound type.
     */
    private int pendingPermRequest = -1;
    /**
     * Track index paired with pendingPermRequest; both are reset together on every exit path.
     */
    private int pendingTrackIndex = -1;

    /**
     * Stores the request first, because the dialog listeners, onActivityResult and
     * onRequestPermissionsResult all read the fields rather than the parameters. If storage
     * permission is already granted, setAsSound runs at once. For example, type 2 with index 5
     * becomes setAsSound(5, TYPE_NOTIFICATION), and both fields are then cleared. Otherwise a
     * rationale dialog or the direct system request follows.
     */
    private void requestStoragePermission(int type, int index) {

        pendingPermRequest = type;
        pendingTrackIndex = index;

        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingPermRequest at click time, so the request code is
                                // the group number stored above.
                                ActivityCompat.requestPermissions(Radio71301.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, and any other button, clears the pending request so a
                                // later callback cannot replay it.
                                pendingPermRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Back or an outside tap dismisses the dialog without a button, so the pending
                // request is cleared here the same way.
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) { pendingPermRequest = -1; pendingTrackIndex = -1; }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancel);

            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
            }

        } else {

            // With permission already held, no permission callback will come, so the group is
            // mapped to a RingtoneManager type here. Values other than 1 to 3 do nothing but are
            // still cleared below.
            switch (pendingPermRequest) {
                case 1: setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM); break;
            }

            pendingPermRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private static String getAnalyticsEvent() { return "Radio".toLowerCase() + "_event"; }
    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and is treated as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }

    private boolean canWriteSettings() {
        // Runtime write-settings approval exists only from API 23 (M); earlier releases grant it
        // at install, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // devices without a phone radio report PHONE_TYPE_NONE
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony, so the ringtone option stays
        // available in that case.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the share text for a track. Example: title "Song" with artist "A" and year "1999"
     * gives "Song (A, 1999)". With only an album "B" it gives "Song (B)". Without artist, album or
     * year, only the title is used. With no title the url stands alone, and with neither an
     * empty string is returned.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get a space and their uri appended after the title text; local
                // items use the title text alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is wrapped in the listening_to format string. An empty result stays "", which
        // callers replace with the app-name fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The menu item id carries the track index and the group id selects the action, so
     * onContextItemSelected can recover both from the MenuItem. The four enable flags are assigned
     * only at their declarations in this class, so as declared only the info and share entries are
     * added here. Invalid indexes or a missing playlist leave the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int index) {

        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem trackItem = playlist.getItem(index);
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the refusal in setAsSound.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;
        // The item id is the track index set in onCreateTrackContextMenu; -1 means the item did
        // not come from a track row, so the base class handles it.
        int index = item.getItemId();
        if (index != -1) {

            switch (item.getGroupId()) {

                case 6: // track info

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // The item is parked in pendingTrackItem because onPrepareDialog for
                            // dialog 3 reads it from there to start the info fetch.
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // download and play

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null
                                && trackItem.isDownloadable()
                                && !trackItem.type.isLiveStream()) {

                            // Each PendingIntent gets a fresh request code. With flags 0,
                            // getService returns an existing matching PendingIntent with its old
                            // extras, and extras are ignored when intents are compared. A fixed
                            // code would therefore replay the first track's index and title for
                            // every later download-and-play.
                            int requestCode = RequestCodes.next();
                            Playlist list = playlist;
                            String title = trackItem.title;

                            // A PLAY intent for AudioService carrying the track index, playlist
                            // id, manager prefix and title. It is wrapped as a PendingIntent and
                            // given to the cache service, to be fired once the download is done.
                            Intent cacheIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                            cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                            cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            if (list != null) {
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", list.id);
                            }

                            cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71301_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                            }

                            // The playlist-load request for Radio71301_playlist.json travels
                            // inside the play intent as a second PendingIntent.
                            Intent loadIntent = Radio71301_PlaylistManager.createLoadIntent(this, "Radio71301_playlist.json");
                            cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, cacheIntent, 0);

                            if (pendingIntent != null) {

                                // When the cache service is bound it is called directly. Otherwise
                                // the same request goes out as a DOWNLOAD start intent with
                                // AUTOPLAY true and the PendingIntent, so the action works before
                                // binding completes.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent(); getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio71301");

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                    break;

                case 12: // download only

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Live streams and items that are not downloadable are ignored without a
                        // message.
                        if (trackItem != null
                                && trackItem.isDownloadable()
                                && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(trackItem.uri);
                            } else {
                                Intent download = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", trackItem.uri);
                                download.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;

                case 13: // cancel download

                    // Cancelling needs the bound cache service; there is no intent fallback as
                    // there is for download and delete.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case 14: // play
                case 15: // resume
                    playTrack(index);
                    getAnalyticsEvent(); getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71301");
                    break;

                case 16: // pause

                    // Pause acts only when this screen's playlist is the one the service holds and
                    // the index is its current track. Otherwise the menu choice does nothing.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // stop

                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18: // clear

                    // If the track is the service's current one, playback stops and its cache
                    // progress is reset to 0. For any other track only the progress is reset,
                    // which needs the cache service. The list is redrawn only when one of these
                    // branches ran.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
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

                case 19: // delete file

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(trackItem.uri);
                            } else {
                                Intent download = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", trackItem.uri);
                                startService(download);
                            }
                        }
                    }
                    break;

                // The group number doubles as the pending request type. The write-settings grant
                // is obtained first on API 23 and later, then the storage permission, and
                // onActivityResult links the two steps.
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4: // share
                    if (shareEnabled) {
                        // The share text comes from buildNowPlayingText; an empty result is
                        // replaced by the listening_to text with the app name.
                        String message = "";
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                message = buildNowPlayingText(trackItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                }
                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                                startActivity(intent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                default:
                    // Groups not handled here, and items without a track index, go to the base
                    // class, whose return value becomes the result.
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative positions, such as RecyclerView's -1 for "no position", are ignored.
        if (index < 0) return;
        playTrack(index);
        getAnalyticsEvent(); getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71301");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71301_activity_title);

        // The controls layout is inflated into the stub before the play, pause and stop buttons
        // are looked up, because those views come from radio_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id instead of replacing it with the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        if (stopButton == null) { stopButton = (ImageButton) findViewById(R.id.stop); }
        if (stopButton != null) { stopButton.setOnClickListener(this); }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not resize the list view itself, which saves
        // a layout pass on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        boolean trackInfoPending = false;

        // Reads back the keys written in onSaveInstanceState. A restored pendingTrackItem means a
        // track-info fetch was running, so trackInfoPending is set and later forces a fresh
        // playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) { trackInfoPending = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring statusText also pushes it into the title view right away.
            if (statusText != null) { setTrackTitle(statusText); }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start; after a recreation, such as a
            // rotation, -1 is used so the track is not started again.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingExpand = false;

        final boolean hasData = trackInfoPending;
        // If the manager is already expanding, no second load is started. The expandable flag is
        // recomputed only on a fresh start, and the refresh spinner is shown while the manager is
        // busy.
        boolean expanding = Radio71301_PlaylistManager.isExpanding(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71301_track_types, R.array.Radio71301_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean showingInfo = hasData || showingTrackInfo;
                // The maximum age sent to the manager is 0 ms while a track-info dialog is pending
                // or showing, and 86,400,000 ms (one day) otherwise.
                loadPlaylist(showingInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Lists that need no expansion are built in place from the four resource arrays,
                // with shuffle from getPlaybackMode and repeat off, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71301/radio_playlist_48";
                Playlist.PlaylistBuilder filled = builder.fromResources(this, R.array.Radio71301_track_files, R.array.Radio71301_track_titles, R.array.Radio71301_track_descriptions, R.array.Radio71301_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaybackMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio71301_track_types, R.array.Radio71301_track_files);
            }
            boolean loadingOrExpanding = Radio71301_PlaylistManager.isLoadingOrExpanding(this);
            if (loadingOrExpanding) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentElement = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentElement);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same container that onCreate filled.
        super.onDelayedAdLoad();
        final LinearLayout contentElement = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentElement);
    }

    /**
     * Sends a LOAD request for Radio71301_playlist.json with the given maximum age. The result
     * comes back asynchronously to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long ageLimit) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.action.LOAD", null, this, Radio71301_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71301_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used in requestWriteSettingsPermission. The result code is not trusted;
        // canWriteSettings is asked again. If it is granted and a request is pending, the storage
        // step follows; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermRequest, pendingTrackIndex);
                }
            } else {
                pendingPermRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * -1 means take the primary colour from the toolbar theme. If that theme attribute resolves to
     * 0, primaryColor keeps its previous value. Since -1 is the int value of opaque white
     * 0xFFFFFFFF, that colour is read as the request to use the theme. The secondary colour is
     * derived from the theme when it exists and otherwise equals the primary; the primary then
     * tints the buttons and the title and time text.
     */
    private void applyThemeColors(int accentColor) {

        if (accentColor == -1) {
            // get accent color from the theme
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context theme = ThemeUtils.getThemedContext(this, attr);
                accentColor = ThemeUtils.getPrimaryColor(theme);
                primaryColor = accentColor;
            }
        } else {
            primaryColor = accentColor;
        }

        secondaryColor = primaryColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context theme = ThemeUtils.getThemedContext(this, attr);
            secondaryColor = ThemeUtils.getSecondaryColor(theme, primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(primaryColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(primaryColor);
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {

        // -1 means no background colour was found, so the control bar keeps its current
        // background.
        if (backgroundColor != -1) {

            toolbarColor = backgroundColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }

        }

        applyThemeColors(accentColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // showShareAction is assigned only at its declaration in this class, so the share item is
        // always pinned to the toolbar.
        if (showShareAction) {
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

        // The refresh item exists only for expandable playlists. If a refresh started before the
        // menu existed, startProgressWhenReady is set and the spinner starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Order of precedence: the saved preference, then the local playlist's mode, then the
     * service's mode, then SEQUENTIAL. The stored string is written with mode.name(), so valueOf
     * reads it back. A string that is not a constant name would make valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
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

    /**
     * The mode is set on both the local and the service playlist, which may be the same object,
     * and saved with commit, which writes synchronously. A toast appears only for a non-empty
     * message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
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

    /**
     * Same pattern as setPlaylistMode for repeat. Playlists taken from the manager broadcasts get
     * repeat OFF again regardless of the stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
     * One listener serves both buttons, so callers tell OK from Cancel by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updateControls(boolean playing) {
        // Pause is shown only while playing and while the service holds this screen's playlist;
        // otherwise play is shown. Buttons are looked up lazily because onStop does not clear
        // them.
        boolean showPause = playing && isPlaybackActive();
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

    /**
     * True when Playlist.isExpandable reports that the track arrays must be expanded through the
     * manager. It decides between the manager path and the direct build, and it survives
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts track 0 and clears the
     * flag. onCreate resets it to false.
     */
    private boolean pendingExpand;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the options menu is created, or when the menu has no refresh item.
     * showRefreshAction then defers the spinner through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Compared with track uris in isDifferentFromLastBad; a live stream whose uri equals it skips
     * the network fetch. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    private Playlist playlist;
    private AudioCache cacheStatusHelper;
    private PlayerType playerMode = PlayerType.STREAM;

    private Toast toast = null;

    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * bindRequested is set as soon as bindService is called, before the connection arrives, so
     * onStart and playTrack do not bind twice. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    private boolean showShareAction = true;

    private boolean textBlinkVisible = false;

    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread.
     * The info-task callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Track to start once both the service and the playlist are ready; -1 means none.
     */
    private int autoPlayIndex = -1;

    private String statusText;

    private int displayRotation = -1;

    private int toolbarColor;

    /**
     * On connect, the UI is refreshed and blinking starts if the service is paused on this
     * playlist. The playlists are then reconciled: an empty service receives this screen's
     * playlist, and a service holding the same list has its instance adopted here and in the
     * adapter so both share one cursor. A different, non-empty service playlist is left alone.
     * Last, the requested auto-play track, or track 0 when pendingExpand is set, is started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef, whose get may give null, hence
            // the null checks that follow.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist service = audioService.getPlaylist();
                if (service == null || service.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(service)) {
                    playlist = service; // update local playlist if the same as service
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(service);
                    }
                }
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingExpand = false;
                } else if (pendingExpand) {
                    // autostart the first track
                    playTrack(0);
                    pendingExpand = false;
                }
            }
        }
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Points the cache service at audio_cache.dat and asks it to merge and delete this
            // screen's own Radio71301_cache.dat.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71301_cache.dat");
        }
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusHelper = null;
        }
    };

    /**
     * Checks each playlist entry's cache record against the files on disk and, when the service is
     * bound, against the current playback state. It returns whether any record changed, and
     * onPostExecute then redraws the list on the UI thread. The activity field must be assigned
     * before execute, because doInBackground dereferences it at once. onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio71301 activity;

        @Override
        protected Boolean doInBackground(Void... args) {

            boolean dataChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // The flag named wifi comes from NetworkState.isStorageReadable and mobileOkay
                // from NetworkState.isConnected. A cached file counts as present only when wifi is
                // true and the file exists.
                boolean wifi = NetworkState.isStorageReadable();
                boolean mobileOkay = NetworkState.isConnected();

                if (activity.audioService != null) {

                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) { continue; }

                        String uri = item.uri;
                        boolean sameTrack = item.isSameAs(current);

                        // A record flagged downloaded whose file is not available is unflagged. A
                        // record not flagged but in state DOWNLOADED is re-flagged if its file
                        // exists, or reset to NONE. For example, a downloaded entry whose file was
                        // deleted gets setDownloaded(uri, false) and sets dataChanged.
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (!(wifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    // mark the entry as cached again
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads restart while mobileOkay holds. Entries still
                            // marked PLAYING or STREAMING that are not the service's current track
                            // become STOPPED.
                            if (mobileOkay && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !sameTrack) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // live service state on every pass, whether or not it is downloaded.
                        if (samePlaylist && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                dataChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                } else {

                    // Without the audio service only the file-presence check runs. continue skips
                    // dataChanged for records that need no change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) { continue; }

                        String uri = item.uri;

                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    // all is good, leave as cached
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    // mark the entry as cached again
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            dataChanged = true;
                        }
                    }

                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return dataChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean dataChanged) {
            // A cancelled task never redraws, so a task cancelled in onStop cannot touch the list
            // afterwards.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Needs the bound cache service and a non-empty name; the path comes from the cache
        // service and only existence is tested.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isDifferentFromLastBad(String html) {
        // tests against the last bad html only
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package
     * with code 50. onActivityResult resumes from there with the storage step. Cancel and
     * dismissal clear the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {

        pendingPermRequest = type;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) { pendingPermRequest = -1; pendingTrackIndex = -1; }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancel);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Codes 1 to 3 are the pendingPermRequest values used as request codes. Only a granted
        // first result triggers setAsSound; a cancelled prompt delivers an empty array and is
        // ignored. The pending request is cleared after every code, including codes passed to the
        // base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDestroy() {
        // Cancelling the info task stops its callback from posting dialog work to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and playback state every time the screen leaves the foreground.
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. EXPANDED status starts a new
        // expansion, SAVED reloads the file with a one-day age limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71301_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read from the live view only while it is showing;
        // otherwise the last stored value is saved.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * One Toast is reused, so rapid messages replace each other instead of queuing.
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

    @Override
    public void onClick(View v) {

        if (v == null) { return; }

        int id = v.getId();
        if (id == R.id.play) {

            // Play hands this screen's playlist to the service and starts its current index, or 0
            // without a playlist. Nothing happens before the service is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlistIndex);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent(); getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71301");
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
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only the local cursor moves and the list is redrawn, without starting
            // playback.
            if (isPlaybackActive()) {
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
            if (isPlaybackActive()) {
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
            // Any mode other than SEQUENTIAL counts as on, so the toggle always switches between
            // SEQUENTIAL and SHUFFLE.
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast for each step. With no
            // playlist or a null mode the cycle starts from OFF, so the first press selects
            // ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
        }
    }

    private boolean isPlaybackActive() {
        // True only when the service is bound and holds a playlist that isSameAs this one.
        // Receivers and controls use it to ignore playback started from another screen.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:

                saveListScroll();

                startPlaylistExpand();

                getAnalyticsEvent(); getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71301");
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
                break;

            // The share text prefers the service's now-playing text, skipping the no_track text,
            // plus the uri of a remote current item. Next it uses the local current track, and
            // last the app-name fallback.
            case R.id.share:

                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(currentItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;

            // The shuffle items leave handled false, so the base class also receives them after
            // the mode is set.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; otherwise they fall
                // through to the base class.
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

            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * LOADED and EXPANDED both take the manager's current playlist, reset repeat to OFF and
     * shuffle to the saved mode, hand it to the service and redraw the list. LOADED also saves it
     * and refreshes the playback UI. NOT_LOADED falls back to expanding from resources. EXPANDED
     * and an ERROR_EXPANDING status both stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so the service is compared with
                // the old list. It is also true when the service holds no playlist, and false when
                // the service is not bound, which guards the dereference below.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist latest = Radio71301_PlaylistManager.getCurrentPlaylist();
                if (latest != null) {

                    playlist = latest;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            startBlinking();
                        }
                    }

                }

            } else if ("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                startPlaylistExpand();

            } else if ("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist latest = Radio71301_PlaylistManager.getCurrentPlaylist();

                if (latest != null) {

                    playlist = latest;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                // Runs even when the manager has no playlist, so the spinner stops either way.
                hideRefreshAction();

            } else if ("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must carry a PlaylistStatus constant name; valueOf throws
                    // IllegalArgumentException on any other text.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    // hands the latest playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist latest) {
        // In both callers the playlist field already equals latest. If the service playlist no
        // longer matches and is not the same list as latest, the method returns and the service
        // keeps its own list. Otherwise the index carries over: the service's index if it still
        // points at its current item, else a lookup of that item in latest by identity and then by
        // uri. For example, a playing uri found at position 4 sets latest's index to 4.
        if (audioService != null && latest != null) {
            Playlist service = audioService.getPlaylist();
            if (service != null) {
                Playlist.prepare();
                if (!service.matches(playlist)) {
                    if (!service.isSameAs(latest)) {
                        return;
                    }
                    int index = service.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(service.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = latest.indexOf(currentItem);
                            if (index == -1) {
                                index = latest.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (latest.isValidIndex(index)) {
                        latest.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the new list reflects whether a track is
                // playing or paused.
                latest.playbackState = audioService.getState();
            }
            audioService.setPlaylist(latest);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.action.SAVE", null, this, Radio71301_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71301_playlist.json");
        // The playlist is published through the manager's static setter before SAVE is sent,
        // because the intent carries only the file name.
        Radio71301_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that has this screen's name, modes and owner; no
     * tracks are added here. It then sends EXPAND with the four resource-array ids, the file name
     * and a save-after flag, and shows the spinner until a result or error broadcast hides it.
     */
    private void startPlaylistExpand() {

        Intent actionIntent = new Intent("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71301_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71301/radio_playlist_48";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio71301_PlaylistManager.setCurrentPlaylist(builder.build());

        actionIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71301_track_files);
        actionIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71301_track_titles);
        actionIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71301_track_descriptions);
        actionIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71301_track_types);
        actionIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71301_playlist.json");
        actionIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(actionIntent);

        showRefreshAction();
    }

    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The position is stored per activity in getPreferences; 0, the top, is used when
            // nothing has been saved.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example on an empty list, and is saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) { index = 0; }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    private void showRefreshAction() {
        // Expands the refresh item's action view. Before the menu exists, the request is
        // remembered in startProgressWhenReady, which onCreateOptionsMenu acts on and which
        // survives recreation.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call; later calls only swap its playlist, so the
        // RecyclerView keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71301);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {

            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so an ongoing session is not taken over. autoPlayIndex is used up either
            // way. With neither auto-play nor pendingExpand, the method returns and leaves
            // pendingExpand untouched.
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (pendingExpand) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // autostart the first track
                    playTrack(0);
                }
            } else {
                return;
            }

            pendingExpand = false;
        }

    }

    private SharedPreferences getAudioPreferences() {
        // A preference file shared under the AudioActivity name, holding the PLAYLIST_MODE and
        // REPEAT_MODE values.
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The local cursor moves first, then the track is read through the adapter. A play request
     * goes out only when the adapter has that item and the service is bound. The play intent
     * doubles as the bind intent when no binding exists yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi read the title from the
            // service again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service plays this playlist. The title is written only when the
        // title view is not cached. A position of -1 shows 0:00. While playing, any pending
        // progress tick is removed before a new one is posted, so only one one-second ticker runs.
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Each tick applies textBlinkVisible and then flips it, so the time text alternates between
     * visible and invisible while paused.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlinking() {
        // Stops the timer only when the time view has been found, and leaves the text visible.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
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

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service is playing. It uses the seek bar's queue
     * when one is cached and the time view's otherwise. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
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
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED sets the
     * controls, blinking and title for the new state and redraws the list. POSITION_CHANGED moves
     * the time text and seek bar. NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows its
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant; valueOf throws for null or
                // unknown text.
                PlaybackState state = PlaybackState.valueOf(stateName);

                switch (state) {

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        // On stop the title is cleared, unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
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
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, any new text becomes an empty title
                // unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Maps the three RingtoneManager types to display names for the toasts in setAsSound; any
     * other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * These fields hold what dialog 2 shows. They are filled by the info tasks or
     * fillStreamTrackInfo and carried across recreation through the saved state.
     */
    int trackInfoScrollY;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * The managed dialogs use id 3 for the progress shown while fetching and id 2 for the result.
     * For dialog 2 the title falls back to track_has_no_title. Each of artist, album, year, stream
     * info and description shows its heading, divider and text together, or hides all three when
     * empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView;
                    View view;
                    String text;
                    boolean empty;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }

                    int visible, gone;
                    visible = View.VISIBLE;
                    gone = View.GONE;

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    empty = trackInfoArtist == null || trackInfoArtist.length() == 0;
                    if (!empty) {
                        if (view != null) {
                            view.setVisibility(visible);
                        }
                        if (line != null) {
                            line.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(visible);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(gone);
                        }
                        if (line != null) {
                            line.setVisibility(gone);
                        }
                        if (textView != null) {
                            textView.setVisibility(gone);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    empty = trackInfoAlbum == null || trackInfoAlbum.length() == 0;
                    if (!empty) {
                        if (view != null) {
                            view.setVisibility(visible);
                        }
                        if (line != null) {
                            line.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(visible);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(gone);
                        }
                        if (line != null) {
                            line.setVisibility(gone);
                        }
                        if (textView != null) {
                            textView.setVisibility(gone);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    empty = trackInfoYear == null || trackInfoYear.length() == 0;
                    if (!empty) {
                        if (view != null) {
                            view.setVisibility(visible);
                        }
                        if (line != null) {
                            line.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(visible);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(gone);
                        }
                        if (line != null) {
                            line.setVisibility(gone);
                        }
                        if (textView != null) {
                            textView.setVisibility(gone);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    empty = trackInfoShoutcast == null || trackInfoShoutcast.length() == 0;
                    if (!empty) {
                        if (view != null) {
                            view.setVisibility(visible);
                        }
                        if (line != null) {
                            line.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(visible);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(gone);
                        }
                        if (line != null) {
                            line.setVisibility(gone);
                        }
                        if (textView != null) {
                            textView.setVisibility(gone);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    empty = trackInfoDescription == null || trackInfoDescription.length() == 0;
                    if (!empty) {
                        if (view != null) {
                            view.setVisibility(visible);
                        }
                        if (line != null) {
                            line.setVisibility(visible);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(visible);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll position is restored after layout through post,
                                // because the text's height is unknown until then.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(gone);
                        }
                        if (line != null) {
                            line.setVisibility(gone);
                        }
                        if (textView != null) {
                            textView.setVisibility(gone);
                        }
                    }
                }
                break;
            case 3: // loading track info

                // Dialog 3 starts one fetch per showing. Live streams use ShoutcastInfoTask,
                // unless the uri equals lastBadHtml, in which case empty info is shown at once.
                // Assets go through AssetInfoTask and other items through StreamInfoTask. Each
                // result removes dialog 3 and shows dialog 2 through the handler.
                final AudioItem trackItem = pendingTrackItem;

                if (trackItem != null) {

                    if (trackItem.type.isLiveStream()) {

                        if (isDifferentFromLastBad(trackItem.uri)) {

                            pendingTrackItem = trackItem;
                            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(trackItem, info);
                                }
                            };

                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});

                        } else {
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }

                    } else {

                        pendingTrackItem = trackItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final StreamInfo info) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        // removeDialog, rather than dismiss, discards the managed
                                        // dialog, so the next showDialog(3) recreates it and
                                        // onPrepareDialog starts a new fetch.
                                        Radio71301.this.removeDialog(3);
                                        // A result identical to StreamInfo.empty() means nothing
                                        // was found. The item's own title is then used, and
                                        // artist, album and year are left blank.
                                        if (info != StreamInfo.empty()) {
                                            trackInfoTitle = info.title;
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                        } else {
                                            trackInfoTitle = trackItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Radio71301.this.showDialog(2);
                                    }
                                });
                            }
                        };
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is relative to the playlist folder when one is
                                // set; folder "music" with uri "a.mp3" opens "music/a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Radio71301.this.removeDialog(3);
                                            trackInfoTitle = trackItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            Radio71301.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask remoteInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{trackItem.uri});
                        }

                    }

                } else {
                    // Without a pending item the progress dialog is removed and an analytics error
                    // is recorded instead of a fetch.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                Radio71301.this.removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3: // loading track info
                // The progress dialog can be cancelled. Cancelling stops the running task, clears
                // the pending item and discards the dialog so the next request starts fresh.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Radio71301.this.removeDialog(3);
                        }
                    }
                });
                break;
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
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
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * May be called from a task callback off the UI thread. The task fields are cleared at once,
     * and all dialog work is posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    Radio71301.this.removeDialog(3);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio71301.this.showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * With stream info, the song title goes below the item title after two line separators, so
     * "Station" and "Tune" become "Station", a blank line, then "Tune". Five lines of stream facts
     * follow: online or offline (status not 0), current and unique listeners, peak, maximum and
     * bitrate. Artist, album and year are always cleared.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            final String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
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

    @Override
    public void onStart() {

        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent only when no binding exists or is pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // clears it. A repeated onStart without onStop therefore does not register twice.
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

            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Expandable playlists are saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio71301_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection never arrived, then resets
        // both flags so the next onStart binds again.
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

        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Dropping the cached title view and seek bar makes the next UI refresh look them up again
        // and rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears startProgressWhenReady, so a stopped screen does not
        // restart it from the menu.
        hideRefreshAction();
    }
}
