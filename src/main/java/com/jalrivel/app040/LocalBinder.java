/*
 * Gives clients in the same process the bound service object itself.
 */
package com.jalrivel.app040;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's local services: it hands the service itself to its clients.
 */
public class LocalBinder extends Binder {
  /**
   * The reference is weak, so the binder keeps no service alive; get() may return null.
   */
  public final WeakReference<Service> serviceRef;

  public LocalBinder(Service service) {
    serviceRef = new WeakReference<Service>(service);
  }
}
