// Stand-in for the app's server (crash reports and update manifest), JDK only. Not the real server.
// Start: java stubs/AppServer.java PORT CRASH_DIR APK VERSION CODE NAME [NOTE ...]
//  POST /brarelor-crash/                 stores the body as CRASH_DIR/crash-N.json, answers 200
//  GET  /brarelor-update/manifest.json   {version, versionCode, name, notes, url, sha256} for APK
//  GET  /brarelor-update/<APK name>      the APK file, with its length
// The SHA-256 is taken from APK at start; prints "listening on PORT" when ready.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

public class AppServer {
  public static void main(String[] a) throws Exception {
    int port = Integer.parseInt(a[0]);
    Path crashDir = Files.createDirectories(Path.of(a[1])), apk = Path.of(a[2]);
    String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk)));
    StringBuilder notes = new StringBuilder();
    for (int i = 6; i < a.length; i++) notes.append(i > 6 ? "," : "").append(quote(a[i]));
    AtomicInteger count = new AtomicInteger();
    try (var existing = Files.list(crashDir)) {
      count.set((int) existing.count());
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/brarelor-crash/", x -> {
      if (!x.getRequestMethod().equals("POST")) {
        send(x, 405, new byte[0]);
        return;
      }
      Files.write(crashDir.resolve("crash-" + count.incrementAndGet() + ".json"), x.getRequestBody().readAllBytes());
      send(x, 200, "ok".getBytes());
    });
    server.createContext("/brarelor-update/", x -> {
      String path = x.getRequestURI().getPath(), base = "http://" + x.getRequestHeaders().getFirst("Host");
      if (path.equals("/brarelor-update/manifest.json")) {
        String json = "{\"version\":" + quote(a[3]) + ",\"versionCode\":" + Integer.parseInt(a[4]) + ",\"name\":"
            + quote(a[5]) + ",\"notes\":[" + notes + "],\"url\":" + quote(base + "/brarelor-update/" + apk.getFileName())
            + ",\"sha256\":\"" + sha + "\"}";
        send(x, 200, json.getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/brarelor-update/" + apk.getFileName())) {
        send(x, 200, Files.readAllBytes(apk));
      } else {
        send(x, 404, new byte[0]);
      }
    });
    server.start();
    System.out.println("listening on " + port);
  }

  static String quote(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  static void send(HttpExchange x, int code, byte[] body) throws java.io.IOException {
    x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (var out = x.getResponseBody()) {
      out.write(body);
    }
  }
}
