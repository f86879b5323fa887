/*
 * Gives the Robolectric tests a person's view of MainActivity: launching once the local site on
 * port 443 accepts connections, running the main looper, polling for a screen state with 50 ms
 * pauses, and finding visible TextViews by the text they start with. Searches run depth first from
 * the window's decor view. List rows are read through the adapter, since the text search skips
 * ListView children. withPosts swaps the site's posts.json for a run and puts it back afterwards.
 */
package it.fentevel.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives MainActivity's views as a person would, and the stand-in site's folder. */
final class Screen {
  /**
   * Read from the system property "site.folder"; Path.of throws NullPointerException if it is
   * unset.
   */
  static final Path SITE = Path.of(System.getProperty("site.folder"));

  static ActivityController<MainActivity> launch() {
    awaitSite();
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** The stand-in is started by the build beside the tests and compiles first. */
  static void awaitSite() {
    // Up to 600 tries with 50 ms pauses, about 30 seconds. Opening and closing a socket only
    // probes whether something listens.
    for (int tries = 0; tries < 600; tries++) {
      try (Socket socket = new Socket("127.0.0.1", 443)) { return; }
      catch (IOException notYet) { pause(); }
    }
    fail("the site stand-in did not start");
  }

  /** Runs what the main looper holds, as Android would between frames. */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * Up to 400 rounds, about 20 seconds. The looper is idled before each check so posted UI work
   * has landed, and a condition that is already true returns without a pause.
   */
  static void until(BooleanSupplier condition) {
    for (int tries = 0; tries < 400; tries++) {
      idle();
      if (condition.getAsBoolean()) return;
      pause();
    }
    fail("the screen never reached the awaited state");
  }

  static void pause() {
    try { Thread.sleep(50); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
  }

  static List<TextView> texts(View view) {
    List<TextView> found = new ArrayList<>();
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE) found.add((TextView) view);
    // ListView children are skipped here; rows() reads them through the adapter.
    if (view instanceof ViewGroup && !(view instanceof ListView))
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
        found.addAll(texts(((ViewGroup) view).getChildAt(index)));
    return found;
  }

  static TextView find(View root, String prefix) {
    // The first match in depth-first order wins, so a short prefix can hit an earlier view; null
    // when nothing matches.
    for (TextView view : texts(root)) if (view.getText().toString().startsWith(prefix)) return view;
    return null;
  }

  static boolean shows(Activity activity, String prefix) { return find(root(activity), prefix) != null; }

  static View root(Activity activity) { return activity.getWindow().getDecorView(); }

  static void click(Activity activity, String prefix) {
    TextView view = find(root(activity), prefix);
    // The failure lists every visible text, to show what the screen held at that moment.
    if (view == null) fail("no view reads " + prefix + " in " + words(activity));
    view.performClick();
    idle();
  }

  static List<String> words(Activity activity) {
    List<String> words = new ArrayList<>();
    for (TextView view : texts(root(activity))) words.add(view.getText().toString());
    return words;
  }

  /** The first view of the type under root that is wanted. */
  static <T extends View> T view(View root, Class<T> type, Predicate<T> wanted) {
    // The root itself is tested before its children, which makes the search pre-order depth first.
    if (type.isInstance(root) && wanted.test(type.cast(root))) return type.cast(root);
    if (root instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
      T found = view(((ViewGroup) root).getChildAt(index), type, wanted);
      if (found != null) return found;
    }
    return null;
  }

  static ListView list(Activity activity) { return view(root(activity), ListView.class, any -> true); }

  /** Each row of the list as "topic · date | title | summary". */
  static List<String> rows(Activity activity) {
    ListView list = list(activity);
    List<String> rows = new ArrayList<>();
    Adapter adapter = list == null ? null : list.getAdapter();
    if (adapter != null) for (int index = 0; index < adapter.getCount(); index++) {
      // Each row is built fresh with a null convertView. Its first child is the card, and the
      // card's second child holds the texts; a different layout would fail this cast.
      LinearLayout card = (LinearLayout) ((ViewGroup) adapter.getView(index, null, list)).getChildAt(0);
      List<String> words = new ArrayList<>();
      for (TextView text : texts(card.getChildAt(1))) words.add(text.getText().toString());
      rows.add(String.join(" | ", words));
    }
    return rows;
  }

  static void open(Activity activity, int row) {
    ListView list = list(activity);
    // No row view is passed; the position and the id are both the row index.
    list.performItemClick(null, row, row);
    idle();
  }

  /** Gives the site other posts for the run; with null it has none and answers 404. */
  static void withPosts(String body, Runnable run) throws IOException {
    // posts.json is moved aside first, so with a null body no file exists during the run. If
    // posts.json is missing at the start, this move throws before the run.
    Path posts = SITE.resolve("posts.json"), away = SITE.resolve("posts.json.away");
    Files.move(posts, away);
    try {
      if (body != null) Files.writeString(posts, body);
      run.run();
    } finally { Files.move(away, posts, java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
  }
}
