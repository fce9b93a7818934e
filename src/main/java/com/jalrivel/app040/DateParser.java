/*
 * Tries each pattern in turn on the text after its first comma and accepts a result only when the
 * whole remaining text is consumed. Parsing uses English names and strict field checks.
 */
package com.jalrivel.app040;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates of RSS feeds (RFC 822: "Tue, 02 Jun 2026 09:30:00 GMT", the weekday and the
 * seconds optional, a two- or four-digit year).
 */
public final class DateParser {
  /**
   * The pattern with seconds is tried first. If it fails, the one without seconds is tried.
   */
  private static final String[] PATTERNS = { "d MMM yy HH:mm:ss z", "d MMM yy HH:mm z" };

  private DateParser() {
  }

  /**
   * The date, or null when the text is none of the patterns.
   */
  public static Date parse(String text) {
    if (text == null) {
      return null;
    }
    String s = text.trim();
    // Everything up to the first comma, the weekday, is dropped, so text with or without a weekday
    // reaches the same patterns.
    int comma = s.indexOf(',');
    if (comma >= 0) {
      s = s.substring(comma + 1).trim();
    }
    for (String pattern : PATTERNS) {
      // Locale.US makes English month and zone names parse whatever the device's language.
      SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
      // Non-lenient parsing rejects out-of-range fields, such as day 32, instead of rolling them
      // into the next month.
      format.setLenient(false);
      ParsePosition position = new ParsePosition(0);
      Date date = format.parse(s, position);
      // Text left over after the match, such as an extra word, rejects that pattern.
      if (date != null && position.getIndex() == s.length()) {
        return date;
      }
    }
    return null;
  }
}
