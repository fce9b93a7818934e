/*
 * Robolectric tests of the episode screen together with AudioService. They cover how an episode is
 * shown, the playback controls and their timing, switching to download mode in preferences,
 * sharing, following the service's current track, and reacting to another player's broadcasts or a
 * failed start. host.open(i) builds the screen on track i, and host.service gives the running
 * service. The tests drive the screen, then check the service and the views, advancing simulated
 * time on the main looper with idle.
 */
package com.jalrivel.app040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
  private static final String EPISODE1 = "http://localhost:8040/episode1.mp3";
  private TestHost host;
  private AudioService audio;

  @Before
  public void setUp() throws Exception {
    host = new TestHost();
    audio = host.service(AudioService.class);
  }

  @After
  public void tearDown() {
    host.close();
  }

  private static String text(Podcast33031_Episode screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private static void menu(Podcast33031_Episode screen, int id) {
    shadowOf(Looper.getMainLooper()).idle();
    screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id));
  }

  private static void idle(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  @Test
  public void showsTheEpisodeInTheAppsColours() throws Exception {
    // Index 2 is the third of three episodes, so the track text is "3 of 3".
    Podcast33031_Episode screen = host.open(2).get();
    assertEquals("Podcast", screen.getTitle().toString());
    assertEquals("Third episode", text(screen, R.id.title_text));
    assertEquals("3 of 3", text(screen, R.id.track_text));
    // The third episode's date is expected exactly as given, while the second's shows as a
    // formatted date starting "Jun 2".
    assertEquals("sometime in June", text(screen, R.id.date_text));
    assertEquals("The last one.", text(screen, R.id.description_text));
    assertEquals("1:01:05", text(screen, R.id.time_total));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(8, ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().size());
    assertEquals(0xFFFFB300, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    assertEquals(0xDE000000, ((TextView) screen.findViewById(R.id.time_current)).getCurrentTextColor());

    screen = host.open(1).get();
    assertEquals("No description", text(screen, R.id.description_text));
    assertTrue(text(screen, R.id.date_text).startsWith("Jun 2"));
    assertEquals("1:30", text(screen, R.id.time_total));
  }

  @Test
  public void formatsTimesAndSizes() {
    // 59 s stays under an hour and gives "0:59", while 3600 s reaches the hour form. 61999 ms
    // truncates to 61 s, 6143 bytes to 5 kB, and 2000 bytes shows as "2.0 kB".
    assertEquals("0:59", FormatUtils.formatSeconds(59));
    assertEquals("1:00:00", FormatUtils.formatSeconds(3600));
    assertEquals("1:01", FormatUtils.formatMillis(61_999));
    assertEquals(5, FormatUtils.toKilobytes(5 * 1024 + 1023));
    assertEquals("Downloading 2.0 kB of 4.0 kB", FormatUtils.formatProgress(host.app, 2000, 4000, "Downloading %1$s of %2$s"));
  }

  @Test
  public void playsPausesRewindsSeeksAndStopsAStream() throws Exception {
    ActivityController<Podcast33031_Episode> controller = host.open(0);
    Podcast33031_Episode screen = controller.get();
    SeekBar bar = screen.findViewById(R.id.seekbar);
    screen.findViewById(R.id.play).performClick();
    host.await(() -> audio.isPlaying());
    assertEquals("Streaming", text(screen, R.id.status_text));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    // Five simulated seconds move the bar, which counts milliseconds, to at least 4000.
    idle(5);
    assertTrue(bar.getProgress() >= 4000);
    assertEquals(FormatUtils.formatMillis(bar.getProgress()), text(screen, R.id.time_current));
    // Rewind resets the bar and the time text at once; the player's position is checked after the
    // looper runs.
    menu(screen, R.id.rewind);
    assertEquals(0, bar.getProgress());
    assertEquals("0:00", text(screen, R.id.time_current));
    idle(0);
    assertTrue(audio.getCurrentPosition() < 1000);

    // Simulates a user drag to 30 s; fromUser true makes the screen seek the service.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30_000, true);
    idle(0);
    assertTrue(audio.getCurrentPosition() >= 30_000);
    screen.findViewById(R.id.pause).performClick();
    host.await(() -> audio.isPaused() && "Paused".equals(text(screen, R.id.status_text)));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    View time = screen.findViewById(R.id.time_current);
    int shown = time.getVisibility();
    // While paused, the current time's visibility must change within 500 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(shown != time.getVisibility());

    // A fresh screen, built after the old one is destroyed, reads the paused position back from
    // the service.
    controller.pause().stop().destroy();
    Podcast33031_Episode stopped = host.open(0).get();
    assertEquals(30, ((SeekBar) stopped.findViewById(R.id.seekbar)).getProgress() / 1000);
    // Stop must reset the bar to 0 and clear the status text.
    menu(stopped, R.id.stop);
    host.await(() -> audio.state == AudioService.State.Stopped);
    assertEquals(0, ((SeekBar) stopped.findViewById(R.id.seekbar)).getProgress());
    assertEquals("", text(stopped, R.id.status_text));
  }

  @Test
  public void theDownloadPlayModeChosenInPreferencesMakesPlayDownload() throws Exception {
    Podcast33031_Episode screen = host.open(0).get();
    menu(screen, R.id.preferences);
    Intent settings = shadowOf(screen).getNextStartedActivity();
    PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, settings).setup().get();
    ((ListPreference) preferences.findPreference("play_mode")).setValue("DOWNLOAD");

    host.files.put("/episode1.mp3", new byte[4096]);
    Podcast33031_Episode downloading = host.open(0).get();
    downloading.findViewById(R.id.play).performClick();
    // Play first starts FileDownloader, and the cache shows QUEUED until the download runs.
    assertEquals(FileDownloader.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
    assertEquals(CacheItem.Status.QUEUED, host.service(AudioCacheService.class).getStatus(EPISODE1));
    host.await(() -> audio.isPlaying() && "Playing".equals(text(downloading, R.id.status_text)));
    assertFalse(audio.isStreaming());
    assertEquals(EPISODE1, audio.getCurrentItem().uri);
    assertEquals(View.VISIBLE, downloading.findViewById(R.id.pause).getVisibility());
  }

  @Test
  public void sharesTheEpisode() throws Exception {
    Podcast33031_Episode screen = host.open(0).get();
    menu(screen, R.id.share);
    Intent send = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // Builds the expected date with DateUtils, so the check does not depend on the formatter's
    // output in the test's locale.
    String date = DateUtils.formatDateTime(screen, DateParser.parse("Mon, 01 Jun 2026 09:30:00 GMT").getTime(),
        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    assertEquals("Listening to: First episode (Sam Host, The Sample Show, " + date + ") " + EPISODE1,
        send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void goesToTheCurrentTrackAndFollowsTheService() throws Exception {
    ActivityController<Podcast33031_Episode> controller = host.open(0);
    Podcast33031_Episode screen = controller.get();
    menu(screen, R.id.goto_current_track);
    // With nothing playing, the menu item only shows a toast.
    assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());

    Podcast33031_Episode second = host.open(1).get();
    // The test expects this context item to start playing the second episode.
    second.onContextItemSelected(new RoboMenuItem(14));
    host.await(() -> audio.isPlaying());
    menu(screen, R.id.goto_current_track);
    assertEquals("2 of 3", text(screen, R.id.track_text));

    idle(61);
    // After 61 simulated seconds the service is expected to reach index 2, and the other screen
    // must follow it, including after recreation.
    host.await(() -> audio.currentTrack == 2 && "3 of 3".equals(text(second, R.id.track_text)));
    controller.recreate();
    screen = controller.get();
    assertEquals("3 of 3", text(screen, R.id.track_text));

    screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    // Up navigation must start the show list.
    assertEquals(Podcast33031.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    second.onBackPressed();
    assertTrue(screen.isFinishing() && second.isFinishing());
  }

  @Test
  public void stateBroadcastsOfAnotherPlayerOrAFailureResetTheControls() throws Exception {
    Podcast33031_Episode screen = host.open(0).get();
    screen.findViewById(R.id.play).performClick();
    host.await(() -> audio.isPlaying());
    idle(3);
    // Marks the service as another player type, so the screen is expected to reset its controls on
    // the pause broadcast, returning the bar to 0.
    audio.playerType = 1;
    screen.findViewById(R.id.pause).performClick();
    host.await(() -> audio.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());

    // Makes the second episode's URL throw when opened, so play ends in "Error" with the play
    // button shown again.
    ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8040/episode2.mp3"), new IOException("bad"));
    screen = host.open(1).get();
    screen.findViewById(R.id.play).performClick();
    Podcast33031_Episode failed = screen;
    host.await(() -> "Error".equals(text(failed, R.id.status_text)));
    assertEquals(View.VISIBLE, failed.findViewById(R.id.play).getVisibility());
  }
}
