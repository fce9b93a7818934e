/*
 * Mutable per-episode record kept in AudioCacheService's map, with the Status values that the
 * cache and the player set. Each status has an optional string resource used as its on-screen
 * label.
 */
package com.jalrivel.app040;

import android.content.Context;

/**
 * What the audio cache knows of one episode: its downloaded file, its status and its position.
 */
public class CacheItem {
  public enum Status {
    NONE(0),
    QUEUED(R.string.status_queued),
    DOWNLOADING(R.string.status_downloading),
    DOWNLOADED(R.string.status_downloaded),
    STREAMING(R.string.status_streaming),
    PLAYING(R.string.status_playing),
    PAUSED(R.string.status_paused),
    STOPPED(0),
    READY(0),
    CANCELLED(R.string.status_cancelled),
    ERROR(R.string.status_error);

    private final int labelId;

    Status(int labelId) {
      this.labelId = labelId;
    }

    public String getLabel(Context context) {
      // A label id of 0 means no label, so NONE, STOPPED and READY give an empty string.
      return labelId == 0 ? "" : context.getString(labelId);
    }
  }

  /** the downloaded file, null until the download is in */
  public String path;
  public Status status = Status.NONE;
  /** in milliseconds */
  public int position;
}
