/*
 * Base activity that sets the layout through the abstract setContentView hook, installs the
 * toolbar as the action bar, and sends Up to the screen named first in getParentClassNamesArray.
 * Subclasses switch features on by overriding the boolean hooks, which all default to false.
 * onCreate runs the layout hook first, then the toolbar setup, then queues onDelayedAdLoad.
 * onPostCreate then hands the theme's colorPrimary to onToolbarSwatchReady once the subclass's own
 * onCreate has built its views.
 */
package com.jalrivel.app040;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the layout, the toolbar as the action bar, Up to the parent screen and
 * the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * Tells whether a screen's parent, the first entry of its parent class list, is a class of this
   * app that can be started.
   */
  public static class ParentActivityHelper {
    /**
     * navigationStyle is not read. The answer is true only for an AndromoActivity whose first
     * parent class name loads through Class.forName.
     */
    public boolean isParentReachable(Activity activity, String navigationStyle) {
      return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentClass() != null;
    }
  }

  /**
   * Sets the screen's layout.
   */
  protected abstract void setContentView();

  protected boolean isToolbarEnabled() {
    return false;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isParentReachable() {
    return false;
  }

  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  // analytics hooks: there are no analytics behind them here
  protected String getActivityTypeForAnalytics() {
    return null;
  }

  protected String getActivityTitleForAnalytics() {
    return null;
  }

  /**
   * Called once the toolbar is set up, with its colour (-1 when the theme has none) and its text
   * colour (-1: the screen takes the toolbar theme's own).
   */
  protected void onToolbarSwatchReady(int swatchRgb, int textRgb) {
  }

  /**
   * Called after the first layout pass, when an ad may be loaded without delaying the screen.
   */
  public void onDelayedAdLoad() {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs before the toolbar lookup, so R.id.toolbar can only be found if the subclass's layout
    // contains it.
    setContentView();

    if (isToolbarEnabled()) {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        // The Up arrow needs both hooks to return true. With the defaults (both false) it stays
        // hidden even when a parent class exists.
        getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
      }
    }
    // post queues the call on the decor view's message queue, so onDelayedAdLoad never runs inside
    // onCreate but only after it and the current startup work return.
    getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        onDelayedAdLoad();
      }
    });
  }

  /**
   * The screen's own onCreate has finished its views: the toolbar's colour is handed on.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
      TypedValue value = new TypedValue();
      // resolveRefs is true, so an attribute that points to a colour resource is followed to its
      // value. The type range check accepts only plain colour ints, where value.data holds the
      // ARGB colour; anything else reports -1.
      boolean hasColor = getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
          && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
      onToolbarSwatchReady(hasColor ? value.data : -1, -1);
    }
  }

  protected void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /**
   * Finishes a menu that the screen has inflated; it is shown when showMenu is true.
   */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
    // showMenu false hides the menu even when the platform's own handling would show it.
    return super.onCreateOptionsMenu(menu) && showMenu;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Class<?> parent = getParentClass();
    if (item.getItemId() == android.R.id.home && parent != null) {
      // CLEAR_TOP with SINGLE_TOP brings back a parent instance already in the task, closes the
      // screens above it and reuses it instead of creating a new one. finish then closes this
      // screen as well.
      startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private Class<?> getParentClass() {
    String[] names = getParentClassNamesArray();
    try {
      // Only the first name is used, relative to the package. An empty array, or a name that
      // doesn't load, gives null and so no Up handling.
      return names.length == 0 ? null : Class.forName(getPackageName() + "." + names[0]);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }
}
