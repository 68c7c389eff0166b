/*
 * Keeps one MediaPlayer per track: play releases the previous player, picks a data source and
 * prepares it asynchronously, onPrepared starts it and onCompletion asks the playlist for the next
 * track. The static instance and publishedPlaylist let list-loading code reach the service, and
 * their updates are posted to the main thread, where the lifecycle callbacks also run. A play
 * request naming another list is held until that list is published. Each state change is copied
 * into the playlist's playerState and broadcast.
 */
package com.cydevia.laguhijaudaun;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it holds with MediaPlayer: bundled assets from the playlist's
 * folder, downloaded files from the cache, files, URLs and live streams. It is bound by the screen
 * and started with its play, pause, stop, previous and next actions, and reports its state,
 * position, now-playing text, track changes and errors by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    enum State { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.cydevia.laguhijaudaun.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.cydevia.laguhijaudaun.audio.action.PAUSE";
    static final String ACTION_STOP = "com.cydevia.laguhijaudaun.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.cydevia.laguhijaudaun.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.cydevia.laguhijaudaun.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.cydevia.laguhijaudaun.extra.TRACK_INDEX";
    /** The cache file whose downloads are played instead of the network copy. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Posted work runs on the main thread, the same thread as onCreate, onStartCommand and the
     * MediaPlayer callbacks of players made there, so service fields are touched from one thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running service, and a list published while none runs. */
    private static AudioService instance;
    /**
     * Kept while no service runs, so a service created later starts with the last published list.
     */
    private static Playlist publishedPlaylist;

    /** Set to 0 by the screen with each list it hands over. */
    int pc;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText;
    /**
     * True only between onPrepared and the next release; position, duration and seek calls check
     * it because they are not valid on an unprepared player.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean shouldResume;
    private String waitingPlaylistId;
    private int waitingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /** A freshly loaded list: a service waiting for it plays it, one with no list takes it. */
    static void publishPlaylist(final Playlist loaded) {
        // Stored before posting, so a service created after this call still receives the list in
        // onCreate.
        publishedPlaylist = loaded;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || loaded == null) {
                    return;
                }
                // A list matching the pending request replaces the current one and plays the
                // awaited track; a waiting index of -1 or out of range plays the first track.
                if (loaded.playlistId != null && loaded.playlistId.equals(service.waitingPlaylistId)) {
                    service.playlist = loaded;
                    service.waitingPlaylistId = null;
                    service.play(service.waitingTrackIndex);
                } else if (service.playlist == null) {
                    service.playlist = loaded;
                }
            }
        });
    }

    /** A new version of a list: it replaces the service's list when that is the same list. */
    static void replacePlaylist(final Playlist replacement) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the reference is swapped; the player and current item stay as they are.
                if (service != null && replacement != null && replacement.matches(service.playlist)) {
                    service.playlist = replacement;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        playlist = publishedPlaylist;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the static only while it still points here, so a newer instance's registration is
        // kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing; START_NOT_STICKY means the system does
        // not recreate the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.PLAYLIST_ID");
            // Example: the service holds list "a" and the request names "b", so it waits for "b";
            // a request naming no list acts on the current one.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // Not this service's list: it is asked for, and played once it is published.
                waitingPlaylistId = playlistId;
                waitingTrackIndex = index;
                // Without a load intent the request waits until other code publishes the list.
                PendingIntent loadIntent = intent.getParcelableExtra("com.cydevia.laguhijaudaun.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        broadcastError(e.getMessage());
                    }
                }
            } else if (state == State.Paused && shouldResume && playlist != null
                    && (index == -1 || playlist.isCurrentIndex(index))) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next reports no track, the current playback is left as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The result of previous is not checked; the current track is played again from
                // its start either way.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    State getState() {
        return state;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    /** Playing from the network rather than from a bundled, local or cached copy. */
    boolean isStreaming() {
        return streaming;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Whether a play request for the paused track resumes it rather than starting it again. */
    void setShouldResume(boolean shouldResume) {
        this.shouldResume = shouldResume;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** In ms; -1 when unknown. */
    int getPosition() {
        // -1 while preparing or stopped.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown, as for a live stream. */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int millis) {
        if (prepared) {
            // Seeking finishes asynchronously; onSeekComplete then broadcasts the new position.
            player.seekTo(millis);
        }
    }

    /** Plays a track of the list; an index outside it plays the first track. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            stop();
            return;
        }
        // Example: a play request without TRACK_INDEX passes -1, which plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Set before the data source is tried, so a track that fails still becomes the current
        // one.
        playlist.setCurrentIndex(index);
        // Releasing clears prepared, so position and duration read -1 until the new player is
        // ready.
        releasePlayer();
        currentItem = playlist.getItem(index);
        // An empty or null title falls back to the uri.
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        streaming = false;
        try {
            // Looked up for every track, but an asset always plays from the assets even when the
            // cache has a copy.
            String cachedPath = getCachedPath(currentItem.uri);
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens the uri as it stands.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has already taken what it needs, so the descriptor can be closed
                // at once.
                fd.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                // Only an http or https uri without a cached copy counts as streaming; a local
                // path plays by path with streaming false.
                streaming = currentItem.isShareableUri();
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage() != null ? e.getMessage() : "Unable to play " + currentItem.uri);
            return;
        }
        // Receivers get Preparing, then the track change and the new text, before prepareAsync;
        // onPrepared follows later on the main thread.
        setState(State.Preparing);
        sendBroadcast("com.cydevia.laguhijaudaun.broadcast.TRACK_CHANGED", null, null);
        sendBroadcast("com.cydevia.laguhijaudaun.broadcast.NOW_PLAYING_TEXT_CHANGED", "com.cydevia.laguhijaudaun.extra.NOW_PLAYING_TEXT", nowPlayingText);
        player.prepareAsync();
    }

    /** The downloaded copy of a track, if the cache holds one. */
    static String getCachedPath(String uri) {
        // Until the loader has registered audio_cache.dat there is no map, and tracks play from
        // their uri.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cache == null || uri == null || !cache.isDownloaded(uri)) {
            return null;
        }
        String path = cache.getPath(uri);
        // A record marked downloaded whose file has gone plays from the network instead.
        return path != null && new File(path).exists() ? path : null;
    }

    private void resume() {
        player.start();
        setState(State.Playing);
    }

    private void pause() {
        // Pausing while Preparing does nothing, so the track still starts once prepared.
        if (state == State.Playing) {
            player.pause();
            shouldResume = true;
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Stopped is broadcast only on a real change, so repeated stops send nothing.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    private void releasePlayer() {
        // Cleared before release, so getPosition never reaches a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        // Receivers see STOPPED (when playback was not already stopped) before the ERROR
        // broadcast.
        stop();
        broadcastError(message);
    }

    private void broadcastError(String message) {
        sendBroadcast("com.cydevia.laguhijaudaun.broadcast.ERROR", "com.cydevia.laguhijaudaun.extra.ERROR_MESSAGE", message);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The COMPLETED reason lets the playlist apply its own rules for what follows; when
        // nothing does, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("Unable to play " + nowPlayingText + " (error " + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Intent intent = new Intent("com.cydevia.laguhijaudaun.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguhijaudaun.extra.SEEK_POSITION", getPosition());
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so that code holding the playlist sees the player state
            // without the service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.cydevia.laguhijaudaun.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguhijaudaun.extra.STATE", newState.name());
        intent.putExtra("com.cydevia.laguhijaudaun.extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendBroadcast(String action, String extra, String value) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra is added only when a name is given; its value may be null, as with an
        // exception without a message.
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
