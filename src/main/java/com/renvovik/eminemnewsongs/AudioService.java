/*
 * Runs one MediaPlayer at a time for the current playlist track. playAt marks the track current,
 * releases the old player, broadcasts the new track and its text, and starts asynchronous
 * preparation in the Preparing state. onPrepared starts playback, onCompletion asks the playlist
 * for the next index, and an open or player error goes through fail, which stops and broadcasts an
 * error. Every state change goes through setState, which mirrors it into the playlist and
 * broadcasts it within this package. Start intents pick the action, and getters let bound clients
 * read state.
 */
package com.renvovik.eminemnewsongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: bundled assets from the playlist's folder and
 * remote URLs streamed. Clients bind to it (ServiceBinder) and drive it with the action intents
 * they start; it reports what it does with the broadcasts the activity's AudioServiceReceiver reads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped → Preparing (playAt) → Playing (onPrepared) ⇄ Paused (pause / play); stop and fail
     * return to Stopped.
     */
    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.renvovik.eminemnewsongs.audio.action.";
    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.renvovik.eminemnewsongs.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.renvovik.eminemnewsongs.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.renvovik.eminemnewsongs.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.renvovik.eminemnewsongs.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.renvovik.eminemnewsongs.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.renvovik.eminemnewsongs.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.renvovik.eminemnewsongs.extra.ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.renvovik.eminemnewsongs.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // the track START plays when auto-start is on, and PLAY when no track is chosen
    public int startIndex;
    /**
     * One-shot: the first START that finds it set clears it and plays startIndex.
     */
    private boolean autoStart;
    // read by the activity's CacheSyncTask on its worker thread
    private volatile Playlist playlist;
    /**
     * Null while stopped and between tracks; set from playAt until releasePlayer, which hasTrack
     * relies on.
     */
    private MediaPlayer player;
    private volatile AudioItem currentItem;
    private String nowPlayingText = "";
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * Taken from bind and start intents and echoed in every state broadcast.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // Keeps the previous value when the intent has no such extra.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                // Cleared before playing so a later START does not restart the track.
                if (autoStart) {
                    autoStart = false;
                    playAt(startIndex);
                }
            } else if (ACTION_PLAY.equals(action)) {
                // -1 when the intent names no track; play() decides what that means.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action)) {
                if (playlist != null) {
                    // playAt does nothing when getItem returns null for the index it is given.
                    playAt(playlist.previous());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    playAt(playlist.advance(Playlist.AdvanceReason.MANUAL));
                }
            }
        }
        // The service is not recreated with a null intent if the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * True while a track is loaded: preparing, playing or paused.
     */
    public boolean hasTrack() {
        return player != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The track loaded last; it stays after a stop.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            // Seeking only happens once the track is prepared; while Preparing or Stopped the
            // request is dropped and nothing is broadcast.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    /**
     * The playback position in milliseconds, or -1 until the track is prepared.
     */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, or -1 until the track is prepared.
     */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * True while playing a track from a URL rather than a bundled asset.
     */
    public boolean isStreaming() {
        // False while preparing or paused, even for a remote track.
        return isPlaying() && currentItem != null && !currentItem.isLocalAsset();
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // The mode is stored on the shared playlist object, so anyone holding the same
            // playlist sees it.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Asynchronous preparation from playAt ends here.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Goes on by the playlist's repeat and shuffle modes, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // For example, advance returning -1 (end of list, no repeat) stops the service; any other
        // index is played.
        int next = playlist != null ? playlist.advance(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (next == -1) {
            stop();
        } else {
            playAt(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    /**
     * Resumes a paused track when it is the one asked for (or none is); otherwise plays the index,
     * the playlist's current track, or startIndex.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Cases: no index while paused resumes; an index whose URL matches the current track's,
        // compared after normalizing and ignoring case, resumes if paused and otherwise does
        // nothing, so tapping the playing row does not restart it.
        if ((index == -1 && isPaused()) || (player != null && AudioItem.isSameItem(playlist.getItem(index), currentItem))) {
            if (isPaused()) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        if (index == -1) {
            // For example, index -1 with current index 3 plays track 3; with no current index it
            // plays startIndex.
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : startIndex;
        }
        playAt(index);
    }

    private void playAt(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The index becomes current before the file is opened, so it stays current even if opening
        // fails.
        playlist.setCurrentIndex(index);
        // The old player is released first so two tracks never play at once.
        releasePlayer();
        currentItem = item;
        nowPlayingText = buildNowPlayingText(item);

        // Both broadcasts go out before preparation, so listeners learn the new track while it is
        // still loading.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_CURRENT_ITEM, item);
        broadcast(trackChanged);
        Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(textChanged);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Stays Preparing until onPrepared; getPosition and getDuration return -1 meanwhile.
        setState(PlaybackState.Preparing);
        try {
            if (item.isLocalAsset()) {
                String folder = playlist.folder;
                // For example, folder "music" and url "a.mp3" give the asset path "music/a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    // Offset and length are needed because the descriptor can point into the whole
                    // package file rather than just this asset.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closing right after setDataSource returns is allowed; MediaPlayer no longer
                    // needs the caller's descriptor.
                    afd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            // The result arrives later in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void pause() {
        // A pause while Preparing is ignored, so the track still starts once prepared.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Ends the started service; it keeps running while clients stay bound.
        stopSelf();
    }

    // the track could not be opened: stop, then tell why
    private void fail() {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        // currentItem is the track playAt loaded last, which is the one that failed.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.cant_get_item, currentItem.title));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored so code that holds only the playlist can read the player state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // currentItem is null until the first track has been loaded.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limiting the broadcast to this package keeps other apps from receiving it.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    // the title, with the artist when it is known
    private static String buildNowPlayingText(AudioItem item) {
        String text = item.title != null ? item.title : "";
        if (item.artist != null && item.artist.length() > 0) {
            // For example, title "Song" and artist "X" give "Song (X)".
            text += " (" + item.artist + ")";
        }
        return text;
    }
}
