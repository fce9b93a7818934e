/*
 * An ordered episode list plus the selection state the audio service keeps on it. The current
 * index is not checked when set but reads as no item when out of range. Two playlists count as the
 * same show by screen class name alone.
 */
package com.jalrivel.app040;

import java.util.ArrayList;
import java.util.List;

/**
 * A show's episodes; the audio service keeps its current index and state.
 */
public class Playlist {
  /** the show's screen, whose episodes these are */
  public String activityClassName;
  /** the show's name, which its episode screen's class name contains */
  public String activityName;
  public AudioService.State state = AudioService.State.Stopped;

  private final List<AudioItem> items = new ArrayList<AudioItem>();
  /**
   * -1 means no track is chosen, so getCurrentItem returns null.
   */
  private int currentIndex = -1;

  public Playlist(String activityClassName, String activityName) {
    this.activityClassName = activityClassName;
    this.activityName = activityName;
  }

  public void add(AudioItem item) {
    items.add(item);
  }

  public int size() {
    return items.size();
  }

  public boolean hasTrack(int index) {
    return index >= 0 && index < items.size();
  }

  public AudioItem getItem(int index) {
    // Any index outside 0..size-1 gives null rather than throwing.
    return hasTrack(index) ? items.get(index) : null;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  /**
   * The same show, even when its feed was loaded again.
   */
  public boolean isSamePlaylist(Playlist other) {
    // Compares only the screen class name, so a reloaded feed with different items still matches.
    return other != null && activityClassName.equals(other.activityClassName);
  }
}
