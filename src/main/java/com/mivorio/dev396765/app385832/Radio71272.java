/*
 * Shows a list of radio tracks in a RecyclerView and controls playback through a bound
 * AudioService. The playlist is either built at once from resource arrays or loaded and expanded
 * by Radio71272_PlaylistManager, whose local broadcasts replace the playlist field and push it to
 * the service. AudioServiceReceiver turns service broadcasts into title, time, seek-bar and button
 * updates, but only while the service is playing this activity's playlist, as checked by m().
 * Context-menu groups lead to sound setting through a write-settings then storage permission
 * chain, to sharing, to cache downloads, or to a track-info fetch whose listener posts its result
 * to the handler and opens TRACK_INFO_DIALOG. Receivers and the service binding are set up in
 * onStart and released in onStop, so each visible period has one set of each.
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

public class Radio71272 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
    /**
     * Set when the track resource arrays describe an expandable playlist; it decides whether the
     * playlist is loaded and saved through the manager service rather than built directly.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 when the service connects or the adapter refreshes;
     * cleared as soon as it is acted on.
     */
    private boolean autoPlayFirst;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean initialized = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
     * non-null after a disconnect or unbind; most callers guard on it or on m().
     */
    private AudioService audioService;

    /**
     * Records that a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item survives in the options menu; saved and restored with
     * instance state.
     */
    private boolean needRefreshAction;

    /**
     * -1 until onCreate resolves the theme through AppUtils; passed on when building the fallback
     * share text.
     */
    int themeId = -1;


    /**
     * These request codes also act as the pending request type, so one value travels through
     * requestPermissions, onRequestPermissionsResult and pendingRequestType without translation.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_MANAGE_REQUEST = 50;
    /**
     * Both pending fields are -1 when nothing is waiting; they are set before any prompt so that
     * asynchronous callbacks know which sound type and which track to finish with.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    private boolean cacheBound;
    /**
     * True from the moment the info dialog is shown until OK or cancel; it gates onPrepareDialog
     * and is kept across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are written by the info listeners, read by onPrepareDialog, and saved
     * and restored with instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; parcelled on save so that onPrepareDialog can start a new
     * fetch after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isDifferentFromLastBad and kept across recreation; volatile because the info
     * tasks complete off the UI thread.
     */
    volatile String lastBadHtml;

    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        // Clearing these first means a cancel of the progress dialog arriving later finds no task
        // to cancel.
        infoTask = null;
        pendingItem = null;

        // The listener may run off the UI thread, so all dialog and field work is posted to the
        // main-thread handler.
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by reference; only a real result builds the
                    // statistics block, otherwise the item title alone is shown.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        String eol = System.getProperty("line.separator");
                        // When the stream reports a song, the station title and song are joined by
                        // two line separators; for a title "Station" and song "Song" the dialog
                        // shows "Station", a blank line, then "Song".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0
                                ? item.title + eol + eol + streamInfo.getSongTitle() : item.title;
                        final StringBuilder sbSC = new StringBuilder();
                        // A status of 0 is shown as offline and any other value as online; each
                        // statistic then takes its own line.
                        sbSC.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sbSC.append(eol);
                        sbSC.append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)));
                        sbSC.append(eol);
                        sbSC.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)));
                        sbSC.append(eol);
                        sbSC.append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)));
                        sbSC.append(eol);
                        sbSC.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)));
                        shoutcast = sbSC.toString();
                    }
                    else
                        trackInfoTitle = item.title;

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for a stream; only title, statistics and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top rather than at a position saved for
                    // an earlier track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // On first use showDialog runs onCreateDialog, and each time it runs
                    // onPrepareDialog, which copies these fields into the views.
                    showDialog(TRACK_INFO_DIALOG);
                    // The analytics label depends on whether the item's URL equals the stored
                    // lastBadHtml value.
                    Analytics.trackEvent("Radio", "Show Track Info", isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
    }

    private boolean isDifferentFromLastBad(final String mediaUrl)
    {
        // A null URL counts as not different; a null lastBadHtml makes any non-null URL count as
        // different.
        return mediaUrl != null && !mediaUrl.equals(lastBadHtml);
    }

    /**
     * One-shot listener for live streams: after the first callback it drops both references, so
     * repeat callbacks do nothing and the activity is not held by the task.
     */
    final static class StreamInfoListener implements TrackInfoTask.Listener
    {
        AudioItem item;
        Radio71272 owner;

        public StreamInfoListener(final Radio71272 owner, final AudioItem item)
        {
            this.item = item;
            this.owner = owner;
        }

        @Override
        public void onTrackInfo(StreamInfo streamInfo)
        {
            if (owner != null)
            {
                owner.showTrackInfo(item, streamInfo);
                owner = null;
                item = null;
            }
        }
    }

    /**
     * Listener for non-stream items; when the task yields null or the shared empty StreamInfo it
     * shows the item's own metadata instead.
     */
    final static class TrackInfoListener implements TrackInfoTask.Listener
    {
        AudioItem item;
        Radio71272 owner;

        public TrackInfoListener(final Radio71272 owner, final AudioItem item)
        {
            this.item = item;
            this.owner = owner;
        }

        @Override
        public void onTrackInfo(final StreamInfo info)
        {
            // The activity and item are copied to locals because the fields are nulled at the end
            // of this method, before the posted runnable runs.
            final Radio71272 activity = owner;
            if (activity == null)
                return;

            // Computed once so every field below comes from the same source; mixing task info with
            // item metadata cannot happen.
            final boolean noInfo = info == null || info == StreamInfo.empty();
            final AudioItem track = item;
            // Cleared right away so the progress dialog's cancel listener sees no task once the
            // result has arrived.
            activity.infoTask = null;
            activity.pendingItem = null;

            if (activity.handler != null)
                activity.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        activity.trackInfoTitle = noInfo ? track.title : info.title;
                        activity.trackInfoAlbum = noInfo ? track.album : info.album;
                        activity.trackInfoArtist = noInfo ? track.artist : info.artist;
                        activity.trackInfoYear = noInfo ? track.year : info.year;
                        // An empty shoutcast string makes onPrepareDialog hide the
                        // stream-statistics section for these items.
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = noInfo ? track.description : info.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(TRACK_INFO_DIALOG);
                    }
                });

            // Dropping the references makes this listener one-shot.
            owner = null;
            item = null;
        }
    }

    /**
     * Used when the app may not write system settings; the pending values let onActivityResult
     * resume the same request after the user returns.
     */
    private void requestWriteSettingsPermission(final int which, final int trackIndex)
    {
        pendingRequestType = which;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i)
                        {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI opens the write-settings page for this
                                // application rather than the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(intent, WRITE_SETTINGS_MANAGE_REQUEST);
                                break;
                            }

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Negative and any other button abandon the request, so a later
                                // onActivityResult will not act on stale values.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Makes sure external storage may be written before setting a sound; if permission is granted
     * it sets the sound at once, otherwise the result arrives in onRequestPermissionsResult keyed
     * by requestType.
     */
    private void setRingtoneWithPermission(final int requestType, final int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                switch (i)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The dialog listener reads pendingRequestType rather than
                                        // the parameter so it uses whatever value is pending when
                                        // the button is pressed.
                                        ActivityCompat.requestPermissions(Radio71272.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // The request type is used as the request code, which is how
                // onRequestPermissionsResult knows which sound type to set.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else
        {
            // Maps the request type to a RingtoneManager type; for example
            // NOTIFICATION_PERMISSION_REQUEST (2) becomes TYPE_NOTIFICATION. Other values set
            // nothing.
            switch (requestType)
            {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Uses pendingTrackIndex saved before the request; an empty or denied result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, including codes handed to the superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After returning from the write-settings screen the check is repeated; success re-enters
        // setRingtoneWithPermission, which may still ask for storage permission.
        if (requestCode == WRITE_SETTINGS_MANAGE_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass sees every result, including this activity's own request code.
        super.onActivityResult(requestCode, resultCode, data);
    }


    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Binding state machine: bindRequested is set when bindService is called and serviceBound when
     * this callback arrives; onStop resets both.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service)
        {
            // The service is reached through the binder's serviceRef; the result can be null,
            // which later checks allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isRadio();
            s();

            // If the service is already paused on this playlist, the elapsed time starts blinking
            // straight away.
            if (audioService != null && m())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (timeBlinker != null)
                        timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist wins only when it is the same playlist;
                // an empty service receives this activity's playlist instead, and a different
                // non-empty one is left alone.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    // Use audioService playlist
                    final boolean samePlaylist = playlist.isSameAs(audioServicePlaylist);
                    if(samePlaylist)
                    {
                        // Adopting the service's instance means index and playback state changes
                        // made by the service appear in this activity's list.
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        // cacheSyncEnabled returns false, so auto-start is switched off here.
                        audioService.setAutoStart(cacheSyncEnabled());
                        cacheSyncEnabled();

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                else
                {
                    // Save my playlist to audioService.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(cacheSyncEnabled());
                }

                cacheSyncEnabled();

                // A track index from the launching intent takes priority over autoPlayFirst; both
                // are cleared after one use so reconnects do not replay.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // Only the flag is reset; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName cn, final IBinder binder)
        {
            // Binds the cache service, points it at the shared cache file and asks it to merge and
            // delete this activity's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio71272_cache.dat");

            cacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(final ComponentName cn)
        {
            cacheBound = false;
            // A disconnect drops any cache load task reference.
            cacheLoadTask = null;
            cacheSyncEnabled();
        }
    };

    private static boolean cacheSyncEnabled()
    {
        // Constant false; callers that use the value pass false, and bare calls have no effect.
        return false;
    }

    private static boolean isPodcast()
    {
        // These constant predicates are called with their results discarded, so those calls change
        // nothing.
        return false;
    }

    private static boolean isRadio()
    {
        return true;
    }

    private static boolean hasNowPlayingText()
    {
        return true;
    }

    /**
     * Background reconciliation of cache records against the playlist, the files on disk and the
     * service's live state; it returns whether the list must be redrawn and onPostExecute does
     * that. owner must be set before execute, as it is dereferenced without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio71272 owner;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean requestRefresh = false;
            if (owner.playlist != null && owner.cacheService != null)
            {
                // Storage readability and connectivity are sampled once for the whole pass rather
                // than per item.
                final boolean canUseCache = NetworkState.isStorageReadable();
                final boolean canUseCellular = NetworkState.isConnected();
                if (owner.audioService != null)
                {
                    final boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service is playing another playlist, the empty item is used so no
                    // row is treated as current.
                    final AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        // Checked per item so cancel(true) from onStop ends the loop between
                        // items.
                        if (isCancelled())
                            break;

                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            final String mediaId = item.uri;
                            final boolean thisIsCurrent = item.isSameAs(currentItem);
                            if (owner.cacheService.isDownloaded(mediaId))
                            {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(mediaId);
                                if (cacheItem.downloaded)
                                {
                                    // Clear out any download references for non-extant files.
                                    if (!canUseCache || !isCachedFile(owner, cacheItem.fileName))
                                    {
                                        // A record flagged as downloaded whose file is gone, or
                                        // whose storage is unreadable, loses the flag.
                                        owner.cacheService.setDownloaded(mediaId, false);
                                        requestRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A record in DOWNLOADED state without the flag gets the flag
                                    // if its file exists, otherwise it falls back to NONE; either
                                    // way the list needs a redraw.
                                    if (canUseCache && isCachedFile(owner, cacheItem.fileName))
                                    {
                                        owner.cacheService.setDownloaded(mediaId, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(mediaId, CacheItem.CacheState.NONE);
                                    }
                                    requestRefresh = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                if (canUseCellular && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Resume queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // Queued downloads resume only while connected and only
                                        // for downloadable items that are not live streams.
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !thisIsCurrent))
                                {
                                    // Clear out any status in play table.
                                    owner.cacheService.setStatus(mediaId, CacheItem.CacheState.STOPPED);
                                    // Rows left in PLAYING or STREAMING that are not the service's
                                    // current item are reset to STOPPED.
                                    requestRefresh = true;
                                }
                            }

                            if (isCurrentPlaylist && thisIsCurrent) // Catch case where we're playing but cache not updated.
                            {
                                // The current item's cache state is overwritten with the service's
                                // actual state, for example STREAMING while a stream is playing or
                                // PAUSED while paused.
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setStatus(mediaId, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(mediaId, CacheItem.CacheState.PLAYING);
                                    }

                                    requestRefresh = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setStatus(mediaId, CacheItem.CacheState.PAUSED);
                                    requestRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded-flag repair runs; playback states are
                    // left as they are.
                    final int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                            break;

                        final AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        final String mediaId = item.uri;
                        if (owner.cacheService.isDownloaded(mediaId))
                        {
                            final CacheItem cacheItem = owner.cacheService.getCacheItem(mediaId);
                            if (cacheItem.downloaded)
                            {
                                // Clear out any download references for non-extant files.
                                if (!canUseCache || !isCachedFile(owner, cacheItem.fileName))
                                {
                                    owner.cacheService.setDownloaded(mediaId, false);
                                    requestRefresh = true;
                                }
                                else
                                {
                                    // An item whose file still exists needs no further work in
                                    // this pass.
                                    continue;
                                }
                            }
                            else
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (canUseCache && isCachedFile(owner, cacheItem.fileName))
                                    {
                                        owner.cacheService.setDownloaded(mediaId, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(mediaId, CacheItem.CacheState.NONE);
                                    }
                                    requestRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                final AudioCacheService service = owner.cacheService;
            }

            return requestRefresh;
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            // doInBackground returns an autoboxed boolean, so this cast holds.
            final Boolean requestRefresh = (Boolean) result;

            // Cancelled tasks never touch the list, even if they found changes.
            if (!isCancelled() && requestRefresh && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            cacheSyncEnabled();
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Translates AudioService broadcasts into UI updates; every action is ignored unless m()
     * reports the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (!m())
                return;

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // null or unknown name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Preparing counts as active, so the pause button shows while the stream
                        // buffers and the time restarts at 0:00.
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeCurrentView != null)
                        {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again because onStop drops the reference.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && timeCurrentView != null)
                        {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only if it does not already read as the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    case Playing:
                        isPodcast();
                        isRadio();
                        // s() refreshes title and time and starts the once-a-second progress
                        // updates.
                        s();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeCurrentView != null)
                        {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // In the paused state the time text blinks until another state stops the
                        // blinker.
                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 and is shown through TimeFormatter, with
                    // the seek bar moved when it exists.
                    final int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    isRadio();
                    final int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                hasNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; while the service is stopped, non-empty
                // text is blanked unless the title already shows the no-track string.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action))
            {
                final String error = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");

                // Only a non-null error message replaces the title.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Replaced wholesale by playlist-manager broadcasts, and may be the same instance the service
     * holds.
     */
    private Playlist playlist;


    /**
     * Asks the manager service to build the playlist from the resource arrays; a template with
     * name, shuffle mode and owner class is handed over through a static setter before the intent
     * starts, and the reply arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71272_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71272/radio_playlist_20";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio71272_PlaylistManager.setPlaylist(builder.build());

        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71272_track_files);
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71272_track_titles);
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71272_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71272_track_types);
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71272_playlist.json");
        // The manager is told to save after expanding, so a later load can find the same file.
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        // The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call with this activity as click and context-menu listener, and
     * later only swaps its playlist; then restores the scroll position and handles any pending
     * auto-play.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            final TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71272);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            final boolean samePlaylist;
            if (autoPlayTrack >= 0)
            {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The && binds tighter than ||: it plays when the service is stopped, or paused on
                // a different playlist. A service paused on this same playlist is left paused, but
                // the request is still consumed.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    final int index = 0;
                    playTrack(index);
                }
            }
            else
                return;

            autoPlayFirst = false;
        }
    }

    private Toast toast = null;

    /**
     * A single Toast is reused so quick successive messages replace each other instead of
     * queueing; null or empty text shows nothing.
     */
    private void showToast(final String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Resolves shuffle mode in order: the saved preference name, then this playlist's mode, then
     * the service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Uses the activity-private preferences from getPreferences, which are separate from the
     * shared file returned by getPrefs; with no stored value the list scrolls to 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // When no row is fully visible the stored index falls back to 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // Playback state and current index are stored with the scroll position;
                        // commit writes synchronously before onPause returns.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean m()
    {
        // True only when the service is known, a playlist is loaded, and the service holds the
        // same playlist; most UI updates and the prev/next routing depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Runs a chain of checks, each showing a toast and returning: storage mounted, playlist
     * present, index valid, item not a live stream, and ringtones only on a phone. The work itself
     * is done by SetRingtoneService.
     */
    private void setAsSound(int position, final int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(Radio71272.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(Radio71272.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

        if (item == null)
        {
            Toast.makeText(Radio71272.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(Radio71272.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(Radio71272.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Radio71272.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 there is no write-settings permission, so it is treated as held.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean isGsmPhone()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // True when telephony is unavailable to query or when the device reports any phone type
        // other than PHONE_TYPE_NONE, so both GSM and CDMA radios count.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        final String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String getSoundTypeName(final int type)
    {
        // Only the three RingtoneManager types map to a label; any other value throws, so callers
        // pass one of those.
        final int restypeTerse = type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : 0;

        if (restypeTerse == 0)
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));

        return getString(restypeTerse);
    }

    /**
     * Sets the playlist index first so the playlist handed to the service carries it, then asks
     * the service to play that index. If the adapter has no item there or no service is known, the
     * index change stays but nothing is started.
     */
    private void playTrack(final int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        audioIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);

        startService(audioIntent);
        // Dropping the view reference makes s() reload the now-playing title on its next run.
        trackTitleView = null;

        // An unbound service is bound now, and onServiceConnected refreshes the UI; a bound one is
        // refreshed straight away.
        if (!serviceBound)
        {
            bindRequested = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            s();
    }

    private static String getAnalyticsEventName()
    {
        // Produces "radio_event"; the call sites discard it.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks the service
     * to write it to the playlist file.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.action.SAVE", null, this, Radio71272_PlaylistManager.class);

        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71272_playlist.json");
        Radio71272_PlaylistManager.setPlaylist(playlist);

        startService(serviceIntent);
    }

    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons and tells them apart by the button constant
        // it receives; back or outside touches go to the cancel listener.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Makes newPlaylist the service's playlist. If the service holds another version of the same
     * playlist, its current track is carried across so playback position is not lost; a different
     * playlist in the service leaves everything unchanged.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.prepare();
                if (!audioServicePlaylist.matches(playlist))
                {
                    if (!audioServicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Carry the service's current track over to the new playlist
                    int resetIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it points at the service's current
                    // item; otherwise that item is looked up in newPlaylist, first as an item and
                    // then by URI. For example an index of 3 that no longer matches falls back to
                    // indexOf, and a result of -1 leaves newPlaylist's index unchanged.
                    if (resetIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(resetIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            resetIndex = newPlaylist.indexOf(currentItem);
                            if (resetIndex == -1)
                                resetIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            resetIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(resetIndex))
                        newPlaylist.setCurrentIndex(resetIndex);
                }

                // The service's playback state is copied so list rows show it correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager service's replies: a loaded or expanded playlist replaces the field and
     * is synchronised with the service, a missing saved playlist triggers expansion, and expansion
     * errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // inSync is computed before the playlist is replaced, so it reflects whether the
                // service held nothing or the old version of this playlist.
                boolean inSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode is reset to OFF on every load, while shuffle mode keeps the stored
                // preference.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio71272_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (inSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isPodcast();
                    isRadio();
                    s();

                    if (audioService != null && m())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (timeBlinker != null)
                                timeBlinker.start();
                        }
                    }
                    cacheSyncEnabled();
                }
            }
            else if ("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing saved to load, so the playlist is built from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean inSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio71272_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (inSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    cacheSyncEnabled();
                }

                // The animation stops even when no expanded playlist could be read.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            {
                if ("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.broadcast.ERROR".equals(action))
                {
                    final String stringStatus
                            = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                    if (stringStatus != null)
                    {
                        // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                        // otherwise.
                        final PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);

                        switch (status)
                        {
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
    }

    private static boolean isCachedFile(final Radio71272 activity, final String fileName)
    {
        // Static and given the activity so CacheSyncTask can call it; null or empty names and a
        // missing cache service give false without touching the file system.
        return activity.cacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches the control buttons by view id; a null view is ignored.
        if (v == null)
            return;

        final int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The playlist is pushed to the service before each play so the TRACK_INDEX extra
                // refers to it; with no playlist index 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                audioIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

                startService(audioIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71272");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(audioIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(audioIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service only when it plays this playlist; otherwise the
            // local playlist moves and the list is redrawn, or a toast reports there is no
            // playlist.
            if (m())
            {
                Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(audioIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (m())
            {
                Intent audioIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(audioIntent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles by the stored mode: SEQUENTIAL becomes SHUFFLE, anything else
            // becomes SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or
            // mode counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode)
            {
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

    @Override
    public void onTrackClick(int position)
    {
        // Negative adapter positions are ignored; others play that track.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71272");
    }

    /**
     * Menu groups encode the action and each item id carries the track position, which
     * onContextItemSelected decodes. With this class's initial flag values only track info and
     * share are added.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // A ringtone entry also needs a device with a phone radio, matching the check in
            // setAsSound.
            if (ringtoneEnabled && isGsmPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * and persists its name under PLAYLIST_MODE for getPlaylistMode; a null or empty message shows
     * no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The service gets the mode through its setter and the local playlist directly; the name is
     * persisted under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file, shared by any activity using the same name, unlike the
        // activity-private file from getPreferences.
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Null until the options menu is created, and set back to null when the refresh item is
     * removed.
     */
    private MenuItem refreshItem;

    private void startRefreshAnimation()
    {
        boolean postponeAnimation = false;

        if (refreshItem != null)
        {
            // With the menu item present the action view is expanded now; otherwise
            // startProgressWhenReady defers it to onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        else
        {
            postponeAnimation = true;
        }

        startProgressWhenReady = postponeAnimation;
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        // Clearing the flag also drops any deferred start.
        startProgressWhenReady = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position passed to menu.add; -1 is not a track and goes to the
        // superclass.
        int id = item.getItemId();

        if (id == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch(groupId)
        {
            case 1:
                if(ringtoneEnabled)
                {
                    // Sound requests first need write-settings access, then storage permission;
                    // both paths end in setAsSound with this position.
                    if (canWriteSettings())
                        setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST, id);
                    else
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, id);
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST, id);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, id);
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(ALARM_PERMISSION_REQUEST, id);
                    else
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, id);
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;
                    String shareText = null;
                    if (playlist != null)
                    {
                        final AudioItem playlistItem = playlist.getItem(id);
                        if (playlistItem != null)
                        {
                            shareText = describeTrack(playlistItem);
                            // An item that describes to nothing is shared as the listening_to text
                            // built around the app name.
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(Radio71272.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                        Toast.makeText(Radio71272.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    final AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null)
                    {
                        // Storing the item before showDialog lets onPrepareDialog of the progress
                        // dialog pick it up and start the fetch.
                        pendingItem = playlistItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    final AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next so
                        // the play intent and load intent do not replace one another.
                        final int service2CacheRequestId = RequestCodes.next();
                        final Playlist logicalPlaylist = playlist;
                        final String title = playlistItem.title;

                        Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

                        if (logicalPlaylist != null)
                        {
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", logicalPlaylist.id);
                        }

                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71272_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }

                        final Intent loadIntent = Radio71272_PlaylistManager.createLoadIntent(this, "Radio71272_playlist.json");

                        // The wrapped load intent lets the audio service reload this playlist file
                        // when it starts the track.
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, service2CacheRequestId, intent, 0);

                        if (pendingIntent == null)
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        else
                        {
                            final String mediaUrl = playlistItem.uri;

                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with autoplay and the play PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.download(mediaUrl, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", mediaUrl);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71272");
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    final AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null && playlistItem.isDownloadable() &&
                            !playlistItem.type.isLiveStream())
                    {
                        Intent intent = null;

                        if (cacheService != null)
                        {
                            cacheService.downloadFile(playlistItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", playlistItem.uri);
                            // A plain download asks for no autoplay.
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null)
                {
                    final AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null)
                    {
                        cacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71272");
                break;

            case 16:

                // Pause and stop act only when the track is the current one of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    startService(audioIntent);
                }
                break;

            case 17:

                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                break;

            case 18:

                if (audioService != null && playlist != null)
                {
                    boolean changeMade = false;

                    // Resetting progress stops playback first when the track is playing; either
                    // way its stored progress becomes 0 when a cache service is bound, and the
                    // list is redrawn only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(id), 0);
                        changeMade = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        changeMade = true;
                    }

                    if (changeMade)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    final AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null)
                    {
                        Intent intent = null;

                        // A bound cache service deletes directly; otherwise a DELETE intent starts
                        // the service for this URI.
                        if (cacheService != null)
                        {
                            cacheService.deleteFile(playlistItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", playlistItem.uri);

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

    /**
     * Builds share text. The title is followed by whichever of album, artist and year are present,
     * in brackets and separated by commas. For example "Song", "Album" and "1999" give "Song
     * (Album, 1999)". Remote items add a space and the URL. An item without a title uses its URL
     * alone. A non-empty result is wrapped in the listening_to string; an empty one is returned
     * as "".
     */
    private String describeTrack(final AudioItem item)
    {
        String statusText = "";
        if (item != null)
        {
            final String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0)
            {
                String details = trackTitle;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    details = details + " (";

                    if (hasAlbum)
                    {
                        details = details + album;
                        if (hasArtist)
                            details = details + ", " + artist;

                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasArtist)
                    {
                        details = details + artist;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasYear)
                        details = details + year;

                    details = details + ")";
                }

                statusText = item.isRemote() ? details + " " + item.uri : details;
            }
            else
            {
                String streamSource = item.uri;
                if (streamSource != null && streamSource.length() > 0)
                    statusText = item.uri;
            }
        }

        return statusText.length() > 0 ? getString(R.string.listening_to, statusText) : "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share item is pinned to the toolbar with its icon; otherwise
        // it is removed.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured for the animation helpers, and an animation deferred
        // earlier is started now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so the superclass also receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the scroll position and then rebuilds the playlist through
                // expandPlaylist.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71272");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.share:
                String shareText = "";
                // Share text comes from the service's now-playing text, with the URI appended for
                // remote items; the no-track text is not shared.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    final AudioItem playlistItem = playlist.getCurrentItem();
                    shareText = describeTrack(playlistItem);
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(audioIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * bindRequested is set before bindService returns so onStart does not bind twice while the
     * connection is pending.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list position is saved whenever the activity leaves the foreground.
        saveListPosition();

        retaining = false;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read again on each start.
        playbackPreference = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // Binding uses a START action with player type 3; BIND_AUTO_CREATE creates the service
            // if needed.
            Intent audioIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if none exists, matching the
        // unregister-and-null steps in onStop.
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // If the service is already bound, the UI is refreshed at once; otherwise
        // onServiceConnected does it.
        s();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Radio71272_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even while only a bind request is outstanding, then resets both flags so onStart
        // binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeBlinker != null)
            timeBlinker.stop();

        if (timeCurrentView != null)
        {
            timeCurrentView.setVisibility(View.VISIBLE);
            // Removing progressUpdater from both views ends the one-second refresh chain,
            // whichever view posted it.
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // View references are dropped so later lookups find the current views.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A running info task is cancelled and the references are dropped so no callback reaches a
        // destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState)
    {
        super.onRestoreInstanceState(instanceState);
    }


    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a fetch is outstanding, which tells onCreate to
        // treat the restore as a dialog restore.
        if (pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no offset is stored and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The current title text is saved so onCreate can show it before the service reconnects.
        String text = statusText;
        outState.putString("StatusText", text);
    }

    /**
     * Runs once per dialog id until removeDialog; the info dialog keeps its inflated view in
     * trackInfoView, and OK or cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
            {
                final ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds a fresh one and starts a new fetch; it does nothing if no
                // task is recorded.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    /**
     * Runs on every showDialog, including when the framework re-shows managed dialogs after
     * recreation, and fills or starts the work for the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case TRACK_INFO_DIALOG:
                // If the dialog is not meant to be showing or has no view, it is left unfilled.
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when its value is
                // non-empty and hidden together with GONE otherwise, so empty sections take no
                // space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after layout, when the ScrollView
                            // knows its content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // A pendingItem restored in onCreate starts a new fetch here once the progress
                // dialog is shown again.
                final AudioItem item = pendingItem;

                if (item != null)
                {
                    // Streams go to ShoutcastInfoTask. A URL equal to lastBadHtml skips the network
                    // and shows the item at once with empty stream info.
                    if (item.type.isLiveStream())
                    {
                        if(isDifferentFromLastBad(item.uri))
                        {
                            pendingItem = item;
                            TrackInfoTask.Listener listener = new StreamInfoListener(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                        else
                            showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoListener(this, item);

                    // Assets are opened from the playlist folder plus the item URI; for folder
                    // "audio" and URI "a.mp3" the path is "audio/a.mp3", and a null or empty
                    // folder uses the URI alone.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try
                        {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            final boolean haveFolder = folder != null && !"".equals(folder);
                            StringBuilder sb = new StringBuilder();
                            if (haveFolder)
                                sb.append(folder).append("/");
                            sb.append(fileName);

                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(sb.toString())});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // progress dialog removed on the UI thread, leaving no info dialog.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other non-stream items are read through StreamInfoTask from their URI;
                        // results arrive in TrackInfoListener.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
                else
                {
                    // With nothing to fetch, the progress dialog is removed through a post and the
                    // failure is logged to analytics.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // Only expandable playlists are refreshed on restart: an expanded one is rebuilt, and
            // a saved one is reloaded if it is at most 24 hours old (24 * 60 * 60 * 1000 =
            // 86,400,000 ms).
            AdManager.refresh();

            final PlaylistStatus status = Radio71272_PlaylistManager.loadStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager service to load the saved playlist file within maxAgeMillis; it replies
        // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.action.LOAD", null, this, Radio71272_PlaylistManager.class);

        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71272_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(serviceIntent);
    }

    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71272_activity_title);
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            // The controls ViewStub is replaced by the radio controls layout; a null result hides
            // the stub.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            final View controlsView = musicControls.inflate();
            if (controlsView == null)
                musicControls.setVisibility(View.GONE);
        }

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

        // The layout must provide the recycler view, as it is used without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppUtils.getThemeId(this);

        boolean autoDisabled = false;

        if (savedInstanceState != null)
        {
            boolean bFlag = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = bFlag;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pending item marks a dialog restore, which changes the load age used below.
            if (pendingItem != null)
                autoDisabled = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            // The AutoPlayTrack extra is honoured only on a fresh start, so recreation does not
            // restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        final boolean havePlaylistManagerPlaylist = Radio71272_PlaylistManager.isLoading(this);

        // If the manager is already loading, no new load is started; expandability is only worked
        // out on a fresh start, and an expansion in progress restarts the animation.
        if (havePlaylistManagerPlaylist)
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio71272_track_types, R.array.Radio71272_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio71272_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71272_track_types, R.array.Radio71272_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A normal start accepts a saved playlist up to 24 hours old; while track info is
                // showing or being fetched, 0 is passed instead.
                if (!(showingTrackInfo || autoDisabled))
                    loadPlaylist(24 * 60 * 60 * 1000);
                else
                    loadPlaylist(0);
            }
            else
            {
                // A non-expandable playlist is built directly from the resource arrays and shown
                // at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71272/radio_playlist_20";
                builder = builder.fromResources(this, R.array.Radio71272_track_files, R.array.Radio71272_track_titles,
                        R.array.Radio71272_track_descriptions, R.array.Radio71272_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    private boolean timeBlinkVisible = false;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playbackPreference = PlayerType.STREAM;

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad again when the delayed ad load fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio71272_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private TrackInfoTask cacheLoadTask;

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Flags that decide which context-menu entries and whether the share action appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    private int toolbarColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last title text passed to setTrackTitle; saved with instance state and compared with the
     * no-track string.
     */
    private String statusText;

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView timeCurrentView;

    private void setTrackTitle(final String text)
    {
        String displayText = text;

        // The text is recorded even when the view is missing, so saved state and the comparisons
        // still see it.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(displayText);
    }

    @Override
    protected void onToolbarSwatchReady(final int dialogColor, final int color)
    {
        // A dialogColor of -1 leaves the controls background as it is; any other value becomes the
        // controls background.
        if (dialogColor != -1)
        {
            toolbarSwatch = dialogColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarSwatch);
        }

        applyToolbarColor(color);
    }


    private void applyToolbarColor(int color)
    {
        // -1 takes the primary color of the toolbar theme; without such a theme toolbarColor keeps
        // its previous value.
        if (color == -1)
        {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = color;
            }
        }
        else
            toolbarColor = color;

        toolbarAccentColor = toolbarColor;

        // The accent starts as the toolbar color and is replaced by the theme's secondary color
        // when a toolbar theme exists.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), toolbarColor);

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            // SRC_IN tints each icon entirely with the toolbar color while keeping its shape.
            playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(toolbarColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null)
        {
            stopIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(final boolean state)
    {
        // The pause button shows only when state is true and m() holds; for example a service
        // playing another playlist still leaves the play button visible.
        boolean status = state && m();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (status)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (status)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Toggles the elapsed-time view while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // Each tick alternates visibility; the flag starts false, so the first tick hides
                // the time and the next shows it.
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });


    private void setTimeText(final String text)
    {
        // The time view is looked up lazily because onStop does not keep it across restarts.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Refreshes position and time from the service and reposts itself every 1000 ms while
            // the service plays; when playback stops the chain ends, and onStop removes any
            // pending post.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getPosition();

                    // A position of -1 shows 0:00; the seek bar still receives the raw value.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    isRadio();
                    final int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private int toolbarSwatch;

    /**
     * Brings title, time and buttons in line with the service, but only when m() holds. The title
     * is reloaded only when trackTitleView is null, which playTrack forces by nulling it.
     */
    private void s()
    {
        if (audioService == null || !m())
            return;

        if (audioService.hasTrack())
        {
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            final int position = audioService.getPosition();
            if (position != -1)
            {
                setTimeText(TimeFormatter.format(position));
            }
            else
            {
                setTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                if (timeCurrentView != null)
                {
                    // Any pending updater is removed before posting so only one one-second chain
                    // runs from this view.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
        else
        {
            // With no track loaded the time resets to 0:00.
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }
}
