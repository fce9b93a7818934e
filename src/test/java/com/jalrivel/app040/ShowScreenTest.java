/*
 * Robolectric tests of the show screen, run against the feed that a fresh TestHost serves for each
 * test. One test lists the feed, opens a tapped episode and checks that destroying the screen
 * clears the list. One parses the bundled feed straight from resources. One removes the feed so
 * that its load fails.
 */
package com.jalrivel.app040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowScreenTest {
  /**
   * Created anew before every test and closed after it, so each test has its own server, services
   * and broadcast manager.
   */
  private TestHost host;

  @Before
  public void setUp() throws Exception {
    host = new TestHost();
  }

  @After
  public void tearDown() {
    host.close();
  }

  @Test
  public void listsTheFeedAndOpensTheTappedEpisode() throws Exception {
    ActivityController<Podcast33031> show = Robolectric.buildActivity(Podcast33031.class).setup();
    DetachingRecyclerView list = show.get().findViewById(R.id.episode_list);
    // await keeps delivering service intents and idling the looper until the feed has been loaded
    // into the list.
    host.await(() -> list.getAdapter() != null);
    // The list gets no child rows until it is measured and laid out, and 480x800 is enough to lay
    // out all three.
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);
    assertEquals(3, list.getChildCount());

    // Index 1 is the second row, which is why the next screen should show "Second episode" and "2
    // of 3".
    list.getChildAt(1).performClick();
    // Robolectric records the started intent rather than launching it, so the test builds the
    // episode screen from that intent itself.
    Intent opened = shadowOf(show.get()).getNextStartedActivity();
    Podcast33031_Episode episode = Robolectric.buildActivity(Podcast33031_Episode.class, opened).setup().get();
    assertEquals("Second episode", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    assertEquals("2 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());

    show.pause().stop().destroy();
    // Destroying the show screen must leave the list without an adapter.
    assertNull(list.getAdapter());
  }

  @Test
  public void parsesTheFeedsFieldsDatesAndDurations() throws Exception {
    Playlist show = Podcast33031_PlaylistManager.parse(getClass().getResourceAsStream("/show/feed.xml"));
    assertEquals(3, show.size());
    AudioItem first = show.getItem(0);
    AudioItem second = show.getItem(1);
    assertEquals("Sam Host", first.artist);
    assertEquals("Guest Voice", second.artist);
    assertEquals("The Sample Show", second.album);
    assertNull(second.description);
    assertTrue(second.isDownloadable() && !second.isStream() && !second.isLocal());
    assertEquals(60, first.duration);
    assertEquals(90, second.duration);
    // 3665 seconds is 1 hour, 1 minute and 5 seconds.
    assertEquals(3665, show.getItem(2).duration);
    // "12.5" is not a duration that parseDuration accepts, so it gives 0.
    assertEquals(0, Podcast33031_PlaylistManager.parseDuration("12.5"));

    assertEquals(1780306200000L, DateParser.parse(first.date).getTime());
    assertEquals(1780387200000L, DateParser.parse(second.date).getTime());
    // The third item's date is one that DateParser cannot read, so it gives null.
    assertNull(DateParser.parse(show.getItem(2).date));
    // Text after an otherwise well-formed date makes the whole string fail and give null.
    assertNull(DateParser.parse("Mon, 01 Jun 2026 09:30:00 GMT trailing"));
  }

  @Test
  public void aFeedThatCannotBeLoadedLeavesTheListEmpty() throws Exception {
    // Without this entry the server answers the feed's path with 404.
    host.files.remove("/feed.xml");
    ActivityController<Podcast33031> show = Robolectric.buildActivity(Podcast33031.class).setup();
    host.await(() -> ShadowToast.getLatestToast() != null);
    assertEquals(show.get().getString(R.string.feed_not_loaded), ShadowToast.getTextOfLatestToast());
    assertNull(((DetachingRecyclerView) show.get().findViewById(R.id.episode_list)).getAdapter());
  }
}
