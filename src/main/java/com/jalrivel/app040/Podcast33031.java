/*
 * The show's list screen. On creation it fetches the feed on a background thread and parses it.
 * Back on the UI thread, it publishes the playlist to Podcast33031_PlaylistManager before binding
 * it to the list, so the episode screen opened by a tap can look up the same tracks by index. A
 * failed fetch or parse only shows a toast. createPlayIntent builds a service PendingIntent asking
 * AudioService to play a given track.
 */
package com.jalrivel.app040;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The show's screen: loads the show's feed and lists its episodes; a tap opens the episode.
 */
public class Podcast33031 extends AndromoActivity {
  private DetachingRecyclerView episodeList;

  @Override
  protected void setContentView() {
    setContentView(R.layout.podcast_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Podcast33031_activity_title);
    episodeList = (DetachingRecyclerView) findViewById(R.id.episode_list);
    episodeList.setLayoutManager(new LinearLayoutManager(this));
    loadFeed(getString(R.string.feed_url));
  }

  /**
   * Loads the feed off the main thread, then lists its episodes, or says that it can't.
   */
  private void loadFeed(final String feedUrl) {
    // Network access stays off the main thread, and the result is handed back through
    // runOnUiThread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        Playlist loaded = null;
        try {
          // Sends no Accept header or user agent; allows 30 s to connect and 60 s to read.
          HttpURLConnection connection = HttpFetcher.openConnection(feedUrl, null, null, 30000, 60000);
          try {
            loaded = Podcast33031_PlaylistManager.parse(connection.getInputStream());
          } finally {
            // Disconnects after parsing, whether or not parsing threw.
            connection.disconnect();
          }
        } catch (IOException | XmlPullParserException e) {
          // Either failure leaves loaded null, which selects the toast below.
          e.printStackTrace();
        }
        final Playlist playlist = loaded;
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (playlist != null) {
              // The playlist is set before the adapter, so no row can be tapped before the episode
              // screen can find the playlist.
              Podcast33031_PlaylistManager.setPlaylist(playlist);
              episodeList.setAdapter(new EpisodeAdapter(playlist));
            } else {
              Toast.makeText(Podcast33031.this, R.string.feed_not_loaded, Toast.LENGTH_LONG).show();
            }
          }
        });
      }
    }).start();
  }

  /**
   * The episodes' titles and dates; a tap opens the episode screen on that track.
   */
  private final class EpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Playlist playlist;

    EpisodeAdapter(Playlist playlist) {
      this.playlist = playlist;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Uses the platform's two-line row, with the title in text1 and the date in text2.
      View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
      return new RecyclerView.ViewHolder(view) {
      };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
      AudioItem item = playlist.getItem(position);
      ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
      ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.date);
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(Podcast33031.this, Podcast33031_Episode.class);
          // Reads the position at tap time, so the index stays correct if rows moved after
          // binding.
          intent.putExtra("TRACK_INDEX", holder.getAdapterPosition());
          startActivity(intent);
        }
      });
    }

    @Override
    public int getItemCount() {
      return playlist.size();
    }
  }

  /**
   * A PendingIntent that makes the audio service play that track of the show's playlist.
   */
  public static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
    Intent intent = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
    intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
    intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
    // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code takes these
    // extras, so each track that must stay separate needs its own code. FLAG_IMMUTABLE stops
    // senders from filling in or changing the intent.
    return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
}
