package com.renvovik.eminemnewsongs;

/**
 * Información de un track: las etiquetas de un archivo (artista, álbum, año) o el estado del
 * servidor de un stream en vivo (página de estado SHOUTcast).
 */
public class TrackInfo {
    /**
     * Instancia compartida sin información; la actividad la compara por referencia.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public String artist;
    public String album;
    public String year;
    /**
     * Estado del stream: distinto de 0 cuando el servidor emite.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Título de la canción que emite el stream.
     */
    String name = "";

    /**
     * @return el título de la canción del stream, "" si no hay
     */
    public String getName() {
        return name;
    }

    /**
     * @return la instancia compartida sin información
     */
    public static TrackInfo empty() {
        // It is shared and its fields are public, so callers must not write to it; real data needs
        // a new TrackInfo.
        return EMPTY;
    }
}
