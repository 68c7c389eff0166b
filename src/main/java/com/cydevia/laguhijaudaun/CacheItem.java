package com.cydevia.laguhijaudaun;

/** The cache record of one track. */
class CacheItem {
    enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    boolean downloaded;
    /** The file's name inside the cache directory. */
    String fileName;
    Status status = Status.NONE;
    int size;
    /** The saved play position in ms. */
    int position;

    static CacheItem empty() {
        return EMPTY;
    }
}
