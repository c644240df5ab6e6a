/*
 * Starts the program once for the whole test run and gives tests HTTP helpers around it. start
 * writes a settings file into a new temporary directory, runs Main and remembers the base URL. get
 * and post call start first, so whichever test sends the first request also starts the server.
 * Each client keeps its own cookies, so the session that admin signs in with stays with that one
 * client. createGroup opens the database itself and inserts rows directly instead of going through
 * HTTP.
 */
package com.obvavik;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;

/**
 * Test helper: starts the program once, through Main, on a free local port with a fresh database,
 * and gives each test an HTTP client with its own cookies.
 */
public final class TestServer {

  public static final String ADMIN = "admin";
  public static final String PASSWORD = "Test-Passw0rd!";
  public static final int SMTP_PORT = 3025;
  /** The port of the local server that favicons are fetched from. */
  public static final int FAVICON_PORT = freePort();

  /**
   * Set by the first start call and never reset, so every later call reuses the same server;
   * access goes through the synchronized start.
   */
  private static Server server;
  private static String base;

  private TestServer() {
  }

  /** Starts the program once per test run, with extra settings lines. */
  public static synchronized String start() throws Exception {
    if (server == null) {
      Path dir = Files.createTempDirectory("security-test");
      Path settings = dir.resolve("settings.properties");
      // The program binds to loopback on port 0, so the system picks a free port. Data and the H2
      // database go under the temporary directory. Backslashes become slashes because the
      // properties format treats backslash as an escape. The empty last element ends the file with
      // a newline.
      Files.writeString(settings, String.join("\n",
          "http.host=127.0.0.1", "http.port=0", "appData=" + dir.resolve("data").toString().replace('\\', '/'),
          "database.url=jdbc:h2:" + dir.resolve("db").toString().replace('\\', '/'),
          "admin.username=" + ADMIN, "admin.email=admin@localhost", "admin.password=" + PASSWORD,
          "smtpServerAddress=127.0.0.1", "smtpServerPort=" + SMTP_PORT, "mailServer=false",
          "faviconURL=http://127.0.0.1:" + FAVICON_PORT + "/{host}/favicon.ico",
          "webapp=" + Path.of("webapp").toAbsolutePath().toString().replace('\\', '/'), ""));
      server = Main.start(settings);
      // With port 0 the real port is known only after the server has started, so it is read from
      // the first connector.
      base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
    return base;
  }

  /** A client with its own cookie store. */
  public static HttpClient client() {
    return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
  }

  /** A client signed in as the first administrator. */
  public static HttpClient admin() throws Exception {
    HttpClient client = client();
    HttpResponse<String> res = post(client, "/authenticate", Map.of("action", "login",
        "login-username", ADMIN, "login-password", PASSWORD));
    // The sign-in result is read from the body text, and a failure stops here, so later requests
    // never go out unsigned.
    if (!res.body().contains("success")) throw new IllegalStateException(res.body());
    return client;
  }

  public static HttpResponse<String> get(HttpClient client, String path) throws Exception {
    return client.send(HttpRequest.newBuilder(URI.create(start() + path)).build(), HttpResponse.BodyHandlers.ofString());
  }

  public static HttpResponse<String> post(HttpClient client, String path, Map<String, String> form) throws Exception {
    // Keys and values are URL-encoded in UTF-8 and joined with "&", so {"a b": "x&y"} becomes
    // "a+b=x%26y".
    String body = form.entrySet().stream().map(e -> enc(e.getKey()) + "=" + enc(e.getValue()))
        .collect(Collectors.joining("&"));
    return client.send(HttpRequest.newBuilder(URI.create(start() + path))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
  }

  /** Saves a group, with its owner directory and its default URL when they are given. */
  public static void createGroup(String name, String ownerDirectory, String url) throws Exception {
    start();
    try (Database db = Database.open()) {
      Group group = Group.create(db);
      group.setName(name);
      group.setTitle(name);
      group.setFlags("");
      // A null owner directory leaves the column unset, and a null url skips the GroupURI row.
      if (ownerDirectory != null) group.setOwnerDirectory(ownerDirectory);
      // The group returned by insert is kept and linked to the default URL row below.
      group = group.insert(db);
      if (url != null) {
        GroupURI guri = GroupURI.create(db);
        guri.setUrl(url);
        guri.setIsDefault(Boolean.TRUE);
        guri.setGroup(group);
        guri.insert(db);
      }
    }
  }

  private static int freePort() {
    // Binding to port 0 lets the system choose a free port; the socket is closed before the port
    // number is returned.
    try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
      return socket.getLocalPort();
    } catch (java.io.IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static String enc(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

}
