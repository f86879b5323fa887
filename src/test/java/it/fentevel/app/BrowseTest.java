/*
 * Drives MainActivity through its visible screen to check the archive list, search, the collection
 * tabs, the paged reader, slide zoom, video, medical sources, sharing, the Progetto page,
 * recreation and the night palette. The helpers turn list rows into titles, pick entries from the
 * latest AlertDialog and type into the first EditText. Each step finds a view by the text it
 * starts with, then idles the main looper so that queued work runs before the next assertion. Most
 * tests start from SiteTest.launched(), and the tests expect four posts after launch.
 */
package it.fentevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Browsing and reading, driven through MainActivity as a person would. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
  /**
   * Shared by several tests; its accented è is what the unaccented search words must still match.
   */
  static final String CAFFE = "Caffè e pressione: cosa dicono gli studi";

  static List<String> titles(Activity activity) {
    List<String> titles = new ArrayList<>();
    // Screen.rows gives "topic · date | title | summary", so the second piece after splitting is
    // the title. The pipe is escaped because split takes a regex. For "Cuore e circolazione  ·
    // 2026-11-20 | Caffè e pressione: cosa dicono gli studi | 3 elementi", index 1 is the CAFFE
    // title.
    for (String row : Screen.rows(activity)) titles.add(row.split(" \\| ")[1]);
    return titles;
  }

  /**
   * The button opens a pick list, and the item is chosen by its position in the latest
   * AlertDialog. Positions follow the dialog's order: in the topic list, item 3 is the one that
   * leaves only "Vitamina D in inverno".
   */
  static void choose(Activity activity, String button, int item) {
    Screen.click(activity, button);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    Screen.idle();
  }

  static void type(Activity activity, String text) {
    // Screen.view returns the first EditText in depth-first order, so with two fields this writes
    // into the earlier one. Idling lets the list refilter before the caller asserts.
    Screen.view(Screen.root(activity), EditText.class, any -> true).setText(text);
    Screen.idle();
  }

  /** Opens a post from the list; the pause keeps the "opened:" times of two reads apart. */
  static void read(Activity activity, String title) {
    // The row opened is the title's position in the current list; a title that is not listed gives
    // -1.
    Screen.pause();
    Screen.open(activity, titles(activity).indexOf(title));
  }

  @Test public void topicFilterAndSortOrders() {
    Activity activity = SiteTest.launched();
    // Picking a topic narrows the list, and the button and the count both change to show the
    // choice.
    choose(activity, "Tutti i temi ▾", 3);
    assertEquals(List.of("Vitamina D in inverno"), titles(activity));
    assertTrue(Screen.shows(activity, "Prevenzione ▾"));
    assertTrue(Screen.shows(activity, "1 contenuto"));
    // Topic item 0 brings back all posts before the sort order is tried.
    choose(activity, "Prevenzione ▾", 0);
    // Sort item 1 orders oldest first, so "Vitamina D in inverno", the newest, ends last; the
    // button then reads "Meno recenti".
    choose(activity, "Più recenti", 1);
    assertEquals(List.of("Tosse che non passa: quando preoccuparsi", "Proteggere la pelle dal sole", CAFFE, "Vitamina D in inverno"), titles(activity));
    // Sort item 2 sorts titles A–Z: Caffè, Proteggere, Tosse, Vitamina.
    choose(activity, "Meno recenti", 2);
    assertEquals(List.of(CAFFE, "Proteggere la pelle dal sole", "Tosse che non passa: quando preoccuparsi", "Vitamina D in inverno"), titles(activity));
    assertTrue(Screen.shows(activity, "Titolo A–Z"));
  }

  @Test public void searchNeedsEveryWordAccentsAside() {
    Activity activity = SiteTest.launched();
    Screen.click(activity, "Cerca");
    // "caffe" has no accent yet matches "Caffè", and "studi" is in the same title, so exactly one
    // post is left.
    type(activity, "caffe studi");
    assertEquals(List.of(CAFFE), titles(activity));
    // Each word must match the same post; no post has both caffè and tosse, so the empty-state
    // text appears.
    type(activity, "caffe tosse");
    assertTrue(Screen.shows(activity, "Nessun contenuto trovato."));
  }

  @Test public void favouriteAndCollectionsNewestOpenedFirst() {
    Activity activity = SiteTest.launched();
    read(activity, CAFFE);
    Screen.click(activity, "☆ Preferito");
    // The star button flips its own label once the post is saved.
    assertTrue(Screen.shows(activity, "★ Salvato"));
    Screen.click(activity, "‹ Archivio");
    // In the newest-first archive CAFFE is row 1, and its summary gains the favourite mark after
    // the item count.
    assertTrue(Screen.rows(activity).get(1).endsWith("3 elementi  ·  Preferito"));
    read(activity, "Proteggere la pelle dal sole");
    Screen.click(activity, "‹ Archivio");
    Screen.click(activity, "Raccolta");
    // Raccolta lists the starred post only, not "Proteggere la pelle dal sole", which was merely
    // read.
    assertEquals(List.of(CAFFE), titles(activity));
    Screen.click(activity, "Recenti");
    // Recenti holds both read posts, the one opened last first; read()'s pause keeps their opened
    // times apart.
    assertEquals(List.of("Proteggere la pelle dal sole", CAFFE), titles(activity));
    // The search field filters within the current tab, so "pressione" leaves only CAFFE among the
    // recent reads.
    type(activity, "pressione");
    assertEquals(List.of(CAFFE), titles(activity));
    Screen.click(activity, "Scaricati");
    // Nothing has been downloaded, so Scaricati shows its empty hint.
    assertTrue(Screen.shows(activity, "Qui ritrovi i preferiti"));
    Screen.click(activity, "Scopri");
    read(activity, CAFFE);
    // Tapping the saved star again unstars the post and restores the outline label.
    Screen.click(activity, "★ Salvato");
    assertTrue(Screen.shows(activity, "☆ Preferito"));
  }

  @Test public void readerPagesRemembersThePageAndBackCloses() {
    // Launched through a controller rather than SiteTest so that the test owns the activity; it
    // then waits for the four-post list itself.
    ActivityController<MainActivity> controller = Screen.launch();
    Activity activity = controller.get();
    Screen.until(() -> Screen.shows(activity, "4 contenuti"));
    read(activity, CAFFE);
    assertTrue(Screen.shows(activity, "Cuore e circolazione  ·  2026-11-20"));
    assertTrue(Screen.shows(activity, "Rivisto dal Dott. Mario Rossi."));
    assertTrue(Screen.shows(activity, "Due o tre tazzine"));
    // The counter reads "page / pages"; this post has three pages and the reader opens on the
    // first, so Indietro starts disabled.
    assertTrue(Screen.shows(activity, "1 / 3"));
    assertFalse(Screen.find(Screen.root(activity), "‹ Indietro").isEnabled());
    Screen.click(activity, "Avanti ›");
    Screen.click(activity, "Avanti ›");
    assertTrue(Screen.shows(activity, "3 / 3"));
    // On the last page the forward button is disabled, just as the back button is on the first.
    assertFalse(Screen.find(Screen.root(activity), "Avanti ›").isEnabled());
    Screen.click(activity, "‹ Indietro");
    // Back from page 2 closes the reader, and the home screen then offers to resume that post.
    activity.onBackPressed();
    Screen.click(activity, "Riprendi la lettura · " + CAFFE);
    // Resuming reopens the page that was showing when the reader closed, not page 1.
    assertTrue(Screen.shows(activity, "2 / 3"));
    Screen.click(activity, "‹ Archivio");
    read(activity, "Proteggere la pelle dal sole");
    assertTrue(Screen.shows(activity, "Come scegliere e usare la crema solare."));
    activity.onBackPressed();
    Screen.click(activity, "Cerca");
    // Back leaves the search screen first, returning to the "Ultimi post" home without finishing
    // the activity.
    activity.onBackPressed();
    assertTrue(Screen.shows(activity, "Ultimi post"));
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    // Only a back press on the home screen finishes the activity.
    assertTrue(activity.isFinishing());
  }

  @Test public void tappingASlideZoomsItBetweenOneAndSixTimes() {
    Activity activity = SiteTest.launched();
    read(activity, CAFFE);
    // The slide image loads asynchronously, so the test polls until SiteTest.slide finds it.
    Screen.until(() -> SiteTest.slide(Screen.root(activity)) != null);
    SiteTest.slide(Screen.root(activity)).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    ZoomImage zoom = Screen.view(dialog.getWindow().getDecorView(), ZoomImage.class, any -> true);
    assertNotNull(zoom);
    // Zoom is clamped: a factor of 10 from scale 1 stops at 6, and a factor of 0.01 then stops at
    // 1.
    zoom.zoom(10f, 0, 0);
    assertEquals(6f, zoom.scale, 0f);
    zoom.zoom(0.01f, 0, 0);
    assertEquals(1f, zoom.scale, 0f);
    // Two taps, at 0 and 150 ms and each lasting 50 ms, form a double tap, which the test expects
    // to take the scale from 1 to 2.
    for (long time : new long[]{0, 150}) {
      zoom.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 20, 0));
      zoom.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 20, 20, 0));
    }
    assertEquals(2f, zoom.scale, 0f);
  }

  @Test public void videoPlaysFromTheSiteAndRefusesOtherPaths() throws Exception {
    Activity activity = SiteTest.launched();
    read(activity, "Tosse che non passa: quando preoccuparsi");
    // The play button is on the second page of this post.
    Screen.click(activity, "Avanti ›");
    Screen.click(activity, "▶ Riproduci video");
    VideoView video = Screen.view(Screen.root(activity), VideoView.class, any -> true);
    // The post's video path is resolved against the site's origin before it reaches the VideoView.
    assertEquals("https://fentevel.it/api/media/tosse.mp4", shadowOf(video).getVideoURIString());
    // For this run the site serves a single post whose video is on another host; Aggiorna reloads
    // the archive and the list drops to one post. posts.json is restored afterwards, but the app
    // keeps the catalog it has loaded.
    Screen.withPosts("[{id:'v',title:'Video esterno',slug:'v',status:'published',video:'https://altro.it/v.mp4'}]", () -> {
      Screen.click(activity, "‹ Archivio");
      Screen.click(activity, "Aggiorna");
      Screen.until(() -> Screen.shows(activity, "1 contenuto"));
    });
    read(activity, "Video esterno");
    Screen.click(activity, "▶ Riproduci video");
    // The other host is refused, so a toast appears in place of playback.
    assertEquals("Collegamento video non disponibile.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void medicalSourcesListTheVerifiedReferences() {
    Activity activity = SiteTest.launched();
    read(activity, CAFFE);
    Screen.click(activity, "Fonti mediche");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Fonti mediche", shadowOf(dialog).getTitle().toString());
    View sources = shadowOf(dialog).getView();
    // Each reference shows its title, "publisher · language" and the kind of evidence.
    assertNotNull(Screen.find(sources, "Caffè e ipertensione: revisione sistematica"));
    assertNotNull(Screen.find(sources, "European Society of Cardiology · en"));
    assertNotNull(Screen.find(sources, "Meta-analisi"));
    Screen.find(sources, "Apri fonte ↗").performClick();
    // "Apri fonte ↗" starts a view intent carrying the reference's URL.
    assertEquals("https://cardiologia.example.org/caffe-ipertensione", shadowOf(activity).getNextStartedActivity().getDataString());
    dialog.dismiss();
    Screen.click(activity, "‹ Archivio");
    read(activity, "Proteggere la pelle dal sole");
    Screen.click(activity, "Fonti mediche");
    // A post with no verified references shows this fallback line in the same dialog.
    assertNotNull(Screen.find(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(),
        "Fonti specifiche non ancora disponibili per questa edizione."));
  }

  @Test public void shareAndLinksLeaveTheApp() {
    Activity activity = SiteTest.launched();
    read(activity, CAFFE);
    Screen.click(activity, "Condividi");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    // Sharing wraps an ACTION_SEND intent in a chooser; its text is the title, a newline, then the
    // post's link.
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(CAFFE + "\nhttps://sito.example/post/caffe-e-pressione", send.getStringExtra(Intent.EXTRA_TEXT));
    Screen.click(activity, "Apri il post su Instagram");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The Instagram button opens the post's own Instagram link with ACTION_VIEW.
    assertEquals("https://www.instagram.com/p/CaffePressione1/", view.getDataString());
    Screen.click(activity, "‹ Archivio");
    Screen.click(activity, "Progetto");
    // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
    // resolves an intent, and the app turns this into the toast.
    shadowOf(activity.getApplication()).checkActivities(true);
    Screen.click(activity, "Visita il sito");
    assertEquals("Nessuna app disponibile per questo collegamento.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void projectPageClearsTheCollectionAndKeepsAlerts() {
    Activity activity = SiteTest.launched();
    SharedPreferences prefs = NewsJob.prefs(activity);
    // Seeds the star, the page and the opened time of one post, together with the alerts flag,
    // plus a downloaded slide folder.
    prefs.edit().putBoolean("star:p-caffe", true).putInt("pos:p-caffe", 2).putLong("opened:p-caffe", 5).putBoolean("news", true).apply();
    File slides = new File(activity.getFilesDir(), "slide/x");
    assertTrue(slides.mkdirs());
    Screen.click(activity, "Progetto");
    assertTrue(Screen.shows(activity, "Divulgazione in medicina generale"));
    Screen.click(activity, "Cancella raccolta e download");
    // Clearing asks for confirmation; the positive button performs it.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Screen.idle();
    // Every per-post key goes, but "news" survives, so clearing the collection leaves alerts as
    // they were.
    assertEquals(Set.of("news"), prefs.getAll().keySet());
    assertFalse(new File(activity.getFilesDir(), "slide").exists());
    assertEquals("Raccolta cancellata.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void recreatingKeepsTheStateAndTheOpenPost() {
    ActivityController<MainActivity> controller = Screen.launch();
    Screen.until(() -> Screen.shows(controller.get(), "4 contenuti"));
    // Builds up state on every axis: a read post, the Raccolta tab with Recenti, a search word, a
    // topic and an A–Z sort.
    read(controller.get(), "Vitamina D in inverno");
    Screen.click(controller.get(), "‹ Archivio");
    Screen.click(controller.get(), "Raccolta");
    Screen.click(controller.get(), "Recenti");
    Screen.click(controller.get(), "Cerca");
    type(controller.get(), "inverno");
    choose(controller.get(), "Tutti i temi ▾", 3);
    choose(controller.get(), "Più recenti", 2);
    // After recreation the same filters and text must come back without any new input, and the
    // list still shows the one post.
    controller.recreate();
    Activity activity = controller.get();
    Screen.until(() -> Screen.shows(activity, "1 contenuto"));
    assertTrue(Screen.shows(activity, "Cerca nell’archivio"));
    assertTrue(Screen.shows(activity, "Prevenzione ▾"));
    assertTrue(Screen.shows(activity, "Titolo A–Z"));
    assertTrue(Screen.shows(activity, "inverno"));
    Screen.click(activity, "Raccolta");
    assertEquals(List.of("Vitamina D in inverno"), titles(activity));
    Screen.open(activity, 0);
    // A second recreation, this time with the reader open, must reopen that post.
    controller.recreate();
    Screen.until(() -> Screen.shows(controller.get(), "‹ Archivio"));
    assertTrue(Screen.shows(controller.get(), "Vitamina D in inverno"));
    controller.get().onBackPressed();
    // Back from the restored reader returns to the collection screen the post was opened from.
    assertTrue(Screen.shows(controller.get(), "La tua raccolta"));
  }

  @Test @Config(qualifiers = "night") public void nightModeSwapsThePalette() {
    Activity activity = SiteTest.launched();
    // The first child of the content frame is the app's shell view; the test expects its
    // ColorDrawable to change to the night colour under the night qualifier.
    View shell = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(0xFF111A16, ((ColorDrawable) shell.getBackground()).getColor());
  }
}
