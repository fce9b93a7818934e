/*
 * Service that tracks, per episode URI, the downloaded file, a status and a playback position. It
 * hands downloads to FileDownloader and follows that service's local broadcasts, re-sending each
 * event under its own BROADCAST prefix. Status changes are saved to disk and broadcast as
 * STATUS_CHANGE. Callers must name the files through setCacheFile and setPlaylistCacheFile before
 * anything is stored: those calls load earlier entries, and save writes nothing to a file not yet
 * named. AudioService binds to it and reports playback statuses and positions back into it.
 */
package com.jalrivel.app040;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps the downloaded episodes, their statuses and their playback positions. Downloads go through
 * FileDownloader, whose broadcasts this service turns into its own. The statuses and files are
 * saved in the cache file, the positions in the playlist cache file, both in the app's private
 * storage.
 */
public class AudioCacheService extends Service {
  public static final String ACTION_START = "com.jalrivel.app040.AudioCache.action.START";
  public static final String ACTION_DOWNLOAD = "com.jalrivel.app040.AudioCache.action.DOWNLOAD";
  public static final String ACTION_DELETE = "com.jalrivel.app040.AudioCache.action.DELETE";

  public static final String EXTRA_AUTOPLAY = "com.jalrivel.app040.extra.AUTOPLAY";
  public static final String EXTRA_AUTOPLAY_INTENT = "com.jalrivel.app040.extra.AUTOPLAY_INTENT";
  private static final String EXTRA_ERROR_MESSAGE = "com.jalrivel.app040.extra.ERROR_MESSAGE";

  private static final String BROADCAST = "com.jalrivel.app040.AudioCache.broadcast.";
  private static final String DOWNLOADER_BROADCAST = "com.jalrivel.app040.FileDownloader.broadcast.";

  /**
   * Keyed by episode URI. Entries are created on first use by item() and never removed; a deleted
   * episode stays in the map with status NONE.
   */
  private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
  /**
   * Both file names stay null until their setter runs. Until then write() skips them, so nothing
   * is lost from disk, but nothing is saved there either.
   */
  private String cacheFile;
  private String playlistCacheFile;
  private LocalBroadcastManager broadcastManager;

  /**
   * Turns FileDownloader's broadcasts into the cache's statuses and broadcasts.
   */
  private final BroadcastReceiver downloaderReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only broadcasts that carry a source URI are handled; others are dropped.
      String uri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
      if (uri == null) {
        return;
      }
      // The event is the action's suffix after the downloader prefix:
      // "...FileDownloader.broadcast.ERROR" gives "ERROR". The filter admits only DOWNLOADING,
      // DOWNLOADED, CANCELLED and ERROR, each of which names a Status constant, so valueOf on the
      // else branch always finds one.
      String event = intent.getAction().substring(DOWNLOADER_BROADCAST.length());
      if (event.equals("DOWNLOADED")) {
        // The path is set before the status so that the save inside setStatus already writes
        // "DOWNLOADED <path>".
        item(uri).path = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
        setStatus(uri, CacheItem.Status.DOWNLOADED);
        // setStatus saves only when the status changes. This extra save stores the new path even
        // when the episode was already DOWNLOADED.
        save();
      } else {
        setStatus(uri, CacheItem.Status.valueOf(event));
      }
      Intent broadcast = newBroadcast(event, uri);
      broadcast.putExtra(EXTRA_ERROR_MESSAGE, intent.getStringExtra(EXTRA_ERROR_MESSAGE));
      broadcastManager.sendBroadcast(broadcast);

