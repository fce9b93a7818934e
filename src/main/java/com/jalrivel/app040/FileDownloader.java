package com.jalrivel.app040;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Requests are handled one at a time on a worker thread, while onStartCommand runs on the main
 * thread, so a cancel can arrive mid-download and is passed over only through the volatile fields
 * and the listener flag.
 */
public class FileDownloader extends IntentService {

    /**
     * Defines a reference to the local broadcast manager for this application
     */
    LocalBroadcastManager _broadcastManager;

    /**
     * Defines the cross-thread communication interface to inform the progress
     * listener the transactions must be canceled
     */
    private volatile boolean _cancelled;

    /**
     * Defines the cross-thread communication interface to cache the current
     * (or most recent) URL we are processing
     */
    private volatile String _fromUri;

    /**
     * Defines the cross-thread communication interface to cache the timestamp
     * of the download request
     */
    private volatile long _timestamp;

    /**
     * An {HttpFetcher.ProgressCallback} implementation used to interact with
     * the {HttpFetcher} class to monitor its download process--mostly for the
     * purpose of determining if the hosting {IntentService} has been canceled
     * but also to forward progress data via intents to the main thread
     */
    private final class ProgressListener implements HttpFetcher.ProgressCallback {
        /**
         * Defines the content Uri being downloaded
         */
        private String _fromUri;

        /**
         * Defines the intent that initiated the request
         */
        private Intent _requestIntent;

        /**
         * Defines whether the object has been canceled; once true, assumes that
         * it will always remain as such
         */
        volatile boolean cancelled;

        /**
         * Defines the total number of bytes for this download
         */
        private long _totalBytes;

        /**
         * The intent passed here is a copy made in download(), so every progress broadcast carries
         * the original request's extras.
         */
        ProgressListener(String uri, Intent intent) {
            _fromUri = uri;
            _requestIntent = intent;
        }

