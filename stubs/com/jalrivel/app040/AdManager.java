// Stand-in for the app's ad service, which is not rebuilt here: it loads no ad and hides the ad's
// place on the screen.
package com.jalrivel.app040;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
  private AdManager() {
  }

  public static void loadAd(Activity activity, LinearLayout adLayout) {
    if (adLayout != null) {
      adLayout.setVisibility(View.GONE);
    }
  }
}
