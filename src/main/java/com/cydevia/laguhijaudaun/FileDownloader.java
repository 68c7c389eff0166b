/*
 * Runs HTTP downloads queued as intents on the IntentService's single worker thread and reports
 * each stage by local broadcast. A cancel intent is caught in onStartCommand on the main thread,
 * before it is queued, and records a time for its uri in cancelledAt. The worker checks that map
 * before a request starts and after each buffer it reads, so a cancel reaches both waiting and
 * running downloads. Data is written only to a ".part" file beside the target and renamed into
 * place after a full read.
 */
package com.cydevia.laguhijaudaun;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast; each broadcast carries the request's
 * extras. A CANCEL for a uri stops its downloads requested before the cancel's TIMESTAMP, also the
 * one running.
 */
public class FileDownloader extends IntentService {
    /**
     * The action of an intent that stops downloads of its FROM_URI; its TIMESTAMP, when given,
     * sets which requests it covers.
     */
    static final String ACTION_CANCEL = "com.cydevia.laguhijaudaun.FileDownloader.action.CANCEL";
    /**
     * Prefix of each broadcast action; send appends the stage name, such as DOWNLOADED.
     */
    private static final String BROADCAST = "com.cydevia.laguhijaudaun.FileDownloader.broadcast.";
    private static final String EXTRA = "com.cydevia.laguhijaudaun.extra.";

    /** uri → time of the latest cancel request for it */
    private final Map<String, Long> cancelledAt = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Done here because a queued cancel would be handled only after the running download ends.
     * Without a TIMESTAMP the current time is used, so every earlier request of that uri counts as
     * cancelled. The intent still goes to super and is queued; onHandleIntent then drops it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, on the main thread, so that it reaches a download that is running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null) {
            cancelledAt.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request without TIMESTAMP counts as 0, so any recorded cancel covers it. E.g. a cancel at
     * 5000 stops requests stamped 4000 or 5000 but not one stamped 6000, so a uri can be requested
     * again after a cancel.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelledAt.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0L) <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents took effect in onStartCommand; here they are only drained from the queue.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        // Checked before any network work, so a request queued before its cancel opens no
        // connection.
        if (isCancelled(request)) {
            send("CANCELLED", request, null);
            return;
        }
        // An existing target counts as done unless OVERWRITE is set.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send("DOWNLOADED", request, null);
            return;
        }
        send("DOWNLOADING", request, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (request.getStringExtra(EXTRA + "ACCEPT_HEADER") != null) {
                connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            }
            // Any code but 200 becomes an ERROR carrying the code and message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters after ';' are dropped and the type is lower-cased, so "Audio/MPEG;
            // charset=x" is matched as "audio/mpeg"; list entries must be lower case to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable MIME type: " + type);
            }
            // -1 when the server sends no length; it goes out unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            boolean cancelled = false;
            // If the folders cannot be made, opening the part file throws and the request ends in
            // ERROR.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                // A cancel stops the transfer within one 16 KiB buffer. One PROGRESS goes out per
                // buffer; after three full buffers PROGRESS_BYTES is 49152.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; cancelled = isCancelled(request)) {
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent();
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    send("PROGRESS", request, progress);
                }
            }
            if (cancelled) {
                part.delete();
                send("CANCELLED", request, null);
            } else if (part.renameTo(target)) {
                send("DOWNLOADED", request, null);
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            Intent error = new Intent();
            error.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
            send("ERROR", request, error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies all of the request's extras, then the stage's own, which win on a shared key. With
     * CATEGORY_DEFAULT added, a receiver's IntentFilter must list that category to match.
     */
    private void send(String what, Intent request, Intent extras) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
