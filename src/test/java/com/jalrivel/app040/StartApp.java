/*
 * Launches the show screen as in a normal start, waits for the episode list or an error toast, and
 * then lays the list out. It prints the screen title, any toast text and one line per row, made
 * from the row's two text views.
 */
package com.jalrivel.app040;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: the launcher under Robolectric, against the feed that this machine serves
 * at the feed_url setting; it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    Podcast33031 show = Robolectric.buildActivity(Podcast33031.class).setup().get();
    DetachingRecyclerView list = show.findViewById(R.id.episode_list);
    // Polls every 50 ms for up to 30 s, stopping as soon as the list has an adapter or a toast has
    // appeared.
    for (long end = System.currentTimeMillis() + 30_000;
        list.getAdapter() == null && ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end;
        Thread.sleep(50)) {
      shadowOf(Looper.getMainLooper()).idle();
    }
    list.measure(0, 0);
    // A tall 4000-pixel layout lets far more rows be laid out than the tests' 800, so the printout
    // can cover a longer feed.
    list.layout(0, 0, 480, 4000);
    System.out.println("== " + show.getTitle() + " ==");
    if (ShadowToast.getLatestToast() != null) {
      System.out.println(ShadowToast.getTextOfLatestToast());
    }
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      // Each row holds the two standard text1 and text2 views, and the loop prints row 1 as "1.
      // <text1>  (<text2>)".
      System.out.println((i + 1) + ". " + ((TextView) row.findViewById(android.R.id.text1)).getText()
          + "  (" + ((TextView) row.findViewById(android.R.id.text2)).getText() + ")");
    }
  }
}
