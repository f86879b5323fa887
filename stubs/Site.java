/*
 * Stand-in for the app's site (Catalog.ORIGIN), which can't be reached here. It serves one folder
 * over HTTPS on 127.0.0.1:443: posts.json for GET /api/posts and the files under media/ for
 * GET /api/media/<file>, each with a content type from its extension, and 404 for what the folder
 * lacks. Files are read at each request, so what the folder holds is what the site holds.
 *
 * java stubs/Site.java <folder> <PKCS12 keystore> <password>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Site {
  static final Map<String, String> TYPES = Map.of("json", "application/json", "jpg", "image/jpeg",
      "jpeg", "image/jpeg", "png", "image/png", "webp", "image/webp", "mp4", "video/mp4");

  public static void main(String[] args) throws Exception {
    Path folder = Path.of(args[0]);
    char[] password = args[2].toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(args[1])) { keys.load(input, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/posts", exchange -> answer(exchange, folder.resolve("posts.json"),
        exchange.getRequestURI().getPath().equals("/api/posts")));
    server.createContext("/api/media/", exchange -> {
      String name = exchange.getRequestURI().getPath().substring("/api/media/".length());
      answer(exchange, folder.resolve("media").resolve(name), !name.isEmpty() && !name.contains("/"));
    });
    server.start();
    System.out.println("Site stand-in serving " + folder + " on https://127.0.0.1:443");
  }

  static void answer(HttpExchange exchange, Path file, boolean known) throws IOException {
    try (exchange) {
      if (!exchange.getRequestMethod().equals("GET") || !known || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      byte[] body = Files.readAllBytes(file);
      String name = file.getFileName().toString();
      String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }
  }
}
