package com.renvovik.eminemnewsongs;

/**
 * Callback de {@link FetchTrackInfoTask}.
 */
final class TrackInfoFetchCallback implements FetchTrackInfoTask.Callback {
    /**
     * Actividad que llama al {@link FetchTrackInfoTask}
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
    TrackInfoFetchCallback(Audio232259 theactivity, AudioItem theitem) {
        this.activity = theactivity;
        this.item = theitem;
    }

    /* (non-Javadoc)
     * @see com.renvovik.eminemnewsongs.FetchTrackInfoTask.Callback#onShoutcastInfo(com.renvovik.eminemnewsongs.TrackInfo)
     */
    @Override
    public final void onShoutcastInfo(TrackInfo shoutcastInfo) {
        // Passes the result to the activity together with the item that started the fetch.
        this.activity.showTrackInfo(this.item, shoutcastInfo);
    }

    /* (non-Javadoc)
     * @see com.renvovik.eminemnewsongs.FetchTrackInfoTask.Callback#onError(java.lang.String, int)
     */
    @Override
    public final void onError(String message, int statuscode) {
        // Only codes -1 and -3 keep the message in lastBadHtml. Other codes are ignored.
        switch (statuscode) {
            case -1:
            case -3:
                this.activity.lastBadHtml = message;
                break;
        }
    }
}
