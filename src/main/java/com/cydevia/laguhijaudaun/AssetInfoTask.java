/*
 * Reads a bundled track's info by pointing a MediaMetadataRetriever at the asset's slice of its
 * packed file and handing it to the inherited fromMetadata.
 */
package com.cydevia.laguhijaudaun;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** A bundled asset's info from its own metadata. */
class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    AssetInfoTask(InfoTaskListener<TrackInfo> listener) {
        super(listener);
    }

    @Override
    TrackInfo load(AssetFileDescriptor fd) throws IOException {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return fromMetadata(retriever);
        } finally {
            fd.close();
        }
    }
}
