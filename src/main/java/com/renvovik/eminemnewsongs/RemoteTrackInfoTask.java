package com.renvovik.eminemnewsongs;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Lee las etiquetas de un archivo remoto desde su URL; entrega null si no se pueden leer.
 */
final class RemoteTrackInfoTask extends TrackInfoLoader<String> {

    RemoteTrackInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read; the empty header map adds no request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // readTags, which otherwise releases the retriever, is skipped here, so it is released
            // now.
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }
}
