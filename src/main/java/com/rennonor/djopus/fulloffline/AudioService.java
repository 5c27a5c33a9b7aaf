/*
 * Screens drive playback by sending PLAY, PAUSE, STOP, NEXT and PREVIOUS intents to
 * onStartCommand, or by binding through LocalBinder and calling the getters and setters. For each
 * track, play() builds a fresh MediaPlayer fed from a packaged asset, a downloaded cache file or
 * the network URI, and prepares it asynchronously. onPrepared, onCompletion and onError then move
 * the state through setState, which mirrors it onto the playlist, broadcasts it and starts or
 * drops the foreground notification. A PLAY for a playlist the service does not hold is parked as
 * pending until the static onPlaylistLoaded or onPlaylistExpanded offers a matching playlist on
 * the main thread.
 */
package com.rennonor.djopus.fulloffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of the playlist a screen hands it, one MediaPlayer at a time, and reports its
 * state by local broadcasts. While playing it runs in the foreground with a notification that
 * opens the playlist's owner screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from play() until onPrepared. Paused is entered only from Playing.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.rennonor.djopus.fulloffline.audio.action.";
    private static final String BROADCAST_PREFIX = "com.rennonor.djopus.fulloffline.broadcast.";
    private static final String EXTRA_PREFIX = "com.rennonor.djopus.fulloffline.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the playlist managers' static callbacks.
     */
    private static AudioService instance;

    /**
     * The track a PLAY without a track (no TRACK_INDEX, or -1 on a list with none chosen) starts.
     */
    public int startIndex;

    /**
     * The current index and the repeat and shuffle modes live in the playlist, so replacing it
     * also replaces them.
     */
    private Playlist playlist;
    private State state = State.Stopped;
    /**
     * Null when stopped and replaced for every track; the callbacks compare their argument with
     * this field to ignore a player that has already been replaced.
     */
    private MediaPlayer player;
    private String nowPlayingText = "";
    /**
     * The current track plays from its file in the offline cache, not from the network.
     */
    private boolean playingCachedFile;
    /**
     * The static playlist callbacks may arrive on any thread, so offer posts here so that the
     * pending-play check and setPlaylist run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;

    /**
     * A PLAY for a playlist the service did not hold: the track is played once that playlist
     * arrives, unless a screen clears the request first.
     */
    private boolean pendingPlay;
    /**
     * Together with pendingTrack, this is only meaningful while pendingPlay is true.
     */
    private String pendingPlaylistId;
    private int pendingTrack;

    public static void onPlaylistLoaded(final Playlist loaded) {
        offer(loaded);
    }

    public static void onPlaylistExpanded(final Playlist expanded) {
        offer(expanded);
    }

    private static void offer(final Playlist offered) {
        // Read once into a local, so a concurrent onDestroy clearing instance cannot change which
        // service the posted task uses.
        final AudioService service = instance;
        if (service != null && offered != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the task runs, because a screen may have cleared
                    // pendingPlay between the post and the run.
                    if (service.isPendingFor(offered)) service.setPlaylist(offered);
                }
            });
        }
    }

    private boolean isPendingFor(final Playlist candidate) {
        // An empty playlist with the right id does not satisfy the request, so a list still
        // loading does not use up the pending track.
        return pendingPlay && candidate.id != null && candidate.id.equals(pendingPlaylistId) && candidate.size() > 0;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Plays the pending track when this is the playlist a PLAY was waiting for.
     */
    public void setPlaylist(final Playlist newPlaylist) {
        // The playlist is replaced even when no play is pending; only the start of playback
        // depends on the check.
        playlist = newPlaylist;
        if (newPlaylist != null && isPendingFor(newPlaylist)) {
            // Cleared before play() so that a second offer of the same playlist does not restart
            // the track.
            pendingPlay = false;
            play(pendingTrack);
        }
    }

    public void setPendingPlay(final boolean pending) {
        pendingPlay = pending;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * A track is loaded: its duration and position are known.
     */
    public boolean isActive() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Assets and cache files are local, so only a remote or live item that is not playing from
        // the cache counts as streaming.
        return item != null && !item.isAsset() && !playingCachedFile;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getDuration() {
        // Gated on isActive because a player that is still Preparing, or null after a stop, has no
        // valid duration; -1 means unknown.
        return isActive() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isActive() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(final int position) {
        if (isActive()) {
            player.seekTo(position);
            // Carries the requested position so listening screens can move their seek bars without
            // polling.
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only while it still points here, so a newer instance is not wiped
        // by an older one's teardown.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; creating a channel that already exists
        // just updates it, so every onCreate can do this.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent yields a null action, which matches no branch and only returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", startIndex);
            // -1 also means "no choice": with startIndex 2, both a missing TRACK_INDEX and -1 play
            // track 2.
            if (index == -1) index = startIndex;
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // Without a PLAYLIST_ID, the PLAY applies to whatever playlist is already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT"));
            } else if (state == State.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A PAUSE while Preparing is ignored, so playback still starts once preparation
            // finishes.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When moveNext returns false (for example at the end with repeat off), the current
            // track keeps playing.
            if (playlist != null && playlist.moveNext(Playlist.MoveReason.MANUAL)) play(playlist.getCurrentIndex());
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.movePrevious()) play(playlist.getCurrentIndex());
        }
        // The service is not recreated after being killed; playback only begins from an explicit
        // PLAY.
        return START_NOT_STICKY;
    }

    private void requestPlaylist(final String playlistId, final int index, final PendingIntent loadIntent) {
        pendingPlay = true;
        pendingPlaylistId = playlistId;
        pendingTrack = index;
        // Without a load intent, the request waits for a playlist manager to offer the playlist
        // through the static callbacks.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent can never deliver the playlist, so the request is
                // dropped.
                pendingPlay = false;
            }
        }
    }

    private void play(final int index) {
        // An invalid index or a missing playlist leaves the current player and state untouched.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        // Released before the index moves, so the old track's callbacks cannot act on the new
        // track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset URIs are relative to the playlist folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Only the map registered as "audio_cache.dat" is consulted for downloaded copies.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                String cachedPath = cache != null && item.isRemote() && cache.isDownloaded(item.uri) ? cache.getFilePath(item.uri) : "";
                // An empty path or a downloaded file that has since been deleted fails exists(),
                // so playback falls back to the network URI.
                playingCachedFile = new File(cachedPath).exists();
                player.setDataSource(playingCachedFile ? cachedPath : item.uri);
            }
            setState(State.Preparing);
            broadcaster.sendBroadcast(broadcastIntent("TRACK_CHANGED").putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
            broadcastNowPlayingText();
            player.prepareAsync();
        } catch (Exception e) {
            // Setup failures go through the same stop-and-report path as player errors.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void resume() {
        // The player is non-null here because Paused is reached only by pausing a Playing player.
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        releasePlayer();
        nowPlayingText = "";
        setState(State.Stopped);
        broadcastNowPlayingText();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        if (mp != player) return;
        mp.start();
        setState(State.Playing);
    }

    /**
     * ONE_TRACK plays the same track again, ALL_TRACKS wraps to the first, OFF stops after the
     * last.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        if (mp != player) return;
        // moveNext with TRACK_ENDED applies the repeat mode; false means the list is done.
        if (playlist != null && playlist.moveNext(Playlist.MoveReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        // Read before the release because its title is needed for the error message.
        AudioItem item = getCurrentItem();
        releasePlayer();
        setState(State.Stopped);
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, item != null ? item.title : ""));
        broadcaster.sendBroadcast(intent);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(final State newState) {
        state = newState;
        // Mirrored so that code reading the playlist sees the player's state without binding.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(intent);
        if (newState == State.Playing) {
            // Called on every entry to Playing, which also refreshes the notification title for a
            // new track; Paused keeps the notification and Stopped removes it.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == State.Stopped) {
            stopForeground(true);
        }
    }

    private void broadcastNowPlayingText() {
        Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcaster.sendBroadcast(intent);
    }

    private Intent broadcastIntent(final String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Tapping it opens the screen that owns the playlist.
     */
    private Notification buildNotification() {
        Intent open = new Intent();
        if (playlist != null && playlist.ownerClassName != null) open.setClassName(this, playlist.ownerClassName);
        open.putExtra("fromNotification", true);
        // SINGLE_TOP reuses the owner screen when it is already on top instead of stacking another
        // copy.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and rewrites its extras
        // and target each time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
