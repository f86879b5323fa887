/*
 * Builds the app's whole interface in code inside one activity: a catalog browser with four tabs,
 * a reader for one post's slides and videos, and a project page. The catalog is first read from
 * local storage on the single-thread io executor and then refreshed from the network; results
 * return to the main thread through ui(), which drops work once the activity is finishing or
 * destroyed. Each state change (tab, filter, sort, open post, page) sets fields and calls
 * render(), which rebuilds the view tree, while updateList() rebuilds only the list. Per-post
 * state lives in SharedPreferences under "star:", "pos:" and "opened:" keys, beside the "news"
 * flag that drives NewsJob alerts. Slide bitmaps decode on a two-thread pool, and readerToken
 * discards results meant for an earlier screen.
 */
package it.fentevel.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Palette fields are not final because onCreate swaps them for night values before any view is
   * built; views read them only while being built.
   */
  private int INK = 0xFF152B24, GREEN = 0xFF155B43, MUTED = 0xFF4B655A,
      PALE = 0xFFE4F0E8, BG = 0xFFFAFBF7, PANEL = 0xFFFFFFFF, NAV = 0xFFF2F6EE;
  /**
   * collection picks the Raccolta subset and collectionQuery is that tab's search text, kept apart
   * from query so each tab keeps its own search.
   */
  private String collection = "Preferiti", collectionQuery = "";
  private boolean night;
  private final Covers covers = new Covers();
  /**
   * Catalog loads, refreshes and slide downloads all run here one at a time, so a refresh queued
   * after the initial local load never overlaps it.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Slide decoding uses its own pool so it is not held up by a long download or refresh on io.
   */
  private final ExecutorService pictures = Executors.newFixedThreadPool(2);
  private List<Catalog> catalog = new ArrayList<>();
  /**
   * These point into the current view tree; render() clears banner, count, resumeArea and list, so
   * later callbacks see null and skip their updates.
   */
  private LinearLayout shell, body, nav, resumeArea;
  private ListView list;
  private TextView banner, count;
  private SharedPreferences prefs;
  private Catalog current;
  private VideoView video;
  /**
   * restoreId is the id of a post to reopen once the catalog is available, taken from saved state
   * or from the "post_id" intent extra.
   */
  private String tab = "Scopri", query = "", filter = "", status = "", restoreId;
  /**
   * loading stays true until the local catalog is read and blocks onResume refreshes and
   * onNewIntent handling; descending and alphabetic together encode the three sort choices; busy
   * marks a running download.
   */
  private boolean loading = true, descending = true, busy;
  private long lastRefresh;
  // Bumped on every render so that slide loads for a previous screen are ignored.
  private long readerToken;
  /**
   * refreshing prevents overlapping refreshes; page is the zero-based index into current.media.
   */
  private boolean refreshing, alphabetic;
  private int page;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Night mode is read before any view exists so the swapped palette applies to everything built
    // later.
    night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
    if (night) {
      INK = 0xFFE9F5EC;
      GREEN = 0xFF91DBB6;
      MUTED = 0xFFBECFC5;
      PALE = 0xFF2A4638;
      BG = 0xFF111A16;
      PANEL = 0xFF1D2A23;
      NAV = 0xFF17231C;
    }
    prefs = NewsJob.prefs(this);
    // Saved state wins over the launch intent; the page number is not saved here but is recovered
    // from "pos:" through position().
    if (saved != null) {
      tab = saved.getString("tab", "Scopri");
      filter = saved.getString("filter", "");
      query = saved.getString("q", "");
      restoreId = saved.getString("post");
      descending = saved.getBoolean("sort", true);
      alphabetic = saved.getBoolean("az");
      collection = saved.getString("collection", "Preferiti");
      collectionQuery = saved.getString("collectionQuery", "");
    } else restoreId = getIntent().getStringExtra("post_id");
    shell = col();
    shell.setBackgroundColor(BG);
    // The layout flags below let content draw under the system bars, so the shell pads itself by
    // the window insets to keep content in the visible area.
    shell.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    getWindow().getDecorView().setSystemUiVisibility((night
        ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    setContentView(shell);
    // This first render runs with loading true and an empty catalog, so the list shows the
    // "Apertura archivio…" placeholder.
    render();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
    io.execute(() -> {
      List<Catalog> local;
      // Any failure reading local data yields an empty list so the screen still leaves the loading
      // state.
      try { local = Catalog.local(this); } catch (Exception ignored) { local = new ArrayList<>(); }
      List<Catalog> ready = local;
      ui(() -> {
        catalog = ready;
        loading = false;
        // If the restored id is in the local catalog its post opens at its saved page; restoreId
        // is kept so refresh can still open it if only the online catalog has it.
        for (Catalog item : ready)
          if (item.id.equals(restoreId)) {
            current = item;
            page = position(item);
            break;
          }
        render();
        // Queued on the serial io executor after the local load has finished.
        refresh();
      });
    });
    // The alert job is scheduled again on every launch while alerts are enabled.
    if (prefs.getBoolean("news", false)) NewsJob.schedule(this);
  }

  @Override protected void onResume() {
    super.onResume();
    // Returning to the app refreshes only after the local load and when more than 300000 ms (five
    // minutes) have passed since the last attempt.
    if (!loading && System.currentTimeMillis() - lastRefresh > 5 * 60 * 1000) refresh();
  }

  @Override protected void onPause() { if (video != null) video.pause(); super.onPause(); }

  /**
   * Pending ui() callbacks posted after this are skipped by its isDestroyed check.
   */
  @Override protected void onDestroy() { covers.close(); io.shutdownNow(); pictures.shutdownNow(); super.onDestroy(); }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putString("tab", tab);
    out.putString("q", query);
    out.putString("filter", filter);
    out.putBoolean("sort", descending);
    out.putBoolean("az", alphabetic);
    out.putString("collection", collection);
    out.putString("collectionQuery", collectionQuery);
    if (current != null) out.putString("post", current.id);
  }

  /**
   * Handles a new "post_id" intent while the activity exists. While still loading only restoreId
   * is stored and the load in onCreate picks it up; otherwise the Scopri tab is selected and the
   * post opens if the catalog already has it, with refresh as a second chance.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    String id = intent.getStringExtra("post_id");
    restoreId = id;
    if (id == null || loading) return;
    tab = "Scopri";
    for (Catalog item : catalog) if (item.id.equals(id)) {
      current = item;
      page = position(item);
      record();
      break;
    }
    render();
    refresh();
  }

  /**
   * Every background result goes through here, so no view is touched after the activity starts
   * finishing.
   */
  private void ui(Runnable work) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) work.run(); }); }

  /**
   * The flag blocks a second refresh until this one reports back; lastRefresh is set at the start,
   * so a failed attempt also delays the next onResume refresh.
   */
  private void refresh() {
    if (refreshing) return;
    refreshing = true;
    lastRefresh = System.currentTimeMillis();
    status = "Aggiornamento in corso…";
    showStatus();
    io.execute(() -> {
      try {
        // The returned list replaces the catalog wholesale; on any exception the old catalog stays
        // and only the banner changes.
        List<Catalog> latest = Catalog.refresh(this);
        ui(() -> {
          catalog = latest;
          refreshing = false;
          status = "";
          // restoreId is cleared after this check whether or not the post was found, so a missing
          // post is not retried on later refreshes.
          if (current == null && restoreId != null)
            for (Catalog item : latest) if (item.id.equals(restoreId)) {
              current = item; page = position(item); record(); render(); break;
            }
          restoreId = null;
          if (prefs.getBoolean("news", false)) NewsJob.remember(this, latest);
          if (current != null) {
            Catalog found = null;
            for (Catalog item : latest) if (item.id.equals(current.id)) { found = item; break; }
            // If the open post is no longer in the catalog the reader closes and the archive is
            // shown.
            if (found == null) { current = null; render(); return; }
            // Re-render the open post only when a new edition or new sources arrived.
            if (!found.edition.equals(current.edition) || found.refs.size() != current.refs.size()) {
              // Otherwise the reader is left untouched and current keeps its earlier object, so a
              // playing video or loaded slide is not interrupted.
              current = found;
              page = position(found);
              render();
              return;
            }
          } else { showStatus(); updateList(); }
        });
      } catch (Exception ignored) {
        ui(() -> {
          refreshing = false;
          status = "Archivio online non raggiungibile. Puoi leggere i contenuti disponibili.";
          showStatus();
        });
      }
    });
  }

  /**
   * banner is null while the reader or project page is shown; status is kept and appears at the
   * next browse().
   */
  private void showStatus() {
    if (banner == null) return;
    banner.setText(status);
    banner.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
  }

  /**
   * Converts dp to pixels with the display density: at density 2.75, dp(48) gives 132.
   */
  private int dp(float n) { return Math.round(n * getResources().getDisplayMetrics().density); }
  private LinearLayout col() { LinearLayout result = new LinearLayout(this); result.setOrientation(LinearLayout.VERTICAL); return result; }
  private LinearLayout row() { LinearLayout result = new LinearLayout(this); result.setGravity(Gravity.CENTER_VERTICAL); return result; }
  private void pad(View view, int x, int y) { view.setPadding(dp(x), dp(y), dp(x), dp(y)); }
  private TextView label(String text, int size, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(size);
    view.setTextColor(color);
    if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    view.setIncludeFontPadding(true);
    return view;
  }
  private GradientDrawable bg(int color, int radius) {
    GradientDrawable item = new GradientDrawable();
    item.setColor(color);
    item.setCornerRadius(dp(radius));
    return item;
  }
  /**
   * Minimum widths are zeroed so buttons placed with grow() share the row's width equally, while
   * the 48dp minimum height is kept.
   */
  private Button button(String text, Runnable action) {
    Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
    button.setText(text);
    button.setAllCaps(false);
    button.setTextSize(14);
    button.setTextColor(GREEN);
    button.setMinHeight(dp(48));
    button.setMinimumWidth(0);
    button.setMinWidth(0);
    pad(button, 10, 2);
    button.setOnClickListener(view -> action.run());
    return button;
  }
  /**
   * Zero width with weight 1 makes every child added this way split the remaining width equally.
   */
  private void grow(LinearLayout parent, View child) {
    parent.addView(child, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
  }
  private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
  /**
   * Incrementing readerToken invalidates every slide load started before this call; the video is
   * stopped and dropped so onPause no longer reaches a detached view.
   */
  private void stopMedia() {
    readerToken++;
    if (video == null) return;
    video.stopPlayback();
    video = null;
  }

  /**
   * Rebuilds the whole screen from the fields; every navigation path ends here.
   */
  private void render() {
    stopMedia();
    banner = null; count = null; resumeArea = null; list = null;
    shell.removeAllViews();
    body = col();
    shell.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    // The reader takes the full screen with no tab bar, hence the early return.
    if (current != null) { reader(); return; }
    if (tab.equals("Progetto")) about(); else browse();
    nav = row();
    pad(nav, 5, 3);
    nav.setBackgroundColor(NAV);
    shell.addView(nav);
    String[] tabs = {"Scopri", "Cerca", "Raccolta", "Progetto"};
    for (String item : tabs) {
      // The selected tab is marked with a pale rounded background; tapping any tab, even the
      // current one, rebuilds the screen.
      Button button = button(item, () -> { tab = item; render(); });
      button.setSelected(tab.equals(item));
      if (tab.equals(item)) button.setBackground(bg(PALE, 14));
      grow(nav, button);
    }
  }

  private void heading(LinearLayout parent, String subtitle) {
    LinearLayout row = row();
    pad(row, 18, 9);
    ImageView mark = new ImageView(this);
    mark.setImageResource(R.mipmap.ic_launcher);
    row.addView(mark, dp(42), dp(42));
    LinearLayout words = col();
    pad(words, 12, 0);
    words.addView(label("La Medicina Generale", 13, GREEN, true));
    words.addView(label(subtitle, 27, INK, true));
    grow(row, words);
    parent.addView(row);
  }

  /**
   * Builds the Scopri, Cerca and Raccolta layouts; the list rows themselves come from updateList()
   * at the end.
   */
  private void browse() {
    heading(body, tab.equals("Scopri") ? "Ultimi post" : tab.equals("Cerca") ? "Cerca nell’archivio" : "La tua raccolta");
    if (tab.equals("Scopri")) {
      resumeArea = col();
      body.addView(resumeArea);
    }
    if (tab.equals("Cerca") || tab.equals("Raccolta")) {
      // One EditText serves both search tabs; saved decides which field its text feeds.
      boolean saved = tab.equals("Raccolta");
      EditText input = new EditText(this);
      input.setSingleLine(true);
      input.setTextSize(17);
      input.setHint(saved ? "Cerca nella raccolta" : "Cerca per parola o argomento");
      input.setText(saved ? collectionQuery : query);
      pad(input, 16, 5);
      body.addView(input);
      input.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
        // Each keystroke refilters through updateList() without a render, so the EditText keeps
        // its focus and cursor.
        @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {
          if (saved) collectionQuery = sequence.toString(); else query = sequence.toString();
          updateList();
        }
        @Override public void afterTextChanged(Editable sequence) {}
      });
    }
    LinearLayout controls = row();
    pad(controls, 8, 0);
    if (!tab.equals("Raccolta")) {
      // The filter label looks up the filter's index in TOPICS and shows the NAMES entry at the
      // same index, so the two arrays must stay parallel.
      grow(controls, button(filter.isEmpty() ? "Tutti i temi ▾" : Catalog.NAMES[Arrays.asList(Catalog.TOPICS).indexOf(filter)] + " ▾", this::topics));
      controls.addView(button(alphabetic ? "Titolo A–Z" : descending ? "Più recenti" : "Meno recenti", this::sortOptions));
    } else for (String item : new String[]{"Preferiti", "Scaricati", "Recenti"}) {
      Button button = button(item, () -> { collection = item; render(); });
      if (collection.equals(item)) button.setBackground(bg(PALE, 12));
      grow(controls, button);
    }
    if (!tab.equals("Raccolta")) controls.addView(button("Aggiorna", this::refresh));
    body.addView(controls);
    count = label("", 13, MUTED, false);
    pad(count, 18, 1);
    body.addView(count);
    banner = label(status, 14, MUTED, false);
    pad(banner, 18, 6);
    body.addView(banner);
    showStatus();
    FrameLayout holder = new FrameLayout(this);
    // The holder takes the remaining height; the empty label sits in the same FrameLayout and the
    // ListView shows it only while its adapter is empty.
    body.addView(holder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    list = new ListView(this);
    list.setDivider(null);
    list.setClipToPadding(false);
    pad(list, 13, 3);
    holder.addView(list);
    TextView empty = label(loading ? "Apertura archivio…" : tab.equals("Raccolta") ? "Qui ritrovi i preferiti, i download e le letture recenti." : "Nessun contenuto trovato.", 16, MUTED, false);
    empty.setGravity(Gravity.CENTER);
    pad(empty, 20, 12);
    holder.addView(empty);
    list.setEmptyView(empty);
    updateList();
  }

  /**
   * The three choices map onto the two flags: index 2 sets alphabetic, index 0 sets descending,
   * index 1 clears both; the preset selection is derived the same way.
   */
  private void sortOptions() {
    new AlertDialog.Builder(this).setTitle("Ordina per")
        .setSingleChoiceItems(new String[]{"Più recenti", "Meno recenti", "Titolo A–Z"},
            alphabetic ? 2 : descending ? 0 : 1, (dialog, choice) -> {
              alphabetic = choice == 2;
              descending = choice == 0;
              dialog.dismiss();
              render();
            }).show();
  }

  /**
   * Scans the whole catalog for the largest "opened:" timestamp; posts never opened read 0 and are
   * skipped, so with none opened the area stays empty.
   */
  private void showResume() {
    if (resumeArea == null) return;
    resumeArea.removeAllViews();
    Catalog last = null;
    long best = 0;
    for (Catalog item : catalog) {
      long opened = prefs.getLong("opened:" + item.id, 0);
      if (opened > best) { best = opened; last = item; }
    }
    if (last == null) return;
    Catalog resume = last;
    Button button = button("Riprendi la lettura · " + last.title, () -> {
      current = resume; page = position(resume); record(); render();
    });
    button.setSingleLine();
    button.setEllipsize(TextUtils.TruncateAt.END);
    resumeArea.addView(button);
  }

  /**
   * "Tutti i temi" is prepended, shifting every index by one: choice 0 clears the filter and
   * choice 3 selects TOPICS[2].
   */
  private void topics() {
    String[] names = new String[Catalog.NAMES.length + 1];
    names[0] = "Tutti i temi";
    System.arraycopy(Catalog.NAMES, 0, names, 1, Catalog.NAMES.length);
    new AlertDialog.Builder(this).setTitle("Argomento").setItems(names, (dialog, choice) -> {
      filter = choice == 0 ? "" : Catalog.TOPICS[choice - 1];
      render();
    }).show();
  }

  /**
   * In Raccolta an item needs a text match plus its collection's test: Preferiti uses the star
   * flag, Scaricati the downloaded files, Recenti any saved "pos:" key written by record(). Other
   * tabs apply the topic filter, and Cerca also the query.
   */
  private void updateList() {
    if (list == null) return;
    List<Catalog> items = new ArrayList<>();
    for (Catalog item : catalog) {
      boolean visible = tab.equals("Raccolta") ? item.matches(collectionQuery) && (
          collection.equals("Preferiti") ? favorite(item) :
          collection.equals("Scaricati") ? item.available(this) :
          prefs.contains("pos:" + item.id)) :
          (filter.isEmpty() || item.category.equals(filter)) &&
          (!tab.equals("Cerca") || item.matches(query));
      if (visible) items.add(item);
    }
    // Raccolta sorts by last opened time, newest first, with never-opened items (0) last.
    // Otherwise an Italian Collator orders titles, or catalog order is kept for "Più recenti" and
    // reversed for "Meno recenti".
    if (tab.equals("Raccolta")) items.sort(Comparator.comparingLong(
        (Catalog item) -> prefs.getLong("opened:" + item.id, 0)).reversed());
    else if (alphabetic) {
      Collator compare = Collator.getInstance(Locale.ITALIAN);
      items.sort((left, right) -> compare.compare(left.title, right.title));
    } else if (!descending) Collections.reverse(items);
    // One item reads "1 contenuto"; zero or several read for example "0 contenuti".
    if (count != null) count.setText(items.size() + (items.size() == 1 ? " contenuto" : " contenuti"));
    // The resume button is rebuilt here because updateList() runs after every catalog change.
    showResume();
    // A new adapter captures this call's items list, and the click listener below indexes the same
    // list, so positions always match.
    list.setAdapter(new BaseAdapter() {
      @Override public int getCount() { return items.size(); }
      @Override public Catalog getItem(int position) { return items.get(position); }
      @Override public long getItemId(int position) { return position; }
      @Override public View getView(int position, View old, ViewGroup parent) {
        Catalog item = getItem(position);
        LinearLayout root = (LinearLayout) old;
        // Rows are built only when no recycled view is offered; the binding below finds the cover,
        // words column and its three labels by child index, so that order must not change.
        if (root == null) {
          root = col();
          pad(root, 0, 4);
          LinearLayout card = row();
          pad(card, 10, 9);
          card.setBackground(bg(PANEL, 16));
          root.addView(card);
          ImageView cover = new ImageView(MainActivity.this);
          cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
          cover.setBackground(bg(PALE, 10));
          cover.setClipToOutline(true);
          card.addView(cover, dp(76), dp(76));
          LinearLayout words = col();
          pad(words, 12, 0);
          grow(card, words);
          words.addView(label("", 13, GREEN, true));
          TextView title = label("", 18, INK, true);
          title.setMaxLines(3);
          title.setEllipsize(TextUtils.TruncateAt.END);
          words.addView(title);
          words.addView(label("", 13, MUTED, false));
        }
        LinearLayout card = (LinearLayout) root.getChildAt(0);
        LinearLayout words = (LinearLayout) card.getChildAt(1);
        covers.show((ImageView) card.getChildAt(0), item);
        ((TextView) words.getChildAt(0)).setText(item.topic + "  ·  " + item.date);
        ((TextView) words.getChildAt(1)).setText(item.title);
        // For example "5 elementi  ·  Preferito  ·  Scaricato".
        String summary = item.media.size() + " elementi";
        if (favorite(item)) summary += "  ·  Preferito";
        if (item.available(MainActivity.this)) summary += "  ·  Scaricato";
        ((TextView) words.getChildAt(2)).setText(summary);
        return root;
      }
    });
    list.setOnItemClickListener((parent, view, index, id) -> {
      current = items.get(index);
      page = position(current);
      record();
      render();
    });
  }

  private boolean favorite(Catalog item) { return prefs.getBoolean("star:" + item.id, false); }
  /**
   * Clamps the saved page into range: a stored 7 for a post with 5 media gives 4; with no media
   * the upper bound is -1 and the result is 0.
   */
  private int position(Catalog item) { return Math.max(0, Math.min(prefs.getInt("pos:" + item.id, 0), item.media.size() - 1)); }
  /**
   * Needs current to be set; the stored time feeds the resume button, the Raccolta sort and the
   * Recenti collection.
   */
  private void record() { prefs.edit().putInt("pos:" + current.id, page).putLong("opened:" + current.id, System.currentTimeMillis()).apply(); }

  /**
   * restoreId is cleared too so a refresh still in flight does not reopen the post.
   */
  private void closeReader() { restoreId = null; current = null; render(); }

  /**
   * Back closes the reader first, then returns to Scopri from other tabs, and only from Scopri
   * leaves the activity.
   */
  private void navigateBack() {
    if (current != null) closeReader();
    else if (!tab.equals("Scopri")) { tab = "Scopri"; render(); }
    else finishAfterTransition();
  }

  @Override public void onBackPressed() { navigateBack(); }

  /**
   * Assumes page is a valid index into item.media, which position() and change() ensure.
   */
  private void reader() {
    Catalog item = current;
    LinearLayout top = row();
    pad(top, 7, 1);
    top.addView(button("‹ Archivio", this::closeReader));
    grow(top, label("", 12, INK, false));
    // The star toggle flips the stored flag and re-renders so the button label follows.
    top.addView(button(favorite(item) ? "★ Salvato" : "☆ Preferito", () -> {
      prefs.edit().putBoolean("star:" + item.id, !favorite(item)).apply();
      render();
    }));
    body.addView(top);
    ScrollView scrollView = new ScrollView(this);
    body.addView(scrollView);
    LinearLayout content = col();
    pad(content, 16, 8);
    scrollView.addView(content);
    content.addView(label(item.topic + "  ·  " + item.date, 14, GREEN, true));
    content.addView(label(item.title, 26, INK, true));
    content.addView(button("Fonti mediche", () -> sources(item)));
    if (!item.note.trim().isEmpty()) content.addView(label(item.note, 16, GREEN, true));
    if (!item.media.isEmpty()) {
      Catalog.Media media = item.media.get(page);
      // The media box is the smallest of 440dp, screen width minus 32dp and half the screen
      // height: at density 2.75 on 1080×2400 px that is min(1210, 992, 1200) = 992 px.
      int height = Math.min(dp(440), Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), getResources().getDisplayMetrics().heightPixels / 2));
      FrameLayout box = new FrameLayout(this);
      box.setBackground(bg(PALE, 12));
      content.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
      // Media kinds other than video and image fall back to an Instagram link when one can be
      // derived from the path, else to the post's page on the site.
      if (media.kind.equals("video")) video(box, media);
      else if (media.kind.equals("image")) image(box, item, media);
      else if (!Catalog.instagramURL(media.path).isEmpty()) {
        Button open = button("Guarda su Instagram", () -> open(Catalog.instagramURL(media.path)));
        box.addView(open, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
      } else {
        Button open = button("Apri il post sul sito",
            () -> open("https://sito.example/post/" + Uri.encode(item.slug)));
        box.addView(open, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
      }
      LinearLayout movement = row();
      grow(movement, button("‹ Indietro", () -> change(-1)));
      // Child 0 is the back button and child 2 the forward button, with the counter label between;
      // they are disabled on the first and last slide.
      movement.getChildAt(0).setEnabled(page > 0);
      movement.addView(label((page + 1) + " / " + item.media.size(), 16, INK, true));
      grow(movement, button("Avanti ›", () -> change(1)));
      movement.getChildAt(2).setEnabled(page + 1 < item.media.size());
      content.addView(movement);
    }
    // The caption is preferred; the description appears only when the caption is empty.
    if (!item.caption.isEmpty() || !item.description.isEmpty()) {
      TextView text = label(item.caption.isEmpty() ? item.description : item.caption, 17, INK, false);
      text.setTextIsSelectable(true);
      content.addView(text);
    }
    if (!item.instagram.isEmpty()) content.addView(button("Apri il post su Instagram",
        () -> open(item.instagram)));
    LinearLayout download = row();
    grow(download, button("Condividi", () -> share(item)));
    // Downloading is offered only when at least one media item is an image.
    if (item.media.stream().anyMatch(value -> "image".equals(value.kind)))
      grow(download, button(item.available(this) ? "Elimina download" : "Scarica slide", () -> downloads(item)));
    content.addView(download);
  }

  /**
   * Out-of-range moves, such as a swipe on the last slide, are ignored; otherwise the new page is
   * saved and the screen rebuilt.
   */
  private void change(int direction) {
    int next = page + direction;
    if (next < 0 || next >= current.media.size()) return;
    page = next;
    record();
    render();
  }

  private void image(FrameLayout box, Catalog item, Catalog.Media media) {
    // The token captured here is compared on return, so a slide finishing after the page or post
    // changed is discarded.
    long expected = readerToken;
    TextView notice = label("Apertura slide…", 15, MUTED, false);
    notice.setGravity(Gravity.CENTER);
    box.addView(notice);
    pictures.execute(() -> {
      try {
        byte[] bytes = item.slide(this, media.path);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass only reads the dimensions into bounds without allocating pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // Downsample until the longest side is at most 3000 pixels.
        int scale = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / scale > 3000) scale *= 2;
        // The sample size is a power of two: a 7000×4000 slide gives 3500 at scale 2, still above
        // 3000, and 1750 at scale 4, so it decodes at 1750×1000.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // A null decode counts as a failure, so undecodable bytes also show the retry message.
        if (bitmap == null) throw new IOException();
        ui(() -> {
          if (expected != readerToken) return;
          box.removeAllViews();
          ImageView view = new ImageView(this);
          view.setImageBitmap(bitmap);
          view.setScaleType(ImageView.ScaleType.FIT_CENTER);
          view.setContentDescription("Slide " + (page + 1) + ". Tocca per ingrandire.");
          view.setOnClickListener(click -> zoom(bitmap));
          GestureDetector gesture = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector receive the rest of the gesture.
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onSingleTapUp(MotionEvent event) { return view.performClick(); }
            @Override public boolean onFling(MotionEvent first, MotionEvent last,
                float velocityX, float velocityY) {
              // A fling counts only if the finger moved at least 40dp horizontally and moved
              // faster sideways than vertically; a leftward fling (negative velocity) advances one
              // slide.
              if (first == null || Math.abs(last.getX() - first.getX()) < dp(40)
                  || Math.abs(velocityX) <= Math.abs(velocityY)) return false;
              change(velocityX < 0 ? 1 : -1);
              return true;
            }
          });
          view.setOnTouchListener((ignored, event) -> gesture.onTouchEvent(event));
          box.addView(view);
        });
      } catch (Exception failure) {
        ui(() -> {
          if (expected != readerToken) return;
          notice.setText("Slide non disponibile. Tocca per riprovare.");
          // Retrying clears the box and starts a fresh load that captures the current token.
          notice.setOnClickListener(ignored -> {
            box.removeAllViews();
            image(box, item, media);
          });
        });
      }
    });
  }

  /**
   * The full-screen dialog picks the dark or light theme to match night mode and shows the
   * already-decoded bitmap.
   */
  private void zoom(Bitmap bitmap) {
    Dialog dialog = new Dialog(this, night ? android.R.style.Theme_Material_NoActionBar
        : android.R.style.Theme_Material_Light_NoActionBar);
    LinearLayout root = col();
    root.setBackgroundColor(BG);
    root.addView(button("Chiudi", dialog::dismiss));
    root.addView(new ZoomImage(this, bitmap), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    dialog.setContentView(root);
    dialog.show();
  }

  /**
   * Nothing streams until the button is tapped; the media URL is resolved then and can fail with
   * IOException.
   */
  private void video(FrameLayout box, Catalog.Media media) {
    Button play = button("▶ Riproduci video", () -> {
      try {
        String url = Catalog.mediaURL(media.path);
        box.removeAllViews();
        // Stored in the field so onPause and stopMedia can pause or stop it.
        video = new VideoView(this);
        box.addView(video, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER));
        MediaController controls = new MediaController(this);
        controls.setAnchorView(video);
        video.setMediaController(controls);
        video.setVideoURI(Uri.parse(url));
        // Returning true marks the error as handled.
        video.setOnErrorListener((ignored, what, extra) -> {
          toast("Video non disponibile. Verifica la connessione.");
          return true;
        });
        video.start();
      } catch (IOException failure) { toast("Collegamento video non disponibile."); }
    });
    box.addView(play, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
  }

  /**
   * busy allows one download at a time; the same button deletes existing files or downloads
   * missing ones.
   */
  private void downloads(Catalog item) {
    if (busy) { toast("Un download è in corso."); return; }
    if (item.available(this)) {
      new AlertDialog.Builder(this).setMessage("Eliminare le slide scaricate di questo post?")
          .setNegativeButton("Annulla", null)
          .setPositiveButton("Elimina", (dialog, choice) -> {
            // Deletion runs on the main thread, and the re-render switches the button label back
            // to "Scarica slide".
            Catalog.remove(item.folder(this));
            render();
          }).show();
    } else {
      busy = true;
      toast("Download delle slide in corso…");
      io.execute(() -> {
        try {
          item.save(this);
          // busy is reset on both success and failure so another download can start.
          ui(() -> { busy = false; toast("Slide disponibili offline."); render(); });
        } catch (Exception failure) {
          ui(() -> { busy = false; toast("Download incompleto. Puoi riprovare."); });
        }
      });
    }
  }

  private void share(Catalog item) {
    String url = "https://sito.example/post/" + Uri.encode(item.slug);
    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, item.title + "\n" + url), "Condividi il post"));
  }

  private void open(String url) {
    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
    catch (ActivityNotFoundException failure) { toast("Nessuna app disponibile per questo collegamento."); }
  }

  /**
   * Each source is a JSON object; optString yields an empty string for a missing field, so absent
   * data shows as blank labels.
   */
  private void sources(Catalog item) {
    LinearLayout content = col();
    pad(content, 18, 12);
    ScrollView scrollView = new ScrollView(this);
    scrollView.addView(content);
    // With no sources the message depends on whether the post is marked non-clinical.
    if (item.refs.isEmpty()) content.addView(label(item.nonClinical
        ? "Contenuto non clinico." : "Fonti specifiche non ancora disponibili per questa edizione.", 16, INK, false));
    for (JSONObject source : item.refs) {
      content.addView(label(source.optString("title"), 17, INK, true));
      content.addView(label(source.optString("publisher") + " · " +
          source.optString("language"), 14, GREEN, true));
      content.addView(label(source.optString("scope"), 15, MUTED, false));
      content.addView(button("Apri fonte ↗", () -> open(source.optString("url"))));
    }
    new AlertDialog.Builder(this).setTitle("Fonti mediche").setView(scrollView)
        .setPositiveButton("Chiudi", null).show();
  }

  private void about() {
    heading(body, "Il progetto");
    ScrollView scroll = new ScrollView(this);
    body.addView(scroll);
    LinearLayout content = col();
    pad(content, 20, 10);
    scroll.addView(content);
    content.addView(label("Divulgazione in medicina generale", 23, INK, true));
    content.addView(label("Caroselli e video curati dal Dott. Mario Rossi. I contenuti sono "
        + "informativi e non sostituiscono una valutazione medica. Per una decisione sulla tua "
        + "salute rivolgiti al tuo medico.", 17, INK, false));
    content.addView(button("Visita il sito", () -> open("https://sito.example")));
    content.addView(label("Avvisi sui nuovi post", 20, GREEN, true));
    content.addView(label("Android controlla periodicamente il catalogo quando c’è "
        + "connessione. Gli avvisi dipendono dalle impostazioni di batteria e notifiche.", 15, MUTED, false));
    // Turning alerts off goes straight to NewsJob.disable; turning them on first requests the
    // notification permission on API 33 and later, with request code 93 answered in
    // onRequestPermissionsResult.
    content.addView(button(prefs.getBoolean("news", false) ? "Disattiva avvisi" : "Attiva avvisi", () -> {
      if (prefs.getBoolean("news", false)) { NewsJob.disable(this); render(); }
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
          && checkSelfPermission(
          Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 93);
      else enableNews();
    }));
    content.addView(label("Privacy e dati locali", 20, GREEN, true));
    content.addView(label("Nessuna registrazione. Ricerche, preferiti, letture e download "
        + "restano nell’app. Per caricare catalogo e media, il sito riceve le normali richieste "
        + "HTTPS e i dati tecnici di connessione. Gli avvisi sono generati sul telefono. Titolare: "
        + "Dott. Mario Rossi, titolare@sito.example.", 15, INK, false));
    content.addView(button("Cancella raccolta e download", () -> {
      if (busy) { toast("Attendi la fine del download."); return; }
      new AlertDialog.Builder(this).setMessage("Rimuovere preferiti, cronologia e slide scaricate da questo dispositivo?")
          .setNegativeButton("Annulla", null)
          .setPositiveButton("Cancella", (dialog, choice) -> {
            // Only per-post keys are removed, so the "news" flag and other settings survive; keys
            // are collected from getAll() before the edit is applied.
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : prefs.getAll().keySet())
              if (key.startsWith("star:") || key.startsWith("pos:") || key.startsWith("opened:")) editor.remove(key);
            editor.apply();
            Catalog.remove(new File(getFilesDir(), "slide"));
            toast("Raccolta cancellata.");
          }).show();
    }));
  }

  /**
   * Alerts turn on only if notifications are enabled system-wide; the current catalog is passed to
   * NewsJob.remember before scheduling, as refresh also does while alerts are on.
   */
  private void enableNews() {
    if (!getSystemService(NotificationManager.class).areNotificationsEnabled()) {
      toast("Abilita le notifiche nelle impostazioni Android.");
      return;
    }
    prefs.edit().putBoolean("news", true).apply();
    if (!catalog.isEmpty()) NewsJob.remember(this, catalog);
    NewsJob.schedule(this);
    render();
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    // Only request 93 with a granted result enables alerts; a denial leaves them off without a
    // message.
    if (request == 93 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) enableNews();
  }
}
