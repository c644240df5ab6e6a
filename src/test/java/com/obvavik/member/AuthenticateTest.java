/*
 * Tests of the authenticate servlet through the running program: ID token and auth code sign-in,
 * code preview, sign-out and the origin rules.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obvavik.TestServer;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;

/**
 * Sign-in of a member of an external identity domain, by ID token and by auth code, over
 * http://localhost (the default website address).
 */
class AuthenticateTest {

  /**
   * setUp writes this key into the settings as idTokenSecret, and jwt signs tokens with it, so
   * tokens made here verify on the server.
   */
  private static final String SECRET = "test-id-token-secret";

  /**
   * The base address with the live port, set in setUp before any test runs.
   */
  private static String site;

  /** Adds the ID token and identity settings, an OAuth client and a member of the external domain. */
  @BeforeAll
  static void setUp() throws Exception {
    String port = TestServer.start().replaceAll(".*:", "");
    site = "http://localhost:" + port;
    // Appends to settings.properties in the parent folder of appData, then asks
    // GetServerProperties with reload=true and expects 200, so the new values are read before any
    // test.
    Path settings = Path.of(GlobalSettings.get("appData")).getParent().resolve("settings.properties");
    Files.writeString(settings, "idTokenSecret=" + SECRET + "\nidentityExternalDomains=idp.test\nwebSitePort=" + port + "\n",
        StandardOpenOption.APPEND);
    HttpClient admin = TestServer.admin();
    assertEquals(200, TestServer.get(admin, "/service/system/GetServerProperties?reload=true").statusCode());
    // The member's email lies in idp.test, the domain just listed as external, so ID tokens for it
    // may sign in. The response is not checked.
    TestServer.post(admin, "/service/member/CreateAdministrator", Map.of("member_username", "ext", "email", "ext@idp.test", "auto_activate", "true"));
    try (Database db = Database.open()) {
      // Registers client app, with its redirect URI and the openid scope, which the auth-code test
      // uses as client_id=app.
      db.execute("INSERT INTO oauth_client (identifier, name, app_name, redirect_uri, scopes) VALUES (?, ?, ?, ?, ?)",
          "app", "App", "Test App", "http://localhost/cb", "openid");
    }
  }

  /**
   * Base64url without padding encodes an HS256 header and a payload of email and exp, in seconds
   * since the epoch. These are joined by a dot and signed with HMAC-SHA256 over their ASCII bytes.
   */
  static String jwt(String email, long expires) throws Exception {
    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
    String signed = b64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
        + b64.encodeToString(("{\"email\":\"" + email + "\",\"exp\":" + expires + "}").getBytes(StandardCharsets.UTF_8));
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    return signed + "." + b64.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII)));
  }

  /** Sends a form (POST) or query (GET) to the site, with header name-value pairs. */
  static HttpResponse<String> send(HttpClient client, boolean post, String path, String form, String... headers) throws Exception {
    // For a GET the form becomes the query string, so an empty form leaves a trailing question
    // mark. For a POST it becomes the url-encoded body.
    HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(site + path + (post ? "" : "?" + form)));
    // headers() takes alternating names and values, so an odd count is rejected by the builder.
    if (headers.length > 0) req.headers(headers);
    if (post) req.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
    return client.send(req.build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void idTokenSignsInUntilLogout() throws Exception {
    HttpClient client = TestServer.client();
    // exp is 300 s ahead, so exp - 600 lies 300 s in the past and the first token is expired and
    // must fail.
    long exp = System.currentTimeMillis() / 1000 + 300;
    assertTrue(send(client, true, "/authenticate", "action=login&id_token=" + jwt("ext@idp.test", exp - 600)).body().contains("failed"));
    // A member outside the external domains signs in with a password only
    assertTrue(send(client, true, "/authenticate", "action=login&id_token=" + jwt("admin@localhost", exp)).body().contains("failed"));
    HttpResponse<String> res = send(client, true, "/authenticate", "action=login&id_token=" + jwt("ext@idp.test", exp));
    assertTrue(res.body().contains("success"), res.body());
    // ResetSession serves as a probe: it answers reset-session while signed in and 401 after
    // logout.
    res = send(client, false, "/service/member/ResetSession", "");
    assertTrue(res.body().contains("reset-session"), res.body());
    assertTrue(send(client, true, "/authenticate", "action=logout").body().contains("logout"));
    assertEquals(401, send(client, false, "/service/member/ResetSession", "").statusCode());
  }

  @Test
  void authCodeIsPreviewedThenSignsInOnceFromSameOrigin() throws Exception {
    HttpClient client = TestServer.client();
    String token = jwt("ext@idp.test", System.currentTimeMillis() / 1000 + 300);
    // action=code with a valid token issues an auth code. The site's own Origin is echoed back in
    // Access-Control-Allow-Origin.
    HttpResponse<String> res = send(client, true, "/authenticate", "action=code&client_id=app&id_token=" + token, "Origin", site);
    assertEquals(site, res.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
    String code = AuthenticatorTest.find("code=\"([^\"]+)\"", res.body());

    // A preview shows the member's email and the client's app name without signing in, so the same
    // code is still usable below.
    res = send(client, false, "/authenticate", "action=preview&client_id=app&auth_code=" + code, "Origin", site);
    assertTrue(res.body().contains("ext@idp.test") && res.body().contains("Test App"), res.body());

    String login = "action=login&client_id=app&auth_code=" + code;
    // From a foreign origin the login fails and no CORS header is sent. From the site's origin the
    // same code succeeds, and a fresh client that reuses it afterwards fails, so each code signs
    // in only once.
    res = send(client, true, "/authenticate", login, "Origin", "http://evil.test");
    assertTrue(res.body().contains("failed") && res.headers().firstValue("Access-Control-Allow-Origin").isEmpty(), res.body());
    assertTrue(send(client, true, "/authenticate", login, "Origin", site).body().contains("success"));
    assertEquals(200, send(client, false, "/service/member/ResetSession", "").statusCode());
    assertTrue(send(TestServer.client(), true, "/authenticate", login, "Origin", site).body().contains("failed"));
  }

}
