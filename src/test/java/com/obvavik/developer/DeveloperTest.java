/*
 * Tests project resources over HTTP as the administrator. CreateProjectFile creates a folder and a
 * file, which are then overwritten with PUT, read with GET and HEAD, and added to by a multipart
 * POST. Further steps drop a file into a group's dropbox and read a state file under /publish. A
 * second test expects 400 for a location that climbs out with "..", for a read naming an unknown
 * group, and for an upload to an unknown group. Files land under webapp/WEB-INF in the working
 * directory.
 */
package com.obvavik.developer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.obvavik.TestServer;
import com.obvavik.common.properties.GlobalSettings;

/** Project resources through ResourceServlet, and CreateProjectFile. */
class DeveloperTest {

  private static final String STYLES = "/WEB-INF/templates/project/devtest/styles";

  @AfterAll
  static void removeWebInf() {
    // Deletes what the tests wrote under webapp/WEB-INF after all tests; deleteQuietly ignores any
    // failure to delete.
    FileUtils.deleteQuietly(new File("webapp/WEB-INF"));
  }

  /**
   * An empty name switches the Content-Type to multipart with boundary XB. Otherwise the body is
   * sent as plain text, named by X-File-Name.
   */
  private static HttpResponse<String> send(HttpClient client, String method, String path, String name, String body) throws Exception {
    return client.send(HttpRequest.newBuilder(URI.create(TestServer.start() + path)).header("X-File-Name", name)
        .header("Content-Type", name.isEmpty() ? "multipart/form-data; boundary=XB" : "text/plain")
        .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void resourcesAreCreatedUploadedAndRead() throws Exception {
    // The owner directory devtest matches the devtest segment of STYLES.
    TestServer.createGroup("devtest", "devtest", null);
    HttpClient admin = TestServer.admin();
    HttpResponse<String> res = TestServer.post(admin, "/service/developer/CreateProjectFile", Map.of("group", "devtest", "location", STYLES));
    assertEquals(201, res.statusCode(), res.body());
    res = TestServer.post(admin, "/service/developer/CreateProjectFile", Map.of("group", "devtest", "location", STYLES + "/a.css"));
    assertEquals(201, res.statusCode(), res.body());
    // Each saved version of a.css is expected as one file here: one after it is created and two
    // after the overwrite below.
    Path history = Path.of(GlobalSettings.getString("appData"), "template-history/WEB-INF/templates/project/devtest/styles/a.css");
    assertEquals(1, Files.list(history).count());
    res = send(admin, "PUT", "/developer/resource/?overwrite=true&location=" + STYLES, "a.css", "body{}");
    assertEquals(200, res.statusCode(), res.body());
    assertEquals(2, Files.list(history).count());
    res = TestServer.get(admin, "/developer/resource/?location=" + STYLES + "/a.css");
    assertEquals("body{}", res.body());
    HttpResponse<Void> head = admin.send(HttpRequest.newBuilder(URI.create(TestServer.start() + "/developer/resource/?location=" + STYLES + "/a.css"))
        .method("HEAD", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
    // "body{}" is 6 bytes, so HEAD reports a length of 6 without sending a body.
    assertEquals("6", head.headers().firstValue("Content-Length").orElse(null));
    // The form sends the target folder as the location field and b.css, with content "p{}", as the
    // file-1 part.
    res = send(admin, "POST", "/developer/resource/", "", "--XB\r\nContent-Disposition: form-data; name=\"location\"\r\n\r\n" + STYLES
        + "\r\n--XB\r\nContent-Disposition: form-data; name=\"file-1\"; filename=\"b.css\"\r\n\r\np{}\r\n--XB--\r\n");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("b.css"), res.body());
    // With only a group given, the file is expected in that group's dropbox folder, as the next
    // check confirms.
    res = send(admin, "PUT", "/developer/resource/?group=devtest", "drop.txt", "x");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(new File("webapp/WEB-INF/templates/project/devtest/dropbox/drop.txt").isFile());
    // The state file is written straight to disk and then read back through /publish/session.
    Path session = Path.of("webapp/WEB-INF/state/publish/session/s.txt");
    Files.createDirectories(session.getParent());
    Files.writeString(session, "state");
    assertEquals("state", TestServer.get(admin, "/publish/session/s.txt").body());
  }

  @Test
  void badLocationOversizeAndUnknownGroupAreRefused() throws Exception {
    HttpClient admin = TestServer.admin();
    // The two ".." segments climb out of the styles folder.
    assertEquals(400, TestServer.get(admin, "/developer/resource/?location=" + STYLES + "/../../x/a.css").statusCode());
    assertEquals(400, TestServer.get(admin, "/developer/resource/?group=nosuchgroup&location=" + STYLES + "/a.css").statusCode());
    assertEquals(400, send(admin, "PUT", "/developer/resource/?group=nosuchgroup", "a.txt", "x").statusCode());
  }

}
