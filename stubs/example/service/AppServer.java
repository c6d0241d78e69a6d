// Stand-in for the app's server, service.example: its list of known root apps and the two sync
// endpoints (granted root apps, Xposed modules). It runs on this machine as the JVM's HTTP proxy
// (http.proxyHost, http.proxyPort), answers requests for service.example, and serves as known
// root apps the packages that devices have reported to it.
package example.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppServer {

  private static final String ROOT_APPS = "/rootapps/index.php";
  private static final String XPOSED = "/xposed/index.php";

  private final HttpServer server;
  /** The packages posted to each sync endpoint. */
  private final Map<String, Set<String>> reported = new HashMap<>();
  private final List<String> exchanges = new CopyOnWriteArrayList<>();

  private AppServer() throws IOException {
    reported.put(ROOT_APPS, new TreeSet<String>());
    reported.put(XPOSED, new TreeSet<String>());
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
  }

  /** Starts on a free port of this machine and makes it the JVM's HTTP proxy. */
  public static AppServer start() throws IOException {
    AppServer appServer = new AppServer();
    appServer.server.start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(appServer.server.getAddress().getPort()));
    return appServer;
  }

  /** Stops the server and the proxy setting. */
  public void stop() {
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    server.stop(0);
  }

  /** Each request in order: "GET url -> status answer" or "POST url <- body". */
  public List<String> getExchanges() {
    return exchanges;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    int status = 200;
    String answer = "";
    if (!"service.example".equals(exchange.getRequestHeaders().getFirst("Host"))) {
      status = 404;
    } else if (method.equals("GET") && path.equals("/rootapps/get/")) {
      answer = new JSONArray(reported.get(ROOT_APPS)).toString();
    } else if (method.equals("POST") && reported.containsKey(path)) {
      try {
        JSONArray packages = new JSONObject(body).getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
          reported.get(path).add(packages.getString(i));
        }
      } catch (JSONException e) {
        status = 400;
      }
    } else {
      status = 404;
    }
    exchanges.add(method + " " + exchange.getRequestURI()
        + (method.equals("POST") ? " <- " + body : " -> " + status + " " + answer));
    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
    try (OutputStream stream = exchange.getResponseBody()) {
      stream.write(out);
    }
  }
}
