package com.renvovik.eminemnewsongs;

/**
 * Recibe el {@link TrackInfo} de un track.
 */
interface TrackInfoCallback {
    /**
     * @param trackInfo la información del track, o null si no hay
     */
    void onTrackInfo(TrackInfo trackInfo);
}
