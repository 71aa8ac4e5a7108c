/*
 * Reads the tags of an audio file packed in the APK, through the listener-holding TrackInfoLoader
 * base. The descriptor is closed whatever happens, and a source the retriever rejects yields null.
 */
package com.renvovik.eminemnewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Lee las etiquetas de un archivo incluido en el APK; entrega null si no se pueden leer.
 */
final class ExtractTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

    ExtractTrackInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The offset and length pick out the asset's bytes inside the APK, which the plain
                // descriptor would not mark.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } catch (RuntimeException e) {
                release(retriever);
                return null;
            }
            return readTags(retriever);
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
