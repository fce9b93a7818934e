/*
 * Repeats an action on the Handler's thread every 500 ms: task runs the action and posts itself
 * again only while running is true, so clearing running ends the loop after the run in progress.
 */
package com.jalrivel.app040;

import android.os.Handler;

/**
 * Runs an action every interval while running; the caller posts the task and sets running.
 */
public class Blinker {
  public final Handler handler = new Handler();
  public final int interval = 500;
  public boolean running;

  public final Runnable task;

  public Blinker(final Runnable action) {
    task = new Runnable() {
      @Override
      public void run() {
        action.run();
        if (running) {
          handler.postDelayed(this, interval);
        }
      }
    };
  }
}
