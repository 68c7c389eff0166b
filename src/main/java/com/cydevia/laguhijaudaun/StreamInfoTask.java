/*
 * Turns a stream URL into a TrackInfo by fetching the status page from the same server and
 * splitting its one comma-separated line. Any network, format or number failure comes out of
 * load() as an IOException.
 */
package com.cydevia.laguhijaudaun;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A live stream's status from its SHOUTcast server's /7.html page: one line of current listeners,
 * stream status, peak, max and unique listeners, bitrate and current song.
 */
class StreamInfoTask extends InfoTask<String> {
    StreamInfoTask(InfoTaskListener<TrackInfo> listener) {
        super(listener);
    }

    @Override
    TrackInfo load(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // SHOUTcast serves the stream itself, not the page, to players.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // Stops taking more once 65536 bytes are held, so at most one more 4096-byte buffer is
            // added past that size.
            for (int n; (n = in.read(buffer)) > 0 && body.size() < 65536; ) {
                body.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        String line = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
        // A limit of 7 keeps any commas in the song title, e.g. 5,1,9,100,7,128,A, B leaves "A, B"
        // as the song.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a stream status page: " + streamUrl);
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Not a stream status page: " + streamUrl, e);
        }
        info.currentSong = fields[6].trim();
        return info;
    }
}
