/*
 * Parses a podcast RSS stream into a Playlist and keeps the latest one in a static field shared by
 * the screens. The parser walks the pull events once. It tracks the show's title and author seen
 * so far, along with the episode being built. An episode is opened at an item tag and filled from
 * its child tags. It is kept at its end tag only if it got an enclosure URL.
 */
package com.jalrivel.app040;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the show's playlist, read from its RSS feed.
 */
public final class Podcast33031_PlaylistManager {
  private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

  /**
   * Shared across screens, replaced whole by setPlaylist, and null until the first load.
   */
  private static Playlist playlist;

  private Podcast33031_PlaylistManager() {
  }

  /**
   * The show's playlist, null before its feed is loaded.
   */
  public static Playlist getPlaylist() {
    return playlist;
  }

  static void setPlaylist(Playlist newPlaylist) {
    playlist = newPlaylist;
  }

  /**
   * Reads the episodes of an RSS feed: each item (or podcast:liveItem) with an enclosure, its
   * title, pubDate, description, itunes:author (else the show's) and itunes:duration; the album is
   * the show's title.
   */
  static Playlist parse(InputStream in) throws XmlPullParserException, IOException {
    XmlPullParser parser = Xml.newPullParser();
    // Makes getName return the local name and getNamespace the namespace URI. The branches below
    // rely on this to tell itunes tags from plain RSS ones.
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
    // A null encoding lets the parser detect the encoding from the stream.
    parser.setInput(in, null);

    Playlist episodes = new Playlist(Podcast33031.class.getName(), "Podcast33031");
    String showTitle = null;
    String showAuthor = null;
    AudioItem item = null;
    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
      String name = parser.getName();
      // Matched on the local name, so a liveItem in any namespace counts.
      boolean isItem = "item".equals(name) || "liveItem".equals(name);
      if (event == XmlPullParser.END_TAG && isItem && item != null) {
        if (item.uri != null) {
          episodes.add(item);
        }
        item = null;
      } else if (event != XmlPullParser.START_TAG) {
        continue;
      } else if (isItem) {
        item = new AudioItem();
        item.live = "liveItem".equals(name);
        // Copies the show values known so far. A show title or author that appears after an item
        // does not reach that item.
        item.album = showTitle;
        item.artist = showAuthor;
      } else if (ITUNES.equals(parser.getNamespace())) {
        if ("author".equals(name)) {
          String author = parser.nextText().trim();
          if (item != null) {
            item.artist = author;
          } else {
            // An itunes:author outside any item sets the show's default author.
            showAuthor = author;
          }
        } else if ("duration".equals(name) && item != null) {
          item.duration = parseDuration(parser.nextText());
        }
      } else if (!"".equals(parser.getNamespace())) {
        continue;
      } else if ("title".equals(name)) {
        String title = parser.nextText().trim();
        if (item != null) {
          item.title = title;
        } else if (showTitle == null) {
          showTitle = title;
        }
      } else if (item == null) {
        continue;
      } else if ("enclosure".equals(name)) {
        // Attributes are read with no namespace, as RSS writes them.
        item.uri = parser.getAttributeValue(null, "url");
        item.type = parser.getAttributeValue(null, "type");
      } else if ("pubDate".equals(name)) {
        item.date = parser.nextText().trim();
      } else if ("description".equals(name)) {
        item.description = parser.nextText().trim();
      }
    }
    return episodes;
  }

  /**
   * Seconds, M:SS or H:MM:SS; 0 for anything else.
   */
  static int parseDuration(String text) {
    int seconds = 0;
    try {
      // "1:01:05" gives (1*60+1)*60+5 = 3665, and "90" gives 90. An empty or non-numeric part
      // makes parseInt throw, and the result is 0.
      for (String part : text.trim().split(":")) {
        seconds = seconds * 60 + Integer.parseInt(part);
      }
    } catch (NumberFormatException e) {
      return 0;
    }
    return seconds;
  }
}
