package com.renvovik.eminemnewsongs;

import android.widget.Toast;

/**
 * Runnable auxiliar utilizado para mostrar un error al no poder obtener la información del track.
 */
final class TrackInfoErrorRunnable implements Runnable {
    /**
     * Actividad que lanza el Runnable
     */
    final Audio232259 activity;

    /**
     * Constructor
     *
     * @param theactivity Actividad que efectúa el llamado
     */
    TrackInfoErrorRunnable(Audio232259 theactivity) {
        this.activity = theactivity;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Forzar cierre del progress dialog
        activity.removeDialog(Audio232259.DOWNLOADING_TRACK_INFO_DIALOG);
        // The progress dialog is removed first so it does not stay over the error message.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
