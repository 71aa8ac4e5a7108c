package com.renvovik.eminemnewsongs;

/**
 * Recibe, en el hilo principal, el resultado de un {@link TrackInfoLoader}.
 */
interface TrackInfoTaskListener {
    /**
     * @param info la información leída, o null si no se pudo leer
     */
    void onTrackInfoComplete(TrackInfo info);
}