        /**
         * Gets the number of bytes between update notifications
         */
        @Override
        public final int getUpdateThreshold() {
            // produce a threshold of the larger of 5% of the total content size or 2mb
            return Math.max((int) (_totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * Sets the total number of bytes for the download
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            _totalBytes = totalBytes;
        }

        /**
         * Occurs on every update notification and can be used to prematurely
         * signal the cancellation of the current activity
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            // a cancel that came before this listener was made is only in the service's flag
            cancelled |= _cancelled;

            // report progress unless cancelled; the return value tells the fetcher
            // whether to stop the download
            if (!cancelled) {
                broadcastProgress(_fromUri, progressBytes, _totalBytes, _requestIntent);
            }

            return cancelled;
        }
    }

    /**
     * Defines the {HttpFetcher.ProgressCallback} listener used to monitor progress
     * of a transaction and, as necessary, dismiss an ongoing operation
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs immediately after the object is constructed and permits it to perform
     * any necessary one-time initialization
     */
    @Override
    public void onCreate() {
        super.onCreate();
        _broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs immediately before the object is destroyed and signals any running
     * download to stop
     */
    @Override
    public void onDestroy() {
        // signal the cessation of any download activity; the download thread
        // must also recognize and respect this change
        _cancelled = true;

        // we can also update the distributed progress listener to ensure the cancel
        // state is constantly refreshed
        if (null != progressListener) {
            progressListener.cancelled = true;
        }

        // The flags are set before super, since super ends the worker's looper but does not stop
        // an onHandleIntent call already running; only the flags make the download stop early.
        super.onDestroy();
    }

    /**
     * Processes a cancellation request asynchronously relative to the current
     * thread, or passes the Uri to the background thread
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if ((null != action) && action.equals(ACTION_CANCEL)) {
                String contentUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // test the timestamp, if any, to see if this cancel intent was meant for a task that
                // is earlier in time than the current activity so that canceling it won't necessarily
                // halt the current activity
                boolean timeIsRelevant = ((0 == timestamp) || (0 == _timestamp) || (timestamp >= _timestamp));

                // cancel when no Uri is given, or when the Uri matches the current one and the
                // request is time-relevant
                if ((null == contentUri) || ((contentUri.length() > 0) && contentUri.equals(_fromUri) && timeIsRelevant)) {
                    // asynchronously signal the cessation of any download activity
                    _cancelled = true;

                    // we can also update the distributed progress listener to ensure the cancel
                    // state is constantly refreshed
                    if (null != progressListener) {
                        progressListener.cancelled = true;
                    }

                    // Reports the Uri actually being downloaded, not the one in the cancel intent,
                    // which may be null.
                    broadcastCancelled(_fromUri, intent);

                    // Without a start id this stops the service even if later requests are queued,
                    // and those are not handled.
                    stopSelf();
                }
            }
        }

        // Every intent, including a cancel, is still handed to super, which queues it for
        // onHandleIntent, so that the service stops after its last intent; a cancel is skipped there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Downloads the Uri given in the intent and notifies the primary thread of the result
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // a cancel was dealt with in onStartCommand and is no download request
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        // we test _cancelled during potentially lengthy actions; we make _cancelled volatile as
        // it can be set to true from the UI thread

        // get parameters from the intent
        _fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Stored before the download starts so that onStartCommand can match cancel requests
        // against them; a missing timestamp reads as 0 and lets any matching cancel apply.
        _timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // An absent flag means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        File file;
        if ((null != _fromUri) && (null != toPath)) {
            // perform the actual download on the current worker thread
            file = download(_fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // if canceled, that means an async request was made to prematurely halt any ongoing
            // operation--we should push that information up to the main thread
            if (_cancelled) {
                // Checked before the file, since a halted download still returns its target file;
                // a cancelled request never reports DOWNLOADED.
                broadcastCancelled(_fromUri, intent);
            } else if (null != file) {
                // use local copies of the Uri/path for the notification
                String contentUri = _fromUri;
                // Absolute path of the resolved file, which differs from the requested path when
                // that path was a directory.
                String filename = file.getAbsolutePath();

                broadcastDownloaded(contentUri, filename, intent);
            }
        } else {
            broadcastError(_fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Downloads the specified Uri to the specified path, returning the local file,
     * or null if the download failed
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        // the overall return value of this routine is the downloaded file
        File file = null;

        if ((null != fromUri) && (null != toPath)) {
            File toFile = new File(toPath);
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (null == filename) {
                    // This is not an IOException, so it leaves download() without the error
                    // broadcast the catch below sends.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                // if toPath is a directory, the filename is guessed from the Uri
                // using the URLUtil class
                toFile = new File(toFile, filename);
            }

            // When overwrite is off and the file exists, no network access happens and the
            // existing file is returned as if downloaded.
            if (overwrite || !toFile.exists()) {
                // get a wifi lock to keep the connection awake throughout the download
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (null != wl) {
                        // With reference counting off, the single release in finally frees the
                        // lock however often it was acquired.
                        wl.setReferenceCounted(false);
                        try {
                            wl.acquire();
                        } catch (UnsupportedOperationException uoe) {
                            // A failed acquire is only logged; the download goes ahead without the
                            // lock.
                            uoe.printStackTrace();
                        }
                    }

                    // notify the UI to update progress as necessary
                    String toUri = toFile.getAbsolutePath();
                    // DOWNLOADING is sent before the connection opens, so receivers can get it
                    // even when an ERROR follows.
                    broadcastDownloading(fromUri, toUri, intent);

                    // do the download of the data from the caller
                    progressListener = new ProgressListener(fromUri, new Intent(intent));

                    // Fixed arguments for every request; they are not taken from the intent.
                    HttpURLConnection connection = HttpFetcher.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (null != connection) {
                        if ((null == unacceptableMimeTypes) || !HttpFetcher.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            HttpFetcher.download(connection, toFile, progressListener);
                        } else {
                            connection.disconnect();
                            // FileNotFoundException is an IOException, so the catch below turns
                            // this into an ERROR broadcast carrying this message.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                    }

                    // ok to go
                    file = toFile;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // The method then returns null, and onHandleIntent sends nothing further
                    // unless the request was cancelled.
                    broadcastError(fromUri, ioe.getMessage(), intent);
                } finally {
                    // isHeld guards the case where the lock was never acquired.
                    if ((null != wl) && wl.isHeld()) {
                        wl.release();
                    }
                }
            } else {
                // this is a valid value to return--it just means that the file was not actually
                // downloaded because we were not forced to overwrite the local file and one
                // existed
                file = toFile;
            }
        }

        return file;
    }

    /**
     * Broadcasts a notification that the current request has been cancelled
     */
    private void broadcastCancelled(String fromUri, Intent request) {
        // build the local intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // send along the request intent's extras
        if (null != request) {
            // The request's extras go in first, so the response extras put afterwards replace any
            // of the same keys.
            intent.putExtras(request);
        }

        // add the Uri value back to the extras
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        // issue the notification to our local components
        _broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies the caller that the download has started
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent request) {
        // build the local intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // send along the request intent's extras
        if (null != request) {
            intent.putExtras(request.getExtras());
        }

        // add back the identifying information for the download
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // The resolved absolute target path, which may differ from the requested EXTRA_TO_PATH.
        intent.putExtra(EXTRA_TO_PATH, toPath);

        // issue the notification to our local components
        _broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies the caller that the data has been downloaded
     */
    private void broadcastDownloaded(String fromUri, String toFilename, Intent request) {
        // build a new local intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // send along the request intent's extras
        if (null != request) {
            intent.putExtras(request.getExtras());
        }

        // add our response-specific extras
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // Replaces the request's EXTRA_TO_PATH with the absolute path of the file actually
        // written.
        intent.putExtra(EXTRA_TO_PATH, toFilename);

        // issue the notification to our local components
        _broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error that occurred during the download request
     */
    private void broadcastError (String fromUri, String message, Intent request) {
        // build the response intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // send along the request intent's extras
        if (null != request) {
            intent.putExtras(request);
        }

        // add our response-specific extras
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // The message comes from the exception or a string resource and can be null.
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);

        // issue the notification to our local components
        _broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an update in response to a download progress notification
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent request) {
        // build the response intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // send along the request intent's extras
        if (null != request) {
            intent.putExtras(request.getExtras());
        }

        // add our response-specific extras
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        // Reports the total last passed to setTotalBytes, which is still 0 if it was never called.
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        // issue the notification to our local components
        _broadcastManager.sendBroadcast(intent);
    }

    /**
     * Defines the Uri of the content to download
     */
    public static final String EXTRA_FROM_URI = "com.jalrivel.app040.extra.FROM_URI";

    /**
     * Defines the local path to which the content is written
     */
    public static final String EXTRA_TO_PATH = "com.jalrivel.app040.extra.TO_PATH";

    /**
     * Defines the 'Accept' header for HTTP downloads
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.jalrivel.app040.extra.ACCEPT_HEADER";

    /**
     * Defines the list of resource MIME types that should not be downloaded
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.jalrivel.app040.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Defines whether an existing local file should be overwritten
     */
    public static final String EXTRA_OVERWRITE = "com.jalrivel.app040.extra.OVERWRITE";

    /**
     * Defines the timestamp associated with a particular request so that it can
     * be seeded back to subscribers
     */
    public static final String EXTRA_TIMESTAMP = "com.jalrivel.app040.extra.TIMESTAMP";

    /**
     * Defines an error message if the download failed due to an exception
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.jalrivel.app040.extra.ERROR_MESSAGE";

    /**
     * Defines the request action used to explicitly cancel a pending download
     * request
     */
    private static final String ACTION_CANCEL = "com.jalrivel.app040.FileDownloader.action.CANCEL";

    /**
     * Defines the local broadcast message that contains an update from the service
     */
    private static final String BROADCAST_PROGRESS = "com.jalrivel.app040.FileDownloader.broadcast.PROGRESS";

    /**
     * Defines the local broadcast message that indicates that the file is about
     * to be downloaded
     */
    private static final String BROADCAST_DOWNLOADING = "com.jalrivel.app040.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Defines the local broadcast message that contains a file download notification
     */
    private static final String BROADCAST_DOWNLOADED = "com.jalrivel.app040.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Defines the local broadcast message that contains an error notification
     * rather than a file download notification
     */
    private static final String BROADCAST_ERROR = "com.jalrivel.app040.FileDownloader.broadcast.ERROR";

    /**
     * Defines the local broadcast message that indicates an in-progress download
     * has been cancelled
     */
    private static final String BROADCAST_CANCELLED = "com.jalrivel.app040.FileDownloader.broadcast.CANCELLED";

    /**
     * Defines the extra key for the total number of bytes in conjunction with
     * {EXTRA_PROGRESS_BYTES} to report progress
     */
    private static final String EXTRA_TOTAL_BYTES = "com.jalrivel.app040.extra.TOTAL_BYTES";

    /**
     * Defines the extra key for the number of bytes so far in conjunction with
     * {EXTRA_TOTAL_BYTES} to report progress
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.jalrivel.app040.extra.PROGRESS_BYTES";
}
