package com.renvovik.eminemnewsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * Tarea cancelable que lee el {@link TrackInfo} de un track en segundo plano y lo entrega a su
 * {@link TrackInfoTaskListener} en el hilo principal. Una tarea cancelada no entrega nada.
 *
 * @param <Params> la fuente del track
 */
abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, TrackInfo> {
    /**
     * Destinatario del resultado
     */
    final TrackInfoTaskListener listener;

    TrackInfoLoader(TrackInfoTaskListener thelistener) {
        this.listener = thelistener;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // AsyncTask skips onPostExecute for a cancelled task, so a cancelled task never reaches
        // the listener; info may be null.
        listener.onTrackInfoComplete(info);
    }

    /**
     * Lee artista, álbum y año de un retriever con la fuente ya asignada, y lo libera.
     * El año sale de YEAR o, si falta, de los primeros cuatro dígitos de DATE.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // The retriever is released in finally, even when extraction throws, so callers must not
        // use it afterwards.
        try {
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (info.year == null || info.year.length() == 0) {
                String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                // E.g. DATE "20190301T000000" gives "2019"; a date that does not start with four
                // digits leaves year as read.
                if (date != null && date.matches("\\d{4}.*")) {
                    info.year = date.substring(0, 4);
                }
            }
            return info;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
