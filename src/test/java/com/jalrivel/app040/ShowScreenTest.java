package com.jalrivel.app040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
    host.await(() -> list.getAdapter() != null);
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);
    assertEquals(3, list.getChildCount());

    list.getChildAt(1).performClick();
    Intent opened = shadowOf(show.get()).getNextStartedActivity();
    Podcast33031_Episode episode = Robolectric.buildActivity(Podcast33031_Episode.class, opened).setup().get();
    assertEquals("Second episode", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    assertEquals("2 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());

    show.pause().stop().destroy();
    assertNull(list.getAdapter());
  }

  @Test
  public void aFeedThatCannotBeLoadedLeavesTheListEmpty() throws Exception {
    host.files.remove("/feed.xml");
    ActivityController<Podcast33031> show = Robolectric.buildActivity(Podcast33031.class).setup();
    host.await(() -> ShadowToast.getLatestToast() != null);
    assertEquals(show.get().getString(R.string.feed_not_loaded), ShadowToast.getTextOfLatestToast());
    assertNull(((DetachingRecyclerView) show.get().findViewById(R.id.episode_list)).getAdapter());
  }
}
