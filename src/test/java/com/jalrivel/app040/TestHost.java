/*
 * The constructor clears static state left by earlier tests, sets up MediaPlayer and storage
 * shadows and starts the HTTP server before creating both services. Tests then call await or open,
 * and each pass of await runs deliver, which hands queued start intents to the single instance of
 * each service and destroys a service once it has stopped itself. Test code reads or changes files
 * and slow while the server's threads serve them. close stops the server and destroys the services
 * still alive.
 */
package com.jalrivel.app040;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

/**
 * Plays Android's part for the app's services (one instance each, started intents delivered,
 * binds answered, a service that stopped itself destroyed) and serves the show's feed and audio
 * from this machine at the feed_url setting's port.
 */
final class TestHost {
  /**
   * This is the duration every MediaPlayer reports, through the media info provider set below.
   */
  static final int AUDIO_MS = 60_000;

  final Application app = RuntimeEnvironment.getApplication();
  /** path -> body; other paths answer 404 */
  final Map<String, byte[]> files = new HashMap<>();
  /** paths served slowly, a chunk every 50 ms */
  final Set<String> slow = new HashSet<>();
  /**
   * A class is present here only while its service is alive, and destroyIfStopped removes it on
   * destruction.
   */
  final Map<Class<?>, Service> services = new HashMap<>();
  /**
   * Holds the start id of the last intent delivered to each class, which a stopSelf id is compared
   * with.
   */
  private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
  private final HttpServer server;
  /**
   * One counter for all services, so start ids rise across them and are never reused within a
   * TestHost.
   */
  private int startId;

  TestHost() throws Exception {
    // Clears the static playlist so that no feed loaded by an earlier test carries over.
    Podcast33031_PlaylistManager.setPlaylist(null);
    // a new LocalBroadcastManager: the screens of earlier tests stay registered on the old one
    Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
    broadcasts.setAccessible(true);
    // With the static instance null, the next getInstance call builds a new manager.
    broadcasts.set(null, null);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every data source reports 60 s of audio and a preparation delay of 0.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 0));
    files.put("/feed.xml", getClass().getResourceAsStream("/show/feed.xml").readAllBytes());
    // The port comes from feed_url, so the app's feed URL reaches this server. Backlog 0 means the
    // system default.
    server = HttpServer.create(new InetSocketAddress("localhost", new URL(app.getString(R.string.feed_url)).getPort()), 0);
    // A cached pool serves requests at once, so a slow download does not hold up the others.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = files.get(path);
      exchange.getResponseHeaders().add("Content-Type", path.endsWith(".xml") ? "application/rss+xml" : "audio/mpeg");
      // A length of -1 sends a 404 with no body, and a 200 announces the exact body length.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        // Bodies go out in 64 KiB chunks. A 150000-byte body is sent as 65536, 65536 and 18928
        // bytes, and on a slow path each chunk is flushed and followed by 50 ms, about 150 ms in
        // all.
        for (int i = 0; body != null && i < body.length; i += 65536) {
          out.write(body, i, Math.min(65536, body.length - i));
          if (slow.contains(path)) {
            out.flush();
            Thread.sleep(50);
          }
        }
      } catch (Exception e) {
        // the client hung up
      }
    });
    server.start();
    // Both services are created up front so that their binds are registered before any screen
    // binds to them.
    service(AudioCacheService.class);
    service(AudioService.class);
  }

  void close() {
    server.stop(0);
    // Services that destroyIfStopped already removed are not destroyed a second time.
    for (Service s : services.values()) {
      s.onDestroy();
    }
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> cls) {
    Service s = services.get(cls);
    if (s == null) {
      // create() runs onCreate, and keeping the instance in services means later starts and binds
      // reach that same object.
      s = Robolectric.buildService(cls).create().get();
      services.put(cls, s);
      if (s instanceof AudioService || s instanceof AudioCacheService) {
        // The service's own binder is registered for an intent with each listed action and this
        // class, so binding with such an intent connects to this instance.
        IBinder binder = s.onBind(null);
        String[] actions = s instanceof AudioService
            ? new String[] {AudioService.ACTION_START, AudioService.ACTION_PLAY}
            : new String[] {AudioCacheService.ACTION_START};
        for (String action : actions) {
          shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
              new Intent(action, null, app, cls), new ComponentName(app, cls), binder);
        }
      }
    }
    return (T) s;
  }

  /** Delivers the started services' intents, as Android would. */
  void deliver() throws Exception {
    // Drains every start intent queued so far, in order, including any that a delivered intent
    // itself queues.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      // A service that stopped itself before this intent is destroyed first, so the intent goes to
      // a fresh instance.
      destroyIfStopped(cls);
      lastStartIds.put(cls, ++startId);
      service(cls).onStartCommand(intent, 0, startId);
      destroyIfStopped(cls);
    }
  }

  private void destroyIfStopped(Class<?> cls) {
    Service s = services.get(cls);
    ShadowService shadow = s == null ? null : shadowOf(s);
    if (shadow != null && shadow.isStoppedBySelf()
        && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(cls))) {
      services.remove(cls).onDestroy();
    }
  }

  /** Whether the service stopped itself after its last started intent, and is destroyed then. */
  boolean stopped(Class<?> cls) {
    // Re-checks first, because a service may have stopped itself since the last delivery.
    destroyIfStopped(cls);
    return !services.containsKey(cls);
  }

  /** Opens the show's list, taps that episode and waits for the episode screen's services. */
  ActivityController<Podcast33031_Episode> open(int index) throws Exception {
    ActivityController<Podcast33031> show = Robolectric.buildActivity(Podcast33031.class).setup();
    DetachingRecyclerView list = show.get().findViewById(R.id.episode_list);
    await(() -> list.getAdapter() != null);
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);
    // The row is tapped only after measure and layout, since a list that has not been laid out has
    // no children.
    list.getChildAt(index).performClick();
    ActivityController<Podcast33031_Episode> episode =
        Robolectric.buildActivity(Podcast33031_Episode.class, shadowOf(show.get()).getNextStartedActivity()).setup();
    // Waits until at least three service connections are bound, which await can only reach by
    // delivering intents and idling the looper.
    await(() -> shadowOf(app).getBoundServiceConnections().size() >= 3);
    return episode;
  }

  /** Delivers services and runs the main looper until the condition holds (10 s at most). */
  void await(BooleanSupplier condition) throws Exception {
    // Each pass delivers intents before it idles the looper and tests the condition. The 10 ms
    // sleep gives server and worker threads time to move ahead.
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      deliver();
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
    }
    throw new AssertionError("timed out");
  }
}
