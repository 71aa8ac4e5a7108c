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
        this.activity.removeDialog(3);

        // Same calls as TrackInfoLoadedCallback, but here access$5300 runs before the fields are
        // filled.
        Audio232259.access$5100(this.activity);
        Audio232259.access$5300(this.activity);

        // Only title and description are available. Every other field is cleared so nothing from a
        // previous track remains.
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;

        Audio232259.access$4900(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
