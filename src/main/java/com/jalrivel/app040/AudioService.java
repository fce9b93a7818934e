/*
 * Service that plays a Playlist with one MediaPlayer at a time. play() releases any old player,
 * picks the cached file or the remote URI, and prepares asynchronously. onPrepared then seeks and
 * starts, and onCompletion moves on to the next track or stops. Every change goes through
 * setState, which updates the playlist, records the track's status in the bound AudioCacheService
 * unless that track is downloading, and broadcasts STATE_CHANGED. The active flag decides whether
 * the service outlives its clients' unbinding.
 */
package com.jalrivel.app040;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, from the downloaded file when the audio cache
 * holds it, else from its URI, and broadcasts its state. A finished track moves on to the next one.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
  public enum State { Playing, Paused, Stopped, Preparing }

  public static final String ACTION_START = "com.jalrivel.app040.audio.action.START";
  public static final String ACTION_PLAY = "com.jalrivel.app040.audio.action.PLAY";
  public static final String ACTION_PAUSE = "com.jalrivel.app040.audio.action.PAUSE";
  public static final String ACTION_STOP = "com.jalrivel.app040.audio.action.STOP";

  public static final String EXTRA_TRACK_INDEX = "com.jalrivel.app040.extra.TRACK_INDEX";
  public static final String EXTRA_PLAYER_TYPE = "com.jalrivel.app040.extra.PLAYER_TYPE";
  public static final String EXTRA_SEEK_TO = "com.jalrivel.app040.extra.SEEK_TO";

  private static final String BROADCAST = "com.jalrivel.app040.broadcast.";

  /** -1 until a track is played */
  public int currentTrack = -1;
  public State state = State.Stopped;
  /** the kind of screen that drives the player; 2 is the episode screen */
  public int playerType;

  private Playlist playlist;
  private AudioItem currentItem;
  private MediaPlayer player;
  /**
   * True only between onPrepared and the next release(). Calls that touch the player's position or
   * duration check it first.
   */
  private boolean prepared;
  /**
   * Decided when the track is chosen: true when the cache had no file for it.
   */
  private boolean streaming;
  /** the service keeps running when its clients unbind */
  private boolean active;
  /**
   * Milliseconds applied in onPrepared. 0 starts the track from the beginning.
   */
  private int seekOnPrepared;
  private LocalBroadcastManager broadcastManager;
  private AudioCacheService cache;

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Until this connection arrives, cache is null, so tracks play from their URIs and no
      // statuses are recorded.
      cache = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cache = null;
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // BIND_AUTO_CREATE creates the cache service if it is not running and keeps it alive while
    // this binding lasts.
    bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
  }

  @Override
  public void onDestroy() {
    // The player is released before the cache is unbound.
    release();
    unbindService(cacheConnection);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // While a track is active the service stays running after its clients leave; otherwise it
    // stops with them. Returning false means onRebind is not called for later binds.
    if (!active) {
      stopSelf();
    }
    return false;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    if (ACTION_PLAY.equals(action)) {
      // A missing extra keeps the current player type. A missing track index gives -1.
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.getIntExtra(EXTRA_SEEK_TO, 0));
    } else if (ACTION_PAUSE.equals(action)) {
      // Pausing does nothing unless the state is Playing. The position is reported before the
      // state, while the player still holds it.
      if (state == State.Playing) {
        player.pause();
        broadcastPosition(player.getCurrentPosition());
        setState(State.Paused);
      }
    } else if (ACTION_STOP.equals(action)) {
      stop();
    }
    return START_NOT_STICKY;
  }

  /**
   * Plays that track of the playlist from the position; the track already prepared resumes there.
   */
  private void play(int track, int seekTo) {
    if (playlist == null) {
      // started by a play intent before any screen handed over the show's playlist
      playlist = Podcast33031_PlaylistManager.getPlaylist();
    }
    AudioItem item = playlist == null ? null : playlist.getItem(track);
    if (item == null) {
      return;
    }
    active = true;
    // The same episode, already prepared, is resumed in place: it seeks to the new position and
    // restarts without preparing again.
    if (prepared && item.isSameItem(currentItem)) {
      player.seekTo(seekTo);
      player.start();
      setState(State.Playing);
      return;
    }

    // Any other track discards the old player before a new one is built.
    release();
    currentTrack = track;
    currentItem = item;
    playlist.setCurrentIndex(track);
    File file = cache == null ? null : cache.getCachedFile(item.uri);
    streaming = file == null;
    seekOnPrepared = seekTo;
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    // A partial wake lock keeps the CPU running during playback while the screen is off.
    player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      player.setDataSource(streaming ? item.uri : file.getAbsolutePath());
      // prepareAsync returns at once. onPrepared or onError follows on the player's callbacks, and
      // until then the state is Preparing.
      player.prepareAsync();
      setState(State.Preparing);
    } catch (IOException | IllegalArgumentException e) {
      // A bad data source goes through the same path as a playback error: release, Stopped, and an
      // ERROR broadcast.
      onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }
  }

  private void stop() {
    if (prepared) {
      // Reported before release, because the player can't give a position once released.
      broadcastPosition(player.getCurrentPosition());
    }
    release();
    // Cleared so that the next unbind stops the service.
    active = false;
    setState(State.Stopped);
  }

  private void release() {
    if (player != null) {
      // prepared is reset even when there was no player.
      player.release();
      player = null;
    }
    prepared = false;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    if (seekOnPrepared > 0) {
      mp.seekTo(seekOnPrepared);
    }
    mp.start();
    setState(State.Playing);
  }

  /**
   * A finished track starts again from the beginning next time; the next track of the playlist
   * follows, and after the last one the player stops.
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    // A position of 0 makes the finished episode start from the beginning the next time it is
    // played.
    broadcastPosition(0);
    release();
    // For example, after track 2 finishes, track 3 plays if the playlist has it; otherwise the
    // player stops.
    int next = currentTrack + 1;
    if (playlist != null && playlist.hasTrack(next)) {
      // TRACK_CHANGED is sent before play(), so listeners learn the new index before its Preparing
      // state arrives.
      Intent intent = newBroadcast("TRACK_CHANGED");
      intent.putExtra(EXTRA_TRACK_INDEX, next);
      broadcastManager.sendBroadcast(intent);
      play(next, 0);
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    release();
    setState(State.Stopped);
    broadcastManager.sendBroadcast(newBroadcast("ERROR"));
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  /**
   * Sets and broadcasts the state; the playlist and the cache's status of the track follow it,
   * unless the track is being downloaded.
   */
  private void setState(State newState) {
    state = newState;
    if (playlist != null) {
      playlist.state = newState;
    }
    // While the track downloads, its status comes from the downloader's broadcasts, and playback
    // statuses would overwrite them.
    if (cache != null && currentItem != null && !isDownloading()) {
      String uri = currentItem.uri;
      if (newState == State.Playing) {
        cache.setStatus(uri, streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
      } else if (newState == State.Paused) {
        cache.setStatus(uri, CacheItem.Status.PAUSED);
      } else if (newState == State.Stopped) {
        // A stopped track shows as DOWNLOADED when its file is on disk, otherwise STOPPED.
        cache.setStatus(uri, cache.isCached(uri) ? CacheItem.Status.DOWNLOADED : CacheItem.Status.STOPPED);
      }
    }
    Intent intent = newBroadcast("STATE_CHANGED");
    intent.putExtra("com.jalrivel.app040.extra.STATE", newState.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    // getCurrentItem never returns null, so the extra always carries an item, empty when nothing
    // has played.
    intent.putExtra("com.jalrivel.app040.extra.CURRENT_ITEM", getCurrentItem());
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPosition(int position) {
    Intent intent = newBroadcast("POSITION_CHANGED");
    intent.putExtra("com.jalrivel.app040.extra.FILE", currentItem.uri);
    intent.putExtra("com.jalrivel.app040.extra.SEEK_POSITION", position);
    broadcastManager.sendBroadcast(intent);
  }

  private Intent newBroadcast(String event) {
    Intent intent = new Intent(BROADCAST + event);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  public State getState() {
    return state;
  }

  public int getPlayerType() {
    return playerType;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  /**
   * The track being played, an empty item when there is none.
   */
  public AudioItem getCurrentItem() {
    // A new empty item is built on each call; it is not kept.
    return currentItem != null ? currentItem : new AudioItem();
  }

  public boolean isPlaying() {
    return state == State.Playing;
  }

  public boolean isPaused() {
    return state == State.Paused;
  }

  public boolean isPrepared() {
    return prepared;
  }

  public int getDuration() {
    // In milliseconds, from the player once prepared.
    return prepared ? player.getDuration() : 0;
  }

  /**
   * In milliseconds, -1 when no track is prepared.
   */
  public int getCurrentPosition() {
    return prepared ? player.getCurrentPosition() : -1;
  }

  public void seekTo(int millis) {
    if (prepared) {
      player.seekTo(millis);
    }
  }

  /**
   * The current track plays from its remote URI.
   */
  public boolean isStreaming() {
    // False once the player is released, even though streaming keeps its last value.
    return player != null && streaming;
  }

  /**
   * The current track is still being downloaded into the cache.
   */
  public boolean isDownloading() {
    // No cache binding or no current track counts as NONE, so it is not downloading.
    CacheItem.Status status = (cache == null || currentItem == null) ? CacheItem.Status.NONE : cache.getStatus(currentItem.uri);
    return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
  }
}
