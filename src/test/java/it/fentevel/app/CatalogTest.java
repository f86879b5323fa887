/*
 * Checks the Catalog rules directly, without the screen: parsing, filtering and ordering the post
 * list; keeping the saved catalog when a refresh fails; fetching media and refusing non-image
 * bodies; saving slides without a completion marker on failure; limiting media URLs to the site's
 * routes; ordering images and video; matching evidence to a post; validating references and
 * Instagram links; and accent-free search. Tests that download wait first for the local site on
 * port 443.
 */
package it.fentevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the catalog, the reader and the downloads rest on. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
  final Context context = RuntimeEnvironment.getApplication();

  /**
   * Parses a lenient JSON text (org.json accepts unquoted keys and single quotes), then sets id
   * and slug to the id and fills the title with "Titolo <id>" unless one was given.
   */
  static JSONObject post(String id, String fields) throws Exception {
    JSONObject item = new JSONObject(fields);
    return item.put("id", id).put("title", item.optString("title", "Titolo " + id)).put("slug", id);
  }

  static List<String> ids(List<Catalog> posts) {
    List<String> ids = new ArrayList<>();
    for (Catalog post : posts) ids.add(post.id);
    return ids;
  }

  /**
   * Traced: b is a draft and dropped; the second a repeats an id and is dropped although it is
   * newer; c and a share a date and c, with the larger created value, goes first; d is oldest.
   * That gives c, a, d, and a keeps its first title.
   */
  @Test public void parseKeepsTheFirstOfEachPublishedIdNewestFirst() throws Exception {
    String posts = "[" + String.join(",",
        post("a", "{status:'published',publishedAt:'2026-01-02',created:1}").toString(),
        post("b", "{status:'draft',publishedAt:'2026-05-01'}").toString(),
        post("c", "{status:'published',publishedAt:'2026-01-02',created:5}").toString(),
        post("a", "{status:'published',publishedAt:'2026-09-09',title:'Copia'}").toString(),
        post("d", "{status:'published',publishedAt:'2025-12-31'}").toString()) + "]";
    List<Catalog> parsed = Catalog.parse(posts.getBytes("UTF-8"));
    assertEquals(List.of("c", "a", "d"), ids(parsed));
    assertEquals("Titolo a", parsed.get(1).title);
  }

  @Test public void refreshKeepsTheSavedCatalogWhenTheDownloadIsBrokenOrEmpty() throws Exception {
    Screen.awaitSite();
    // A good refresh writes catalogo.json, and parsing those saved bytes must give the same ids as
    // the returned list.
    List<Catalog> fresh = Catalog.refresh(context);
    File saved = new File(context.getFilesDir(), "catalogo.json");
    byte[] before = Files.readAllBytes(saved.toPath());
    assertEquals(ids(fresh), ids(Catalog.parse(before)));
    // Three failing bodies: malformed JSON, a list holding only a draft (nothing published), and
    // null, which makes the site answer 404. Each refresh must throw.
    for (String body : new String[]{"{non json", "[" + post("x", "{status:'draft'}") + "]", null})
      Screen.withPosts(body, () -> assertThrows(Exception.class, () -> Catalog.refresh(context)));
    // After all three failures the saved file is byte for byte what it was.
    assertArrayEquals(before, Files.readAllBytes(saved.toPath()));
  }

  @Test public void fetchRefusesErrorsAndSlidesThatAreNotImages() throws Exception {
    Screen.awaitSite();
    // A real slide comes back at exactly its size on disk.
    assertEquals(Files.size(Screen.SITE.resolve("media/sole-1.jpg")),
        Catalog.fetch(Catalog.mediaURL("/api/media/sole-1.jpg"), true).length);
    IOException missing = assertThrows(IOException.class, () -> Catalog.fetch(Catalog.mediaURL("/api/media/nessuna.jpg"), true));
    assertEquals("Risposta del server 404", missing.getMessage());
    // The posts endpoint answers with JSON, which the image check refuses with its own message.
    IOException json = assertThrows(IOException.class, () -> Catalog.fetch(Catalog.ORIGIN + "/api/posts", true));
    assertEquals("Formato immagine non valido", json.getMessage());
  }

  @Test public void saveLeavesNoMarkerWhenASlideFails() throws Exception {
    Screen.awaitSite();
    // The first slide exists and the second answers 404, so saving fails halfway.
    Catalog post = new Catalog(post("m", "{images:['/api/media/sole-1.jpg','/api/media/nessuna.jpg']}"));
    assertThrows(IOException.class, () -> post.save(context));
    // Slides are stored under the post's folder, each named by Catalog.hash of its path; the one
    // already fetched stays on disk.
    assertTrue(new File(post.folder(context), Catalog.hash("/api/media/sole-1.jpg")).isFile());
    // The post does not count as available after a partial save.
    assertFalse(post.available(context));
  }

  @Test public void mediaURLStaysOnTheSitesMediaRoutes() throws Exception {
    assertEquals("https://fentevel.it/api/media/a.jpg", Catalog.mediaURL("/api/media/a.jpg"));
    assertEquals("https://fentevel.it/assets/v.mp4", Catalog.mediaURL("assets/v.mp4"));
    // Refused in turn: a non-media route, a dot-dot escape, another host, plain http, another
    // port, a user part, and a space.
    for (String path : new String[]{"/api/posts", "/api/media/../posts", "https://altro.it/api/media/a.jpg",
        "http://fentevel.it/api/media/a.jpg", "https://fentevel.it:8443/api/media/a.jpg", "https://x@fentevel.it/api/media/a.jpg", "a b"})
      assertThrows(path, IOException.class, () -> Catalog.mediaURL(path));
  }

  static List<String> media(Catalog post) {
    List<String> order = new ArrayList<>();
    for (Catalog.Media item : post.media) order.add(item.kind + " " + item.path);
    return order;
  }

  @Test public void mediaFollowsImagesVideoAndVideoIndex() throws Exception {
    String images = "images:['1','2','3'],video:'v'";
    // videoIndex 1 places the video after the first image.
    assertEquals(List.of("image 1", "video v", "image 2", "image 3"), media(new Catalog(post("a", "{" + images + ",videoIndex:1}"))));
    // An index past the end appends the video.
    assertEquals(List.of("image 1", "image 2", "image 3", "video v"), media(new Catalog(post("a", "{" + images + ",videoIndex:5}"))));
    // A negative index puts the video first.
    assertEquals(List.of("video v", "image 1", "image 2", "image 3"), media(new Catalog(post("a", "{" + images + ",videoIndex:-1}"))));
    // With a video and no videoIndex, the test expects the video alone, without the images.
    assertEquals(List.of("video v"), media(new Catalog(post("a", "{" + images + "}"))));
    // A null video leaves the images only.
    assertEquals(List.of("image 1", "image 2", "image 3"), media(new Catalog(post("a", "{" + images + ",video:null,videoIndex:0}"))));
    // An explicit media array takes the place of images and video.
    assertEquals(List.of("video x"), media(new Catalog(post("a", "{" + images + ",media:[{kind:'video',url:'x'}]}"))));
  }

  static final String SOURCE = "{title:'Linee guida',scope:'Adulti',publisher:'Società',language:'it',url:'https://fonti.example.org/linee'}";

  @Test public void evidenceCountsOnlyForTheSamePostRevisionAndContent() throws Exception {
    JSONObject item = post("a", "{caption:'Testo',revision:3,images:['/api/media/1.jpg']}");
    // The post's edition string is the digest the evidence must quote.
    String digest = new Catalog(item).edition;
    // SOURCE appears twice and the third entry has no url, so one reference is expected to
    // survive.
    String references = "references:[" + SOURCE + "," + SOURCE + ",{title:'Senza url'}]";
    String[][] cases = {
        {"{postID:'a',revision:3,contentDigest:'" + digest + "'," + references + "}", "1"},
        {"{postID:'b',revision:3,contentDigest:'" + digest + "'," + references + "}", "0"},
        {"{postID:'a',revision:2,contentDigest:'" + digest + "'," + references + "}", "0"},
        {"{postID:'a',revision:3,contentDigest:'altro'," + references + "}", "0"}};
    // Only the row whose post id, revision and digest all match keeps a reference; changing any
    // one of them gives none.
    for (String[] test : cases)
      assertEquals(test[0], Integer.parseInt(test[1]), new Catalog(new JSONObject(item.toString()).put("evidence", new JSONObject(test[0]))).refs.size());
    item.remove("revision");
    // Once the post itself has no revision, even evidence with a matching id and digest gives no
    // references.
    assertTrue(new Catalog(item.put("evidence", new JSONObject("{postID:'a',contentDigest:'" + digest + "'," + references + "}"))).refs.isEmpty());
    JSONObject plain = new JSONObject(item.toString()).put("revision", 3)
        .put("evidence", new JSONObject("{postID:'a',revision:3,classification:'nonMedical',contentDigest:'" + digest + "'}"));
    // Matching evidence classified nonMedical marks the post as not clinical.
    assertTrue(new Catalog(plain).nonClinical);
  }

  @Test public void validReferenceAndInstagramURLRefuseWhatIsNotTheirs() throws Exception {
    assertTrue(Catalog.validReference(new JSONObject(SOURCE)));
    // A blank publisher makes an otherwise valid reference fail.
    assertFalse(Catalog.validReference(new JSONObject(SOURCE).put("publisher", " ")));
    // Refused URLs: plain http, a bare root path, an IP address, a .local host, a user part, a
    // port, and a host with no dot.
    for (String bad : new String[]{"http://fonti.example.org/linee", "https://fonti.example.org/", "https://10.0.0.1/linee",
        "https://fonti.local/linee", "https://u@fonti.example.org/linee", "https://fonti.example.org:8443/linee", "https://fonti/linee"})
      assertFalse(bad, Catalog.validReference(new JSONObject(SOURCE).put("url", bad)));
    // An accepted Instagram link is rewritten onto the www host.
    assertEquals("https://www.instagram.com/reel/Ab_1-x/", Catalog.instagramURL("https://instagram.com/reel/Ab_1-x/"));
    // Each refused link gives the empty string: plain http, a stories path, another host, a port,
    // text that is not a link, and empty input.
    for (String bad : new String[]{"http://www.instagram.com/p/Ab1/", "https://www.instagram.com/stories/Ab1/",
        "https://evil.com/p/Ab1/", "https://www.instagram.com:444/p/Ab1/", "non un link", ""})
      assertEquals(bad, "", Catalog.instagramURL(bad));
  }

  @Test public void matchesNeedsEveryWordAccentsAside() throws Exception {
    Catalog post = new Catalog(post("a", "{title:'Caffè e pressione',category:'cardiologia',tags:'Cuore'}"));
    // normalize lowercases and strips accents, so "PERCHÉ" becomes "perche".
    assertEquals("caffe perche", Catalog.normalize("Caffè PERCHÉ"));
    assertTrue(post.matches("caffe"));
    // Extra spaces and case are ignored, and every word must match somewhere in the post.
    assertTrue(post.matches("  CUORE   pressióne "));
    // The test expects "circolazione" to match, though none of the given fields contains it.
    assertTrue(post.matches("circolazione"));
    assertFalse(post.matches("caffe tosse"));
  }
}
