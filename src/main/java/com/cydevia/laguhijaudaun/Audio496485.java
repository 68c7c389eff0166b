/*
 * Presents one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and keeps those controls in step with a bound AudioService and a bound
 * AudioCacheService. The playlist comes from one of two places. A non-expandable playlist is built
 * on the spot from four parallel resource string arrays. An expandable one is loaded or expanded
 * by Audio496485_PlaylistManager, which answers through local broadcasts that
 * PlaylistManagerReceiver turns into a new `playlist`. AudioServiceReceiver mirrors player state,
 * position and title onto the controls, and CacheSyncTask reconciles the cache records with the
 * files on storage and with the player's state. onStart binds both services and registers the
 * receivers, and onStop undoes all of it, so every service and broadcast path exists only between
 * those two calls. Repeat and shuffle modes live in a named preferences file and are pushed to
 * both the screen's playlist and the service's playlist.
 */
package com.cydevia.laguhijaudaun;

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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
import java.util.ArrayList;

/**
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener that AudioListAdapter calls back for each row.
 */
public class Audio496485 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnCreateContextMenuListener {

    /**
     * Turns playlist manager broadcasts into a new screen playlist. LOADED and EXPANDED swap in
     * the manager's current playlist, NOT_LOADED falls back to expanding, and ERROR may stop the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, because `matches` compares against the
                // old list. It is true when the player holds no playlist or is playing this
                // screen's list, so the player is moved onto the new list only in that case and a
                // different list the player is busy with is left alone.
                boolean syncPlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The current modes are read before the swap, so the new playlist carries the
                // screen's repeat and shuffle settings rather than whatever was stored with it.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist fromMgr = Audio496485_PlaylistManager.getCurrentPlaylist();
                if (fromMgr != null) {
                    playlist = fromMgr;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Carries the player's current track over into the new list and hands the list
                    // to the service when one is bound; see syncServicePlaylist for how the
                    // current index is found again.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED branch saves here. The EXPAND request already asks the
                    // manager to save after expanding, so the EXPANDED branch skips this step.
                    savePlaylist();
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.pc = 0;
                    }
                    // The item set has changed, so the cache statuses are checked again against
                    // the new tracks once the cache service is there.
                    if (cacheBound) {
                        startCacheSync();
                    }
                    // Redraws the seek bar, times and title for the new list. If the player is
                    // paused on this list, the elapsed time starts blinking as it does after a
                    // pause broadcast.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so a fresh expansion is requested. Its result
                // arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ordering rule as for LOADED: the player check and the modes are taken
                // before `playlist` is overwritten.
                boolean syncPlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist fromMgr = Audio496485_PlaylistManager.getCurrentPlaylist();
                if (fromMgr != null) {
                    playlist = fromMgr;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.pc = 0;
                    }
                    if (cacheBound) {
                        startCacheSync();
                    }
                }
                // Runs whether or not the manager had a playlist, so the spinner that
                // expandPlaylist started is stopped in every EXPANDED case.
                hideRefreshButton();
            }
            else if ("com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name. `valueOf` throws
                // IllegalArgumentException for a name that is not a constant, so the sender must
                // use the enum's exact names.
                String status = intent.getStringExtra("com.cydevia.laguhijaudaun.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only ERROR_EXPANDING has a visible effect: it stops the refresh spinner.
                    // Other error statuses are ignored here.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cydevia.laguhijaudaun.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cydevia.laguhijaudaun.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the playback controls and the list. Everything is
     * dropped while the service is not playing this screen's playlist, so a different list playing
     * elsewhere never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrentPlaylist is also false while `audioService` is still null, so
            // broadcasts that arrive before the player connection completes are ignored.
            // onServiceConnected then redraws the controls from the service directly.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.cydevia.laguhijaudaun.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.STATE");
                intent.getIntExtra("com.cydevia.laguhijaudaun.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of an AudioService.State constant.
                // `Enum.valueOf` throws NullPointerException on a missing extra and
                // IllegalArgumentException on an unknown name.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing: the title shows the track that is about to play, the pause button
                    // is shown, any blink stops, and the seek bar and elapsed time go back to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideStatusText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: onStop clears the cached seek bar, so it is looked up again before
                    // being reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.cydevia.laguhijaudaun.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideStatusText();
                        // `statusText` holds the last text put on the title line. The title is
                        // blanked only when it shows a track name, so the no_track text stays
                        // visible.
                        if (statusText != null && !statusText.equals(getString(com.cydevia.laguhijaudaun.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing: refreshPlaybackUi sets the bar's maximum and the total time
                        // from the service and starts the once-a-second position updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        hideStatusText();
                        break;
                    // Paused: the pause button gives way to the play button, and the elapsed time
                    // blinks until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show the new player
                // state on the current track. `recyclerView` is set in onCreate and is not
                // null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.cydevia.laguhijaudaun.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same units as `getDuration`, which set the bar's
                // maximum, so progress and the time text stay consistent. A missing extra reads as
                // 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cydevia.laguhijaudaun.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.cydevia.laguhijaudaun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track string. A real text that
                // arrives while the player is stopped blanks a title that is already showing,
                // matching the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(com.cydevia.laguhijaudaun.R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    boolean titleShown = (statusText != null && !statusText.equals(getString(com.cydevia.laguhijaudaun.R.string.no_track)));
                    if (titleShown) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.cydevia.laguhijaudaun.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line. A broadcast without a message leaves
                // the title unchanged.
                String message = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.ERROR_MESSAGE");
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

    /**
     * Reconciles the cache service's records for every track with what is on storage and with what
     * the player is doing, on a background thread. `activity` must be set before `execute`;
     * startCacheSync does both. The result is a Boolean that tells onPostExecute whether rows need
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio496485 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // With no playlist or no bound cache service there is nothing to compare, and the task
            // reports no change.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable;
                // Reading is enough to tell whether a cached file is there.
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still lets the code see whether a cached file exists, so both
                // states count as available.
                if (Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                    storageAvailable = true;
                } else {
                    storageAvailable = false;
                }
                // Queued downloads are started only while Wi-Fi is connected. On other networks
                // they stay queued for a later pass.
                boolean wiFiConnected = NetworkUtil.isWifiConnected();
                if (activity.audioService != null) {
                    // True when the service is playing this very playlist. Only then can a track
                    // here be the one the player is on.
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current;
                    if (playingThis) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        // When the player is on another list, the current item is
                        // AudioItem.empty(), so `sameName` is decided against that item rather
                        // than against a track from the other list.
                        current = AudioItem.empty();
                    }
                    int playlistSize = activity.playlist.size();
                    // Each pass checks `isCancelled`, so a new startCacheSync, which cancels this
                    // task, stops the loop at the next track.
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            // Identifies the player's current track by comparing normalised URIs
                            // while ignoring case. Both URIs must be non-null for a match.
                            boolean sameName = current != null && item.uri != null && current.uri != null
                                    && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
                            // Tracks the cache service has no ready record for skip the file
                            // checks but can still get a playback status below.
                            if (activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded whose file is gone, or whose storage
                                // is not mounted, loses its downloaded flag. A record whose status
                                // says DOWNLOADED but whose flag is not set is marked downloaded
                                // if the file exists, and otherwise is reset to NONE. For example,
                                // with storage unmounted, every downloaded record is cleared and
                                // `changed` becomes true.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // Uses the status of the record fetched above. A QUEUED download
                                // is handed to the service only for a downloadable track that is
                                // not a live stream and only on Wi-Fi; PLAYING or STREAMING on a
                                // track that is no longer the player's current one becomes
                                // STOPPED.
                                CacheItem.Status status = cacheItem.status;
                                if (wiFiConnected && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThis || !sameName)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused, whether or not it had a ready record.
                            // Because `changed` is set every time, a pass made during playback
                            // always redraws the list.
                            if (playingThis && sameName) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.Status newStatus;
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                    activity.cacheService.setItemStatus(uri, newStatus);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the downloaded flag and the DOWNLOADED status
                    // are reconciled with the files; playback statuses stay as they are.
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // The record and the file agree, so nothing is written and
                                        // `changed` is not set for this track.
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    // Records that are neither flagged downloaded nor in
                                    // DOWNLOADED status have nothing to reconcile with storage.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never redraws, so only the latest sync updates the list. Rows are
            // redrawn only when some record was changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private static boolean cachingEnabled = true;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to tell whether a track title is showing.
     */
    private String statusText;
    /**
     * Set when the player connection completes and cleared in onDestroy. Most playback paths check
     * it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver playbackReceiver;
    /**
     * True between the cache service connecting and either its disconnect or onStop. The playlist
     * receivers start a cache sync only while it is set.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2). It is null until that
     * dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved in the instance state and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being loaded behind progress dialog 3. It is set before showDialog(3)
     * and cleared once the info dialog is posted or the load is cancelled.
     */
    AudioItem pendingTrackItem;
    InfoTask trackInfoTask;
    /**
     * URI of a stream whose info reported it offline. shouldQueryStream declines to query that URI
     * again and shows empty info instead. Volatile because an info callback may write it off the
     * main thread.
     */
    volatile String lastBadHtml;
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Whether the playlist comes from the playlist manager. If false, onCreate builds the playlist
     * from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the player and playlist are both ready. It is cleared when
     * that play is attempted.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was requested before the options menu existed. onCreateOptionsMenu then
     * shows it and clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open. The OK button and cancel clear it, and
     * onPrepareDialog(2) fills views only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheInterface cacheCallback;
    /**
     * Control views are found lazily and cached. onStop clears the seek bar and title view so they
     * are looked up again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate reads the list theme from AppUtil. Passed to AppUtil.getDisplayName for
     * the fallback share text.
     */
    int listTheme;
    /**
     * Menu kind (1 ringtone, 2 notification, 3 alarm) of a ringtone request waiting on a
     * permission. -1 means none is pending.
     */
    private int pendingRequestCode;
    /**
     * Track index that goes with `pendingRequestCode`. It is set and cleared together with that
     * field.
     */
    private int pendingRequestType;
    private PlaybackMode streamType;
    /**
     * One toast is reused, so quick taps on shuffle or repeat replace its text instead of queueing
     * a toast for each tap.
     */
    private Toast toast;
    /**
     * Colour of the playback buttons, title and times. It is set from the toolbar theme or swatch
     * by applyThemeColors.
     */
    private int controlColor;
    /**
     * Colour of the shuffle and repeat icons when their mode is off, derived from `controlColor`
     * in applyThemeColors.
     */
    private int accentColor;
    /**
     * True between the player connection completing and its disconnect or onStop.
     */
    private boolean serviceBound;
    /**
     * True from the moment a player bind is requested until onStop, so onStart does not bind twice
     * before the first connection arrives.
     */
    private boolean bindRequested;
    /**
     * Feature switches for the context menu and options menu entries. Each one set to false hides
     * its entry and makes its menu action do nothing.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean contextShareEnabled;
    private boolean menuShareEnabled;
    /**
     * Next visibility the blink tick will apply. It flips on every tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Info
     * callbacks use it to get back onto that thread.
     */
    private final Handler uiHandler;
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. -1 means none, and it is reset
     * to -1 once the play is attempted, so it fires at most once.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private RepeatingTask blinkHandler;
    private Runnable seekUpdater;

