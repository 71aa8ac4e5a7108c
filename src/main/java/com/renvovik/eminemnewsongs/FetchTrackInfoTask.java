package com.renvovik.eminemnewsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Lee la página de estado SHOUTcast v1 ("7.html") del servidor de un stream en vivo. Una página
 * que no se puede leer o interpretar entrega {@link TrackInfo#empty()}.
 */
final class FetchTrackInfoTask extends TrackInfoLoader<String> {

    /**
     * Resultado de la lectura de la página de estado.
     */
    interface Callback {
        void onShoutcastInfo(TrackInfo info);

        void onError(String message, int statusCode);
    }

    /**
     * Used for the connect and for each read, so a stalled server can hold the task up to 15 s per
     * wait.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    FetchTrackInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // SHOUTcast v1 sends the status page only to browsers; other clients get the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Any status but 200 gives TrackInfo.empty(), not null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return TrackInfo.empty();
                }
                TrackInfo info = parse(read(connection.getInputStream()));
                // A page that parse rejects also ends as empty.
                return info != null ? info : TrackInfo.empty();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return TrackInfo.empty();
        }
    }

    /**
     * Interpreta "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
     * dentro del HTML de la página; el título puede contener comas.
     *
     * @return la información, o null si la página no tiene esa forma
     */
    static TrackInfo parse(String html) {
        // Strips every tag, then splits into at most 7 parts so commas stay in the title:
        // "12,1,40,100,9,128,Artist - Song, Live" gives name "Artist - Song, Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page is not the status line.
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.name = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
