/*
 * Operations a screen uses on the download cache, keyed by track uri: record lookup and readiness,
 * status and downloaded flags, starting downloads, deletion, saved position and file paths.
 */
package com.cydevia.laguhijaudaun;

import android.app.PendingIntent;

/** What the screen asks of the download cache. */
interface AudioCacheInterface {
    boolean isItemReady(String uri);

    CacheItem getItem(String uri);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemDownloaded(String uri, boolean downloaded);

    boolean enqueueDownload(String url);

    boolean downloadFile(String url, boolean force, boolean autoplay, PendingIntent pendingIntent);

    boolean deleteItem(String uri);

    void savePosition(String uri, int position);

    String getFilePath(String fileName);
}