    static {
        // One ParentChecker is shared by every instance of this screen.
        Audio496485.parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Sets every default before Android calls onCreate. The two connections and the two runnables
     * are created here so that their inner code can reach this instance's fields.
     */
    public Audio496485() {
        super();
        this.listTheme = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
        this.streamType = PlaybackMode.STREAM;
        this.toast = null;
        this.controlColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.contextShareEnabled = true;
        this.menuShareEnabled = true;
        this.blinkVisible = false;
        this.uiHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Connection to AudioService. onStart and playTrackAt bind it, and onStop unbinds it.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries a reference to the service object, so the screen calls the
                // service's methods directly instead of only sending intents.
                audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
                serviceBound = true;
                // The controls are redrawn from the service at once, because broadcasts sent
                // before this point were dropped by AudioServiceReceiver.
                refreshPlaybackUi();
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                    startBlinking();
                }
                // Reconciles the two playlists. A player with no or an empty playlist gets this
                // screen's list. A player already on a matching list keeps its own instance, and
                // the screen and adapter adopt it, so the current index and player state shown
                // here are the service's. Any other list the player holds is left alone.
                if (playlist != null && audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.pc = 0;
                        audioService.setShouldResume(false);
                    }
                    else if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.pc = 0;
                        audioService.setShouldResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                    // Autoplay waits for the connection. The intent's track index takes precedence
                    // over the pending start-from-first-track, and both are cleared so neither
                    // fires again.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
                // The indicators are refreshed now that the service is bound. getRepeatMode and
                // getShuffleMode may fall back on the service or the playlist.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };
        // Connection to AudioCacheService. On connect it makes "audio_cache.dat" the service's
        // current cache file, folds in this screen's own cache file when one exists, and then
        // starts a cache sync.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
                cacheBound = true;
                // The length tests below are true for these fixed names. The branches that matter
                // compare the name with the cache file the service currently holds.
                String filenameToLoad = "audio_cache.dat";
                if (filenameToLoad.length() > 0) {
                    if (cacheService.cacheMap != null) {
                        if (!filenameToLoad.equals(cacheService.currentFilename)) {
                            // With no cache file selected yet, the shared file is selected with
                            // `true`. If a different file is current, its map is registered and
                            // saved under that file's name before the switch, so its records are
                            // written out before the service moves on.
                            if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                                cacheService.selectCache(filenameToLoad, true);
                            }
                            else {
                                AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                                cacheService.saveCache(cacheService.currentFilename);
                                cacheService.selectCache(filenameToLoad, false);
                            }
                        }
                    }
                    else {
                        // The service has no cache map yet, so the shared file is selected with
                        // `false`.
                        cacheService.selectCache(filenameToLoad, false);
                    }
                }
                String screenCacheFilename = "Audio496485_cache.dat";
                if (screenCacheFilename.length() > 0) {
                    // When this screen's own cache file is not reported missing and is not the
                    // current file, AudioCacheLoader is started with that filename and the
                    // MERGE_AND_DELETE extra set to true.
                    boolean notFound = AudioCacheService.isNotFound(cacheService, screenCacheFilename);
                    if (!notFound && !screenCacheFilename.equals(cacheService.currentFilename)) {
                        Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                        intent.putExtra("com.cydevia.laguhijaudaun.extra.FILENAME", screenCacheFilename);
                        intent.putExtra("com.cydevia.laguhijaudaun.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(intent);
                    }
                }
                // The records are brought into line with the files now that the cache is here.
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                cacheCallback = null;
            }
        };
        // Blink tick for the elapsed-time text. startBlinking arms it and hideStatusText stops it;
        // each tick only flips visibility.
        this.blinkHandler = new RepeatingTask(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // Invisible keeps its layout space, so the controls do not shift while the
                    // time blinks.
                    int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                    currentTimeView.setVisibility(visibility);
                    // The flag flips after each tick, so successive ticks alternate between hidden
                    // and shown.
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Keeps the seek bar and elapsed time moving during playback. Each run reposts itself one
        // second later only while the service is still playing, so a pause or stop ends the loop
        // at the next tick.
        this.seekUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // -1 means the position is unknown. The bar is still given -1, which
                        // SeekBar clamps to its minimum, and the text shows 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(seekUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the event key "audio_event" from the lower-cased type name.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the options menu: share is pinned to the action bar with its icon or removed, and
     * refresh is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.cydevia.laguhijaudaun.R.menu.audio_list_options_menu, menu);
        if (menuShareEnabled) {
            MenuItem findItem = menu.findItem(com.cydevia.laguhijaudaun.R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                findItem.setIcon(com.cydevia.laguhijaudaun.R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(com.cydevia.laguhijaudaun.R.id.share);
        }
        if (needRefreshAction) {
            // The refresh item is kept so showRefreshButton and hideRefreshButton can put a
            // spinner on it. If a spinner was requested before the menu existed, it is shown now.
            refreshMenuItem = menu.findItem(com.cydevia.laguhijaudaun.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        }
        else {
            // With no refresh item, showRefreshButton only records that a spinner is wanted.
            refreshMenuItem = null;
            menu.removeItem(com.cydevia.laguhijaudaun.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Handles the share, refresh, go-to-current, repeat, shuffle and stop items. `handled` stays
     * true for items handled here; anything left false is also offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case com.cydevia.laguhijaudaun.R.id.share: {
                String shareText = "";
                // With no prepared player, the share text is built from the playlist's current
                // track, if there is one. With a prepared player, it starts from the service's
                // now-playing text (unless that is no_track) and appends the track URI when the
                // track allows sharing. For example, now-playing "Song" and URI "u" give the
                // listening_to text for "Song", a space, then "u".
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                else {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.cydevia.laguhijaudaun.R.string.no_track))) {
                        shareText = getString(com.cydevia.laguhijaudaun.R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                // When nothing could be built, the share names the app's display name through the
                // same listening_to string.
                String text = shareText.length() != 0 ? shareText : getString(com.cydevia.laguhijaudaun.R.string.listening_to, AppUtil.getDisplayName(this, listTheme));
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                break;
            }
            case com.cydevia.laguhijaudaun.R.id.refresh: {
                // The scroll position is saved first, so the refreshed list can scroll back to the
                // same row through restoreListPosition.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio496485");
                break;
            }
            case com.cydevia.laguhijaudaun.R.id.goto_current_track: {
                Toast.makeText(this, com.cydevia.laguhijaudaun.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case com.cydevia.laguhijaudaun.R.id.repeat_mode_all: {
                // The repeat entries need a playlist. Without one they return false, so the
                // superclass sees the item.
                if (playlist == null) {
                    handled = false;
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            }
            case com.cydevia.laguhijaudaun.R.id.repeat_mode_single: {
                if (playlist == null) {
                    handled = false;
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            }
            case com.cydevia.laguhijaudaun.R.id.repeat_mode_off: {
                if (playlist == null) {
                    handled = false;
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            }
            case com.cydevia.laguhijaudaun.R.id.shuffle_mode_on: {
                // The shuffle entries switch the mode but leave `handled` false, so the superclass
                // also receives these items.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case com.cydevia.laguhijaudaun.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case com.cydevia.laguhijaudaun.R.id.stop: {
                if (audioService != null) {
                    // The stop request goes to the service as an intent carrying the service's own
                    // stop action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                }
                break;
            }
        }
        // The superclass is asked only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu opens, so the check marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.cydevia.laguhijaudaun.R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(Playlist.ShuffleMode.SEQUENTIAL == getShuffleMode() ? com.cydevia.laguhijaudaun.R.id.shuffle_mode_off : com.cydevia.laguhijaudaun.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.cydevia.laguhijaudaun.R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int checkedId;
                switch (getRepeatMode()) {
                    // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                    default: {
                        checkedId = com.cydevia.laguhijaudaun.R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = com.cydevia.laguhijaudaun.R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = com.cydevia.laguhijaudaun.R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared checker with the "material" key to decide whether the parent screen can
        // be reached.
        return Audio496485.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.cydevia.laguhijaudaun.R.array.activity_000_classes);
    }

    /**
     * Sets up the controls, the list and the saved state, then either starts a manager load or
     * builds the playlist at once. The order matters: the views must exist before setTrackTitle
     * and refreshPlaylistView touch them.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.cydevia.laguhijaudaun.R.string.Audio496485_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(com.cydevia.laguhijaudaun.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.cydevia.laguhijaudaun.R.layout.music_controls);
            // With no id, the inflated root keeps the id given in its layout file.
            viewStub.setInflatedId(View.NO_ID);
            // If the stub inflates to nothing, it is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached because updatePlayPauseButtons toggles them often.
        // The other buttons only need their click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.cydevia.laguhijaudaun.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.cydevia.laguhijaudaun.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.cydevia.laguhijaudaun.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.cydevia.laguhijaudaun.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.cydevia.laguhijaudaun.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.cydevia.laguhijaudaun.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list view is required: later code calls it without a null check.
        this.recyclerView = (RecyclerView) findViewById(com.cydevia.laguhijaudaun.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.listTheme == -1) {
            this.listTheme = AppUtil.getListTheme(this);
        }
        // Local flag: true if the info dialog was showing or an info load was in flight when the
        // state was saved. It selects the playlist max age below.
        boolean showingTrackInfo;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState, or the offline-stream URI
            // is lost across recreation.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Restores the title line text before the player reconnects and redraws it.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra. A value of 0 or more is played once
            // the player and playlist are ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // supplies the playlist. On a fresh start, the expandable and refresh flags are read from
        // Playlist, and an expansion already under way gets its spinner back.
        if (Audio496485_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio496485_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A fresh screen accepts a saved playlist up to one day old: 86,400,000 ms is 24 ×
                // 60 × 60 × 1000. If the info dialog was showing or loading, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else {
                // Non-expandable case: the playlist is built on the main thread from four resource
                // arrays, and the list shows it at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio496485/playlist_931695_804629_496485";
                playlistExpander.state = Playlist.PlaylistExpander.State.EXPANDING;
                Resources audioResources = getResources();
                String[] trackFiles = audioResources.getStringArray(com.cydevia.laguhijaudaun.R.array.Audio496485_track_files);
                String[] trackTitles = audioResources.getStringArray(com.cydevia.laguhijaudaun.R.array.Audio496485_track_titles);
                String[] trackDescriptions = audioResources.getStringArray(com.cydevia.laguhijaudaun.R.array.Audio496485_track_descriptions);
                String[] trackTypes = audioResources.getStringArray(com.cydevia.laguhijaudaun.R.array.Audio496485_track_types);
                playlistExpander.items = null;
                playlistExpander.state = Playlist.PlaylistExpander.State.EXPANDING;
                buildItems: {
                    // The four arrays must all be present and have the same length. If they do not
                    // (for example, 5 files but 4 titles), `items` stays null and the playlist is
                    // built without items.
                    if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null
                            && trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length
                            && trackFiles.length == trackTypes.length) {
                        playlistExpander.items = new ArrayList<>(trackFiles.length);
                        for (int i = 0; i < trackFiles.length; ++i) {
                            // A cancelled expander leaves the labelled block, which skips the
                            // timestamp and the EXPANDED state.
                            if (playlistExpander.state == Playlist.PlaylistExpander.State.CANCELLED) {
                                break buildItems;
                            }
                            // Each type string must be an exact AudioItem.TrackType name;
                            // `valueOf` throws on anything else.
                            AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(trackTypes[i]);
                            AudioItem.Builder audioItemBuilder = new AudioItem.Builder();
                            audioItemBuilder.uri = trackFiles[i];
                            audioItemBuilder.title = trackTitles[i];
                            audioItemBuilder.description = trackDescriptions[i];
                            audioItemBuilder.type = trackType;
                            AudioItem audioItem = audioItemBuilder.build();
                            playlistExpander.items.add(audioItem);
                        }
                    }
                    // Reached even when the arrays did not match, so an empty expander is still
                    // marked EXPANDED with the current time.
                    playlistExpander.timestamp = System.currentTimeMillis();
                    playlistExpander.state = Playlist.PlaylistExpander.State.EXPANDED;
                }
                playlistExpander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                // The class name is the playlist id, the same id expandPlaylist gives the
                // manager's playlist.
                playlistExpander.id = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshPlaylistView();
            }
        }
        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(com.cydevia.laguhijaudaun.R.id.contentAdLayout));
        // The rotation is stored at creation time.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 takes the control colours from the toolbar theme until onToolbarSwatchReady supplies
        // a swatch colour.
        this.applyThemeColors(-1);
    }

    /**
     * Binds the player and the cache service and registers the three local receivers. Each step is
     * guarded, so a repeated onStart does not bind or register twice, and onStop releases
     * everything and resets the guards.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The playback mode is read from preferences again on every start, so changes made on
        // another screen take effect.
        this.streamType = PodcastPreferences.getPlaybackMode(this);
        // `bindRequested` stops a second bind between asking for the connection and receiving it.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.cydevia.laguhijaudaun.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cydevia.laguhijaudaun.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player type 0 travel with the bind intent.
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // TRACK_CHANGED is part of the filter, but AudioServiceReceiver has no branch for it, so
        // it causes no change.
        if (this.playbackReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter("com.cydevia.laguhijaudaun.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.cydevia.laguhijaudaun.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.cydevia.laguhijaudaun.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.cydevia.laguhijaudaun.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.cydevia.laguhijaudaun.broadcast.ERROR");
            playbackFilter.addCategory("android.intent.category.DEFAULT");
            this.playbackReceiver = new AudioServiceReceiver();
            if (this.playbackReceiver != null) {
                this.localBroadcast.registerReceiver(this.playbackReceiver, playbackFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.cydevia.laguhijaudaun.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cydevia.laguhijaudaun.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        // PLAYLIST_SAVED is part of the filter, but PlaylistManagerReceiver has no branch for it.
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Until the player connects this shows the no-track state; onServiceConnected redraws once
        // the service is there.
        this.refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The scroll row and the playlist's current track are written on every pause, so a later
        // refresh or start scrolls back to the same row.
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist that the manager reports as unsaved is saved before the screen
        // goes away.
        if (this.playlistExpandable && !Audio496485_PlaylistManager.isSaved(this)) {
            this.savePlaylist();
        }
        // A sync still running is cancelled, because it reads the cache service, which is unbound
        // just below.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both flags are cleared so the next `onStart` binds again. A bind still waiting for its
        // connection is released too.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.playbackReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playbackReceiver);
            this.playbackReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again. A null title view also makes
        // refreshPlaybackUi rewrite the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        // A spinner still showing is removed. onRestart starts it again if an expansion has to be
        // repeated.
        this.hideRefreshButton();
        // The blink stops while the screen is away; the player's connection starts it again.
        this.hideStatusText();
    }

    @Override
    public void onDestroy() {
        // An info load still running is cancelled so that its callback does not post dialogs after
        // the screen is gone.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked again after a restart. A stored EXPANDED status
        // triggers a new expansion, and SAVED reloads the saved file with the one-day maximum age.
        if (this.playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio496485_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation. onPause clears the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every key that onCreate reads back. The info scroll offset is captured only while
        // the info dialog is open and its scroll view exists.
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.cydevia.laguhijaudaun.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void setContentView() {
        // Supplies this screen's layout when the base activity asks for its content view.
        this.setContentView(com.cydevia.laguhijaudaun.R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.cydevia.laguhijaudaun.R.string.Audio496485_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(com.cydevia.laguhijaudaun.R.id.contentAdLayout));
    }

    @Override
    public final void onItemClick(int i) {
        // Negative row positions are ignored, so nothing is played.
        if (i < 0) {
            return;
        }
        this.playTrackAt(i);
        Audio496485.getEventKey();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio496485");
    }

    /**
     * Builds a row's context menu. The group id encodes the action (1–4 and 6 here, 11–19 from
     * addTrackActions) and the item id carries the track index, which onContextItemSelected
     * decodes. A null item gets the generic header and no info or track-action entries.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem audioItem = this.playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, i, 0, com.cydevia.laguhijaudaun.R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(com.cydevia.laguhijaudaun.R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony. hasTelephony also
            // counts a missing TelephonyManager as telephony.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, i, 0, com.cydevia.laguhijaudaun.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, i, 0, com.cydevia.laguhijaudaun.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, i, 0, com.cydevia.laguhijaudaun.R.string.audio_context_menu_alarm_sound);
            }
            if (this.contextShareEnabled) {
                contextMenu.add(4, i, 0, com.cydevia.laguhijaudaun.R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                this.addTrackActions(contextMenu, i, audioItem);
            }
        }
    }

    /**
     * Offers the download and playback entries (groups 11 to 19) that apply to the track: download
     * for a web track that is not cached, cancel while it is queued or downloading, delete once it
     * is downloaded; pause, stop and restart for the track being played from this list.
     */
    private void addTrackActions(final ContextMenu contextMenu, final int i, final AudioItem audioItem) {
        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // With no cache service or cache map the status reads as NONE, so a downloadable track
            // is offered the two download entries.
            CacheItem.Status status = this.cacheService != null && this.cacheService.cacheMap != null
                    ? this.cacheService.cacheMap.getStatus(audioItem.uri) : CacheItem.Status.NONE;
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                contextMenu.add(13, i, 0, com.cydevia.laguhijaudaun.R.string.audio_context_menu_cancel_download);
            }
            else if (this.cacheService != null && this.cacheService.isItemCached(audioItem.uri)) {
                contextMenu.add(19, i, 0, com.cydevia.laguhijaudaun.R.string.audio_context_menu_delete_download);
            }
            else {
                contextMenu.add(11, i, 0, com.cydevia.laguhijaudaun.R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, i, 0, com.cydevia.laguhijaudaun.R.string.audio_context_menu_download);
            }
        }
        // The track counts as current when the player holds this playlist and this index is its
        // current one. The caller has already checked `playlist` for null.
        boolean current = this.audioService != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(i);
        if (current && this.audioService.isPlaying()) {
            contextMenu.add(16, i, 0, com.cydevia.laguhijaudaun.R.string.audio_context_menu_pause);
        }
        else {
            // Groups 14 and 15 both mean play; 15 marks the current track, and
            // onContextItemSelected treats them the same.
            contextMenu.add(current ? 15 : 14, i, 0, com.cydevia.laguhijaudaun.R.string.audio_context_menu_play);
        }
        if (current && !this.audioService.isStopped()) {
            contextMenu.add(17, i, 0, com.cydevia.laguhijaudaun.R.string.audio_context_menu_stop);
        }
        // Restart needs a player, and either the track is current (its position can be sought) or
        // a cache service exists to reset its saved position.
        if (this.audioService != null && (current || this.cacheService != null)) {
            contextMenu.add(18, i, 0, com.cydevia.laguhijaudaun.R.string.audio_context_menu_restart);
        }
    }

    /**
     * Carries out a row's context menu action. The item id is the track index and the group id
     * picks the action; groups not listed go to the superclass. Known groups return true even when
     * their checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int trackIndex = menuItem.getItemId();
        // Entries without a track index belong to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                handled = super.onContextItemSelected(menuItem);
                break;
            }
            // Groups 1 to 3 set a ringtone, notification sound or alarm sound. When the app may
            // not write system settings, the request is parked and the user is sent to the system
            // screen first.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, trackIndex);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, trackIndex);
                    break;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, trackIndex);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, trackIndex);
                    break;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, trackIndex);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, trackIndex);
                    break;
                }
                break;
            }
            case 4: {
                if (this.contextShareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String s = this.buildNowPlayingText(audioItem);
                            // buildNowPlayingText wraps its result in the listening_to string, so
                            // this fallback is used only if that formatted text is empty.
                            if (s.length() == 0) {
                                s = this.getString(com.cydevia.laguhijaudaun.R.string.listening_to, AppUtil.getDisplayName(this, listTheme));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s);
                        }
                        else {
                            Toast.makeText(this, com.cydevia.laguhijaudaun.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, com.cydevia.laguhijaudaun.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        break;
                    }
                    break;
                }
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The track is remembered before the progress dialog opens, because
                        // onPrepareDialog(3) reads it to start the info load.
                        this.pendingTrackItem = audioItem;
                        this.showDialog(3);
                        break;
                    }
                    break;
                }
                break;
            }
            // Download and play. A PLAY intent for the service is wrapped in a PendingIntent and
            // passed to the cache service with the download, with autoplay set. It carries the
            // track index, playlist id, manager prefix, title and a second PendingIntent that
            // loads the saved playlist file.
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }
                // Each PendingIntent gets its own request code from RequestCodeGenerator, so
                // Android does not hand back an earlier PendingIntent with older extras for an
                // equal intent.
                int requestCode = RequestCodeGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.cydevia.laguhijaudaun.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.cydevia.laguhijaudaun.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.cydevia.laguhijaudaun.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.cydevia.laguhijaudaun.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                }
                playIntent.putExtra("com.cydevia.laguhijaudaun.extra.PLAYLIST_MANAGER_PREFIX", Audio496485_PlaylistManager.getPrefix());
                // The title is added only when it is non-empty.
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.cydevia.laguhijaudaun.extra.TITLE", title);
                }
                Intent loadIntent = Audio496485_PlaylistManager.createLoadIntent(this, "Audio496485_playlist.json");
                playIntent.putExtra("com.cydevia.laguhijaudaun.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoplayIntent != null) {
                    if (this.cacheService != null) {
                        this.cacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.cydevia.laguhijaudaun.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.cydevia.laguhijaudaun.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.cydevia.laguhijaudaun.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.cydevia.laguhijaudaun.extra.AUTOPLAY_INTENT", autoplayIntent);
                        this.startService(downloadIntent);
                    }
                    Audio496485.getEventKey();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio496485");
                    break;
                }
                Toast.makeText(this, com.cydevia.laguhijaudaun.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                break;
            }
            // Download only: the track is queued in the bound cache service, or sent in a DOWNLOAD
            // intent with autoplay false when no cache service is bound. Live streams and tracks
            // that cannot be downloaded are skipped.
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }
                if (this.cacheService != null) {
                    this.cacheService.enqueueDownload(audioItem.uri);
                    break;
                }
                Intent intent2 = new Intent("com.cydevia.laguhijaudaun.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("com.cydevia.laguhijaudaun.extra.FROM_URI", audioItem.uri);
                intent2.putExtra("com.cydevia.laguhijaudaun.extra.AUTOPLAY", false);
                this.startService(intent2);
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service, because it reads the download status
                // and the current cache filename from it.
                if (this.playlist == null || this.cacheService == null) {
                    break;
                }
                final AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem == null) {
                    break;
                }
                AudioCacheService service = this.cacheService;
                String uri = audioItem.uri;
                if (service.cacheMap != null && uri != null && uri.length() > 0) {
                    CacheItem.Status status = service.cacheMap.getStatus(uri);
                    // only queued or running downloads can be cancelled
                    if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                        // The cancel goes to FileDownloader with the URI, the current time and the
                        // cache filename the service is using.
                        Intent cancelIntent = new Intent("com.cydevia.laguhijaudaun.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.cydevia.laguhijaudaun.extra.FROM_URI", uri);
                        cancelIntent.putExtra("com.cydevia.laguhijaudaun.extra.TIMESTAMP", System.currentTimeMillis());
                        cancelIntent.putExtra("com.cydevia.laguhijaudaun.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                        service.startService(cancelIntent);
                    }
                }
                break;
            }
            // Delete download: done directly in the bound cache service, or through a DELETE
            // intent that starts it.
            case 19: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem == null) {
                    break;
                }
                if (this.cacheService != null) {
                    this.cacheService.deleteItem(audioItem.uri);
                    break;
                }
                Intent intent2 = new Intent("com.cydevia.laguhijaudaun.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("com.cydevia.laguhijaudaun.extra.FROM_URI", audioItem.uri);
                this.startService(intent2);
                break;
            }
            // Restart. For the player's current track, playback seeks to 0 and any saved position
            // is reset. For another track, only the saved position in the cache service is reset.
            // The list is redrawn when either happened.
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                boolean changed = false;
                if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.pc = 0;
                    this.audioService.setShouldResume(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.savePosition(this.playlist.getUri(trackIndex), 0);
                    }
                    changed = true;
                }
                else if (this.cacheService != null) {
                    this.cacheService.savePosition(this.playlist.getUri(trackIndex), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Pause acts only on the track the player is currently on in this playlist; any other
            // row does nothing.
            case 16: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                boolean isCurrent = false;
                if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    isCurrent = true;
                }
                if (!isCurrent) {
                    break;
                }
                this.audioService.pc = 0;
                this.audioService.setShouldResume(false);
                final Intent intent3 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent3);
                break;
            }
            // Stop has the same current-track rule as pause and sends the service's stop action.
            case 17: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                boolean isCurrent = false;
                if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    isCurrent = true;
                }
                if (!isCurrent) {
                    break;
                }
                this.audioService.pc = 0;
                this.audioService.setShouldResume(false);
                final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                break;
            }
            case 15:
            case 14: {
                // Both play groups play the track and log the same analytics event as a row tap.
                this.playTrackAt(trackIndex);
                Audio496485.getEventKey();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio496485");
                break;
            }
        }
        return handled;
    }

    /**
     * Parks a ringtone request while asking for permission to write system settings. The first
     * argument is the menu kind and the second the track index. onActivityResult resumes the
     * request after request code 50.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingRequestType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestType = pendingRequestType;
        this.showConfirmDialog(this.getString(com.cydevia.laguhijaudaun.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // The positive button opens the system screen for this package. Any other button
                // drops the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the system screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.cydevia.laguhijaudaun"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    // Any button other than OK, and cancelling the dialog, drop the parked
                    // request, so a later result of 50 finds nothing to do.
                    default: {
                        Audio496485.this.pendingRequestCode = -1;
                        Audio496485.this.pendingRequestType = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio496485.this.pendingRequestCode = -1;
                        Audio496485.this.pendingRequestType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio496485.this.pendingRequestCode = -1;
                Audio496485.this.pendingRequestType = -1;
            }
        });
    }

    /**
     * Prepares the managed dialogs. Id 2 copies the stored info fields into the info view. Id 3
     * starts loading info for `pendingTrackItem`, whose result later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // `bindTrackInfo` fills the views of a dialog that is already set up, with no dialog.
        if (dialog != null) {
            super.onPrepareDialog(id, dialog);
        }
        switch (id) {
            case 2: {
                // Nothing is filled when the info dialog is not marked as showing or its view has
                // not been inflated.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }
                TextView textView = (TextView) this.trackInfoView.findViewById(com.cydevia.laguhijaudaun.R.id.title_text);
                if (textView != null) {
                    String text = this.trackInfoTitle;
                    // A missing or empty title shows the track_has_no_title text instead.
                    if (text == null || text.length() <= 0) {
                        text = this.getString(com.cydevia.laguhijaudaun.R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                View line = this.trackInfoView.findViewById(com.cydevia.laguhijaudaun.R.id.artist_heading);
                View line2 = this.trackInfoView.findViewById(com.cydevia.laguhijaudaun.R.id.artist_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(com.cydevia.laguhijaudaun.R.id.artist_text);
                // Each optional field shows its heading, divider and text only when it has a
                // value; otherwise all three are hidden. Visibility 0 is View.VISIBLE and 8 is
                // View.GONE, so hidden rows take no space.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (line2 != null) {
                        line2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                }
                else {
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (line2 != null) {
                        line2.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                }
                View line3 = this.trackInfoView.findViewById(com.cydevia.laguhijaudaun.R.id.album_heading);
                View line4 = this.trackInfoView.findViewById(com.cydevia.laguhijaudaun.R.id.album_line);
                TextView textView3 = (TextView) this.trackInfoView.findViewById(com.cydevia.laguhijaudaun.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (line3 != null) {
                        line3.setVisibility(0);
                    }
                    if (line4 != null) {
                        line4.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(0);
                    }
                }
                else {
                    if (line3 != null) {
                        line3.setVisibility(8);
                    }
                    if (line4 != null) {
                        line4.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                }
                View line5 = this.trackInfoView.findViewById(com.cydevia.laguhijaudaun.R.id.year_heading);
                View line6 = this.trackInfoView.findViewById(com.cydevia.laguhijaudaun.R.id.year_line);
                TextView textView4 = (TextView) this.trackInfoView.findViewById(com.cydevia.laguhijaudaun.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (line5 != null) {
                        line5.setVisibility(0);
                    }
                    if (line6 != null) {
                        line6.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(0);
                    }
                }
                else {
                    if (line5 != null) {
                        line5.setVisibility(8);
                    }
                    if (line6 != null) {
                        line6.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                }
                View line7 = this.trackInfoView.findViewById(com.cydevia.laguhijaudaun.R.id.shoutcast_heading);
                View line8 = this.trackInfoView.findViewById(com.cydevia.laguhijaudaun.R.id.shoutcast_line);
                TextView textView5 = (TextView) this.trackInfoView.findViewById(com.cydevia.laguhijaudaun.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (line7 != null) {
                        line7.setVisibility(0);
                    }
                    if (line8 != null) {
                        line8.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(0);
                    }
                }
                else {
                    if (line7 != null) {
                        line7.setVisibility(8);
                    }
                    if (line8 != null) {
                        line8.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                }
                View line9 = this.trackInfoView.findViewById(com.cydevia.laguhijaudaun.R.id.description_heading);
                View line10 = this.trackInfoView.findViewById(com.cydevia.laguhijaudaun.R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(com.cydevia.laguhijaudaun.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (line9 != null) {
                        line9.setVisibility(0);
                    }
                    if (line10 != null) {
                        line10.setVisibility(0);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(0);
                        // The saved scroll offset is applied in a posted runnable, so the
                        // description is laid out first and the offset is not clamped against an
                        // empty view. This happens only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.cydevia.laguhijaudaun.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (line9 != null) {
                        line9.setVisibility(8);
                    }
                    if (line10 != null) {
                        line10.setVisibility(8);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(8);
                    }
                }
                return;
            }
            case 3: {
                // With no track picked, a toast is posted and the progress dialog is left without
                // a load.
                if (this.pendingTrackItem == null) {
                    if (this.uiHandler != null) {
                        this.uiHandler.post(new AudioToastTask(this));
                    }
                    return;
                }
                final AudioItem pendingTrackItem = this.pendingTrackItem;
                // Live streams are queried for stream info unless the URI is the one that last
                // reported offline; in that case the info dialog opens at once with empty info.
                if (pendingTrackItem.type.isLiveStream()) {
                    if (this.shouldQueryStream(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final AudioLoadCallback audioLoadCallback = new AudioLoadCallback(this, pendingTrackItem);
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(audioLoadCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { pendingTrackItem.uri });
                        return;
                    }
                    this.showTrackInfoDialog(pendingTrackItem, TrackInfo.empty());
                    return;
                }
                this.pendingTrackItem = pendingTrackItem;
                AudioInfoCallback audioInfoCallback = new AudioInfoCallback(this, pendingTrackItem);
                // Asset tracks are read through an asset file descriptor. Other tracks go to
                // FileInfoTask by URI.
                if (pendingTrackItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(audioInfoCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String uri = pendingTrackItem.uri;
                        String folder = this.playlist.folder;
                        // The playlist folder is prefixed when set: folder "music" and URI "a.mp3"
                        // open "music/a.mp3", and an empty folder opens "a.mp3".
                        String string = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(string) });
                        return;
                    }
                    catch (IOException ex) {
                        // An asset that cannot be opened clears the load state and posts the info
                        // dialog with empty info, so the progress dialog does not stay open.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new AudioFallbackTask(this, pendingTrackItem));
                        }
                        return;
                    }
                }
                final FileInfoTask fileInfoTask = new FileInfoTask(audioInfoCallback);
                this.trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[] { pendingTrackItem.uri });
                return;
            }
            default:
                break;
        }
    }

    /**
     * Builds the managed dialogs the first time each id is shown. Id 2 is the info dialog around
     * an inflated view kept in `trackInfoView`; id 3 is the cancelable progress dialog shown while
     * info loads.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(com.cydevia.laguhijaudaun.R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(com.cydevia.laguhijaudaun.R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Dismissing the info dialog with OK or by cancelling clears the flag, so
                        // the info is no longer restored after recreation.
                        Audio496485.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio496485.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog gettingTrackInfo = new ProgressDialog(this);
                gettingTrackInfo.setMessage(this.getString(com.cydevia.laguhijaudaun.R.string.getting_track_info));
                gettingTrackInfo.setIndeterminate(true);
                gettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the load, forgets the track and
                        // discards the managed dialog. Once showTrackInfoDialog has cleared the
                        // task, cancelling does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return gettingTrackInfo;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings screen. If the permission is now granted and
     * a request is parked, it continues to the storage check; otherwise the parked request is
     * dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                        this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingRequestType);
                    }
                    break;
                }
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a ringtone: needs permission to write external storage. The request
     * code passed to requestPermissions is the menu kind (1–3), so onRequestPermissionsResult can
     * map it back to a ringtone type; the track index waits in `pendingRequestType`.
     */
    private void setRingtoneWithPermission(final int pendingRequestCode, final int pendingRequestType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestType = pendingRequestType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says to explain the permission, a confirm dialog comes first, and OK
            // then asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(com.cydevia.laguhijaudaun.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio496485.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio496485.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio496485.this.pendingRequestCode = -1;
                                Audio496485.this.pendingRequestType = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio496485.this.pendingRequestCode = -1;
                                Audio496485.this.pendingRequestType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio496485.this.pendingRequestCode = -1;
                        Audio496485.this.pendingRequestType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // Kinds 1, 2 and 3 map to the ringtone, notification and alarm types.
            switch (pendingRequestCode) {
                case 1: {
                    this.setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The request is complete once the ringtone service is started, so the parked values
            // are cleared.
            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code is the menu kind, mapped to ringtone types as in
        // `setRingtoneWithPermission`.
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The parked request is cleared after every permission result, granted or not, so a later
        // result cannot reuse it.
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Handles the control buttons. Play and pause go through the service. Previous and next go
     * through the service only while it plays this list; otherwise they move the list's own
     * current index.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == com.cydevia.laguhijaudaun.R.id.play) {
            if (this.audioService != null) {
                // The screen's playlist is handed to the service before the play request, so play
                // starts this list even if the player held another one. The track is the
                // playlist's current index, or 0 without a playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.pc = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex;
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                }
                else {
                    trackIndex = 0;
                }
                intent.putExtra("com.cydevia.laguhijaudaun.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.cydevia.laguhijaudaun.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio496485.getEventKey();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio496485");
            }
        }
        else if (id == com.cydevia.laguhijaudaun.R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == com.cydevia.laguhijaudaun.R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == com.cydevia.laguhijaudaun.R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                final Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(previousIntent);
            }
            else if (this.playlist != null) {
                // Without the player on this list, previous and next only move the highlighted
                // track and redraw rows; nothing starts playing.
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, com.cydevia.laguhijaudaun.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == com.cydevia.laguhijaudaun.R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                final Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(nextIntent);
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, com.cydevia.laguhijaudaun.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == com.cydevia.laguhijaudaun.R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.cydevia.laguhijaudaun.R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.cydevia.laguhijaudaun.R.string.audio_shuffle_is_off));
            }
        }
        else if (id == com.cydevia.laguhijaudaun.R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its
            // toast.
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.cydevia.laguhijaudaun.R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.cydevia.laguhijaudaun.R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.cydevia.laguhijaudaun.R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Stores the text even when the title view is missing, so it is still saved in the instance
     * state and compared against no_track.
     */
    private void setTrackTitle(final String s) {
        this.statusText = s;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(com.cydevia.laguhijaudaun.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }
    }

    /**
     * The time views are looked up on first use. They stay cached, because onStop clears only the
     * seek bar and the title view.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(com.cydevia.laguhijaudaun.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(com.cydevia.laguhijaudaun.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Stops the blink and leaves the elapsed time visible. Both need the time view; if it has not
     * been looked up yet, a running blink is not stopped.
     */
    private void hideStatusText() {
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Arms the blink by posting its first tick after the task's interval. The `running` flag stops
     * a second call from scheduling a second chain of ticks.
     */
    private void startBlinking() {
        if (this.blinkHandler != null) {
            RepeatingTask task = this.blinkHandler;
            if (!task.running) {
                task.handler.postDelayed(task.task, task.intervalMillis);
                task.running = true;
            }
        }
    }

    /**
     * Brings the cache records into line with the files again, once a scan still running is
     * cancelled.
     */
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        // A new task is used for each sync, because an AsyncTask can run only once.
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * True only when a cache service is bound, the name is non-empty and a file exists at the path
     * the service gives for that name.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands `newPlaylist` to the service, first carrying over which track the player is on. If the
     * screen's playlist differs from the service's, and the service's list matches the new one,
     * the current index is found again in the new list, and the player state is copied across. A
     * player with no playlist just receives the new one.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist fromService = this.audioService.getPlaylist();
            if (fromService != null) {
                Playlist.validate();
                Playlist current = this.playlist;
                boolean same = true;
                // The lists count as the same when they are the same object or agree on path, id,
                // refresh mode, folder, shuffle mode, source, repeat mode, last update, items and
                // shuffle order. In that case no index is searched for.
                if (current != fromService) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtil.equal(fromService.path, current.path) || !ObjectUtil.equal(fromService.playlistId, current.playlistId)
                                || !ObjectUtil.equal(fromService.refreshMode, current.refreshMode) || !ObjectUtil.equal(fromService.folder, current.folder)
                                || !ObjectUtil.equal(fromService.shuffleMode, current.shuffleMode) || !ObjectUtil.equal(fromService.source, current.source)
                                || !ObjectUtil.equal(fromService.repeatMode, current.repeatMode) || !ObjectUtil.equal(fromService.lastUpdated, current.lastUpdated)
                                || !ObjectUtil.equal(fromService.items, current.items) || !ObjectUtil.equal(fromService.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // The player holds an unrelated list, so neither the current index nor the
                    // service's playlist is touched.
                    if (!fromService.matches(newPlaylist)) {
                        return;
                    }
                    int index = fromService.getCurrentIndex();
                    // The service's own index is kept only when it points at the item actually
                    // playing. Otherwise the playing item is searched in the new list, first by
                    // `equals` and then by URI ignoring case. For example, the player on "B.mp3"
                    // with a new list [A, C, b.mp3] finds index 2 by URI.
                    if (index == -1 || !AudioItem.sameItem(fromService.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.pc = 0;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to "Audio496485_playlist.json". An empty playlist with this screen's path, modes and id is
     * placed in the manager first. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING; both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio496485_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio496485/playlist_931695_804629_496485";
        playlistExpander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio496485_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.cydevia.laguhijaudaun.PlaylistManager.extra.FILES_RES_ID", com.cydevia.laguhijaudaun.R.array.Audio496485_track_files);
        intent.putExtra("com.cydevia.laguhijaudaun.PlaylistManager.extra.TITLES_RES_ID", com.cydevia.laguhijaudaun.R.array.Audio496485_track_titles);
        intent.putExtra("com.cydevia.laguhijaudaun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.cydevia.laguhijaudaun.R.array.Audio496485_track_descriptions);
        intent.putExtra("com.cydevia.laguhijaudaun.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.cydevia.laguhijaudaun.R.array.Audio496485_track_types);
        intent.putExtra("com.cydevia.laguhijaudaun.PlaylistManager.extra.FILENAME", "Audio496485_playlist.json");
        intent.putExtra("com.cydevia.laguhijaudaun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshButton();
    }

    /**
     * Asks the manager to load "Audio496485_playlist.json", passing `n` as the maximum age in
     * milliseconds. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long n) {
        Intent intent = new Intent("com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.action.LOAD", null, this, Audio496485_PlaylistManager.class);
        intent.putExtra("com.cydevia.laguhijaudaun.PlaylistManager.extra.FILENAME", "Audio496485_playlist.json");
        intent.putExtra("com.cydevia.laguhijaudaun.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.action.SAVE", null, this, Audio496485_PlaylistManager.class);
        intent.putExtra("com.cydevia.laguhijaudaun.PlaylistManager.extra.FILENAME", "Audio496485_playlist.json");
        // The playlist is placed in the manager before the SAVE request is sent, so the request is
        // issued with this screen's current playlist in place.
        Audio496485_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Shows `playlist` in the list: creates the adapter on first use or swaps the playlist into
     * the existing one, scrolls to the saved row and then tries any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            AudioListAdapter adapter2 = new AudioListAdapter(this, this, this, this.playlist);
            this.recyclerView.setAdapter(adapter2);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean playingPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Autoplay starts only if the player is stopped, or paused on a different list; a
                // list already playing or paused here is not restarted. The intent's track index
                // is cleared even when nothing was started.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingPlaylist)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (this.autoPlayPending) {
                final boolean playingPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingPlaylist)) {
                    this.playTrackAt(0);
                }
            }
            else {
                // With nothing to autoplay, the method ends here and leaves `autoPlayPending`
                // untouched.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Plays track `trackIndex` of this playlist. The playlist's current index is set first. The
     * service gets the playlist and a PLAY intent only when both the adapter row and the service
     * exist; otherwise only the index changes.
     */
    private void playTrackAt(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // The item is taken from the adapter, so the index must be valid for the adapter's list.
        // `recyclerView` is used without a null check.
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.pc = 0;
            this.audioService.setShouldResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cydevia.laguhijaudaun.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi write the new track's title
            // instead of keeping the old one.
            this.trackTitleView = null;
            // If the player is not bound yet, the same PLAY intent is used to bind, and
            // onServiceConnected redraws when the connection arrives.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Redraws the playback controls from the service. The seek bar is looked up on every call, and
     * nothing happens when the controls are not in the layout.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(com.cydevia.laguhijaudaun.R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // Without a player on this list, every control returns to the idle state: bar disabled at
        // 0, times 0:00, title no_track, blink stopped.
        if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(com.cydevia.laguhijaudaun.R.string.no_track));
            this.hideStatusText();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is overwritten only when the view was not cached, no text is stored,
                // or the no_track text is showing, so a title set by a broadcast is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(com.cydevia.laguhijaudaun.R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                String s;
                // -1 means the position is unknown, so the bar goes to 0 and the text shows 0:00.
                // The same rule gives 0:00 for an unknown duration.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    s = TimeFormat.format(position);
                }
                else {
                    this.seekBar.setProgress(0);
                    s = "0:00";
                }
                this.setCurrentTimeText(s);
                int n2 = this.audioService.getDuration();
                String totalTimeText;
                if (n2 != -1) {
                    totalTimeText = TimeFormat.format(n2);
                }
                else {
                    totalTimeText = "0:00";
                }
                this.setTotalTimeText(totalTimeText);
                // During playback the position updater is posted here and then keeps reposting
                // itself once a second while playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are applied. They seek the player only while it is on this
                    // list, and the elapsed text follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Writes the first fully visible row, the playlist's player state and its current track to
     * this activity's preferences. An empty list (-1) is stored as row 0, and `commit` writes
     * synchronously.
     */
    private void saveListPosition() {
        if (this.layoutManager == null) {
            return;
        }
        int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (n == -1) {
            n = 0;
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", n);
                if (this.playlist != null) {
                    // The player state's enum name is stored, so the playlist's `playerState` must
                    // not be null here.
                    edit.putString("playerState", this.playlist.playerState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Scrolls the list to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Modes go in a named preferences file, unlike the per-activity file used for the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.cydevia.laguhijaudaun.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. Because getString falls back to OFF's name, the result is non-null
     * whenever the preferences file is available, so the playlist and service fallbacks are used
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same rule as loadSavedRepeatMode: absent means SEQUENTIAL, and a stored string that is not a
     * ShuffleMode name makes `valueOf` throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode2;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode2 = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        else {
            shuffleMode2 = null;
        }
        return shuffleMode2;
    }

    /**
     * Applies a shuffle mode to the screen's playlist and the service's playlist, updates the
     * indicator, stores the mode and shows `toastText` when it is non-empty. Choosing SHUFFLE
     * reshuffles the screen's playlist each time.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        final Playlist audioServicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderCopied = false;
                // The service's list reuses this screen's shuffle order when the sizes agree or
                // the service list is empty, so both lists play in the same order. For example, an
                // order of 10 entries is copied to a 10-item list; with 12 items the service list
                // is shuffled on its own.
                if (this.playlist != null && this.playlist.shuffleOrder != null) {
                    if (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == audioServicePlaylist.items.size()) {
                        audioServicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                        orderCopied = true;
                    }
                }
                if (!orderCopied) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it with the accent colour. SHUFFLE tints the current
     * icon with the control colour, so the brighter colour marks shuffle as on.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(com.cydevia.laguhijaudaun.R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(com.cydevia.laguhijaudaun.R.drawable.ic_shuffle_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.controlColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(com.cydevia.laguhijaudaun.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode2;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // An absent value reads as OFF, and a stored string that is not a RepeatMode name
            // makes `valueOf` throw.
            final String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode2 = Playlist.RepeatMode.valueOf(repeatMode);
        }
        else {
            repeatMode2 = null;
        }
        return repeatMode2;
    }

    /**
     * Applies the repeat mode to the service and the screen's playlist, updates the indicator,
     * stores the mode and shows `toastText` when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending with the control colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(com.cydevia.laguhijaudaun.R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(com.cydevia.laguhijaudaun.R.drawable.ic_repeat_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(com.cydevia.laguhijaudaun.R.drawable.ic_repeat_one_black_24dp));
                    color = this.controlColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(com.cydevia.laguhijaudaun.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtil.getAttrColor(this, com.cydevia.laguhijaudaun.R.attr.colorPrimary));
                    color = this.controlColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(com.cydevia.laguhijaudaun.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button replaces play only when playing and the player is on this list. In every
     * other case play is visible and pause is gone.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.cydevia.laguhijaudaun.R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.cydevia.laguhijaudaun.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the listening_to text for one track. With a title, up to three details follow in
     * parentheses: title "T", artist "A", year "Y" give "T (A, Y)". A shareable URI is appended
     * after a space. Without a title only the URI is used, and a null item gives the listening_to
     * text around an empty string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
            else {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (audioItem.isShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    text = title;
                }
            }
        }
        return this.getString(com.cydevia.laguhijaudaun.R.string.listening_to, text);
    }

    /**
     * True only when the player is bound, a playlist exists and the player holds a matching
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Hands one track to SetRingtoneService as the given ringtone type, after checking that
     * storage is mounted read-write, the index is valid, the track is not a live stream and, for a
     * ringtone, the device has telephony. Each failed check shows its own toast.
     */
    private void setAsRingtoneOrSound(final int trackIndex, final int ringtoneType) {
        if (Audio496485.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.cydevia.laguhijaudaun.R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.cydevia.laguhijaudaun.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cydevia.laguhijaudaun.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.cydevia.laguhijaudaun.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.cydevia.laguhijaudaun.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, com.cydevia.laguhijaudaun.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.cydevia.laguhijaudaun.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(com.cydevia.laguhijaudaun.R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android 6.0 the permission comes from installation, so the method reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = com.cydevia.laguhijaudaun.R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = com.cydevia.laguhijaudaun.R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = com.cydevia.laguhijaudaun.R.string.alarm_sound;
                break;
            }
            default: {
                // Only these three types are valid; anything else throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(nameId);
    }

    /**
     * Puts the progress spinner on the refresh item. If the menu has not been created yet, it
     * records the request so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshButton() {
        boolean startProgressWhenReady;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, com.cydevia.laguhijaudaun.R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Removes the spinner and clears any pending request for it, so a menu created later does not
     * show one.
     */
    private void hideRefreshButton() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Empty text shows nothing. The single toast is created on first use and then only has its
     * text replaced.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Both buttons use the same listener, which tells them apart by the `which` value; back or
     * tapping outside goes to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A toolbar colour of -1 keeps the controls' background as it is. The control colour is passed
     * on either way, where -1 means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int controlColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(com.cydevia.laguhijaudaun.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(controlColor);
    }

    private void applyThemeColors(final int color) {
        // -1 takes the primary text colour of the toolbar theme. Without such a theme,
        // `controlColor` keeps its previous value.
        if (color == -1) {
            final int toolbarTheme = ThemeUtil.getAttrResourceId(this, com.cydevia.laguhijaudaun.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final Context themedContext = ThemeUtil.getThemedContext(this, toolbarTheme);
                this.controlColor = ThemeUtil.getPrimaryTextColor(themedContext);
            }
        }
        else {
            this.controlColor = color;
        }
        // The accent is the toolbar theme's secondary colour derived from the control colour.
        // Without a toolbar theme it equals the control colour, and the off indicators then look
        // like the on ones.
        int accent = this.controlColor;
        final int toolbarTheme = ThemeUtil.getAttrResourceId(this, com.cydevia.laguhijaudaun.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final Context themedContext = ThemeUtil.getThemedContext(this, toolbarTheme);
            accent = ThemeUtil.getSecondaryColor(themedContext, this.controlColor);
        }
        this.accentColor = accent;
        final ImageView imageView = (ImageView) this.findViewById(com.cydevia.laguhijaudaun.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(com.cydevia.laguhijaudaun.R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(com.cydevia.laguhijaudaun.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        final TextView textView2 = (TextView) this.findViewById(com.cydevia.laguhijaudaun.R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.controlColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(com.cydevia.laguhijaudaun.R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(com.cydevia.laguhijaudaun.R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(com.cydevia.laguhijaudaun.R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(com.cydevia.laguhijaudaun.R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(com.cydevia.laguhijaudaun.R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.controlColor);
        }
    }

    /**
     * A null URI, or the URI last reported offline, is not queried again; the info dialog shows
     * empty info for it.
     */
    private boolean shouldQueryStream(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Shows the info dialog for a track with the info that was loaded for it.
     */
    static void applyTrackInfo(final Audio496485 activity, final AudioItem audioItem, final TrackInfo trackInfo) {
        activity.showTrackInfoDialog(audioItem, trackInfo);
    }

    /**
     * Blanks every track info field, so no field of an earlier track is shown.
     */
    static void clearTrackInfo(final Audio496485 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    /**
     * Scrolls the info dialog back to its top, and keeps it there for the next time it shows.
     */
    static void resetTrackInfoViews(final Audio496485 activity) {
        activity.trackInfoScrollY = 0;
        if (activity.trackInfoView != null) {
            View scrollView = activity.trackInfoView.findViewById(com.cydevia.laguhijaudaun.R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * Puts the track info fields into the info dialog's views while it shows.
     */
    static void bindTrackInfo(final Audio496485 activity) {
        activity.onPrepareDialog(2, null);
    }

    /**
     * Posted when the info dialog is requested with no track chosen; shows the no-track-selected
     * toast.
     */
    protected static class AudioToastTask implements Runnable
    {
        Audio496485 activity;

        public AudioToastTask(final Audio496485 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            if (this.activity != null) {
                Toast.makeText(this.activity, com.cydevia.laguhijaudaun.R.string.error_no_track_selected, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Receives stream info for a live-stream track and shows it in the info dialog.
     */
    private static class AudioLoadCallback implements InfoTaskListener<TrackInfo>
    {
        Audio496485 activity;
        AudioItem audioItem;

        public AudioLoadCallback(final Audio496485 activity, final AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onLoadError(final Object o, final Exception ex) {
            // An empty or missing message falls back to a fixed English text. The toast and the
            // empty-info dialog are posted in that order on the same handler, so the toast appears
            // first.
            String message = null;
            if (ex != null) {
                message = ex.getMessage();
                ex.printStackTrace();
            }
            if (message == null || message.length() == 0) {
                message = "Error loading track info.";
            }
            if (this.activity.uiHandler != null) {
                this.activity.uiHandler.post(new ToastTask(this.activity, message));
                this.activity.uiHandler.post(new FallbackTask(this.activity, this.audioItem));
            }
        }

        @Override
        public final void onLoadComplete(final Object o, final TrackInfo trackInfo) {
            // remember a stream that reported offline so it is not queried again
            if (trackInfo.online == 0) {
                this.activity.lastBadHtml = this.audioItem.uri;
            }
            this.activity.showTrackInfoDialog(this.audioItem, trackInfo);
        }
    }

    /**
     * Shows a message as a long toast from the UI handler. A null message is skipped.
     */
    private static class ToastTask implements Runnable
    {
        Audio496485 activity;
        String message;

        public ToastTask(final Audio496485 activity, final String message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        public final void run() {
            if (this.activity != null && this.message != null) {
                Toast.makeText(this.activity, this.message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the info dialog with empty info after a stream info error.
     */
    private static class FallbackTask implements Runnable
    {
        Audio496485 activity;
        AudioItem audioItem;

        public FallbackTask(final Audio496485 activity, final AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            if (this.activity != null) {
                this.activity.showTrackInfoDialog(this.audioItem, TrackInfo.empty());
            }
        }
    }

    /**
     * Receives info for an asset or file track. A null result opens the dialog with empty info
     * instead.
     */
    private static class AudioInfoCallback implements InfoTaskListener<TrackInfo>
    {
        Audio496485 activity;
        AudioItem audioItem;

        public AudioInfoCallback(final Audio496485 activity, final AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onLoadComplete(final Object o, final TrackInfo trackInfo) {
            if (trackInfo != null) {
                this.activity.showTrackInfoDialog(this.audioItem, trackInfo);
            }
            else {
                this.activity.showTrackInfoDialog(this.audioItem, TrackInfo.empty());
            }
        }

        @Override
        public final void onLoadError(final Object o, final Exception ex) {
            String message = null;
            if (ex != null) {
                message = ex.getMessage();
                ex.printStackTrace();
            }
            if (message == null || message.length() == 0) {
                message = "Error loading track info.";
            }
            if (this.activity.uiHandler != null) {
                this.activity.uiHandler.post(new ToastTask(this.activity, message));
                this.activity.uiHandler.post(new FallbackTask(this.activity, this.audioItem));
            }
        }
    }

    /**
     * Opens the info dialog with empty info when an asset track's file cannot be opened.
     */
    private static class AudioFallbackTask implements Runnable
    {
        Audio496485 activity;
        AudioItem audioItem;

        public AudioFallbackTask(final Audio496485 activity, final AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            if (this.activity != null) {
                this.activity.showTrackInfoDialog(this.audioItem, TrackInfo.empty());
            }
        }
    }

    /**
     * Ends an info load and opens the info dialog. The task and the pending track are cleared at
     * once, so cancelling the progress dialog after this point does nothing. The dialog work is
     * posted to the UI handler, because callbacks may arrive on another thread.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio496485.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // Info that is not the TrackInfo.empty() object, compared by reference, adds
                    // the current song under the title after a blank line and builds the status,
                    // listener and bitrate lines. Otherwise the dialog shows only the title and
                    // description.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        Audio496485.this.trackInfoTitle = (trackInfo.getCurrentSong().length() > 0) ? (audioItem.title + lineSeparator + lineSeparator + trackInfo.getCurrentSong()) : audioItem.title;
                        trackInfoShoutcast = Audio496485.this.getString(trackInfo.online != 0 ? com.cydevia.laguhijaudaun.R.string.metadata_status_online : com.cydevia.laguhijaudaun.R.string.metadata_status_offline)
                                + lineSeparator + Audio496485.this.getString(com.cydevia.laguhijaudaun.R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + lineSeparator + Audio496485.this.getString(com.cydevia.laguhijaudaun.R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + lineSeparator + Audio496485.this.getString(com.cydevia.laguhijaudaun.R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + lineSeparator + Audio496485.this.getString(com.cydevia.laguhijaudaun.R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        Audio496485.this.trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    Audio496485.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are blanked, so values from an earlier track do not
                    // remain, and the scroll starts at the top.
                    Audio496485.this.trackInfoArtist = "";
                    Audio496485.this.trackInfoAlbum = "";
                    Audio496485.this.trackInfoYear = "";
                    Audio496485.this.trackInfoDescription = audioItem.description;
                    Audio496485.this.trackInfoScrollY = 0;
                    Audio496485.this.showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog(2), which copies these fields into the
                    // views; the fields must therefore be set before it.
                    Audio496485.this.showDialog(2);
                    Audio496485.this.shouldQueryStream(audioItem.uri);
                }
            });
        }
    }
}
