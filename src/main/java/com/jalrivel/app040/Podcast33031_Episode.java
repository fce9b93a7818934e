/*
 * Shows one podcast episode from a shared playlist, with play and pause controls, a seek bar, a
 * status line and download, cancel and delete actions. onStart resolves the playlist and displayed
 * track, binds AudioService and AudioCacheService, and registers three local broadcast receivers;
 * onStop undoes all of it, so service references and receivers exist only between those calls.
 * Receivers and service connections react only when an event's uri or track matches the displayed
 * episode, then route it through the shared helpers setCacheStatus, refreshPlaybackUi and
 * updateDownloadMenuItems. showTrack is the single place that switches the displayed episode and
 * redraws its views from the playlist item and the services' current state.
 */
package com.jalrivel.app040;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast33031_Episode extends AndromoActivity {
  /**
   * Position of this activity in the parent class list; -1 until the search in onCreate finds a
   * match. showTrack passes it to ActivityTitles.get.
   */
  int parentClassIndex = -1;
  /**
   * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
   */
  private static final String TRACK_STATE_KEY = "Track";

  /**
   * Static, so one value is shared by every instance; when false, the options menu hides download,
   * cancel and delete, and the context menu leaves out both download entries.
   */
  static private boolean downloadsEnabled = true;

  /**
   * A single static helper serves every instance of this activity for parent navigation checks.
   */
  private static AndromoActivity.ParentActivityHelper navHelper = new AndromoActivity.ParentActivityHelper();

  @Override
  protected boolean isParentReachable() {
    return navHelper.isParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Same array resource that onCreate searches to compute parentClassIndex.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  // for Google Analytics
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast33031_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  /**
   * Playlist index of the displayed episode, or -1 when none is shown. showTrack assigns it only
   * after playlist.getItem returned an item for that index; onCreate also restores it directly
   * from the saved bundle.
   */
  private int trackIndex = -1;

  /**
   * Nothing in this class changes it; when true, onCreateOptionsMenu pins the share item to the
   * toolbar with its icon, otherwise the item is removed.
   */
  private boolean shareEnabled = true;

  /**
   * Each receiver is non-null exactly while registered: created and registered in onStart,
   * unregistered and nulled in onStop, so a second onStart never registers it twice.
   */
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  /**
   * May be swapped for the service's own Playlist instance when isSamePlaylist holds, so this
   * screen and the service then share one current index.
   */
  private Playlist playlist;
  private AudioService audioService;
  /**
   * audioBound becomes true in onServiceConnected; audioBinding is set when bindService is called
   * and reset only in onStop. Together they stop onStart from binding a second time while a bind
   * is pending or active.
   */
  private boolean audioBound;
  private boolean audioBinding;
  
  private AudioCacheService audioCacheService;
  /**
   * Same bound/binding pair as for the audio service, for the cache service connection.
   */
  private boolean cacheBound;
  private boolean cacheBinding;
  
  /**
   * Reloaded from PodcastPreferences on every onStart. startPlayback streams directly in STREAM
   * mode; in any other mode an uncached downloadable episode is downloaded instead of streamed.
   */
  private PlayMode playMode = PlayMode.STREAM;

  /**
   * Used only to post the delayed status restore after a cached file is deleted.
   */
  private final Handler handler = new Handler();

  private LocalBroadcastManager localBroadcastManager;
  /**
   * Captured in onCreateOptionsMenu and null until the menu exists, so every helper that toggles
   * them checks for null first.
   */
  private MenuItem gotoCurrentItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  /**
   * Views are looked up lazily on first use; onStop clears statusText and seekBar so they are
   * found again after a restart.
   */
  private SeekBar seekBar;
  private TextView timeCurrent;
  private TextView timeTotal;
  private TextView statusText;
  private ProgressBar downloadProgress;
  
  /**
   * Background colour taken from the toolbar swatch in onToolbarSwatchReady and applied to the
   * controls and header.
   */
  private int swatchColor;
  
  /**
   * Default tint for the control icons and time texts until applyColors replaces it with a theme
   * or swatch text colour.
   */
  private int tintColor = 0xDFFFFFFF; 
  
  /**
   * Only one of play and pause is visible at a time, as set by setPlayPauseVisible; buttonsView is
   * the surrounding area whose click listener is swapped to match.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;


  /**
   * Starts playback in the preferred play mode when the play button is tapped.
   */
  private final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      startPlayback(playMode);
      
      getActivityTitleForAnalytics();
    }
  }
  private final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // pausePlayback does nothing unless the service is on this playlist and on the displayed
      // track.
      pausePlayback();
    }
  }
  
  /**
   * Single instances are kept so setPlayPauseVisible can hand the same listener objects to
   * buttonsView whenever the state changes.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();
  

  /**
   * Receive broadcasts from the AudioService about its state.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Handles STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR; any other action in the
      // filter falls through every branch and is ignored.
      String action = intent.getAction();
      if ("com.jalrivel.app040.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.jalrivel.app040.extra.STATE");
        
        int playerType = intent.getIntExtra("com.jalrivel.app040.extra.PLAYER_TYPE", 0);

        AudioItem currentItem = intent.getParcelableExtra("com.jalrivel.app040.extra.CURRENT_ITEM");

        // A state broadcast counts only when it comes from player type 2, the playlist's current
        // index is the displayed track and the broadcast item is that same item. For example,
        // showing track 3 while the service plays track 5 takes the else branch and resets the
        // controls to idle.
        if (playerType == 2 &&
          playlist != null && currentItem != null &&
          playlist.getCurrentIndex() == trackIndex &&
          currentItem.isSameItem(playlist.getCurrentItem())) {
          // Enum valueOf throws if the STATE extra is missing or is not a State constant name.
          AudioService.State state = AudioService.State.valueOf(stateString);
          
          setPlayPauseVisible(state == AudioService.State.Playing);
          if (state == AudioService.State.Playing) {
            refreshPlaybackUi();
            stopBlink();
            // Resolving against the cache lets a known cache status such as DOWNLOADED replace the
            // plain PLAYING label.
            setCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.Status.PLAYING));
          } 
          else if (state == AudioService.State.Paused) {
            // A paused track keeps its position and the current time starts blinking to signal it.
            startBlink();
            setCacheStatus(CacheItem.Status.PAUSED);
          } 
          else if (state == AudioService.State.Stopped) {
            resetSeekBar();
            stopBlink();
            setCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.Status.STOPPED));
          }
          else if (state == AudioService.State.Preparing) {
            stopBlink();
            if (playlist != null) {
              AudioItem item = playlist.getItem(trackIndex);
              if (item != null) {
                if (item.isDownloadable()) {
                  if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                    setStatusText(getString(R.string.buffering));
                  }
                }
              }
            }
          }
          // The goto-current item is recomputed only once playback has actually started.
          if (state == AudioService.State.Playing) {
            updateGotoTrackItem();
          }
        } else {
          resetSeekBar();
          setPlayPauseVisible(false);
          stopBlink();
        }
      }
      else if ("com.jalrivel.app040.broadcast.POSITION_CHANGED".equals(action)) {
        // The position is in milliseconds, as formatMillis shows; it is also stored in the cache
        // service so updateProgressForFile can restore it when the episode is opened later.
        String filename = intent.getStringExtra("com.jalrivel.app040.extra.FILE");
        if (isCurrentFile(filename)) {
          int seekPosition = intent.getIntExtra("com.jalrivel.app040.extra.SEEK_POSITION", 0);
  
          if (getSeekBar() != null) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(FormatUtils.formatMillis(seekPosition));
          }
  
          if (audioCacheService != null) {
            audioCacheService.setPosition(filename, seekPosition);
          }
        }
      }
      else if ("com.jalrivel.app040.broadcast.TRACK_CHANGED".equals(action)) {
        // This local shadows the field; showTrack runs only when the service moved to a different
        // track, so same-track broadcasts do not redraw the screen.
        int trackIndex = intent.getIntExtra("com.jalrivel.app040.extra.TRACK_INDEX", -1);
        if (trackIndex != Podcast33031_Episode.this.trackIndex) {
          showTrack(trackIndex);
        }
      } else if ("com.jalrivel.app040.broadcast.ERROR".equals(action)) {
        // The error label is shown only while the audio service is bound.
        if (audioService != null) {
          setCacheStatus(CacheItem.Status.ERROR);
        }
      }
    }
  }

  /**
   * Mirrors cache service events onto the status line and menus; every branch except LOADED acts
   * only when the broadcast uri equals getCurrentUri.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.jalrivel.app040.AudioCache.broadcast.LOADED".equals(action)) {
        String cacheFilename = intent.getStringExtra("com.jalrivel.app040.extra.FILENAME");
          // These are the two file names cacheConnection hands to setCacheFile and
          // setPlaylistCacheFile, so only loads of this screen's caches refresh the menu.
          if (cacheFilename != null && (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast33031_cache.dat"))) {
          updateDownloadMenuItems();
        }
      } else if ("com.jalrivel.app040.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.jalrivel.app040.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (uri.equals(getCurrentUri())) {
            updateDownloadMenuItems();
          }
        }
      } else if ("com.jalrivel.app040.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.jalrivel.app040.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String uri = intent.getStringExtra("com.jalrivel.app040.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (uri.equals(getCurrentUri())) {
            hideDownloadProgress();
            updateDownloadMenuItems();
            setCacheStatus(CacheItem.Status.DOWNLOADED);
            // remember the playback position together with the new status
            if (uri != null && audioCacheService != null && playlist != null) {
              // seekPosition stays -1 when no audio service is bound, and then only the status is
              // stored; otherwise the service's current position is stored together with the
              // status.
              int seekPosition = -1;
              if (audioService != null) {
                seekPosition = audioService.getCurrentPosition();
              }
              if (seekPosition != -1) {
                audioCacheService.setPositionAndStatus(uri, seekPosition, CacheItem.Status.DOWNLOADED);
              } else {
                audioCacheService.setStatus(uri, CacheItem.Status.DOWNLOADED);
              }
            }
          }
        }
      } else if ("com.jalrivel.app040.AudioCache.broadcast.DELETED".equals(action)) {
        String uri = intent.getStringExtra("com.jalrivel.app040.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (uri.equals(getCurrentUri())) {
            // The deleted text stays for 4500 ms; the posted runnable then restores the status
            // from the service state (playing, paused), or from the cache status, and refreshes
            // the menus.
            setStatusText(context.getString(R.string.status_deleted));

            if (handler != null) {
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (audioService != null) {
                    if (audioService.isPlaying()) {
                      setCacheStatus(CacheItem.Status.PLAYING);
                    } else if (audioService.isPaused()) {
                      setCacheStatus(CacheItem.Status.PAUSED);
                    } else if (audioCacheService != null) {
                      setCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                    }
                  } else if (audioCacheService != null) {
                    setCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                  }
                  updateDownloadMenuItems();
                }
              }, 4500);
            }
            Toast.makeText(Podcast33031_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.jalrivel.app040.AudioCache.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.jalrivel.app040.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (uri.equals(getCurrentUri())) {
            setCacheStatus(CacheItem.Status.CANCELLED);
            updateDownloadMenuItems();
          }
        }
      } else if ("com.jalrivel.app040.AudioCache.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.jalrivel.app040.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (uri.equals(getCurrentUri())) {
            String message = intent.getStringExtra("com.jalrivel.app040.extra.ERROR_MESSAGE");
            // A non-empty message from the service is shown verbatim in the error format;
            // otherwise the generic ERROR label is used.
            if (message != null && message.length() > 0) {
              setStatusText(context.getString(R.string.error_message, message));
            } else {
              setCacheStatus(CacheItem.Status.ERROR);
            }
            updateDownloadMenuItems();
          }
        }
      } else if ("com.jalrivel.app040.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // STATUS_CHANGE carries its uri in the FILE extra rather than FROM_URI; valueOf throws if
        // the STATUS string is not a CacheItem.Status name.
        String uri = intent.getStringExtra("com.jalrivel.app040.extra.FILE");
        if (uri != null && uri.length() > 0) {
          if (uri.equals(getCurrentUri())) {
            String status = intent.getStringExtra("com.jalrivel.app040.extra.STATUS");
            if (status != null) {
              setCacheStatus(CacheItem.Status.valueOf(status));
              updateDownloadMenuItems();
            }
          }
        }
      }
    }
  }

  /**
   * Receive broadcasts about downloads
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.jalrivel.app040.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("com.jalrivel.app040.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (uri.equals(getCurrentUri())) {
            // A total of 0 means the size is unknown: then only the bytes received so far are
            // shown and the progress bar is left alone.
            long progress = intent.getLongExtra("com.jalrivel.app040.extra.PROGRESS_BYTES", 0);
            long bytesTotal = intent.getLongExtra("com.jalrivel.app040.extra.TOTAL_BYTES", 0);
            if (bytesTotal > 0) {
              setStatusText(FormatUtils.formatProgress(context, progress, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));
              int progressKB = FormatUtils.toKilobytes(progress);
              int totalKB = FormatUtils.toKilobytes(bytesTotal);
              if (downloadProgress == null) {
                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
              }
              if (downloadProgress != null) {
                downloadProgress.setMax(totalKB);
                downloadProgress.setProgress(progressKB);
                // The bar hides itself once progress reaches the total, for example 512 of 512 KB
                // sets it to GONE, while 256 of 512 KB keeps it visible.
                downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
              }
            } else {
              setStatusText(FormatUtils.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
            }

            updateDownloadMenuItems();
          }
        }
      } else if ("com.jalrivel.app040.FileDownloader.broadcast.CANCELLED".equals(action)) {
        // A cancelled transfer clears the progress bar and puts the CANCELLED label on the status
        // line.
        String uri = intent.getStringExtra("com.jalrivel.app040.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (uri.equals(getCurrentUri())) {
            setCacheStatus(CacheItem.Status.CANCELLED);
            hideDownloadProgress();
            updateDownloadMenuItems();
          }
        }
      } else if ("com.jalrivel.app040.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.jalrivel.app040.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (uri.equals(getCurrentUri())) {
            String message = intent.getStringExtra("com.jalrivel.app040.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
              setStatusText(context.getString(R.string.error_message, message));
            } else {
              setCacheStatus(CacheItem.Status.ERROR);
            }
            hideDownloadProgress();
            updateDownloadMenuItems();
          }
        }
      }
    }
  }
  
  /**
   * Returns the seek bar position in milliseconds, or 0 when the bar is missing; startPlayback
   * sends it as SEEK_TO so playback resumes where the bar stands.
   */
  private int getSeekPosition() {
    int position = 0;
    if (getSeekBar() != null)
      position = seekBar.getProgress();
    return position;
  }

  private void pausePlayback() {
    // Pausing is only sent when the service is on this same playlist and on the displayed track,
    // so another episode's playback is never paused from here.
    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrack == trackIndex) {
      // The cache entry is marked PAUSED before the PAUSE intent goes out, so the stored status
      // already matches when the service reports back.
      if (audioCacheService != null)
        audioCacheService.setStatus(getCurrentUri(), CacheItem.Status.PAUSED);

      startService(new Intent("com.jalrivel.app040.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
    }
  }

  /**
   * Chooses between direct play, play-from-cache, streaming and downloading for the displayed
   * track; every play path sends a PLAY intent with track index, player type 2 and the seek bar
   * position, and stores that position in the cache service.
   */
  private void startPlayback(PlayMode playMode) {
    if (playlist != null && playlist.hasTrack(trackIndex)) {
      // The playlist is handed to the service before the PLAY intent so the TRACK_INDEX extra
      // refers to this playlist.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        
        audioService.setActive(true);
      }

      AudioItem item = playlist.getItem(trackIndex); 
      if (item != null) {
        // Local files and streams play immediately whatever playMode says.
        if (item.isLocal() || item.isStream()) {
          Intent intent = new Intent("com.jalrivel.app040.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          intent.putExtra("com.jalrivel.app040.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.jalrivel.app040.extra.PLAYER_TYPE", 2);
          int seekToPosition = getSeekPosition();
          intent.putExtra("com.jalrivel.app040.extra.SEEK_TO", seekToPosition);
          if (audioCacheService != null)
            audioCacheService.setPosition(item.uri, seekToPosition);

          setCacheStatus(CacheItem.Status.PLAYING);

          startAndBindAudio(intent);
        } 
        else if (!item.isLive() && item.isDownloadable()) {
          // check if file is in the cache
          if (audioCacheService != null) {
            if (audioCacheService.isCached(item.uri)) {
              Intent intent = new Intent("com.jalrivel.app040.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              intent.putExtra("com.jalrivel.app040.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("com.jalrivel.app040.extra.PLAYER_TYPE", 2);
              int seekToPosition = getSeekPosition();
              intent.putExtra("com.jalrivel.app040.extra.SEEK_TO", seekToPosition);
              audioCacheService.setPosition(item.uri, seekToPosition);

              // The label is STREAMING when the service is already downloading this same file,
              // otherwise PLAYING.
              if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isDownloading())
                setCacheStatus(CacheItem.Status.STREAMING);
              else
                setCacheStatus(CacheItem.Status.PLAYING);

              startAndBindAudio(intent);
            } else {
              // Not cached yet: STREAM mode plays straight from the network; any other mode starts
              // a download only when canDownload allows it.
              if (playMode == PlayMode.STREAM) {
                Intent intent = new Intent("com.jalrivel.app040.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.jalrivel.app040.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.jalrivel.app040.extra.PLAYER_TYPE", 2);
                int seekToPosition = getSeekPosition();
                intent.putExtra("com.jalrivel.app040.extra.SEEK_TO", seekToPosition);
                audioCacheService.setPosition(item.uri, seekToPosition);

                // The label is PLAYING when the service is already streaming this file, otherwise
                // STREAMING.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                  setCacheStatus(CacheItem.Status.PLAYING);
                else
                  setCacheStatus(CacheItem.Status.STREAMING);

                startAndBindAudio(intent);
              } else if (canDownload(item.uri)) {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                  if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setPosition(item.uri, getSeekPosition());
                    if (!audioCacheService.download(uri, true)) {
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                  } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          } else {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }

    }
  }

  /**
   * Wrapper for audio service connection.
   * Picks up the service's playlist or hands this playlist over to the service.
   */
  private ServiceConnection audioConnection  = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder is expected to be the app's LocalBinder; if its serviceRef yields null, nothing
      // is marked bound.
      audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
      if (audioService != null) {
        audioBound = true;
        
        // The seek bar is refreshed first from whatever the service is doing, before the playlists
        // are reconciled.
        refreshPlaybackUi();

        if (playlist != null) {

          Playlist aplaylist = audioService.getPlaylist();
          // Same playlist: adopt the service's instance so both share one current index. A
          // different playlist is replaced only when it is not preparing, playing or paused, so
          // another show's active playback is left alone. An empty or missing playlist is always
          // replaced.
          if (aplaylist != null && aplaylist.size() != 0) {
            if (playlist.isSamePlaylist(aplaylist)) {
              playlist = aplaylist;
            } else {
              // preexisting playlist is not for this show
              if (aplaylist.state != AudioService.State.Preparing && aplaylist.state != AudioService.State.Playing && aplaylist.state != AudioService.State.Paused) {
                // playlist is stopped or completed
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
              }
            }
          } else {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          
          // The goto-current item depends on the service's playlist, so the menu is rebuilt after
          // reconciliation.
          supportInvalidateOptionsMenu();
          
          if (audioService != null) {
            // Reopening the screen while this exact track is paused restarts the blinking time
            // display.
            if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.State.Paused) {
              AudioItem item = playlist.getCurrentItem();
              if (item != null) {
                if (item.isSameItem(audioService.getCurrentItem())) {
                  startBlink();
                }
              }
            }
          }
        } else {
          // see if there is a playlist to pick up
          Playlist aplaylist = audioService.getPlaylist();
          if (aplaylist != null && aplaylist.size() > 0) {
            if (audioService.getPlayerType() == 2) {
              String activityClassName = Podcast33031_Episode.this.getClass().getName();
              // Matches either the stored full class name, for example
              // com.jalrivel.app040.Podcast33031_Episode, or a stored short activity name
              // contained in that class name.
              if (activityClassName.equals(aplaylist.activityClassName) || activityClassName.contains(aplaylist.activityName)) {
                playlist = aplaylist;
                showTrack(playlist.getCurrentIndex());
              }
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // References are dropped on disconnect so every caller's null check sees the service as
      // gone.
      audioBound = false;
      audioService = null;
    }
  };

  /**
   * Wrapper for audio cache service connection.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The cache service is taken from the same LocalBinder pattern as the audio service.
      audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
      cacheBound = true;

      if (audioCacheService != null) {
        // These file names are set on every connect and again in onStart when the service is
        // already bound, so the cache service works on this screen's files whenever it starts.
        audioCacheService.setCacheFile("audio_cache.dat");
        audioCacheService.setPlaylistCacheFile("Podcast33031_cache.dat");

        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            updateStatusForFile(item.uri);

            // The stored position is shown only when the service is not on this track; when it is,
            // refreshPlaybackUi has already taken the live position from the service.
            if (audioService != null) {
              final boolean isCurrentTrack =
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrack == trackIndex;
              if (!isCurrentTrack) {
                updateProgressForFile(item.uri);
              }
            } else {
              updateProgressForFile(item.uri);
            }
          }
          
          // Download menu items depend on the cache contents, so they are refreshed once the
          // service is available.
          updateDownloadMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      audioCacheService = null;
    }
  };
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The base class installs the layout through setContentView(), so views can be looked up after
    // this call.
    super.onCreate(savedInstanceState);

    // receives the broadcasts of the background services
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast33031_activity_title);

    // The episode controls are inflated into the stub before the buttons are looked up, because
    // play, pause and the buttons area live in that layout. NO_ID lets the inflated root keep its
    // own id from the layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.episode_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    
    // Each control is also registered for a context menu, so a long press opens the menu built in
    // onCreateContextMenu.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (buttonsView == null)
      buttonsView = findViewById(R.id.buttons);
    if (buttonsView != null)
      registerForContextMenu(buttonsView);
    
    
    // Each entry of the parent class list is prefixed with the package name and compared to the
    // full class name. For example, an entry "Podcast33031" in package com.jalrivel.app040 matches. The
    // labelled break leaves both loops at the first hit, and the index stays -1 when nothing
    // matches.
    if (parentClassIndex == -1) {
      // find the position of this activity in the parent class list
      int[] classArrays = { R.array.activity_000_classes };
      int foundIndex = -1;
      search:
      for (int arrayId : classArrays) {
        String[] classNames = getResources().getStringArray(arrayId);
        String prefix = getPackageName() + ".";
        for (int j = 0; j < classNames.length; j++) {
          if ("com.jalrivel.app040.Podcast33031".equals(prefix + classNames[j])) {
            foundIndex = j;
            break search;
          }
        }
      }
      parentClassIndex = foundIndex;
    }
    
    if (savedInstanceState != null) {
      // The restored index is used by onStart, which shows it once the playlist has been fetched.
      trackIndex = savedInstanceState.getInt(TRACK_STATE_KEY);

      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }

    final Intent intent = getIntent();

    if (playlist != null && trackIndex == -1) {
      if (intent != null) {
        // The launching intent carries the track to show under the TRACK_INDEX extra, -1 when
        // absent.
        int aTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

        playlist = Podcast33031_PlaylistManager.getPlaylist();

        showTrack(aTrackIndex);
      }
    }

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);

    // Hardware volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // -1 makes applyColors take the tint from the toolbar theme.
    applyColors(-1);
  }
  
  /**
   * With -1 the text colour of the toolbar_theme attribute becomes the tint; if that attribute
   * does not resolve (0), the previous tint is kept. Any other value is used as is. SRC_IN makes
   * the play and pause icons take the tint in their own shape, and five text views get it as text
   * colour.
   */
  private void applyColors(int newTintColor) {
    if (newTintColor == -1) {
      final int attrTextAppearance = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (attrTextAppearance != 0) {
        tintColor = ThemeUtils.getTextColor(ThemeUtils.applyTheme(this, attrTextAppearance));
      }
    } else {
      tintColor = newTintColor;
    }
    
    ImageView image = (ImageView) findViewById(R.id.play);
    if (image != null)
      image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    
    image = (ImageView) findViewById(R.id.pause);
    if (image != null)
      image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    
    TextView view = (TextView) findViewById(R.id.time_current);
    if (view != null)
      view.setTextColor(tintColor);
    
    view = (TextView) findViewById(R.id.status_text);
    if (view != null)
      view.setTextColor(tintColor);
    
    view = (TextView) findViewById(R.id.time_total);
    if (view != null)
      view.setTextColor(tintColor);
    
    view = (TextView) findViewById(R.id.track_text);
    if (view != null)
      view.setTextColor(tintColor);
    
    view = (TextView) findViewById(R.id.date_text);
    if (view != null)
      view.setTextColor(tintColor);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int textRgb) {
    // -1 means no swatch was found; the backgrounds are then left unchanged but the text colour is
    // still applied.
    if (swatchRgb != -1) {
      swatchColor = swatchRgb;

      LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
      if (view != null)
        view.setBackgroundColor(swatchColor);

      view = (LinearLayout) findViewById(R.id.episode_header);
      if (view != null)
        view.setBackgroundColor(swatchColor);
    }
    
    // If textRgb is -1 this falls back to the theme colour as in onCreate.
    applyColors(textRgb);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    
    // The playlist is fetched from Podcast33031_PlaylistManager if neither onCreate nor a service
    // connection set it.
    if (playlist == null) {
      playlist = Podcast33031_PlaylistManager.getPlaylist();
    }
    
    if (playlist != null) {
      // A retained or restored index wins over the intent's TRACK_INDEX, so rotating or returning
      // does not jump back to the launched track.
      if (trackIndex != -1) {
        showTrack(trackIndex);
      }
      else {
        final Intent intent = getIntent();
        if (intent != null) {
          int aTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (aTrackIndex != -1) {
            showTrack(aTrackIndex);
          }
        }
      }
    }
    
    // The preference is reread on every start, so a change made on the preferences screen applies
    // when returning here.
    playMode = PodcastPreferences.getPlayMode(this);
    
    // The audio service is only bound here, not started; PLAY intents start it later through
    // startAndBindAudio.
    if (!audioBound && !audioBinding) {
      audioBinding = true;
      final Intent intent = new Intent("com.jalrivel.app040.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.jalrivel.app040.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBinding) {
      cacheBinding = true;
      // The cache service is started as well as bound, with BIND_IMPORTANT, so downloads keep
      // running after this screen unbinds in onStop.
      final Intent intent = new Intent("com.jalrivel.app040.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheBound && audioCacheService != null) {
      audioCacheService.setCacheFile("audio_cache.dat");
      audioCacheService.setPlaylistCacheFile("Podcast33031_cache.dat");
    }

    if (audioServiceReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.jalrivel.app040.broadcast.STATE_CHANGED");
      filter.addAction("com.jalrivel.app040.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.jalrivel.app040.broadcast.POSITION_CHANGED");
      filter.addAction("com.jalrivel.app040.broadcast.TRACK_CHANGED");
      filter.addAction("com.jalrivel.app040.broadcast.ERROR");
            
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (fileDownloaderReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.jalrivel.app040.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.jalrivel.app040.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.jalrivel.app040.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.jalrivel.app040.FileDownloader.broadcast.ERROR");
      
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
    }

    if (audioCacheServiceReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.jalrivel.app040.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.jalrivel.app040.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.jalrivel.app040.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.jalrivel.app040.AudioCache.broadcast.DELETED");
      filter.addAction("com.jalrivel.app040.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.jalrivel.app040.AudioCache.broadcast.ERROR");
      filter.addAction("com.jalrivel.app040.AudioCache.broadcast.LOADED");
      filter.addAction("com.jalrivel.app040.AudioCache.broadcast.DOWNLOADING");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }
    // Services are usually not connected yet at this point, in which case this only fetches the
    // seek bar; the connection callbacks refresh it again once bound.
    refreshPlaybackUi();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    if (intent == null)
      return;

    // Storing the new intent lets a later onStart read its TRACK_INDEX instead of the old one.
    setIntent(intent);

    Playlist aplaylist = Podcast33031_PlaylistManager.getPlaylist();
    // The manager's playlist replaces the current one only when it is non-null.
    if (aplaylist != null)
      playlist = aplaylist;

    int aTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

    if (aTrackIndex != -1) {
      showTrack(aTrackIndex);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Called before the reference is cleared because the current cache service is passed along.
    AudioCacheService.onClientStop(this, audioCacheService);

    // Unbinding resets both bound and binding flags so the next onStart binds again.
    if (audioBound) {
      unbindService(audioConnection);
      audioBound = false;
      audioBinding = false;
      audioService = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBinding = false;
      audioCacheService = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (fileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }


    // Cleared so lazy lookups fetch fresh views after a restart.
    statusText = null;
    seekBar = null;
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // The activity is finished before the default back handling runs.
    finish();

    super.onBackPressed();
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // -1 is saved when no track is shown, and onCreate then leaves trackIndex at -1.
    outState.putInt(TRACK_STATE_KEY, trackIndex);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    // These references let updateGotoTrackItem and updateDownloadMenuItems toggle items later
    // without a full rebuild.
    gotoCurrentItem = menu.findItem(R.id.goto_current_track);

    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    if (gotoCurrentItem != null) {
      // Without a playlist or bound service there is no current track to jump to.
      if (playlist == null || audioService == null) { 
        gotoCurrentItem.setVisible(false);
      } else {
        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

        int currentTrack = playlist.getCurrentIndex();

        // For example, showing track 2 while the service is on track 4 of the same playlist makes
        // the goto item visible; a current index of -1 hides it.
        boolean needsGoto = isPlaylistPlaying && currentTrack != -1 && (currentTrack != trackIndex);

        gotoCurrentItem.setVisible(needsGoto);
      }
    }

    // Download shows for a downloadable, uncached episode that canDownload allows; cancel shows
    // while the file is queued or downloading; delete shows when it is cached. Without cache
    // service or playlist all three are hidden.
    if (downloadsEnabled && audioCacheService != null && playlist != null) {
      final String uri = getCurrentUri();

      AudioItem item = playlist.getItem(trackIndex);
      final boolean downloadable = item == null ? false : (item.isDownloadable() && !audioCacheService.isCached(uri));

      if (downloadItem != null) {
        downloadItem.setVisible(downloadable && canDownload(uri));
      }

      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(downloadable && isDownloading(uri));
      }

      if (deleteItem != null) {
        deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUri()));
      }
    } else {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
          case R.id.goto_current_track:
              if (playlist != null) {
                  int currentTrackIndex = playlist.getCurrentIndex();
                  if (currentTrackIndex != -1) {
                      showTrack(currentTrackIndex);
                  } else {
                      // A playlist without a current track gives a toast instead of navigation.
                      Toast.makeText(Podcast33031_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                  }
              } else {
                  Toast.makeText(Podcast33031_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              return true;

          case R.id.download:
              if (audioCacheService != null) {
                  audioCacheService.download(getCurrentUri(), false);
              } else {
                  // Without a bound cache service the download is requested through a DOWNLOAD
                  // intent with AUTOPLAY false.
                  final Intent intent = new Intent("com.jalrivel.app040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.jalrivel.app040.extra.FROM_URI", getCurrentUri());
                  intent.putExtra("com.jalrivel.app040.extra.AUTOPLAY", false);
                  startService(intent);
              }
              return true;

          case R.id.cancel_download:
              if (audioCacheService != null) {
                  audioCacheService.cancelDownload(getCurrentUri());
              }
              return true;

          case R.id.delete:
              if (audioCacheService != null) {
                  audioCacheService.delete(getCurrentUri());
              } else {
                  Intent intent = new Intent("com.jalrivel.app040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.jalrivel.app040.extra.FROM_URI", getCurrentUri());
                  startService(intent);
              }
              return true;

          case R.id.rewind:
              if (isPlayingPlaylist()) {
                  // The service seeks to 0 and position 0 is stored for the playlist's current
                  // item, which may differ from the displayed one; the seek bar is reset only if
                  // the displayed track is the one playing.
                  audioService.seekTo(0);
                  if (audioCacheService != null && playlist != null) {
                      AudioItem currentItem = playlist.getCurrentItem();
                      if (currentItem != null) {
                          audioCacheService.setPosition(currentItem.uri, 0);
                      }
                  }

                  if (getSeekBar() != null) {
                      if (isCurrentTrackPlaying()) {
                          seekBar.setProgress(0);
                          setCurrentTime("0:00");
                      }
                  }
              }
              return true;

          case R.id.stop:
              if (isPlayingPlaylist()) {
                  // Stop is sent whenever the service holds this playlist, whatever track it is
                  // on.
                  startService(new Intent("com.jalrivel.app040.audio.action.STOP", null, getApplicationContext(), AudioService.class));
              }
              return true;

          case R.id.preferences:
              startActivity(new Intent(Podcast33031_Episode.this, PodcastPreferences.class));
              return true;

          case R.id.share:
              // Builds "title (details) uri", where details join artist, album and abbreviated
              // date with commas. For example, artist present, no album and a parseable date give
              // "title (artist, date) uri"; with none of the three the text is "title uri". A date
              // DateParser cannot parse adds nothing.
              String summaryText = "";

              String showTitle = getTitle().toString();
              if ((playlist != null)) {
                  AudioItem currentItem = playlist.getItem(trackIndex);
                  if (currentItem != null) {
                      String episodeTitle = currentItem.title;
                      String artist = currentItem.artist;
                      String album = currentItem.album;
                      String dateString = currentItem.date;

                      boolean hasDetails = false;

                      boolean hasArtist = artist != null && artist.length() > 0;
                      boolean hasAlbum = album != null && album.length() > 0;
                      boolean hasDate = dateString != null && dateString.length() > 0;

                      if (hasArtist || hasAlbum || hasDate) {
                          hasDetails = true;
                      }
                      String details = "";

                      if (hasDetails) {
                          details = " (";

                          if (hasArtist) {
                              details += artist;
                              if (hasAlbum) {
                                  details += ", " + album;
                              }
                              if (hasDate) {
                                  Date date = DateParser.parse(dateString);
                                  if (date != null) {
                                      details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                  }
                              }
                          } else if (hasAlbum) {
                              details += album;
                              if (hasDate) {
                                  Date date = DateParser.parse(dateString);
                                  if (date != null) {
                                      details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                  }
                              }
                          } else if (hasDate) {
                              Date date = DateParser.parse(dateString);
                              if (date != null) {
                                  details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                              }
                          }

                          details += ")";
                      }

                      String url = currentItem.uri;
                      summaryText = episodeTitle + details + " " + url;
                  }
              }
              // Without a playlist only the screen title is shared; with a playlist but no item at
              // trackIndex the summary stays empty.
              if (playlist == null) {
                  summaryText = showTitle;
              }
              final Intent intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              // The summary is placed into the listening_to string and sent as plain text to any
              // app accepting ACTION_SEND.
              intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, summaryText));
              startActivity(intent);

              return true;
      }

      return super.onOptionsItemSelected(item);
  }

  private static void addMenuItem(ContextMenu menu, int id, int resId) {
    // Adds an entry only when its id is absent, so an id that two branches both add appears once.
    if (menu.findItem(id) == null) {
      menu.add(Menu.NONE, id, Menu.NONE, resId);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu == null) {
      return;
    }

    // Entries are added only while the cache service and playlist are available; their ids 11 to
    // 19 are dispatched in onContextItemSelected.
    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (audioCacheService != null && playlist != null) {

      AudioItem item = playlist.getItem(trackIndex);
      // Downloadable here means the item allows download and is not yet cached, the same rule as
      // the options menu.
      final boolean downloadable =
          (item != null) &&
          item.isDownloadable() &&
          !audioCacheService.isCached(getCurrentUri());
      
      
      if (downloadable) {
        // download as normal file
        if (downloadsEnabled && canDownload(getCurrentUri())) {
          // 11 downloads and then plays, 12 only downloads.
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }

        // see what else the file can do (cancel, stream, pause, stop)
        if (isDownloading(getCurrentUri())) {
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        }

        // add Stream option, if not already streaming
        String uri = getCurrentUri();

        boolean notStreaming = false;
        
        if (audioCacheService != null) {
          CacheItem.Status status = audioCacheService.getStatus(uri);
          // Streaming is offered only when the file is in none of the streaming, downloading,
          // downloaded, playing or paused states, for example when its status is NONE or
          // CANCELLED.
          notStreaming =
              (status != CacheItem.Status.STREAMING) &&
              (status != CacheItem.Status.DOWNLOADING) &&
              (status != CacheItem.Status.DOWNLOADED) &&
              (status != CacheItem.Status.PLAYING) &&
              (status != CacheItem.Status.PAUSED);
                  
        }

        if (notStreaming) {
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }
        // Pause needs the service to be on this track and playing; stop also accepts paused.
        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }


      } else {
        // For non-downloadable or cached episodes play is offered unless this very track is
        // already playing.
        if (audioService != null) {
          if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            // allow to play
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
          if (isCurrentTrackPlaying() && audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }
          // allow to stop
          if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        } else {
          if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            // allow to play
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
        }
      }
      
      // allow rewind if not at beginning
      if (seekBar != null && seekBar.getProgress() > 0) {
        // Rewind is offered only when the seek bar is past position 0.
        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      }

      // allow to delete
      if (audioCacheService.isCached(getCurrentUri())) {
        // Delete is offered for any cached file, downloadable branch or not.
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case 11:
        {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              // Each download-and-play gets a fresh request code so its PendingIntent does not
              // replace one created for an earlier request.
              int playIntentRequestCode = RequestCodes.next();
              PendingIntent playIntent = Podcast33031.createPlayIntent(this, playlist, trackIndex, audioItem.title, playIntentRequestCode);
              
              if (audioCacheService != null) {
                // The play PendingIntent goes either to the bound cache service or, through the
                // AUTOPLAY_INTENT extra, to a DOWNLOAD intent with AUTOPLAY true.
                audioCacheService.downloadAndPlay(getCurrentUri(), false, true, playIntent);
              } else {
                final Intent intent = new Intent("com.jalrivel.app040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.jalrivel.app040.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.jalrivel.app040.extra.AUTOPLAY", true);
                intent.putExtra("com.jalrivel.app040.extra.AUTOPLAY_INTENT", playIntent);
                startService(intent);
              }
              
              getActivityTitleForAnalytics();
            }
          }
        }
        break;
      case 12:
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentUri(), false);
        } else {
          final Intent intent = new Intent("com.jalrivel.app040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.jalrivel.app040.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.jalrivel.app040.extra.AUTOPLAY", false);
          startService(intent);
        }
        break;
      case 13:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUri());
        }
        break;
      case 14:
        // 14 always streams, ignoring the play mode preference; 15 uses the preferred mode like
        // the play button.
        startPlayback(PlayMode.STREAM);
        
        getActivityTitleForAnalytics();
        break;
      case 15:
        startPlayback(playMode);
        
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause is only sent when the service is on the displayed track.
        if (isCurrentTrackPlaying()) {
          pausePlayback();
        }
        break;
      case 17:
        if (isPlayingPlaylist()) {
          startService(new Intent("com.jalrivel.app040.audio.action.STOP", null, getApplicationContext(), AudioService.class));
        }
        break;
      case 18:
        if (isPlayingPlaylist()) {
          // Same rewind steps as the options menu item.
          audioService.seekTo(0);

          if ((audioCacheService != null) && (playlist != null)) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setPosition(currentItem.uri, 0);
            }
          }

          if (getSeekBar() != null) {
            if (isCurrentTrackPlaying()) {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
        }
        break;
      case 19:
        if (audioCacheService != null) {
          audioCacheService.delete(getCurrentUri());
        } else {
          Intent intent = new Intent("com.jalrivel.app040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.jalrivel.app040.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  private SeekBar getSeekBar() {
    if (seekBar == null) {
      // Looks the bar up once and keeps it until onStop or refreshPlaybackUi replaces it.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * True when the service holds this same playlist, whatever track it is on and whether or not it
   * is actually playing.
   */
  private boolean isPlayingPlaylist() {
    return 
        audioService != null &&
        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }
  /**
   * Adds to isPlayingPlaylist the check that the service's current track is the displayed one; it
   * still does not check that audio is playing.
   */
  private boolean isCurrentTrackPlaying() {
    return 
        audioService != null &&
        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
        audioService.currentTrack == trackIndex;
  }

  /**
   * Without a cache service nothing can be downloaded; otherwise every status except queued,
   * downloading, downloaded and playing allows a download, so CANCELLED or ERROR allow a retry.
   */
  private boolean canDownload(String uri) {
    if (audioCacheService == null) {
      return false;
    }

    CacheItem.Status status = audioCacheService.getStatus(uri);
    return
        status != CacheItem.Status.QUEUED &&
        status != CacheItem.Status.DOWNLOADING &&
        status != CacheItem.Status.DOWNLOADED &&
        status != CacheItem.Status.PLAYING;
  }
  
  /**
   * Queued counts as downloading here, which is what shows the cancel entries in the menus.
   */
  private boolean isDownloading(String uri) {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.Status status = audioCacheService.getStatus(uri);
    return
        status == CacheItem.Status.QUEUED ||
        status == CacheItem.Status.DOWNLOADING;
  }



  /**
   * Get URI of file associated with current track
   */
  private String getCurrentUri() {
    // Returns an empty string when there is no playlist or no item at trackIndex; receivers and
    // isCurrentFile require a non-empty uri, so a missing track never matches any broadcast.
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        return item.uri;
      }
    }

    return "";
  }

  private boolean isCurrentFile(String filename) {
    return filename != null && (filename.length() > 0) && filename.equals(getCurrentUri());
  }

  private void setCacheStatus(final CacheItem.Status status) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }

    if (statusText != null) {
      // STOPPED and READY leave the status line blank; every other status shows its label.
      if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
        statusText.setText("");
      } else {
        statusText.setText(status.getLabel(this));
      }
    }
  }
  
  private void setStatusText(final String msg) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }

    if (statusText != null) {
      statusText.setText(msg);
    }
  }

  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }

    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * An index with no playlist item is ignored and trackIndex keeps its old value; otherwise every
   * episode view, the status, progress, total time, menus and play state are refreshed for the new
   * track.
   */
  private void showTrack(int aTrackIndex) {
    if (playlist != null) {
      final AudioItem audioItem = playlist.getItem(aTrackIndex);

      if (audioItem != null) {
        trackIndex = aTrackIndex;
        
        String episodeTitle = audioItem.title;
        String episodeSubtitle = audioItem.description;
        String dateString = "";

        // A parseable date becomes an abbreviated relative span against now, with minute
        // resolution, such as a few hours ago; an unparseable date is shown as the raw string, and
        // an empty one hides the date view.
        if (audioItem.date != null && audioItem.date.length() > 0) {
          Date dateObj = DateParser.parse(audioItem.date);
          Date currentDate = new Date();
          if (dateObj != null) {
            dateString =
                DateUtils.getRelativeTimeSpanString(
                    dateObj.getTime(), 
                    currentDate.getTime(),
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            dateString = audioItem.date;
          }
        }

        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null)
          tv.setText(episodeTitle);

        // set "track x of y" text
        tv = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
          // The index is zero-based, so trackIndex 0 of a 12-item playlist shows as 1 of 12.
          final String trackXofY = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
          if (tv != null) {
            tv.setText(trackXofY);
            tv.setVisibility(View.VISIBLE);
          }
        } else if (tv != null) {
          tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (dateString != null && dateString.length() > 0) {
          if (tv != null) {
            tv.setText(dateString);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        tv = (TextView) findViewById(R.id.description_text);
        if (tv != null) {
          // A null description shows the no_description string; an empty one is shown as is.
          if (episodeSubtitle != null) {
            tv.setText(episodeSubtitle);
          } else {
            tv.setText(getString(R.string.no_description));
          }
        }

        String artistText = "";
        TextView labelTv = (TextView) findViewById(R.id.artist_heading);
        View labelDivider = findViewById(R.id.artist_line);
        tv = (TextView) findViewById(R.id.artist_text);
        if (artistText.length() > 0) {
          if (labelTv != null) {
            labelTv.setVisibility(View.VISIBLE);
          }
          if (labelDivider != null) {
            labelDivider.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(artistText);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelTv != null) {
            labelTv.setVisibility(View.GONE);
          }
          if (labelDivider != null) {
            labelDivider.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        
        updateStatusForFile(audioItem.uri);

        // Stays NONE without a cache service, which hides the progress bar.
        CacheItem.Status status = CacheItem.Status.NONE;
        if (audioCacheService != null) {
          status = audioCacheService.getStatus(audioItem.uri);
        }

        // for non-downloads, no need to show a %-ge bar
        if (status != CacheItem.Status.DOWNLOADING) {
          hideDownloadProgress();
        }

        // set progress, if any
        updateProgressForFile(audioItem.uri);

        // set total time
        if (audioItem.duration > 0) {
          setTotalTime(FormatUtils.formatSeconds(audioItem.duration));

          // set max value of seekbar
          if (getSeekBar() != null) {
            // duration is in seconds and the bar works in milliseconds, so 125 becomes a maximum
            // of 125000.
            seekBar.setMax(audioItem.duration * 1000);
          }
        }

        updateGotoTrackItem();
        updateDownloadMenuItems();

        // Applies the service's state with the same branches as the STATE_CHANGED receiver,
        // reading it through getState().
        if (audioService != null) {
          setPlayPauseVisible(audioService.isPlaying());
          
          final AudioService.State state = audioService.getState();
          
          if (state== AudioService.State.Playing) {
            refreshPlaybackUi();
            stopBlink();
            setCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.Status.PLAYING));
          }
          else if (state == AudioService.State.Paused) {
            startBlink();
            setCacheStatus(CacheItem.Status.PAUSED);
          }
          else if (state == AudioService.State.Stopped) {
            resetSeekBar();
            stopBlink();
            setCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.Status.STOPPED));
          }
          else if (state == AudioService.State.Preparing) {
            stopBlink();
            if (playlist != null) {
              AudioItem item = playlist.getItem(trackIndex);
              if (item != null) {
                if (item.isDownloadable()) {
                  if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                    setStatusText(getString(R.string.buffering));
                  }
                }
              }
            }
          }
        }

        getActivityTitleForAnalytics();

        new StringBuilder("Podcast (").append(ActivityTitles.get(this, parentClassIndex)).append(")");
      }
    }
  }
  
  /**
   * Keeps the goto item in step without waiting for the next onPrepareOptionsMenu.
   */
  private void updateGotoTrackItem() {
    // display the goto track item if another track of this playlist is playing
    if (gotoCurrentItem != null) {
      final boolean currentlyVisible = gotoCurrentItem.isVisible();

      // Visible when the service holds this playlist and its current index is not the displayed
      // track.
      final boolean itsVisible = 
          audioService != null &&
          (trackIndex != -1) &&
          isPlayingPlaylist() &&
          !(playlist != null && (playlist.getCurrentIndex() == trackIndex));

      // The menu is rebuilt only when visibility actually changes, avoiding a rebuild on every
      // broadcast.
      if (currentlyVisible != itsVisible) {
        gotoCurrentItem.setVisible(itsVisible);
        this.supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Applies the download, cancel and delete rules to the cached menu items and rebuilds the menu
   * once at the end only if any visibility changed.
   */
  private void updateDownloadMenuItems() {
    boolean needToInvalidateMenu = false;
    
    if (audioCacheService != null && playlist != null) {
      final String uri = getCurrentUri();
      final AudioItem item = playlist.getItem(trackIndex);
      final boolean downloadable = item == null ? false : (item.isDownloadable() && !audioCacheService.isCached(uri));

      if (downloadItem != null) {
        final boolean currentlyVisible = downloadItem.isVisible();
        final boolean itsVisible = downloadable && canDownload(uri);
        if (currentlyVisible != itsVisible) {
          downloadItem.setVisible(itsVisible);
          needToInvalidateMenu = true;
        }
      }

      if (cancelDownloadItem != null) {
        final boolean currentlyVisible = cancelDownloadItem.isVisible();
        // Unlike the menu built in onPrepareOptionsMenu, cancel is shown here only for
        // DOWNLOADING, not for QUEUED.
        final boolean itsVisible = downloadable && (audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.Status.DOWNLOADING);
        if (currentlyVisible != itsVisible) {
          cancelDownloadItem.setVisible(itsVisible);
          needToInvalidateMenu = true;
        }
      }

      if (deleteItem != null) {
        final boolean currentlyVisible = deleteItem.isVisible();
        final boolean itsVisible=  item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUri());
        if (currentlyVisible != itsVisible) {
          deleteItem.setVisible(itsVisible);
          needToInvalidateMenu = true;
        }
      }

    } else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        needToInvalidateMenu = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        needToInvalidateMenu = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        needToInvalidateMenu = true;
      }
    }

    if (needToInvalidateMenu) {
      this.supportInvalidateOptionsMenu();
    }
  }



  /**
   * Returns the cache service's status for the uri unless it is NONE or the service is missing, in
   * which case the default is used. For example, a cache status of DOWNLOADED with default PLAYING
   * gives DOWNLOADED.
   */
  private CacheItem.Status resolveCacheState(String uri, CacheItem.Status defaultStatus) {
    CacheItem.Status cacheState = CacheItem.Status.NONE;
    if (audioCacheService != null) {
      cacheState = audioCacheService.getStatus(uri);
    }
    return cacheState != CacheItem.Status.NONE ? cacheState : defaultStatus;
  }

  /**
   * Does nothing without a cache service, leaving the status line unchanged.
   */
  private void updateStatusForFile(String uri) {
    if (audioCacheService != null) {
      CacheItem.Status cacheState = audioCacheService.getStatus(uri);
      setCacheStatus(cacheState);
    }
  }
  
  /**
   * Only a stored position above 0 moves the seek bar; 0 or no stored value leaves it as it is.
   */
  private void updateProgressForFile(String uri) {
    if (audioCacheService != null) {

      int lastPosition = audioCacheService.getPosition(uri);
      if (lastPosition > 0 && getSeekBar() != null) {
        seekBar.setProgress(lastPosition);
        setCurrentTime(FormatUtils.formatMillis(lastPosition));
      }
    }
  }
  
  /**
   * Returns the seek bar and current time to the start, used when the service stops or plays
   * another track.
   */
  private void resetSeekBar() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00"); // current time
  }

  /**
   * Re-fetches the seek bar every call and does nothing more without a bound audio service. For a
   * prepared service on the displayed track it shows the live duration and position and starts the
   * one-second updater; otherwise it shows the position stored in the cache service, or 0.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    // if we have an AudioService and the track is playing, set up the seek bar
    if (seekBar != null && audioService != null) {

      final boolean playlistIsPlaying =
          playlist != null &&
          playlist.isSamePlaylist(audioService.getPlaylist());

      final boolean isCurrentTrackPlaying =
          playlistIsPlaying &&
          audioService.currentTrack == trackIndex;

      if (audioService.isPrepared() && isCurrentTrackPlaying) {
        // The service's duration replaces the item-based maximum that showTrack set from the
        // playlist metadata.
        int seekMax = audioService.getDuration();
        seekBar.setMax(seekMax);

        int seekPosition = audioService.getCurrentPosition();

        if (seekPosition > 0) {
          seekBar.setProgress(seekPosition);
          setCurrentTime(FormatUtils.formatMillis(seekPosition));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00"); // current time
        }

        int seekDuration = audioService.getDuration();
        if (seekDuration > 0)
          setTotalTime(FormatUtils.formatMillis(seekDuration));
        else
          setTotalTime("0:00");

        // update the display if we're playing music
        if (audioService.isPlaying()) {
          // The updater then reposts itself every second for as long as the service keeps playing.
          seekBar.postDelayed(seekUpdater, 1000); 
        }
      } else {
        AudioItem item = null;
        if (playlist != null) {
          item = playlist.getItem(trackIndex);
        } 
        if (audioCacheService == null || item == null) {
          seekBar.setProgress(0);
        } else {
          int lastPosition = audioCacheService.getPosition(item.uri);
          if (lastPosition > 0) {
            seekBar.setProgress(lastPosition);
            setCurrentTime(FormatUtils.formatMillis(lastPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
      }

      // A new listener is installed on every refresh, replacing the previous one.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {
          // Only user drags act: the service seeks only when it is on this track, while the time
          // label and the stored cache position follow the drag regardless, as long as an audio
          // service is bound.
          if (fromUser) {
            // see if we're playing
            if (audioService != null) {

              final boolean playlistIsPlaying =
                  playlist != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist());

              final boolean isCurrentTrackPlaying =
                  playlistIsPlaying &&
                  audioService.currentTrack == trackIndex;

              // set up the display
              if (isCurrentTrackPlaying) {
                audioService.seekTo(progress);
              }
              setCurrentTime(FormatUtils.formatMillis(progress));

              if (audioCacheService != null) {
                audioCacheService.setPosition(getCurrentUri(), progress);
              }
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      // display the play/pause as appropriate
      setPlayPauseVisible(audioService.isPlaying() && isCurrentTrackPlaying);
      
    }
  }

  /**
   * Each run flips timeCurrent between visible and invisible, which startBlink and stopBlink turn
   * on and off while playback is paused.
   */
  private Blinker blinker =
      new Blinker(
          new Runnable() {
            @Override
            public void run() {
              if (timeCurrent != null) {
                if (blinkOn) {
                  timeCurrent.setVisibility(View.VISIBLE);
                } else {
                  timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
              }
            }
          });

  /**
   * Which visibility the next blink run applies; flipped after each run.
   */
  private boolean blinkOn;

  /**
   * true shows pause and hides play, and makes a tap on the buttons area pause; false does the
   * reverse so the area starts playback.
   */
  private void setPlayPauseVisible(boolean isPlaying) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      buttonsView.setOnClickListener(isPlaying? pauseClickListener : playClickListener);
    }
    
    if (playButton != null)
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    if (pauseButton != null)
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
  }

  /**
   * Sets the total time text in the view
   *
   * @param time the time in the format M:ss
   */
  private void setTotalTime(String time) {
    if (timeTotal == null) {
      timeTotal = (TextView) findViewById(R.id.time_total);
    }

    if (timeTotal != null) {
      timeTotal.setText(time);
    }
  }

  /**
   * Sets the current time text in the view
   *
   * @param time the time in the format M:ss
   */
  private void setCurrentTime(String time) {
    if (timeCurrent == null) {
      timeCurrent = (TextView) findViewById(R.id.time_current);
    }

    if (timeCurrent != null) {
      timeCurrent.setText(time);
    }
  }

  /**
   * Runnable that will be scheduled to continually fire to update the seek bar.
   */
  private Runnable seekUpdater = new Runnable() {
    @Override
    public void run() {
      if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
        boolean playlistIsPlaying =
            playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist());

        boolean currentTrackIsPlaying =
            playlistIsPlaying &&
            audioService.currentTrack == trackIndex;
        
        if (currentTrackIsPlaying) {
          int seekPos = audioService.getCurrentPosition();
          // A position of 0 or less is shown as the start of the track.
          if (seekPos > 0) {
            seekBar.setProgress(seekPos);

            setCurrentTime(FormatUtils.formatMillis(seekPos));

          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00"); // current time
          }
          
        }
        
        if (audioService.isPlaying()) {
          
          // update the bar every second
          seekBar.postDelayed(seekUpdater, 1000); 
        }

      }
    }
  };

  private void startAndBindAudio(Intent intent) {
    // The service is started as well as bound so playback goes on after this screen unbinds in
    // onStop.
    startService(intent);

    if (!audioBound) {
      audioBinding = true;
      // When not yet bound, onServiceConnected refreshes the UI once the bind completes; when
      // already bound, the refresh happens right away.
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      refreshPlaybackUi();
    }
  }

  private void startBlink() {
    if (blinker != null) {
      // The running flag keeps a second call from posting the blink task twice.
      if (!blinker.running) {
        blinker.handler.postDelayed(blinker.task, blinker.interval);
        blinker.running = true;
      }
    }
  }

  private void stopBlink() {
    // Without the time view nothing is cancelled; otherwise the blink task is removed and the time
    // is left visible.
    if (blinker != null && timeCurrent != null) {
      blinker.handler.removeCallbacks(blinker.task);
      blinker.running = false;
      timeCurrent.setVisibility(View.VISIBLE);
    }
  }
}
