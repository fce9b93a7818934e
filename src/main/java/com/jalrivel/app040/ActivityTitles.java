/*
 * Looks up an activity's label from the manifest: the class name at the given index of
 * activity_000_classes is joined to the package name and resolved through PackageManager. An index
 * out of range, or a class the manifest doesn't declare, gives an empty string.
 */
package com.jalrivel.app040;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The titles of the activities named in the app's class lists.
 */
public final class ActivityTitles {
  private ActivityTitles() {
  }

  /**
   * The title of the activity at that index of activity_000_classes, empty for -1.
   */
  public static String get(Context context, int index) {
    String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
    if (index < 0 || index >= classNames.length) {
      return "";
    }
    PackageManager pm = context.getPackageManager();
    try {
      ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
      return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }
}
