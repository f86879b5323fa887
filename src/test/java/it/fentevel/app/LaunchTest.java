/*
 * With posts.json missing, the app opens on its bundled catalog of three posts, newest first, and
 * shows the offline notice. A resume four minutes later does not refresh, while one after two more
 * minutes, six in all, reaches the site and shows four posts.
 */
package it.fentevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  /** The app's classes are instrumented so that their clock is the looper's. */
  @Test @Config(instrumentedPackages = "it.fentevel.app") public void opensOnTheBundledCatalogNewestFirstAndRefreshesOnResumeAfterFiveMinutes() throws Exception {
    AtomicReference<ActivityController<MainActivity>> launched = new AtomicReference<>();
    Screen.withPosts(null, () -> {
      launched.set(Screen.launch());
      Activity activity = launched.get().get();
      assertTrue(Screen.shows(activity, "Ultimi post"));
      Screen.until(() -> Screen.shows(activity, "Archivio online non raggiungibile"));
      assertTrue(Screen.shows(activity, "3 contenuti"));
      List<String> rows = Screen.rows(activity);
      assertEquals("Cuore e circolazione  ·  2026-11-20 | Caffè e pressione: cosa dicono gli studi | 3 elementi", rows.get(0));
      assertTrue(rows.get(1).contains("Proteggere la pelle dal sole"));
      assertTrue(rows.get(2).contains("Tosse che non passa"));
    });
    ActivityController<MainActivity> controller = launched.get();
    // Four minutes on the instrumented clock is not enough for a refresh on resume, so the notice
    // stays.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
    controller.pause().resume();
    Screen.idle();
    assertTrue(Screen.shows(controller.get(), "Archivio online non raggiungibile"));
    // Two more minutes passes the five-minute mark, and the resume reloads from the site, whose
    // posts.json is back by then.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
    controller.pause().resume();
    Screen.until(() -> Screen.shows(controller.get(), "4 contenuti"));
  }
}
