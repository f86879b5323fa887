package it.fentevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test public void opensOnTheBundledCatalogNewestFirst() throws Exception {
    Screen.withPosts(null, () -> {
      Activity activity = Screen.launch().get();
      assertTrue(Screen.shows(activity, "Ultimi post"));
      Screen.until(() -> Screen.shows(activity, "Archivio online non raggiungibile"));
      assertTrue(Screen.shows(activity, "3 contenuti"));
      List<String> rows = Screen.rows(activity);
      assertEquals("Cuore e circolazione  ·  2026-11-20 | Caffè e pressione: cosa dicono gli studi | 3 elementi", rows.get(0));
      assertTrue(rows.get(1).contains("Proteggere la pelle dal sole"));
      assertTrue(rows.get(2).contains("Tosse che non passa"));
    });
  }
}
