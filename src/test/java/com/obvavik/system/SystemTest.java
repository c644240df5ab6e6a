/*
 * Calls the system services over HTTP as the admin client: RunHealthChecks filtered by category,
 * id or level, ClearCache, and GetServerProperties with and without reload. The mail test runs a
 * GreenMail SMTP server only around its first request, so the connect check passes while the
 * server runs and is refused after it stops. The properties test edits settings.properties next to
 * the reported appData path, then restores it and reloads in a finally block.
 */
package com.obvavik.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.obvavik.TestServer;

/** System jobs through the dispatcher: health checks, server properties and the cache. */
class SystemTest {

  @Test
  void healthChecksRunAndRefuseUnknownLevel() throws Exception {
    HttpClient admin = TestServer.admin();
    HttpResponse<String> res = TestServer.get(admin, "/service/system/RunHealthChecks?category=cache&format=json");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().startsWith("{\"health-checks\""), res.body());
    // An unknown level value is refused with 400, while an unknown id further down only yields an
    // empty list.
    res = TestServer.get(admin, "/service/system/RunHealthChecks?level=extreme");
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void clearCacheAnswers() throws Exception {
    HttpResponse<String> res = TestServer.get(TestServer.admin(), "/service/cache/ClearCache");
    assertEquals(200, res.statusCode(), res.body());
  }

  @Test
  void mailChecksConnectToRelayOrFail() throws Exception {
    HttpClient admin = TestServer.admin();
    GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
    smtp.start();
    HttpResponse<String> res;
    try {
      res = TestServer.get(admin, "/service/system/RunHealthChecks?category=mail&format=json");
    } finally {
      smtp.stop();
    }
    assertTrue(res.body().contains("\"status\":\"pass\",\"message\":\"Connected to 127.0.0.1:" + TestServer.SMTP_PORT), res.body());
    assertTrue(res.body().contains("\"id\":\"mail-receiver-state\""), res.body());
    res = TestServer.get(admin, "/service/system/RunHealthChecks?id=mail-outgoing-connect&format=json");
    // The relay was stopped in the finally block above, so the same port now refuses the
    // connection.
    assertTrue(res.body().contains("\"status\":\"fail\",\"message\":\"The connection to 127.0.0.1:" + TestServer.SMTP_PORT + " was refused"), res.body());
    res = TestServer.get(admin, "/service/system/RunHealthChecks?category=mail&level=BASIC&format=json");
    // The BASIC level keeps the configuration check and drops the connect check.
    assertTrue(res.body().contains("mail-outgoing-config") && !res.body().contains("mail-outgoing-connect"), res.body());
    // An unknown ID runs nothing: the code sets no error
    res = TestServer.get(admin, "/service/system/RunHealthChecks?id=no-such-check&format=json");
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("{\"health-checks\":{\"checks\":[]}}", res.body().trim());
  }

  @Test
  void serverPropertiesListAndReloadRestartsMail() throws Exception {
    HttpClient admin = TestServer.admin();
    HttpResponse<String> res = TestServer.get(admin, "/service/system/GetServerProperties?format=json");
    assertTrue(res.body().contains("{\"name\":\"smtpServerPort\",\"value\":\"" + TestServer.SMTP_PORT + "\"}"), res.body());
    assertTrue(res.body().contains("{\"name\":\"admin.password\",\"value\":\"[password hidden]\"}"), res.body());
    // The appData value is taken from the JSON body, and settings.properties is looked up beside
    // that path, not inside it.
    Matcher m = Pattern.compile("\"appData\",\"value\":\"([^\"]+)\"").matcher(res.body());
    assertTrue(m.find(), res.body());
    Path settings = Path.of(m.group(1)).resolveSibling("settings.properties");
    String saved = Files.readString(settings);
    try {
      // The appended lines enable the mail server and set a domain. reload=true makes the service
      // pick up the change, shown by emailDomain appearing in the list and mail-receiver-state
      // then passing.
      Files.writeString(settings, saved + "mailServer=true\nemailDomain=test.local\n");
      res = TestServer.get(admin, "/service/system/GetServerProperties?reload=true&format=json");
      assertTrue(res.body().contains("{\"name\":\"emailDomain\",\"value\":\"test.local\"}"), res.body());
      res = TestServer.get(admin, "/service/system/RunHealthChecks?id=mail-receiver-state&format=json");
      assertTrue(res.body().contains("\"status\":\"pass\""), res.body());
    } finally {
      // The saved text is written back and reloaded even when an assertion fails, so later tests
      // see the original settings.
      Files.writeString(settings, saved);
      TestServer.get(admin, "/service/system/GetServerProperties?reload=true");
    }
  }

}
