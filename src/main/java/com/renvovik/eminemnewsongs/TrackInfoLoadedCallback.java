package com.renvovik.eminemnewsongs;

/**
 * Callback que recibe el {@link TrackInfo} del track.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    /**
     * Actividad que efectúa el llamado
     */
    final Audio232259 activity;
    /**
     * Track que se procesó
     */
    final AudioItem item;

    /**
     * Constructor
     *
     * @param theactivity   Actividad que efectúa el llamado
     * @param theplaylistItem     AudioItem a procesar
     */
    TrackInfoLoadedCallback(Audio232259 theactivity, AudioItem theplaylistItem) {
        this.activity = theactivity;
        this.item = theplaylistItem;
    }

    /* (non-Javadoc)
     * @see com.renvovik.eminemnewsongs.TrackInfoCallback#onTrackInfo(com.renvovik.eminemnewsongs.TrackInfo)
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Forzar cierre del progress dialog
        this.activity.removeDialog(Audio232259.DOWNLOADING_TRACK_INFO_DIALOG);

        // The progress dialog is removed before the info dialog is shown at the end, so it does
        // not remain over the info.
        this.activity.trackInfoTask = null;

        this.activity.trackInfoTitle = item.title;
        // A null result still shows the dialog. Artist, album and year are set to empty so values
        // from a previous track are not shown.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;

        this.activity.trackInfoScrollY = 0;
        // The flag is set before the info dialog is shown.
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackInfoItem = null;
        this.activity.showDialog(Audio232259.GETTING_TRACK_INFO_DIALOG);
    }
}
