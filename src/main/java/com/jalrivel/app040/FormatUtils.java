/*
 * Turns durations and byte counts into display strings. Seconds or milliseconds become clock-style
 * times with US digits, and byte counts become short file sizes dropped into format strings the
 * caller supplies.
 */
package com.jalrivel.app040;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats times and sizes for the screens.
 */
public final class FormatUtils {
  private FormatUtils() {
  }

  /**
   * M:SS below an hour, H:MM:SS from an hour on.
   */
  public static String formatSeconds(int seconds) {
    // Integer division splits the total: 3725 s gives 1 h, 2 min and 5 s, so "1:02:05".
    int hours = seconds / 3600;
    int minutes = (seconds / 60) % 60;
    int secs = seconds % 60;
    return hours > 0
        ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
        : String.format(Locale.US, "%d:%02d", minutes, secs);
  }

  public static String formatMillis(int millis) {
    // Drops the remainder, so 61999 ms is 61 s, shown as "1:01".
    return formatSeconds(millis / 1000);
  }

  /**
   * Fills the format with the two sizes, as in "Downloading 1.2 MB of 5.0 MB".
   */
  public static String formatProgress(Context context, long progress, long total, String format) {
    return String.format(format, Formatter.formatShortFileSize(context, progress), Formatter.formatShortFileSize(context, total));
  }

  public static String formatSize(Context context, long size, String format) {
    return String.format(format, Formatter.formatShortFileSize(context, size));
  }

  public static int toKilobytes(long bytes) {
    // Truncates, so 6143 bytes gives 5.
    return (int) (bytes / 1024);
  }
}
