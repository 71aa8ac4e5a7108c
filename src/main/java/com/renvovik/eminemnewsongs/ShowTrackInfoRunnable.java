package com.renvovik.eminemnewsongs;

/**
 * Runnable auxiliar utilizado para mostrar el TrackInfo del track seleccionado.
 */
final class ShowTrackInfoRunnable implements Runnable {
    /**
     * Actividad que lanza el Runnable
     */
    final Audio232259 activity;
    /**
     * Track que se procesará
     */
    final AudioItem item;

    /**
     * Constructor
     *
     * @param theactivity Actividad que efectúa el llamado
     * @param theitem     AudioItem a procesar
     */
    ShowTrackInfoRunnable(Audio232259 theactivity, AudioItem theitem) {
        this.activity = theactivity;
        this.item = theitem;
    }

    @Override
    public final void run() {
        // Forzar cierre del progress dialog
        this.activity.removeDialog(Audio232259.DOWNLOADING_TRACK_INFO_DIALOG);

        // Same steps as TrackInfoLoadedCallback, but here the pending item is cleared before the
        // fields are filled.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;

        // Only title and description are available. Every other field is cleared so nothing from a
        // previous track remains.
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;

        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio232259.GETTING_TRACK_INFO_DIALOG);
    }
}