      // Autoplay follows the flag carried on the downloader's broadcast, not any state kept here.
      if (event.equals("DOWNLOADED") && intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
        play((PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
      }
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST + "DOWNLOADING");
    filter.addAction(DOWNLOADER_BROADCAST + "DOWNLOADED");
    filter.addAction(DOWNLOADER_BROADCAST + "CANCELLED");
    filter.addAction(DOWNLOADER_BROADCAST + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // A LocalBroadcastManager registration sees only broadcasts sent inside this app's process.
    broadcastManager.registerReceiver(downloaderReceiver, filter);
  }

  @Override
  public void onDestroy() {
    broadcastManager.unregisterReceiver(downloaderReceiver);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Clients reach this instance through the binder, as AudioService does through
    // LocalBinder.serviceRef.
    return new LocalBinder(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    // A null intent or an intent with no action leaves uri null, and neither branch below runs.
    String uri = action == null ? null : intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
    if (ACTION_DOWNLOAD.equals(action)) {
      // Started downloads never overwrite a file already at the episode's path.
      downloadAndPlay(uri, false, intent.getBooleanExtra(EXTRA_AUTOPLAY, false), (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
    } else if (ACTION_DELETE.equals(action)) {
      delete(uri);
    }
    // START_NOT_STICKY: a killed service is not recreated unless a start request is still pending.
    return START_NOT_STICKY;
  }

  /**
   * Stops the cache service once its client stops, unless a download is under way.
   */
  public static void onClientStop(Context context, AudioCacheService service) {
    // A null service (not yet bound) does nothing. Any QUEUED or DOWNLOADING entry keeps the
    // service running, so a download under way is not cut off.
    if (service != null) {
      for (CacheItem item : service.items.values()) {
        if (item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING) {
          return;
        }
      }
      context.stopService(new Intent(context, AudioCacheService.class));
    }
  }

  /**
   * Loads the statuses and downloaded files kept in that file, once.
   */
  public void setCacheFile(String filename) {
    if (!filename.equals(cacheFile)) {
      cacheFile = filename;
      // Entries read from the file overwrite the status and path of items already in memory. Items
      // not in the file are kept.
      for (Map.Entry<Object, Object> entry : read(filename).entrySet()) {
        // A value reads "STATUS" or "STATUS path". The limit of 2 keeps a path containing spaces
        // whole: "DOWNLOADED /a/b c.mp3" gives DOWNLOADED and "/a/b c.mp3". A value with no space
        // leaves path null.
        String[] value = ((String) entry.getValue()).split(" ", 2);
        CacheItem item = item((String) entry.getKey());
        item.status = CacheItem.Status.valueOf(value[0]);
        item.path = value.length > 1 ? value[1] : null;
      }
      // LOADED carries the file name, so listeners can tell which of the two files has been read.
      broadcastLoaded(filename);
    }
  }

  /**
   * Loads the playback positions kept in that file, once.
   */
  public void setPlaylistCacheFile(String filename) {
    if (!filename.equals(playlistCacheFile)) {
      playlistCacheFile = filename;
      for (Map.Entry<Object, Object> entry : read(filename).entrySet()) {
        // Values are milliseconds written by save() as decimal strings.
        item((String) entry.getKey()).position = Integer.parseInt((String) entry.getValue());
      }
      broadcastLoaded(filename);
    }
  }

  public CacheItem.Status getStatus(String uri) {
    CacheItem item = items.get(uri);
    return item == null ? CacheItem.Status.NONE : item.status;
  }

  /**
   * The downloaded file of the episode, null when it is not in the cache.
   */
  public File getCachedFile(String uri) {
    CacheItem item = items.get(uri);
    File file = (item == null || item.path == null) ? null : new File(item.path);
    // A recorded path whose file has since disappeared counts as not cached.
    return (file != null && file.exists()) ? file : null;
  }

  public boolean isCached(String uri) {
    return getCachedFile(uri) != null;
  }

  public int getPosition(String uri) {
    CacheItem item = items.get(uri);
    return item == null ? 0 : item.position;
  }

  public void setPosition(String uri, int position) {
    item(uri).position = position;
    // save rewrites both files, not just the positions.
    save();
  }

  /**
   * A change of status is saved and broadcast.
   */
  public void setStatus(String uri, CacheItem.Status status) {
    CacheItem item = item(uri);
    // Setting the status it already has neither saves nor broadcasts.
    if (item.status != status) {
      item.status = status;
      save();
      // This broadcast carries the URI in the FILE extra; FROM_URI is left null.
      Intent intent = newBroadcast("STATUS_CHANGE", null);
      intent.putExtra("com.jalrivel.app040.extra.FILE", uri);
      intent.putExtra("com.jalrivel.app040.extra.STATUS", status.name());
      broadcastManager.sendBroadcast(intent);
    }
  }

  public void setPositionAndStatus(String uri, int position, CacheItem.Status status) {
    // The position is saved first. setStatus then saves a second time only if the status actually
    // changes.
    setPosition(uri, position);
    setStatus(uri, status);
  }

  /**
   * With autoplay, the episode's track of the show's playlist plays once the file is in.
   */
  public boolean download(String uri, boolean autoplay) {
    PendingIntent playIntent = null;
    Playlist playlist = Podcast33031_PlaylistManager.getPlaylist();
    // With autoplay off or no playlist, the loop doesn't run and playIntent stays null. Every
    // track with a matching URI is checked, so the last match supplies the intent.
    for (int track = 0; autoplay && playlist != null && track < playlist.size(); track++) {
      if (uri.equals(playlist.getItem(track).uri)) {
        playIntent = Podcast33031.createPlayIntent(this, playlist, track, playlist.getItem(track).title, RequestCodes.next());
      }
    }
    return downloadAndPlay(uri, false, autoplay, playIntent);
  }

  /**
   * Queues the download of the episode into the app's external files folder; once the file is in
   * (or when it already was) and autoplay is asked, the play intent is sent. A file that stands
   * at the episode's place from an earlier download is taken as it is unless overwrite is set.
   * False when the download can't be started.
   */
  public boolean downloadAndPlay(String uri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
    if (uri == null || uri.length() == 0) {
      return false;
    }
    // An episode already on disk is not downloaded again; with autoplay it plays straight away.
    if (isCached(uri)) {
      broadcastManager.sendBroadcast(newBroadcast("ALREADY_IN_CACHE", uri));
      if (autoplay) {
        play(playIntent);
      }
      return true;
    }
    // getExternalFilesDir returns null when shared storage is not available.
    File folder = getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
    if (folder == null) {
      return false;
    }
    // the URI's hash keeps apart episodes whose files have the same name
    File file = new File(folder, Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null));
    Intent request = new Intent(this, FileDownloader.class);
    request.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
    request.putExtra(FileDownloader.EXTRA_TO_PATH, file.getAbsolutePath());
    request.putExtra(FileDownloader.EXTRA_OVERWRITE, overwrite);
    request.putExtra(EXTRA_AUTOPLAY, autoplay);
    request.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
    // startService returns null when no matching service can be found, and the item is then left
    // unchanged.
    if (startService(request) == null) {
      return false;
    }
    // Clearing the path keeps getCachedFile returning null until DOWNLOADED records the new one.
    // QUEUED also keeps onClientStop from stopping the service, and save leaves it out of the
    // file.
    item(uri).path = null;
    setStatus(uri, CacheItem.Status.QUEUED);
    return true;
  }

  public void cancelDownload(String uri) {
    // The status is not changed here; it follows the CANCELLED broadcast that the downloader sends
    // back.
    Intent intent = new Intent("com.jalrivel.app040.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
    intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
    startService(intent);
  }

  /**
   * Deletes the downloaded file of the episode.
   */
  public void delete(String uri) {
    File file = getCachedFile(uri);
    if (file != null) {
      file.delete();
    }
    // The path is cleared even when no file was found, so a stale record can't point at a file
    // removed later.
    item(uri).path = null;
    setStatus(uri, CacheItem.Status.NONE);
    // Needed because setStatus skips its save when the status was already NONE, and the cleared
    // path must still be stored.
    save();
    broadcastManager.sendBroadcast(newBroadcast("DELETED", uri));
  }

  private CacheItem item(String uri) {
    CacheItem item = items.get(uri);
    if (item == null) {
      item = new CacheItem();
      items.put(uri, item);
    }
    return item;
  }

  private void play(PendingIntent playIntent) {
    if (playIntent != null) {
      try {
        // A PendingIntent that has been cancelled throws CanceledException; the play request is
        // then dropped with only a stack trace.
        playIntent.send();
      } catch (PendingIntent.CanceledException e) {
        e.printStackTrace();
      }
    }
  }

  private Intent newBroadcast(String event, String uri) {
    Intent intent = new Intent(BROADCAST + event);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // For LOADED and STATUS_CHANGE the URI is null, so the FROM_URI extra is null.
    intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
    return intent;
  }

  private void broadcastLoaded(String filename) {
    Intent intent = newBroadcast("LOADED", null);
    intent.putExtra("com.jalrivel.app040.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Saves the statuses (but those of downloads under way, which end with the service) and the
   * positions into the files named so far.
   */
  private void save() {
    Properties statuses = new Properties();
    Properties positions = new Properties();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      if (item.status != CacheItem.Status.QUEUED && item.status != CacheItem.Status.DOWNLOADING) {
        // For example, DOWNLOADED with a path is stored as "DOWNLOADED /path/file.mp3", and NONE
        // with no path as just "NONE".
        statuses.put(entry.getKey(), item.path == null ? item.status.name() : item.status.name() + " " + item.path);
      }
      // Positions are saved for every item, including those still downloading.
      positions.put(entry.getKey(), Integer.toString(item.position));
    }
    // Each save rewrites both files whole from the in-memory map.
    write(cacheFile, statuses);
    write(playlistCacheFile, positions);
  }

  private Properties read(String filename) {
    Properties properties = new Properties();
    try {
      // openFileInput reads from the app's private files folder. A missing file throws
      // FileNotFoundException, an IOException, which is caught below.
      InputStream in = openFileInput(filename);
      try {
        properties.load(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      // no such file yet: the cache starts empty
    }
    return properties;
  }

  private void write(String filename, Properties properties) {
    if (filename != null) {
      try {
        // MODE_PRIVATE replaces the file's contents rather than appending.
        OutputStream out = openFileOutput(filename, MODE_PRIVATE);
        try {
          properties.store(out, null);
        } finally {
          out.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
