/*
 * Keeps an in-memory map of cached audio items for one named cache file, starts downloads into it,
 * and relays each outcome as a local broadcast. Commands arrive as onStartCommand actions or, when
 * bound, as direct calls on the public methods. downloadFile starts the FileDownloader service,
 * raises a foreground count and records the URI as pending; FileDownloaderReceiver later updates
 * the item and releases that count. Saves and loads run in separate helper services: before a save
 * the map is put in a static filename registry, and a finished load is adopted through selectCache
 * or mergeAndDelete. Modification, save-start and save timestamps decide whether a save is needed,
 * and savingFilename and loadingFilename stop a second save or load of the same file while one is
 * running.
 */
package com.cydevia.laguhijaudaun;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind wraps the instance in a LocalBinder, so bound clients can call the public final methods
 * directly instead of sending intents.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Actions understood by onStartCommand. START and SET_ITEM do no work there and only return
     * START_NOT_STICKY.
     */
    public static final String ACTION_DOWNLOAD = "com.cydevia.laguhijaudaun.AudioCache.action.DOWNLOAD";
    public static final String ACTION_LOAD_CACHE = "com.cydevia.laguhijaudaun.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.cydevia.laguhijaudaun.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.cydevia.laguhijaudaun.AudioCache.action.SET_ITEM";
    public static final String ACTION_START = "com.cydevia.laguhijaudaun.AudioCache.action.START";
    public static final String ACTION_DELETE = "com.cydevia.laguhijaudaun.AudioCache.action.DELETE";

    /**
     * Put before a cache filename to form a boolean key in the "AudioCacheService" preferences.
     * For example, filename "main.cache" gives the key "notfound_main.cache".
     */
    public static final String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Registry from cache filename to map, shared by every instance because it is static. It stays
     * null until the first registerCacheMap call creates it, so each reader checks for null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Cache file whose load is running, or "" when none is running; startLoader refuses a second
     * load of this same name until a loader broadcast clears it.
     */
    private String loadingFilename;
    /**
     * URIs whose downloads hold one unit of foregroundCount in this service. It is null rather
     * than empty when nothing is pending, so isDownloadPending only has to test for null.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File whose save is running, or ""; startSaver skips this name, and only saver broadcasts
     * carrying this name are handled.
     */
    private String savingFilename;
    /** When the running save started: changes after it are not in the saved file. */
    private long savingTime;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Cache file that cacheMap belongs to, "" until selectCache runs. Each download intent carries
     * it, so receivers can tell whether a result belongs to the current map or to another file.
     */
    String currentFilename = "";

    /**
     * Number of showForegroundNotification calls not yet matched by releaseForeground; the service
     * leaves the foreground state only when it falls to zero.
     */
    private int foregroundCount;
    /**
     * Load to start once the running save finishes; each saver outcome starts it and then resets
     * it to "".
     */
    private String pendingLoadFilename = "";
    /**
     * isModified compares this with lastSavedTime. lastSavedTime is taken from savingTime, not
     * from the moment SAVED arrives. Example: a save starts at 1000, an item changes at 1500,
     * SAVED arrives at 2000; lastSavedTime becomes 1000 < 1500, so the map still counts as
     * modified.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;

    /**
     * Built once and reused, so each progress update rebuilds the same notification under the same
     * id instead of creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * When set, it gets each item status change after the STATUS_CHANGE broadcast has gone out.
     */
    private ItemStatusListener externalListener;

    /**
     * Installed on each map the service adopts. It turns the map's file deletions into a DELETED
     * broadcast, or an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.DeleteCallback cacheMapListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(
                        R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created as a field initializer, before onCreate, so broadcastManager is still unset here.
     * cacheMapListener is declared above and so is already assigned; declaring it below would hand
     * the map a null callback. The status listener is attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), this.cacheMapListener);
    /**
     * Every item status change marks the map modified, so the next final foreground release or
     * onDestroy saves it. It then broadcasts STATUS_CHANGE with the status name and the item key.
     */
    private ItemStatusListener itemStatusListener = new ItemStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.markModified();
            Intent intent = new Intent();
            intent.setAction("com.cydevia.laguhijaudaun.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.cydevia.laguhijaudaun.extra.STATUS", status.name());
            intent.putExtra("com.cydevia.laguhijaudaun.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Set in onCreate; every broadcast sent or received here goes through it and stays inside the
     * app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one to foregroundCount and must be matched by releaseForeground. Reusing one
     * notification id means all running downloads share a single foreground notification.
     */
    private void showForegroundNotification(Notification notification) {
        this.foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void markModified() {
        this.lastModifiedTime = System.currentTimeMillis();
    }

    /**
     * Hands a finished download for a cache file other than the current one to the
     * AudioCacheUpdater service. Nothing happens when the filename, key or path is null or empty.
     * All extras of the downloader's intent are copied first, including AUTOPLAY and
     * AUTOPLAY_INTENT; the filename, key and path put afterwards overwrite any copied values under
     * the same names.
     */
    private void startUpdater(String cacheFilename, String key, String path, Intent intent) {
        if (!(cacheFilename == null || cacheFilename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty())) {
            Intent updaterIntent = new Intent("com.cydevia.laguhijaudaun.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.cydevia.laguhijaudaun.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updaterIntent.putExtra("com.cydevia.laguhijaudaun.extra.KEY", key);
            updaterIntent.putExtra("com.cydevia.laguhijaudaun.extra.PATH", path);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * A null map removes the entry for the filename; a null or empty filename leaves the registry
     * untouched. The map is created lazily on the first valid call.
     */
    public static void registerCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(filename, audioCacheMap);
                    return;
                }
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns true only when markNotFound has stored the flag for this filename; an empty filename
     * always gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean(NOT_FOUND_PREFIX.concat(String.valueOf(filename)), false);
            }
        }
        return false;
    }

    /**
     * Starts the AudioCacheSaver service as a foreground service. The intent carries only the
     * filename, and the map is put in the static registry under that name first. A request for the
     * file already being saved is dropped, not queued. savingTime is recorded so markSaved can
     * later tell which changes the save covers.
     */
    private void startSaver(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0 && audioCacheMap != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, audioCacheMap);
            intent.putExtra("com.cydevia.laguhijaudaun.extra.FILENAME", filename);
            this.savingFilename = filename;
            this.savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty filename, for a name never registered, or while the
     * registry does not exist yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Stores the not-found flag through apply(), which writes it in the background; isNotFound
     * reads it back.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean(NOT_FOUND_PREFIX.concat(String.valueOf(filename)), true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Adopts the registered map of a file that is not current as the service's map. Entries of the
     * previous map are merged into it, and it is registered under currentFilename. The source file
     * is then deleted in the background, flagged not found and dropped from the registry. Example:
     * "old.cache" loaded while "main.cache" is current becomes the map for "main.cache". Returns
     * false for the current file or an unregistered name.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.currentFilename)) {
            AudioCacheMap loadedMap = getCacheMap(filename);
            if (loadedMap != null) {
                if (loadedMap != null) {
                    // Points the adopted map's callbacks at this service, so its deletions and
                    // status changes are reported here.
                    loadedMap.deleteCallback = this.cacheMapListener;
                    loadedMap.statusListener = this.itemStatusListener;
                    // The merge must run before cacheMap is replaced, because afterwards the
                    // previous map can no longer be reached.
                    if (!(loadedMap == cacheMap || cacheMap == null)) {
                        loadedMap.mergeFrom(cacheMap);
                    }
                    cacheMap = loadedMap;
                    registerCacheMap(currentFilename, cacheMap);
                }
                // Resolves the name inside the app's private files directory. The deletion's
                // result is not used.
                File fileStreamPath = getFileStreamPath(filename);
                String absolutePath = fileStreamPath.getAbsolutePath();
                if (fileStreamPath.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                        }
                    }).execute(new String[]{absolutePath});
                }
                // Flags the file so later isNotFound checks report it as gone.
                markNotFound(this, filename);
                if (!(filename == null || filename.length() <= 0 || cacheMaps == null)) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the current file only when changes exist that no save has covered; startSaver does
     * nothing if currentFilename is still empty.
     */
    private void saveIfModified() {
        if (isModified()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Reports that downloadFile found the file already on disk, so no download was started.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguhijaudaun.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cydevia.laguhijaudaun.extra.FROM_URI", uri);
        intent.putExtra("com.cydevia.laguhijaudaun.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Takes the start time of the save rather than the current time, so changes made while the
     * save ran keep the map modified.
     */
    private void markSaved() {
        this.lastSavedTime = this.savingTime;
    }

    private boolean isModified() {
        return this.lastModifiedTime > this.lastSavedTime;
    }

    /**
     * Channel id "audio_cache" must match the channel created in onCreate. Ongoing with
     * alert-once, so progress updates replace the text and bar without alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Sets the field back to null once the last URI is removed, to keep the rule that
     * pendingDownloads is null or non-empty.
     */
    private void removePendingDownload(String uri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(uri);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * Clamped at zero, so extra releases cannot push the count negative. Example: two downloads
     * raise it to 2; the first finish leaves 1 and the foreground state stays; the second gives 0,
     * which saves changes and removes the notification.
     */
    private void releaseForeground() {
        this.foregroundCount--;
        if (this.foregroundCount <= 0) {
            this.foregroundCount = 0;
            // Saving happens before stopForeground, while the service is still in the foreground.
            saveIfModified();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\\' only when no '/' exists. For
     * example, "a/b/song.mp3" gives "song.mp3", "song.mp3" is returned as it is, and null gives
     * "".
     */
    static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        return lastIndexOf >= 0 ? path.substring(lastIndexOf + 1) : path;
    }

    /**
     * Being a set, it keeps one entry even when a DOWNLOADING broadcast adds a URI that
     * downloadFile already added.
     */
    private void addPendingDownload(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * Handles FileDownloader broadcasts. An event counts only if it was started for the current
     * cache file or its URI is already in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.AUDIO_CACHE_FILENAME");
            // False once selectCache has switched to another file after the download started, and
            // false for intents without the filename extra.
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            String uri;
            if ("com.cydevia.laguhijaudaun.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.FROM_URI");
                // Marks the item as downloading, records it as pending and forwards the event as
                // this service's own DOWNLOADING broadcast. It does not raise the foreground
                // count.
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
                    String toPath = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.cydevia.laguhijaudaun.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.cydevia.laguhijaudaun.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.cydevia.laguhijaudaun.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.cydevia.laguhijaudaun.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(uri)) {
                        boolean shouldRelease;
                        String toPath = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.TO_PATH");
                        // The status change goes through itemStatusListener, which marks the map
                        // modified, so the download is saved on the next release.
                        AudioCacheService.this.cacheMap.setDownloaded(uri, true);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // Fires the caller's autoplay PendingIntent once the file is in place; a
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.cydevia.laguhijaudaun.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.cydevia.laguhijaudaun.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must be decided before removePendingDownload, which would otherwise
                        // clear the membership this test relies on.
                        if (isCurrent || AudioCacheService.this.isDownloadPending(uri)) {
                            shouldRelease = true;
                        } else {
                            shouldRelease = false;
                        }
                        AudioCacheService.this.removePendingDownload(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, toPath);
                        if (shouldRelease) {
                            AudioCacheService.this.releaseForeground();
                        }
                    }
                    // Runs whether or not the current map took the result, so a download for a
                    // cache file that is not current is also recorded in that file by the updater.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.TO_PATH");
                        AudioCacheService.this.startUpdater(cacheFilename, uri, toPath, intent);
                        return;
                    }
                    return;
                }
                return;
            }
            // Updates the shared foreground notification with the file name and a determinate bar.
            // Both byte counts default to 0 when missing. Example: 5,000,000 of 10,000,000 bytes
            // shows a half-filled bar.
            if ("com.cydevia.laguhijaudaun.FileDownloader.broadcast.PROGRESS".equals(action)) {
                uri = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
                    long progressBytes = intent.getLongExtra("com.cydevia.laguhijaudaun.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.cydevia.laguhijaudaun.extra.TOTAL_BYTES", 0);
                    String fileName = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.TO_PATH");
                    if (fileName != null) {
                        fileName = AudioCacheService.getFileName(fileName);
                    } else {
                        fileName = "";
                    }
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification,
                            AudioCacheService.this.getNotificationBuilder()
                                    .setContentText(fileName)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build());
                }
            } else if ("com.cydevia.laguhijaudaun.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isDownloadPending(uri)) {
                        AudioCacheService.this.removePendingDownload(uri);
                        AudioCacheService.this.releaseForeground();
                    }
                }
            } else if ("com.cydevia.laguhijaudaun.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cydevia.laguhijaudaun.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.cydevia.laguhijaudaun.extra.FILE", errorMessage);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    }
                    if (isCurrent || AudioCacheService.this.isDownloadPending(uri)) {
                        AudioCacheService.this.removePendingDownload(uri);
                        AudioCacheService.this.releaseForeground();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to a cache file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.cydevia.laguhijaudaun.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.PATH");
                    if (intent.getBooleanExtra("com.cydevia.laguhijaudaun.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.cydevia.laguhijaudaun.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a download this service still
                    // counts as pending also releases the foreground hold.
                    if (AudioCacheService.this.isDownloadPending(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.releaseForeground();
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    return;
                }
                return;
            }
            // Cancelled or failed updates send no broadcast; they only free the pending entry and
            // its foreground hold.
            if ("com.cydevia.laguhijaudaun.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloadPending(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.releaseForeground();
                }
            } else if ("com.cydevia.laguhijaudaun.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloadPending(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.releaseForeground();
                }
            }
        }
    }

    /**
     * onUnbind returns true, so Android calls onRebind instead of onBind when clients bind again.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager) getSystemService("notification");
        // Notification channels exist from API 26. The channel id must match the one in
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Keeps a map already set by the initializer and replaces it only when it is missing or is
        // the EMPTY placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), this.cacheMapListener);
        }
        cacheMap.statusListener = this.itemStatusListener;
        // Each of the four receivers is created and registered only if it is not set yet, so
        // registration happens once per instance; onDestroy clears them.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydevia.laguhijaudaun.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cydevia.laguhijaudaun.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cydevia.laguhijaudaun.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cydevia.laguhijaudaun.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cydevia.laguhijaudaun.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.cydevia.laguhijaudaun.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.cydevia.laguhijaudaun.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.cydevia.laguhijaudaun.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter2);
                // Resets savingFilename so that the first startSaver call is not blocked by a
                // leftover name.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.cydevia.laguhijaudaun.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.cydevia.laguhijaudaun.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.cydevia.laguhijaudaun.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.cydevia.laguhijaudaun.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter3);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.cydevia.laguhijaudaun.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.cydevia.laguhijaudaun.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.cydevia.laguhijaudaun.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter4);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late broadcast reaches a service whose map is about
     * to be cleared. A save is then started if needed. Its SAVED reply is no longer handled here,
     * so markSaved does not run for it. Finally the map's callbacks are detached, since the map
     * may stay reachable in the static registry.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfModified();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every path returns START_NOT_STICKY, so Android does not restart the service after killing
     * it. For save and load, a missing or empty FILENAME extra falls back to the current file.
     * With ONLY_IF_CHANGED, a save runs only when isModified is true.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String filename;
        if (action.equals(ACTION_START)) {
            return Service.START_NOT_STICKY;
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            filename = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            if (!intent.getBooleanExtra("com.cydevia.laguhijaudaun.extra.ONLY_IF_CHANGED", false) || isModified()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            filename = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (!action.equals(ACTION_SET_ITEM)) {
            if (action.equals(ACTION_DOWNLOAD)) {
                downloadFile(intent.getStringExtra("com.cydevia.laguhijaudaun.extra.FROM_URI"),
                        intent.getBooleanExtra("com.cydevia.laguhijaudaun.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.cydevia.laguhijaudaun.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.cydevia.laguhijaudaun.extra.AUTOPLAY_INTENT"));
            } else if (action.equals(ACTION_DELETE)) {
                deleteItem(intent.getStringExtra("com.cydevia.laguhijaudaun.extra.FROM_URI"));
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Every broadcast here adds the DEFAULT category, which the filters of this service's
     * receivers also list; a receiver filter without it would not match these intents.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguhijaudaun.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cydevia.laguhijaudaun.extra.FROM_URI", uri);
        intent.putExtra("com.cydevia.laguhijaudaun.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguhijaudaun.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cydevia.laguhijaudaun.extra.FROM_URI", uri);
        intent.putExtra("com.cydevia.laguhijaudaun.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguhijaudaun.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cydevia.laguhijaudaun.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguhijaudaun.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cydevia.laguhijaudaun.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the message under ERROR_MESSAGE; broadcastError below sends no message and an empty
     * FILE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguhijaudaun.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cydevia.laguhijaudaun.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cydevia.laguhijaudaun.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguhijaudaun.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cydevia.laguhijaudaun.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name, with the same rules as startSaver.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader with startService, not as a foreground service. loadingFilename is
     * set before the start, so repeated requests for the same file are dropped until a loader
     * broadcast clears it. A matching pendingLoadFilename is cleared because that load is now
     * running.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cydevia.laguhijaudaun.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            if (filename.equals(this.pendingLoadFilename)) {
                this.pendingLoadFilename = "";
            }
        }
    }

    /**
     * With no registered map for the file, a new empty map is created, registered and loaded.
     * Otherwise the registered map is adopted; with cleanup, the previous map's entries are merged
     * into it first. currentFilename is switched last, and the previous map keeps its listeners.
     */
    final void selectCache(String filename, boolean cleanup) {
        AudioCacheMap registeredMap = getCacheMap(filename);
        if (registeredMap == null) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), this.cacheMapListener);
            cacheMap.statusListener = this.itemStatusListener;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            registeredMap.deleteCallback = this.cacheMapListener;
            registeredMap.statusListener = this.itemStatusListener;
            if (cleanup && cacheMap != null && registeredMap != cacheMap) {
                registeredMap.mergeFrom(cacheMap);
            }
            cacheMap = registeredMap;
        }
        this.currentFilename = filename;
    }

    /**
     * True only when the URI is non-null and in the pending set; a null set counts as empty.
     */
    final boolean isDownloadPending(String uri) {
        return (this.pendingDownloads == null || uri == null || !this.pendingDownloads.contains(uri)) ? false : true;
    }

    /**
     * Like the other item setters, it does nothing once onDestroy has set cacheMap to null.
     */
    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setItemSize(String uri, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(uri, size);
        }
    }

    public final void setItemSizeAndStatus(String uri, int size, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(uri, size, status);
        }
    }

    /**
     * A plain download: no forced re-download, no autoplay, no PendingIntent.
     */
    public final boolean enqueueDownload(String url) {
        return downloadFile(url, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already on disk, or its download was started.
     * Returns false with no map, an empty URL or no network. Only a started download raises the
     * foreground count and adds a pending entry. A pending URI returns at once, so one download
     * never holds two units of the count.
     */
    public final boolean downloadFile(String url, boolean force, boolean autoplay, PendingIntent pendingIntent) {
        if (isDownloadPending(url)) {
            return true;
        }
        if (!(cacheMap == null || url == null || url.length() <= 0)) {
            // Reuse an already downloaded file unless a fresh download is forced
            if (!force && cacheMap.isDownloaded(url)) {
                String path = cacheMap.getPath(url);
                // A downloaded flag alone is not enough; the file must still exist, otherwise the
                // item is downloaded again.
                if (new File(path).exists()) {
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            if (NetworkUtil.isAvailable()) {
                // The foreground notification goes up before the downloader service starts; the
                // DOWNLOADED, CANCELLED or ERROR broadcast for this URI later releases it.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                // The file name is stored on the item first, so getPath just below returns the new
                // destination path.
                String fileName = cacheMap.createFileName(url);
                cacheMap.setFileName(url, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cydevia.laguhijaudaun.extra.FROM_URI", url);
                intent.putExtra("com.cydevia.laguhijaudaun.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("com.cydevia.laguhijaudaun.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cydevia.laguhijaudaun.extra.AUTOPLAY", autoplay);
                // Lets the receivers work out isCurrent and send results for files that are no
                // longer current to the updater.
                intent.putExtra("com.cydevia.laguhijaudaun.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.cydevia.laguhijaudaun.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.cydevia.laguhijaudaun.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.cydevia.laguhijaudaun.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.cydevia.laguhijaudaun.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    public final void setItemDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns false with no map, an empty URI, no network, or an item not marked downloaded.
     * Otherwise it returns true before any asynchronous deletion finishes, and a later failure
     * shows up only as an ERROR broadcast. An empty path returns true with nothing changed.
     */
    public final boolean deleteItem(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0 || !NetworkUtil.isAvailable() || !cacheMap.isDownloaded(uri)) {
            return false;
        }
        String path = cacheMap.getPath(uri);
        // The callback keeps to this map, as onDestroy clears the field while a deletion may run.
        final AudioCacheMap map = cacheMap;
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onComplete(boolean success) {
                        if (success) {
                            map.setDownloaded(uri, false);
                            map.setStatus(uri, CacheItem.Status.READY);
                            AudioCacheService.this.broadcastDeleted(uri, path);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(
                                R.string.unable_to_delete_file, path));
                    }
                }).execute(new String[]{path});
            } else {
                cacheMap.setDownloaded(uri, false);
                cacheMap.setStatus(uri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /** Keeps a track's play position, in ms, to resume from. */
    public final void savePosition(String uri, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(uri, position);
        }
    }

    /** The path of a file name in the cache directory. */
    public final String getFilePath(String fileName) {
        return getCacheDirectory() + "/" + fileName;
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * With no map, the key and path getters return "", the boolean checks return false, and
     * getItem returns CacheItem.empty().
     */
    public final String getItemKey(String uri) {
        if (cacheMap != null) {
            return cacheMap.getKey(uri);
        }
        return "";
    }

    public final String getItemPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    public final boolean isItemCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(uri);
        }
        return false;
    }

    /**
     * Checks only that the map has an entry for the URI, not that its file is downloaded;
     * isItemCached checks that.
     */
    public final boolean isItemReady(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Handles AudioCacheSaver broadcasts; replies for any name other than savingFilename are
     * ignored. All three outcomes clear savingFilename and then start a deferred load, if one is
     * waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.cydevia.laguhijaudaun.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Records the save's start time, not the current time, as the last save.
                    AudioCacheService.this.markSaved();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.cydevia.laguhijaudaun.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.cydevia.laguhijaudaun.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    // Cleared before the deferred load starts, so a later save of the same file is
                    // not blocked.
                    AudioCacheService.this.savingFilename = "";
                    if (!(AudioCacheService.this.pendingLoadFilename == null || AudioCacheService.this.pendingLoadFilename.length() <= 0)) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.cydevia.laguhijaudaun.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (!(AudioCacheService.this.pendingLoadFilename == null || AudioCacheService.this.pendingLoadFilename.length() <= 0)) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.cydevia.laguhijaudaun.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (!(AudioCacheService.this.pendingLoadFilename == null || AudioCacheService.this.pendingLoadFilename.length() <= 0)) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader broadcasts and decides which ones still apply to the current state
     * of the service.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.cydevia.laguhijaudaun.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A load with MERGE_AND_DELETE is merged into the current cache, and LOADED is
                    // broadcast only if that merge happened. A plain load is applied only while
                    // its file is still current; results for a file no longer current are dropped,
                    // and only its in-progress marker is cleared.
                    if (intent.getBooleanExtra("com.cydevia.laguhijaudaun.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeAndDelete(filename)) {
                            AudioCacheService.this.markModified();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // With cleanup, the entries the service held while the load ran are merged
                        // into the loaded map before it is adopted.
                        AudioCacheService.this.selectCache(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                            AudioCacheService.this.pendingLoadFilename = "";
                        }
                        AudioCacheService.this.markModified();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    } else if (filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.cydevia.laguhijaudaun.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel counts only for the load still in progress; it is relayed as this
                // service's CANCELLED broadcast.
                filename = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.cydevia.laguhijaudaun.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.FILENAME");
                // A missing file in merge mode is only flagged, so isNotFound reports it later. A
                // plain load of the file being loaded broadcasts a generic error instead.
                if (intent.getBooleanExtra("com.cydevia.laguhijaudaun.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.cydevia.laguhijaudaun.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.cydevia.laguhijaudaun.extra.FILENAME");
                // Errors from merge-mode loads are dropped without a broadcast; only a failed
                // plain load of the file being loaded is reported.
                if (!intent.getBooleanExtra("com.cydevia.laguhijaudaun.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }
}
