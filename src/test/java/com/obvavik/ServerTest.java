/*
 * Starts the program once for all tests, on a free local port with an in-memory database and
 * GreenMail as the SMTP server, and gives the tests an HTTP client that keeps cookies.
 */
package com.obvavik;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;

import com.icegreen.greenmail.util.GreenMail;

/**
 * The base of the tests that run the program.
 */
public abstract class ServerTest {

  protected static final String ADMIN_PASSWORD = "Admin-Password-1";

  protected static Path appData;

  protected static GreenMail mail;

  private static String base;

  protected HttpClient client = newClient();

  @BeforeAll
  static synchronized void startServer() throws Exception {
    if (base != null) return;
    appData = Files.createTempDirectory("security-test");
    int smtp = freePort();
    mail = new GreenMail(new com.icegreen.greenmail.util.ServerSetup(smtp, "127.0.0.1", "smtp"));
    mail.start();
    int port = freePort();
    Path settings = appData.resolve("settings.properties");
    Files.writeString(settings, String.join("\n", "http.host=127.0.0.1", "http.port=" + port,
        "appData=" + appData.toString().replace('\\', '/'), "database.url=jdbc:h2:mem:security;DB_CLOSE_DELAY=-1",
        "admin.username=admin", "admin.email=admin@localhost.test", "admin.password=" + ADMIN_PASSWORD,
        "smtpServerAddress=127.0.0.1", "smtpServerPort=" + smtp, "emailFrom=security@localhost.test",
        "webSiteAddress=127.0.0.1", "maxUploadSize=100000"));
    Main.start(settings);
    base = "http://127.0.0.1:" + port;
  }

  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  protected static HttpClient newClient() {
    return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
  }

  /** Signs the client in. */
  protected void login(String username, String password) throws Exception {
    HttpResponse<String> res = post("/authenticate", "action", "login", "login-username", username, "login-password", password);
    if (res.statusCode() != 200) throw new IllegalStateException("Sign in failed: " + res.body());
  }

  protected void loginAdmin() throws Exception {
    login("admin", ADMIN_PASSWORD);
  }

  /** Posts the form (name, value pairs). */
  protected HttpResponse<String> post(String path, String... params) throws Exception {
    return this.client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form(params))).build(), HttpResponse.BodyHandlers.ofString());
  }

  protected HttpResponse<String> get(String path, String... params) throws Exception {
    return send(HttpRequest.newBuilder(URI.create(base + path + (params.length > 0 ? "?" + form(params) : ""))));
  }

  protected HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    return this.client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  protected static String url(String path) {
    return base + path;
  }

  private static String form(String... params) {
    StringBuilder form = new StringBuilder();
    for (int i = 0; i + 1 < params.length; i += 2) {
      if (form.length() > 0) form.append('&');
      form.append(URLEncoder.encode(params[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
    }
    return form.toString();
  }

}
