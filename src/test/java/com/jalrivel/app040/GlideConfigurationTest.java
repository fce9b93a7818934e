/*
 * Encodes a blank 16x16 RGB image as an in-memory JPEG and has Glide decode it to a 16x16 bitmap
 * on a worker thread. Meanwhile the test thread keeps running Robolectric's main looper, and the
 * test then checks the bitmap's pixel format.
 */
package com.jalrivel.app040;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import com.bumptech.glide.Glide;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CompletableFuture;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
  @Test
  public void glideDecodesTheAppsImagesAsArgb8888() throws Exception {
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
    // get() blocks until Glide finishes, so it runs on another thread while the loop below keeps
    // the main looper running for anything posted to it.
    CompletableFuture<Bitmap> bitmap = CompletableFuture.supplyAsync(() -> {
      try {
        return Glide.with(RuntimeEnvironment.getApplication()).load(jpeg.toByteArray()).asBitmap().into(16, 16).get();
      } catch (Exception e) {
        // Checked exceptions are wrapped to fit the Supplier, and they surface from bitmap.get().
        throw new RuntimeException(e);
      }
    });
    while (!bitmap.isDone()) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertEquals(Bitmap.Config.ARGB_8888, bitmap.get().getConfig());
  }
}
