/*
 * The settings screen, built from an XML resource, plus a static reader for the play mode saved
 * under the same key.
 */
package com.jalrivel.app040;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen, where the play mode is chosen.
 */
public class PodcastPreferences extends PreferenceActivity {
  static final String PLAY_MODE_KEY = "play_mode";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.podcast_preferences);
  }

  public static PlayMode getPlayMode(Context context) {
    // With nothing saved, the mode is STREAM. A saved string must be exactly a constant's name,
    // such as "DOWNLOAD", because valueOf throws IllegalArgumentException for anything else.
    String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAY_MODE_KEY, PlayMode.STREAM.name());
    return PlayMode.valueOf(mode);
  }
}
