/*
 * Drives the app under Robolectric through the jobs that reach the site, then checks the screen
 * and the files on disk. Each test starts from launched() and waits with Screen.until for
 * background work to appear. Refresh is compared with the site folder's posts.json and also run
 * with posts set to null. Download and delete are checked against the post's folder.
 */
package it.fentevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that reach the site: refresh, slides and covers over the network, offline download. */
@RunWith(RobolectricTestRunner.class)
public class SiteTest {
  /**
   * Returns only once the list reads "4 contenuti", so each test starts from a loaded catalog.
   */
  static Activity launched() {
    Activity activity = Screen.launch().get();
    Screen.until(() -> Screen.shows(activity, "4 contenuti"));
    return activity;
  }

  @Test public void refreshShowsTheSitesNewerPostAndKeepsTheListWhenTheSiteFails() throws Exception {
    Activity activity = launched();
    assertTrue(Screen.rows(activity).get(0).startsWith("Prevenzione  ·  2026-12-10 | Vitamina D in inverno"));
    File saved = new File(activity.getFilesDir(), "catalogo.json");
    // The catalog saved in the files dir must match the site's posts.json byte for byte.
    assertArrayEquals(Files.readAllBytes(Screen.SITE.resolve("posts.json")), Files.readAllBytes(saved.toPath()));
    // The refresh runs with posts set to null, and the list must still read "4 contenuti"
    // afterwards.
    Screen.withPosts(null, () -> {
      Screen.click(activity, "Aggiorna");
      Screen.until(() -> Screen.shows(activity, "Archivio online non raggiungibile. Puoi leggere i contenuti disponibili."));
    });
    assertTrue(Screen.shows(activity, "4 contenuti"));
  }

  @Test public void readerShowsASlideAndTheListACoverFetchedFromTheSite() {
    Activity activity = launched();
    ListView list = Screen.list(activity);
    View row = list.getAdapter().getView(0, null, list);
    // The cover is the first child of the row's first child, which is a LinearLayout.
    ImageView cover = (ImageView) ((LinearLayout) ((ViewGroup) row).getChildAt(0)).getChildAt(0);
    // The site's 216×270 slide, downsampled for the list, replaces the square launcher mark.
    Screen.until(() -> cover.getDrawable().getIntrinsicHeight() == 270);
    Screen.open(activity, 2);
    assertTrue(Screen.shows(activity, "Proteggere la pelle dal sole"));
    Screen.until(() -> slide(Screen.root(activity)) != null);
  }

  @Test public void downloadSavesEverySlideAndDeleteRemovesThem() throws Exception {
    Activity activity = launched();
    Catalog post = Catalog.local(activity).get(0);
    assertEquals("p-vitamina", post.id);
    Screen.open(activity, 0);
    Screen.click(activity, "Scarica slide");
    Screen.until(() -> Screen.shows(activity, "Elimina download"));
    assertEquals("Slide disponibili offline.", ShadowToast.getTextOfLatestToast());
    for (Catalog.Media media : post.media)
      assertArrayEquals(Files.readAllBytes(Screen.SITE.resolve(media.path.substring(1 + "api/".length()))),
          Files.readAllBytes(new File(post.folder(activity), Catalog.hash(media.path)).toPath()));
    assertTrue(new File(post.folder(activity), "complete").isFile());
    Screen.click(activity, "‹ Archivio");
    assertTrue(Screen.rows(activity).get(0).endsWith("2 elementi  ·  Scaricato"));
    Screen.click(activity, "Raccolta");
    Screen.click(activity, "Scaricati");
    assertEquals(1, Screen.rows(activity).size());
    assertTrue(Screen.rows(activity).get(0).contains("Vitamina D in inverno"));
    Screen.click(activity, "Scopri");
    Screen.open(activity, 0);
    Screen.click(activity, "Elimina download");
    // Confirms the delete dialog; the folder must be gone once the button reads "Scarica slide"
    // again.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Screen.until(() -> Screen.shows(activity, "Scarica slide"));
    assertFalse(post.folder(activity).exists());
  }

  /**
   * String.valueOf turns a missing description into "null", so such views are skipped instead of
   * throwing.
   */
  static ImageView slide(View root) {
    return Screen.view(root, ImageView.class, view -> String.valueOf(view.getContentDescription()).startsWith("Slide 1."));
  }
}
