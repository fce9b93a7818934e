/*
 * A process-wide counter starting at 1000; getAndIncrement gives each caller, on any thread, a
 * distinct code.
 */
package com.jalrivel.app040;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call.
 */
public final class RequestCodes {
  private static final AtomicInteger next = new AtomicInteger(1000);

  private RequestCodes() {
  }

  public static int next() {
    return next.getAndIncrement();
  }
}
