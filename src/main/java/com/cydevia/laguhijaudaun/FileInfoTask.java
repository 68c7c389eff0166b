/*
 * Reads a track's info from a local path or an http(s) address with MediaMetadataRetriever on the
 * background thread, then converts it through fromMetadata, which also releases the retriever.
 */
package com.cydevia.laguhijaudaun;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** A file's or a web address's info from the audio's own metadata. */
class FileInfoTask extends InfoTask<String> {
    FileInfoTask(InfoTaskListener<TrackInfo> listener) {
        super(listener);
    }

    @Override
    TrackInfo load(String uri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Web addresses use the header-map overload, here with no headers; any other string is
        // taken as a file path.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
        return fromMetadata(retriever);
    }
}
