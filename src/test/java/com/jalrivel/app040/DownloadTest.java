/*
 * Robolectric tests of the download path. They cover episodes downloaded, cancelled and deleted
 * through the episode screen's menus; FileDownloader driven directly by intents; and the audio
 * cache's state surviving a service restart. Every test records FileDownloader and cache status
 * broadcasts in got through a local receiver. It then waits with host.await on those broadcasts or
 * on what the screen shows. host.files maps a path to the body the tests expect at that URL. The
 * tests add a path to host.slow while they need its download still running, and clear the set to
 * let it finish.
 */
package com.jalrivel.app040;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  private static final String U1 = "http://localhost:8040/episode1.mp3", U2 = "http://localhost:8040/episode2.mp3";
  /**
   * Prefix of FileDownloader's action strings, and the extra that carries its error text.
   */
  private static final String FD = "com.jalrivel.app040.FileDownloader.", MSG = "com.jalrivel.app040.extra.ERROR_MESSAGE";
  private final List<Intent> got = new ArrayList<>();
  /**
   * Collects every broadcast in arrival order; find returns the first match.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      got.add(intent);
    }
  };
  private TestHost host;
  private ActivityController<Podcast33031_Episode> screen;

  @Before
  public void setUp() throws Exception {
    host = new TestHost();
    IntentFilter filter = new IntentFilter("com.jalrivel.app040.AudioCache.broadcast.STATUS_CHANGE");
    // Listens for every FileDownloader broadcast and the cache's status change. A filter matches
    // only if it holds every category on the intent, and these broadcasts carry CATEGORY_DEFAULT,
    // as the one sent below does.
    for (String event : "DOWNLOADING PROGRESS DOWNLOADED ERROR CANCELLED".split(" ")) {
      filter.addAction(FD + "broadcast." + event);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
  }

  @After
  public void tearDown() throws Exception {
    if (screen != null) {
      screen.pause().stop();
    }
    LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    host.close();
    // a download's worker may still be ending: its last broadcasts belong to this test
    for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("IntentService")); i++) {
      Thread.sleep(10);
    }
    // Delivers anything still queued on the main looper before the next test.
    shadowOf(getMainLooper()).idle();
  }

  private byte[] serve(String path, boolean slow) {
    // 5 << 20 is 5,242,880 bytes, which Formatter shows as "5.2 MB". Seed 1 makes the body
    // identical on every run, so it can be compared byte for byte.
    byte[] body = new byte[5 << 20];
    new Random(1).nextBytes(body);
    host.files.put(path, body);
    if (slow) {
      host.slow.add(path);
    }
    return body;
  }

  private Podcast33031_Episode open() throws Exception {
    return (screen = host.open(0)).get();
  }

  private String status() {
    return ((TextView) screen.get().findViewById(R.id.status_text)).getText().toString();
  }

  private MenuItem item(int id) {
    // Idles the main looper first, so posted work runs before the menu is read.
    shadowOf(getMainLooper()).idle();
    return ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
  }

  /** Taps that options-menu item, which must be shown. */
  private void menu(int id) {
    assertTrue(item(id).isVisible());
    screen.get().onOptionsItemSelected(item(id));
  }

  private File podcasts() {
    return host.app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
  }

  private Intent request(String uri, File to) {
    return new Intent(host.app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, uri).putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
  }

  private Intent cancel(long timestamp) {
    return new Intent(FD + "action.CANCEL", null, host.app, FileDownloader.class)
        .putExtra(FileDownloader.EXTRA_FROM_URI, U1).putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp);
  }

  /** Starts the service with the intent and waits for that FileDownloader broadcast. */
  private Intent send(Intent intent, String event) throws Exception {
    // Cleared first, so a broadcast from an earlier step cannot satisfy the wait.
    got.clear();
    host.app.startService(intent);
    host.await(() -> find(event) != null);
    return find(event);
  }

  private Intent find(String event) {
    for (Intent intent : got) {
      if (intent.getAction().equals(FD + "broadcast." + event)) {
        return intent;
      }
    }
    return null;
  }

  private static AudioCacheService cache() {
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    // Both cache() calls use the same file names, so the second instance reads what the first one
    // saved.
    cache.setCacheFile("audio_cache.dat");
    cache.setPlaylistCacheFile("Podcast33031_cache.dat");
    return cache;
  }

  @Test
  public void downloadsPlaysAndDeletesAnEpisodeThroughTheMenu() throws Exception {
    byte[] body = serve("/episode1.mp3", true);
    Podcast33031_Episode s = open();
    menu(R.id.download);
    // Matches a status while bytes are still coming in; the body size gives the 5.2 MB total.
    host.await(() -> status().matches("Downloading [\\d.]+ MB of 5\\.2 MB"));
    host.slow.clear();
    host.await(() -> status().equals("Downloaded"));
    File[] files = podcasts().listFiles();
    assertEquals(1, files.length);
    assertArrayEquals(body, Files.readAllBytes(files[0].toPath()));
    assertTrue(item(R.id.delete).isVisible());
    assertFalse(item(R.id.download).isVisible());

    AudioService audio = host.service(AudioService.class);
    s.findViewById(R.id.play).performClick();
    host.await(audio::isPlaying);
    // Playback comes from the downloaded file, not the stream.
    assertFalse(audio.isStreaming());

    menu(R.id.delete);
    host.await(() -> status().equals("Deleted"));
    assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());
    assertFalse(files[0].exists());
    // "Deleted" must still show at 4499 ms and give way to "Playing" at 4500 ms, which pins that
    // delay exactly.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4499));
    assertEquals("Deleted", status());
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals("Playing", status());
  }

  @Test
  public void aFailedOrCancelledDownloadSaysSoAndLeavesNoFile() throws Exception {
    open();
    menu(R.id.download);
    // Nothing is served yet, so the attempt fails; the text comes from HttpFetcher's "HTTP " +
    // status + " " + message.
    host.await(() -> status().equals("Error: HTTP 404 Not Found"));
    serve("/episode1.mp3", true);
    menu(R.id.download);
    host.await(() -> status().contains(" of "));
    menu(R.id.cancel_download);
    host.slow.clear();
    // Waits for both the status and an empty folder, since HttpFetcher.download deletes a stopped
    // download's file.
    host.await(() -> status().equals("Cancelled") && podcasts().list().length == 0);
  }

  @Test
  public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
    serve("/episode1.mp3", false);
    // The test expects this context item to download the episode and then play the downloaded
    // file.
    open().onContextItemSelected(new RoboMenuItem(11));
    AudioService audio = host.service(AudioService.class);
    host.await(audio::isPlaying);
    assertFalse(audio.isStreaming());
    assertEquals(U1, audio.getCurrentItem().uri);
    assertTrue(host.service(AudioCacheService.class).isCached(U1));
  }

  @Test
  public void theCacheKeepsPositionsStatusesAndFilesOverARestart() throws Exception {
    AudioCacheService cache = cache();
    cache.setPositionAndStatus(U1, 1234, CacheItem.Status.PAUSED);
    cache.setStatus(U1, CacheItem.Status.PAUSED);
    shadowOf(getMainLooper()).idle();
    // Exactly one status broadcast is expected, so repeating an unchanged status sends none.
    assertEquals(1, got.size());
    // A download still running at shutdown is expected to come back as NONE.
    cache.setStatus(U2, CacheItem.Status.DOWNLOADING);
    File file = new File(host.app.getFilesDir(), "e3.mp3");
    Files.write(file.toPath(), new byte[1]);
    String u3 = "http://localhost:8040/episode3.mp3";
    // The DOWNLOADED broadcast is what records u3 and its file in the cache.
    LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(FD + "broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(FileDownloader.EXTRA_FROM_URI, u3).putExtra(FileDownloader.EXTRA_TO_PATH, file.getPath()));
    shadowOf(getMainLooper()).idle();
    // Ends the first instance, so the next one has to reload from the files.
    cache.onDestroy();

    cache = cache();
    assertEquals(1234, cache.getPosition(U1));
    assertEquals(CacheItem.Status.PAUSED, cache.getStatus(U1));
    assertEquals(CacheItem.Status.NONE, cache.getStatus(U2));
    assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(u3));
    assertEquals(file, cache.getCachedFile(u3));
    cache.onDestroy();
  }

  @Test
  public void downloadsIntoAFolderAndKeepsAnExistingFileWithoutOverwrite() throws Exception {
    byte[] body = serve("/episode2.mp3", false);
    File dir = host.app.getCacheDir(), file = new File(dir, "episode2.mp3");
    // Given a folder, the downloader is expected to name the file after the URI's last segment and
    // report the full path.
    assertEquals(file.getAbsolutePath(), send(request(U2, dir), "DOWNLOADED").getStringExtra(FileDownloader.EXTRA_TO_PATH));
    assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    Files.write(file.toPath(), new byte[] {7});
    // Nothing is served now, so only a skipped download can end well.
    host.files.clear();
    send(request(U2, dir).putExtra(FileDownloader.EXTRA_OVERWRITE, false), "DOWNLOADED");
    // No DOWNLOADING broadcast: with overwrite false and the file present, the request ends at
    // once.
    assertNull(find("DOWNLOADING"));
    assertArrayEquals(new byte[] {7}, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void reportsARefusedContentTypeAndMissingParametersAsErrors() throws Exception {
    serve("/episode2.mp3", false);
    File file = new File(host.app.getCacheDir(), "e2");
    ArrayList<String> refused = new ArrayList<>(List.of("audio/mpeg"));
    Intent refusal = request(U2, file).putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, refused);
    // The refused list holds the type the test expects from the server, so the download stops at
    // the MIME check and leaves no file.
    assertEquals("Unacceptable content-type.", send(refusal, "ERROR").getStringExtra(MSG));
    assertFalse(file.exists());
    // An intent with neither URI nor path is rejected before any request.
    assertEquals("Invalid parameters.", send(new Intent(host.app, FileDownloader.class), "ERROR").getStringExtra(MSG));
  }

  @Test
  public void aCancelStopsTheRunningDownloadUnlessItIsOlder() throws Exception {
    serve("/episode1.mp3", true);
    File file = new File(host.app.getCacheDir(), "e1");
    Intent download = request(U1, file).putExtra(FileDownloader.EXTRA_TIMESTAMP, 100L);
    // Waits for progress, so the cancels arrive while the download is running.
    send(download, "PROGRESS");
    // Timestamp 99 is older than the running download's 100, so this cancel is expected to be
    // ignored.
    host.app.startService(cancel(99));
    host.slow.clear();
    // the ignored cancel is no request of its own: the download ends well and no error follows
    host.await(() -> host.stopped(FileDownloader.class));
    assertNotNull(find("DOWNLOADED"));
    assertNull(find("CANCELLED"));
    assertNull(find("ERROR"));
    // a cancel for this download, and one with no extras at all, which cancels whatever runs
    for (Intent cancel : List.of(cancel(100), new Intent(FD + "action.CANCEL", null, host.app, FileDownloader.class))) {
      host.slow.add("/episode1.mp3");
      send(download, "PROGRESS");
      send(cancel, "CANCELLED");
      host.slow.clear();
      // The cancelled download's file must be gone before the next round starts.
      host.await(() -> !file.exists());
    }
  }
}
