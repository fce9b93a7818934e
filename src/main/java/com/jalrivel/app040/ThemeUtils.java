/*
 * Small helpers over the current theme: resolving an attribute to a resource ID, wrapping a
 * context with another theme, and reading the primary text colour.
 */
package com.jalrivel.app040;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values from the screens' themes.
 */
public final class ThemeUtils {
  private ThemeUtils() {
  }

  /**
   * The resource that the theme's attribute names, 0 when the theme does not set it.
   */
  public static int resolveAttribute(Context context, int attr) {
    TypedValue value = new TypedValue();
    // resolveRefs true follows references through to the final value.
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /**
   * The context with the given theme laid over its own.
   */
  public static Context applyTheme(Context context, int themeResId) {
    return new ContextThemeWrapper(context, themeResId);
  }

  /**
   * The theme's primary text colour.
   */
  public static int getTextColor(Context context) {
    TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
    try {
      return a.getColor(0, 0);
    } finally {
      // Recycled in finally, so the shared array is returned even if getColor throws; 0 is the
      // result when the theme gives no colour.
      a.recycle();
    }
  }
}
