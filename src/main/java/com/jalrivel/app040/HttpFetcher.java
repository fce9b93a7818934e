/*
 * Fetches over HTTP in two steps. openConnection makes the request and follows redirects by hand
 * until it reaches a final response. download then streams that connection's body into a file and
 * reports progress to a ProgressCallback. The callback first learns the expected length, is then
 * polled every threshold bytes, and can stop the transfer. download always disconnects, and it
 * removes the file unless the body was read to its end. hasUnacceptableContentType lets a caller
 * check an opened connection's declared type before downloading.
 */
package com.jalrivel.app040;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Opens HTTP connections and downloads their bodies into files.
 */
public final class HttpFetcher {
  /**
   * Hops beyond this count are not followed: the sixth 3xx response is returned to the caller as
   * it is.
   */
  private static final int MAX_REDIRECTS = 5;

  /**
   * Told the size of a download and its progress; its answer to onProgress stops the download.
   */
  public interface ProgressCallback {
    /** the number of bytes between two onProgress calls */
    int getUpdateThreshold();

    void setTotalBytes(long totalBytes);

    /** true stops the download */
    boolean onProgress(long progressBytes);
  }

  private HttpFetcher() {
  }

  /**
   * Opens the URI, following redirects (from http to https too); an HTTP error status is an
   * IOException.
   */
  public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
    URL url = new URL(uri);
    for (int redirects = 0; ; redirects++) {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(connectTimeout);
      connection.setReadTimeout(readTimeout);
      // Redirects are handled by the loop instead, which lets a hop change protocol and caps the
      // number of hops.
      connection.setInstanceFollowRedirects(false);
      if (acceptHeader != null) {
        connection.setRequestProperty("Accept", acceptHeader);
      }
      if (userAgent != null) {
        connection.setRequestProperty("User-Agent", userAgent);
      }

      int status = connection.getResponseCode();
      String location = connection.getHeaderField("Location");
      // A 3xx response without a Location header also falls through to the last branch and is
      // returned.
      if (status >= 300 && status < 400 && location != null && redirects < MAX_REDIRECTS) {
        connection.disconnect();
        // Resolves a relative Location against the URL just requested.
        url = new URL(url, location);
      } else if (status >= 400) {
        connection.disconnect();
        throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
      } else {
        return connection;
      }
    }
  }

  /**
   * Whether the response's MIME type, without its parameters, is one of the given ones.
   */
  public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
    String contentType = connection.getContentType();
    if (contentType == null) {
      return false;
    }
    // Keeps only the part before any parameters and lowercases it, so "Audio/MPEG; charset=x"
    // compares as "audio/mpeg".
    String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
    for (String unacceptable : unacceptableMimeTypes) {
      if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Writes the response body to the file. A download that the callback stops, or that fails,
   * leaves no file behind.
   */
  public static void download(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
    boolean complete = false;
    try {
      // getContentLength is -1 when the server gives no length, and the callback receives that
      // value unchanged.
      callback.setTotalBytes(connection.getContentLength());
      long threshold = callback.getUpdateThreshold();
      long bytes = 0;
      // With a threshold of 65536, the first report comes once at least 65536 bytes are in. Each
      // later one is counted from the bytes actually written, so one read triggers at most one
      // report.
      long nextUpdate = threshold;
      byte[] buffer = new byte[8192];
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(file);
      try {
        for (int n; (n = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, n);
          bytes += n;
          if (bytes >= nextUpdate) {
            nextUpdate = bytes + threshold;
            if (callback.onProgress(bytes)) {
              // Leaves complete false, so the outer finally deletes the partial file.
              return;
            }
          }
        }
        complete = true;
      } finally {
        // The streams close before the outer finally disconnects and deletes, so the file is no
        // longer open when it is removed.
        out.close();
        in.close();
      }
    } finally {
      connection.disconnect();
      if (!complete) {
        file.delete();
      }
    }
  }
}
