/*
 * Told when the cache status of the item under a key changes.
 */
package com.cydevia.laguhijaudaun;

interface ItemStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
