/*
 * Keeps the app's audio cache: one cache store that maps source URIs to cached files, plus the
 * helper services that download files and write or read the whole cache. CacheStore calls are
 * passed on to the current store and give neutral defaults once it is gone. Downloads, saves and
 * loads run in the FileDownloader, AudioCacheSaver and AudioCacheLoader services, whose result
 * broadcasts come back through three receivers that exist between onCreate and onDestroy. Every
 * status change in the store is sent out as a STATUS_CHANGE broadcast and then passed to the one
 * bound listener. A finished load swaps in a new store, so the relay listener is attached again,
 * and the loaded file name is kept so onDestroy can save back to it.
 */
package com.renvovik.eminemnewsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.renvovik.eminemnewsongs.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore{
    private final Handler handler = new Handler();
    private boolean saving;
    /**
     * Name of the cache file being saved, or empty when no save is running; saveCache skips a
     * repeat request for this name, and the saver receiver only acts on results carrying this
     * exact name.
     */
    private String savingFile;
    private boolean loading;
    /**
     * Name of the cache file being loaded, or empty; it works for loadCache and the loader
     * receiver the way savingFile works for saves.
     */
    private String loadingFile;
    /**
     * Set only when a load succeeds; onDestroy saves the store back to this name, and while it is
     * still empty that save does nothing.
     */
    String loadedFile = "";
    // Cache file to load once the running save has finished
    String pendingLoadFile = "";

    /**
     * Each receiver stays null until onCreate registers it, and goes back to null after onDestroy
     * unregisters it, so the null checks register each receiver just once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Starts as a new map, is replaced by the map carried in a LOADED result, and is set to null
     * in onDestroy, which is why every delegate below checks for null.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * The one external listener; it is called after the STATUS_CHANGE broadcast for the same
     * change.
     */
    private StatusListener listener;

    public AudioCacheService() {

    }

    /**
     * Each bind returns a new ServiceBinder that wraps this service, so clients can call the
     * CacheStore methods directly.
     */
    @Override
    public IBinder onBind(Intent intent){
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the platform to call onRebind, not onBind, when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate(){
        // Makes a fresh map if the store is null or is the shared EMPTY instance, so the calls
        // that follow always have a real map to work on.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Network state must be set up here, because downloadFile and deleteItem both check
        // NetworkUtils.isAvailable.
        NetworkUtils.init(this);
        ((AudioCacheMap) cache).setCacheDir(this);
        // The relay listener turns each store status change into a STATUS_CHANGE broadcast and
        // then forwards it; the loader receiver attaches the same logic to any newly loaded map.
        cache.setListener(new CacheStore.StatusListener() { @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            broadcastStatus(key, status);
            if(listener != null) {
                listener.onStatusChanged(key, status);
            }

        }
        });
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvovik.eminemnewsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.renvovik.eminemnewsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.renvovik.eminemnewsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.renvovik.eminemnewsongs.FileDownloader.broadcast.ERROR");
            // An IntentFilter has to list every category an incoming intent carries, so DEFAULT is
            // added to match broadcasts that include it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.registerLocalReceiver(this.downloaderReceiver, filter);
        }

        if (saverReceiver == null){
            IntentFilter filter = new IntentFilter("com.renvovik.eminemnewsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.renvovik.eminemnewsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.renvovik.eminemnewsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            this.registerLocalReceiver(saverReceiver, filter);
            // The save and load state is reset only along with the new receiver, so any later
            // result is matched against empty names.
            this.saving = false;
            this.savingFile = "";
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvovik.eminemnewsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.renvovik.eminemnewsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.renvovik.eminemnewsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerLocalReceiver(loaderReceiver, filter);
            loading = false;
            loadingFile = "";
        }
    }

    /**
     * On API 33 and above, receivers are registered as not exported, so other apps cannot deliver
     * these actions to them; older levels use the plain call.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
    /**
     * The receivers are unregistered before the store is cleared, so no result can arrive while
     * the store is null.
     */
    @Override
    public void onDestroy(){
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // This runs after savingFile was reset, so the repeat check cannot block it, and before
        // the store is nulled, because saveCache needs it. Its own result will not be seen, as the
        // saver receiver is already gone.
        saveCache(loadedFile);

        if(cache != null) {
            // The listener is detached so the dropped store no longer calls into this service;
            // from here on the delegates return their defaults.
            cache.setListener(null);
        }
        cache = null;

    }

    /**
     * Works out what to do from the intent action: save, load, download or delete. START and
     * SET_ITEM are accepted and do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        String action = intent.getAction();
        if(action.equals("com.renvovik.eminemnewsongs.AudioCache.action.START")) {

        }else if(action.equals("com.renvovik.eminemnewsongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.FILENAME");
            // A missing or empty FILENAME falls back to the fixed default cache file name; the
            // load branch does the same.
            if(filename == null || filename.length() == 0) {
                filename = "com.renvovik.eminemnewsongs_cache.dat";
            }

            saveCache(filename);
        } else if(action.equals("com.renvovik.eminemnewsongs.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                filename = "com.renvovik.eminemnewsongs_cache.dat";
            }

            loadCache(filename);
        } else {
            if(action.equals("com.renvovik.eminemnewsongs.AudioCache.action.SET_ITEM")) {

            }else if(action.equals("com.renvovik.eminemnewsongs.AudioCache.action.DOWNLOAD")) {
                String fileURI = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.renvovik.eminemnewsongs.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.renvovik.eminemnewsongs.extra.AUTOPLAY", false);
                downloadFile(fileURI, overwrite, autoplay);
            } else if(action.equals("com.renvovik.eminemnewsongs.AudioCache.action.DELETE")) {
                String fromURI = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.FROM_URI");
                deleteItem(fromURI);
            }
        }
        // START_NOT_STICKY means the platform does not recreate the service after killing it just
        // to deliver these commands again.
        return START_NOT_STICKY;
    }

    /**
     * Each CacheStore delegate passes the call to the current store. When the store is null they
     * return an empty item, "", Status.NONE or false, or do nothing.
     */
    @Override
    public final CacheItem getItem(String key) {
        return this.cache != null?this.cache.getItem(key):CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return this.cache != null?this.cache.getCacheDirPath():"";
    }

    /**
     * Replaces any earlier listener; passing null stops the forwarding, but the STATUS_CHANGE
     * broadcasts go on.
     */
    @Override
    public final void setListener(StatusListener statusListener) {
        this.listener = statusListener;
    }

    @Override
    public final void setProgress(String key, int progress) {
        if(this.cache != null) {
            this.cache.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemSize(String key, int size, CacheItem.Status status) {
        if(this.cache != null) {
            this.cache.setItemSize(key, size, status);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if(this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }

    @Override
    public final void setFilePath(String key, String filePath) {
        if(this.cache != null) {
            this.cache.setFilePath(key, filePath);
        }
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if(this.cache != null) {
            this.cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns true when the file is already present or a download was started, and false for a
     * missing store, an empty URI or no network. True does not mean the download has finished; its
     * outcome comes later through FileDownloaderReceiver.
     */
    public final boolean downloadFile(String fileURI, boolean overwrite, boolean autoplay) {
        if(this.cache != null && fileURI != null && fileURI.length() > 0) {
            // Example: downloadFile(uri, false, true) for a cached URI whose file exists sets
            // READY, broadcasts ALREADY_IN_CACHE with the path and autoplay true, and returns true
            // without using the network. If the recorded file is missing, control goes on and the
            // file is downloaded again.
            if(!overwrite && this.cache.isCached(fileURI)) {
                String filePath = this.cache.getFilePath(fileURI);
                File file = new File(filePath);
                if(file.exists())
                {
                    this.cache.setStatus(fileURI, CacheItem.Status.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.renvovik.eminemnewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.renvovik.eminemnewsongs.extra.FROM_URI", fileURI);
                    broadcast.putExtra("com.renvovik.eminemnewsongs.extra.TO_PATH", filePath);
                    broadcast.putExtra("com.renvovik.eminemnewsongs.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(broadcast);

                    return true;
                }

            }
            // The network is checked only after the cache-hit path, so cached files can be served
            // offline.
            if(!NetworkUtils.isAvailable())
            {
                return false;
            }
            else
            {
                // Setting QUEUED triggers a STATUS_CHANGE broadcast through the relay listener
                // before the downloader starts.
                cache.setStatus(fileURI, Status.QUEUED);
                // The cache directory is created if needed, so the target path is valid before the
                // downloader writes to it.
                new File(cache.getCacheDirPath()).mkdirs();

                // A fresh target path is made and stored on the entry, and the downloader is given
                // the path read back from the store.
                String toFile = cache.createFilePath(fileURI);
                cache.setFilePath(fileURI, toFile);
                Intent downloadService = new Intent(this, FileDownloader.class);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                downloadService.putExtra("com.renvovik.eminemnewsongs.extra.FROM_URI", fileURI);
                downloadService.putExtra("com.renvovik.eminemnewsongs.extra.TO_PATH", cache.getFilePath(fileURI));
                // The downloader is asked for audio and told to reject text/html replies.
                downloadService.putExtra("com.renvovik.eminemnewsongs.extra.ACCEPT_HEADER", "audio/*");
                downloadService.putExtra("com.renvovik.eminemnewsongs.extra.AUTOPLAY", autoplay);
                // The downloader always gets overwrite false; this method's overwrite flag only
                // decides whether the cache-hit path is skipped.
                downloadService.putExtra("com.renvovik.eminemnewsongs.extra.OVERWRITE", false);
                unacceptableMimeTypes.add("text/html");
                downloadService.putStringArrayListExtra("com.renvovik.eminemnewsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                this.startService(downloadService);
                return true;
            }

        } else {
            return false;
        }

    }

    /**
     * Sends ERROR with an empty FILE extra, for failures that come with no file name or message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.renvovik.eminemnewsongs.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renvovik.eminemnewsongs.extra.FILE", "");
        this.sendBroadcast(broadcast);
    }

    /**
     * The status is sent as its enum name, for example "DOWNLOADING", with the cache key as FILE.
     */
    final void broadcastStatus(String key, CacheItem.Status status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.renvovik.eminemnewsongs.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renvovik.eminemnewsongs.extra.STATUS", status.name());
        broadcast.putExtra("com.renvovik.eminemnewsongs.extra.FILE", key);
        this.sendBroadcast(broadcast);
    }

    /**
     * Like the delegates above, these lookups give false, Status.NONE or "" once the store is
     * null.
     */
    @Override
    public final boolean hasItem(String key) {
        return this.cache != null && this.cache.hasItem(key);
    }

    @Override
    public final boolean isCached(String key) {
        return this.cache != null && this.cache.isCached(key);
    }

    @Override
    public final Status getStatus(String key) {
        return this.cache != null?this.cache.getStatus(key):Status.NONE;
    }

    @Override
    public final String getFilePath(String key) {
        return this.cache != null?this.cache.getFilePath(key):"";
    }

    @Override
    public final String getTempPath(String key) {
        return this.cache != null?this.cache.getTempPath(key):"";
    }

    @Override
    public final String createFilePath(String key) {
        return this.cache != null?this.cache.createFilePath(key):"";
    }

    /**
     * Starts AudioCacheSaver with the whole store and the target name. Empty names, a null store
     * and a repeat of the running save's name are ignored.
     */
    final void saveCache(String filename) {
        if(filename != null && filename.length() > 0) {
            if(this.cache != null) {
                if(!filename.equals(this.savingFile)) {
                    Intent saver = new Intent(this, AudioCacheSaver.class);
                    // The cast needs the store to be the parcelable AudioCacheMap, since it
                    // travels in the intent.
                    saver.putExtra("com.renvovik.eminemnewsongs.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
                    saver.putExtra("com.renvovik.eminemnewsongs.extra.FILENAME", filename);
                    // savingFile is set before the saver starts, so the saver receiver can match a
                    // result that arrives quickly.
                    this.saving = true;
                    this.savingFile = filename;
                    this.startService(saver);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the given name, with the same guards as saveCache. The new store
     * comes in later through the LOADED broadcast.
     */
    final void loadCache(String filename) {
        if(filename != null && filename.length() > 0) {

            if(this.cache != null) {

                if(!filename.equals(this.loadingFile)) {

                    Intent readService = new Intent(this, AudioCacheLoader.class);
                    readService.putExtra("com.renvovik.eminemnewsongs.extra.FILENAME", filename);
                    this.loading = true;
                    this.loadingFile = filename;
                    this.startService(readService);

                    // If the started file was the one waiting for a save to finish, the pending
                    // request is cleared so it does not run twice.
                    if(filename.equals(this.pendingLoadFile)) {
                        this.pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as a cached entry is found while the network is up; deleting an
     * existing file runs in the background and reports through DELETED or ERROR broadcasts. It
     * returns false for a missing store, an empty URI, no network, or a URI that is not cached.
     */
    public final boolean deleteItem(String fileURI) {
        if(this.cache != null && fileURI != null && fileURI.length() > 0) {
            if(NetworkUtils.isAvailable()) {
                if(cache.isCached(fileURI)) {
                    String path = cache.getFilePath(fileURI);
                    if(path != null && path.length() > 0) {
                        File f = new File(path);
                        // uri is copied into a final local so the callback can use it.
                        final String uri = fileURI;
                        if(f.exists()) {
                            new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                public final void onResult(boolean success) {
                                    if(!success) {
                                        // The error broadcast carries a localized message built
                                        // from the path that could not be deleted.
                                        broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                                    } else {
                                        // On success the entry is kept but marked not downloaded
                                        // and READY, so it can be fetched again by the same key.
                                        // The null-safe delegates, as the service may have been
                                        // destroyed while the delete ran.
                                        setDownloaded(uri, false);
                                        setStatus(uri, Status.READY);
                                        broadcastDeleted(uri, path);
                                    }

                                }
                            }).execute(path);
                        } else {
                            // If the file is already gone, the entry is updated at once, with no
                            // DELETED broadcast.
                            this.cache.setDownloaded(fileURI, false);
                            this.cache.setStatus(fileURI, Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Used for cancelled saves and cancelled loads; the file name tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.renvovik.eminemnewsongs.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renvovik.eminemnewsongs.extra.FILENAME", filename);
        this.sendBroadcast(broadcast);
    }

    /**
     * TO_PATH is the local path that was removed.
     */
    final void broadcastDeleted(String fromURI, String toFile) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.renvovik.eminemnewsongs.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renvovik.eminemnewsongs.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.renvovik.eminemnewsongs.extra.TO_PATH", toFile);
        this.sendBroadcast(broadcast);
    }

    final void broadcastError(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.renvovik.eminemnewsongs.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renvovik.eminemnewsongs.extra.FILE", file);
        this.sendBroadcast(broadcast);
    }

    /**
     * Sent when a download fails with a message, or when a file cannot be deleted.
     */
    final void broadcastError(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.renvovik.eminemnewsongs.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renvovik.eminemnewsongs.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.renvovik.eminemnewsongs.extra.FILE", file);
        this.sendBroadcast(broadcast);
    }

    final void broadcastDownloading(String fromURI, String toFile) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.renvovik.eminemnewsongs.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renvovik.eminemnewsongs.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.renvovik.eminemnewsongs.extra.TO_PATH", toFile);
        this.sendBroadcast(broadcast);
    }

    /**
     * autoplay is carried through from the download request so a player can start the file at
     * once.
     */
    final void broadcastDownloaded(String fromURI, String toFile, boolean autoplay) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.renvovik.eminemnewsongs.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renvovik.eminemnewsongs.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.renvovik.eminemnewsongs.extra.TO_PATH", toFile);
        broadcast.putExtra("com.renvovik.eminemnewsongs.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(broadcast);
    }

    final void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.renvovik.eminemnewsongs.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renvovik.eminemnewsongs.extra.FILENAME", filename);
        this.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.renvovik.eminemnewsongs.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renvovik.eminemnewsongs.extra.FILENAME", filename);
        this.sendBroadcast(broadcast);
    }

    /**
     * Turns FileDownloader results into store updates and AudioCache broadcasts. Any result whose
     * FROM_URI is missing, empty or not in the current store is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.renvovik.eminemnewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.FROM_URI");
                // The key must already be in the store; downloadFile puts it there by setting
                // QUEUED before the downloader starts.
                if(fromURI != null && fromURI.length() > 0 && cache.hasItem(fromURI)) {
                    String toFile = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.TO_PATH");
                    cache.setStatus(fromURI, Status.DOWNLOADING);
                    broadcastDownloading(fromURI, toFile);
                }
            }

            // The DOWNLOADING check above stands alone, but since an intent has only one action,
            // at most one branch runs.
            if("com.renvovik.eminemnewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromURI = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.FROM_URI");

                if(fromURI != null && fromURI.length() > 0 && cache.hasItem(fromURI)) {

                    String toFile = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.TO_PATH");
                    // The downloaded flag is set before the status change, so listeners reacting
                    // to DOWNLOADED see the entry already marked as downloaded.
                    cache.setDownloaded(fromURI, true);
                    cache.setStatus(fromURI, Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.renvovik.eminemnewsongs.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromURI, toFile, autoplay);
                }
            } else if("com.renvovik.eminemnewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && cache.hasItem(fromURI)) {
                    // A cancelled download only changes the status; the relay listener still sends
                    // STATUS_CHANGE for it.
                    cache.setStatus(fromURI, Status.CANCELLED);
                }
            } else if("com.renvovik.eminemnewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && cache.hasItem(fromURI)) {
                    cache.setStatus(fromURI, Status.ERROR);
                    String message = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.ERROR_MESSAGE");
                    // The message is sent on when the downloader gave one; otherwise the plain
                    // ERROR broadcast is used.
                    if(message != null && message.length() > 0) {
                        broadcastError(fromURI, message);
                    }
                    else
                    {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the running save. Each outcome (saved, cancelled or error) clears
     * the save state and then starts any load that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.renvovik.eminemnewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.FILENAME");
                // Results for any other name are ignored, because savingFile always names the most
                // recent save.
                if(file != null && file.equals(savingFile)) {
                    broadcastSaved(file);
                    saving = false;
                    savingFile = "";
                    // The waiting load also runs after a failed or cancelled save, so it is not
                    // left waiting forever.
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if("com.renvovik.eminemnewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.FILENAME");
                if(file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    saving = false;
                    savingFile = "";
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if("com.renvovik.eminemnewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.FILENAME");
                if(file != null && file.equals(savingFile)) {
                    // A save error is reported as a plain ERROR with no file name.
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for the running load; only LOADED changes the store.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();

            if("com.renvovik.eminemnewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.FILENAME");
                if(file != null && file.equals(loadingFile)) {
                    // This name is kept so onDestroy saves the loaded store back to the same file.
                    loadedFile = file;
                    // The current store is replaced by the map carried in the intent, and status
                    // listeners set on the old map stay with it.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.renvovik.eminemnewsongs.extra.AUDIO_CACHE");
                    if(file.equals(pendingLoadFile)) {
                        pendingLoadFile = "";
                    }

                    // The relay listener is attached to the new map, so its status changes are
                    // still broadcast and forwarded.
                    AudioCacheService.this.cache.setListener(new CacheStore.StatusListener() { @Override
                    public final void onStatusChanged(String key, CacheItem.Status status) {
                        broadcastStatus(key, status);
                        if(listener != null) {
                            listener.onStatusChanged(key, status);
                        }

                    }
                    });
                    // LOADED goes out only after the new store and its listener are in place, so
                    // receivers that query the service see the loaded data.
                    broadcastLoaded(file);
                    loading = false;
                    loadingFile = "";
                }
            } else if("com.renvovik.eminemnewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.FILENAME");
                // A cancelled or failed load leaves the current store unchanged and only clears
                // the load state.
                if(file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loading = false;
                    loadingFile = "";
                }
            } else if("com.renvovik.eminemnewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.FILENAME");
                if(file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }

        }
    }
}
