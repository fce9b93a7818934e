/*
 * Value object for one feed episode, parcelled so it can travel in intent extras such as
 * AudioService's CURRENT_ITEM. The URI's scheme and the MIME type decide whether the episode is a
 * local file, a stream or a downloadable file; AudioCacheService downloads only the last kind.
 */
package com.jalrivel.app040;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One episode of a playlist, as its feed gives it.
 */
public class AudioItem implements Parcelable {
  /** the enclosure's URL */
  public String uri;
  public String title;
  public String artist;
  public String album;
  /** the pubDate as the feed writes it */
  public String date;
  public String description;
  /** in seconds, 0 when unknown */
  public int duration;
  /** the enclosure's MIME type */
  public String type;
  /** the feed gives it as a live item (podcast:liveItem) */
  public boolean live;

  public AudioItem() {
  }

  public boolean isSameItem(AudioItem other) {
    // Two items are the same episode when their URIs match. Two null URIs count as equal, because
    // TextUtils.equals returns true for null and null.
    return other != null && TextUtils.equals(uri, other.uri);
  }

  private String getScheme() {
    String scheme = uri == null ? null : Uri.parse(uri).getScheme();
    // Lowercased so "HTTP" and "http" compare alike. A null URI, or one without a scheme, gives an
    // empty string.
    return scheme == null ? "" : scheme.toLowerCase();
  }

  /**
   * A file on this device.
   */
  public boolean isLocal() {
    String scheme = getScheme();
    // A bare absolute path such as "/sdcard/show.mp3" has no scheme but still counts as local.
    return scheme.equals("file") || scheme.equals("content") || (uri != null && uri.startsWith("/"));
  }

  /**
   * A stream with no file behind it: an RTSP URI, or an HLS or Shoutcast playlist.
   */
  public boolean isStream() {
    String mimeType = type == null ? "" : type.toLowerCase();
    // Matches types such as "audio/x-mpegurl" and "application/vnd.apple.mpegurl" (both end in
    // mpegurl) and "audio/x-scpls". A null type counts as "" and matches none of them.
    return getScheme().equals("rtsp") || mimeType.endsWith("mpegurl") || mimeType.endsWith("x-scpls");
  }

  public boolean isLive() {
    return live;
  }

  /**
   * A file on a web server, which can be downloaded.
   */
  public boolean isDownloadable() {
    String scheme = getScheme();
    // An http or https URI that is neither a stream type nor a live item; anything else is played
    // but never downloaded.
    return (scheme.equals("http") || scheme.equals("https")) && !isStream() && !isLive();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The write order must match the read order in createFromParcel field for field; any change
    // has to be made in both places.
    out.writeString(uri);
    out.writeString(title);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(date);
    out.writeString(description);
    out.writeInt(duration);
    out.writeString(type);
    // Parcel has no boolean write, so live is stored as 1 or 0 and read back as non-zero.
    out.writeInt(live ? 1 : 0);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem();
      item.uri = in.readString();
      item.title = in.readString();
      item.artist = in.readString();
      item.album = in.readString();
      item.date = in.readString();
      item.description = in.readString();
      item.duration = in.readInt();
      item.type = in.readString();
      item.live = in.readInt() != 0;
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
