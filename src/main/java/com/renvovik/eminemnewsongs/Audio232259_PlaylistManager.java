package com.renvovik.eminemnewsongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService personalizado para gestionar el Playlist, permite su carga, expansión, grabación y cancelación.
 * Cada vez que uno de estos procesos finaliza se dispara un Broadcast.
 */
public class Audio232259_PlaylistManager extends IntentService {
    /**
     * Archivo interno utilizado como caché del Playlist
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * PlaylistExpander usado en la expasión del Playlist
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Bandera indicativa para saber si el proceso fue cancelado
     */
    private volatile boolean cancelled;
    // El playlist actual
    private static Playlist currentPlaylist;
    /**
     * Estado del servicio, inicialmente {@link PlaylistStatus#UNKNOWN}
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor
     */
    public Audio232259_PlaylistManager() {
        // The name labels the worker thread. IntentService handles queued intents one at a time on
        // it.
        super("Audio232259_PlaylistManager");
    }

    /**
     * Static, so it is shared by every instance. It is replaced only after a successful load or
     * expand.
     */
    static final Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Carga el playlist desde el archivo interno si su antiguedad no supera el tiempo de espera máximo. Si el archivo carga correctamente
     * crea una nueva instancia de Playlist.
     *
     * @param filename           Nombre del archivo de caché del Playlist
     * @param maxAgeMillisecords Edad límite en milisegundos del archivo
     * @return Playlist cargado desde el archivo si la antiguedad no supera el tiempo de espera máximo, en caso contrario retorna {@code null}.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecords) {
        // Stays null when the file is stale, cancelled, failed, missing or unreadable.
        Playlist result = null;
        this.playlistFile = new Playlist.PlaylistFile();
        try {
            long now = System.currentTimeMillis();

            // cargar el archivo con los datos...
            this.playlistFile.load(this, filename);

            if (!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                // A negative age, meaning a timestamp in the future, is treated as stale when
                // a limit applies.
                long expiryMillisecords = (now - this.playlistFile.timestamp);

                // Si la edad límite no es positiva se carga el playlist sin importar su antiguedad
                if (maxAgeMillisecords > 0L && (expiryMillisecords < 0L || expiryMillisecords > maxAgeMillisecords))
                    setStatus(PlaylistStatus.STALE);
                else {
                    // crear el playlist a partir del archivo de caché
                    result = new Playlist(this.playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // A missing file maps to NOT_FOUND and the result stays null.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the persisted status so other components can query it without binding. A stored name
     * that is not a PlaylistStatus makes valueOf throw IllegalArgumentException.
     */
    static final PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.renvovik.eminemnewsongs.Audio232259.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    final static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Graba un plalist en un archivo interno.
     *
     * @param playlist          Playlist a grabar
     * @param savePlaylistFileName Nombre del archivo donde se grabará.
     */
    private void savePlaylist(Playlist playlist, String savePlaylistFileName) {
        // A null or empty name reports ERROR_SAVING without touching any file.
        if (playlist == null || savePlaylistFileName == null || "".equals(savePlaylistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePlaylistFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        Playlist.PlaylistFile plf = this.playlistFile;
        DataOutputStream dos = null;
        // The SAVING state lets onStartCommand mark the file CANCELLED during the write.
        plf.state = Playlist.PlaylistFile.FileState.SAVING;
        try {

            try {
                dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(savePlaylistFileName, MODE_PRIVATE)));
                // copiar datos a archivo de caché...
                plf.write(dos);
                plf.state = Playlist.PlaylistFile.FileState.DONE;
            }
            catch (IOException ioex) {
                // The state is marked FAILED before rethrowing. The outer catch then sets the
                // status and sends the broadcast.
                plf.state = Playlist.PlaylistFile.FileState.FAILED;
                throw ioex;
            }
            finally {
                // A flush or close failure also reaches the outer catch, so SAVED is not set.
                if (dos != null) {
                    try {
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }
            // Reached only when both the write and the close succeeded.
            setStatus(PlaylistStatus.SAVED);
            // notificar que se grabó el playlist
            Intent intent = new Intent();
            intent.setAction("com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.FILENAME", savePlaylistFileName);
            sendBroadcast(intent);

        }
        catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePlaylistFileName, null);
        }
    }

    /**
     * Asigna el estado del servicio.
     *
     * @param newstatus Nuevo estado del servicio.
     */
    private void setStatus(PlaylistStatus newstatus) {
        // The status is kept in memory and in SharedPreferences. commit is synchronous, so
        // getStatus sees the new value at once.
        this.status = newstatus;
        SharedPreferences prefs = getSharedPreferences("com.renvovik.eminemnewsongs.Audio232259.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor pe = prefs.edit();
            if (pe != null) {
                pe.putString("STATUS", newstatus.name());
                pe.commit();
            }
        }
    }

    /**
     * Método que notifica cuando ocurre un error en el servicio a través de un Broadcast.
     *
     * @param filename Nombre del archivo asociado al error.
     * @param playlistId  Id del playlist asociado al error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the error is sent, so setStatus must come before broadcastError.
        intent.putExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * Return true if we are expanding the playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if we are loading or expanding the playlist.
     */
    final static boolean isLoading(ContextWrapper context) {
        PlaylistStatus state = getStatus(context);
        return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus state = getStatus(context);
        // EXPANDING also counts as saving, since an expand may save afterwards.
        return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING, the file state is left alone, so a save in progress is not marked
        // cancelled here.
        if (this.status != PlaylistStatus.SAVING)
            if (this.playlistFile != null) {
                if (this.playlistFile.state == Playlist.PlaylistFile.FileState.LOADING || this.playlistFile.state == Playlist.PlaylistFile.FileState.SAVING)
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        // The expander is cancelled only while it is pending or running.
        if (this.playlistExpander != null)
            if (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING)
                this.playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD
            if ("com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.action.LOAD".equals(action)) {
                Playlist newplaylist;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day. A non-positive value loads the file regardless
                // of age.
                long maxage = intent.getLongExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked before success, so a cancelled load never replaces the
                // current playlist.
                newplaylist = loadPlaylist(filename, maxage);
                // debemos de cancelar?
                if (this.cancelled
                        || (this.playlistFile != null && this.playlistFile.isCancelled())
                        || (this.playlistExpander != null && this.playlistExpander.isCancelled())
                        ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newplaylist != null) {
                    // notificar que se cargó el playlist
                    Intent newintent = new Intent();
                    newintent.setAction("com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    newintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before the broadcast, so receivers read the
                    // new one.
                    setCurrentPlaylist(newplaylist);
                    newintent.putExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(newintent);
                } else {
                    // notificar que no se cargó el playlist
                    Intent newintent = new Intent();
                    newintent.setAction("com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    newintent.addCategory(Intent.CATEGORY_DEFAULT);
                    newintent.putExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.STATUS", this.status.name());
                    newintent.putExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(newintent);
                }
            }
            // EXPAND
            else if ("com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newplaylist = null;
                // Expanding needs a playlist that is already loaded. Without one, ERROR_EXPANDING
                // is reported with no id.
                Playlist basePlaylist = Audio232259_PlaylistManager.getCurrentPlaylist();

                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    int baseFilesResId = intent.getIntExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int baseTitlesResId = intent.getIntExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int baseDescriptionsResId = intent.getIntExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int baseTrackTypesResId = intent.getIntExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving after expanding. A null filename still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean savePlaylist = ("".equals(filename) ? false : intent.getBooleanExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // debemos de cancelar?
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }

                    else if (basePlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

                            String[] baseFiles = res.getStringArray(baseFilesResId);
                            String[] baseTitles = res.getStringArray(baseTitlesResId);
                            String[] baseDescriptions = res.getStringArray(baseDescriptionsResId);
                            String[] baseTrackTypes = res.getStringArray(baseTrackTypesResId);

                            Playlist.PlaylistExpander plex = this.playlistExpander;
                            plex.options = basePlaylist.options;
                            plex.extras = basePlaylist.extras;
                            plex.attributes = basePlaylist.attributes;
                            plex.metadata = basePlaylist.metadata;
                            newplaylist = plex.expand(baseFiles, baseTitles, baseDescriptions, baseTrackTypes).getResult();
                        }
                    }

                    // debemos de cancelar?
                    if (this.cancelled || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newplaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // notificar que se expandió el playlist
                        Intent newintent = new Intent();
                        newintent.setAction("com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        newintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast, so receivers get
                        // the expanded playlist.
                        setCurrentPlaylist(newplaylist);
                        newintent.putExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.PLAYLIST_ID", newplaylist.id);
                        sendBroadcast(newintent);
                        // The save runs in the same handler after EXPANDED, moving the status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (savePlaylist)
                            savePlaylist(newplaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.action.SAVE".equals(action)) // PLAYLIST SAVE
            {
                // A null current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.FILENAME"));
            } // PLAYLIST SAVE
            else if ("com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.action.CANCEL".equals(action)) // CANCEL
            {
                // la cancelación se atiende en onStartCommand
            }
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here, outside the worker queue, so it takes effect while a load or
            // expand is still running. The queued CANCEL intent does nothing later in
            // onHandleIntent.
            if ("com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null)
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (this.playlistExpander != null)
                    this.playlistExpander.cancel();
                // The flags above let the running work notice the cancel. stopSelf then leads to
                // onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startid);
    }
}
