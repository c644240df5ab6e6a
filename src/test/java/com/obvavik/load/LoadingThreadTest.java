/*
 * Tests the loading-zone upload endpoint through hand-built multipart POSTs, a raw PUT over a
 * socket, and the thread service that cancels loading threads. The post helper encodes form fields
 * and files into one multipart body, which the tests send as the administrator or as an editor of
 * a group. Autoload results are checked in the response and, when the work goes to a background
 * thread, by polling the database for the loaded URLs. The rules covered are overwrite conflicts,
 * invalid zip files being left out, an unknown group, extensions only administrators may upload,
 * and the request size limit.
 */
package com.obvavik.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.obvavik.TestServer;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

/** Multipart uploads, autoload through the loading thread, and cancelling a thread. */
class LoadingThreadTest {

  /** A multipart POST of form fields and files (name to content) to the loading zone. */
  static HttpResponse<String> post(HttpClient client, String query, Map<String, String> fields, Map<String, String> files) throws Exception {
    // The boundary XB matches the one declared in the Content-Type header below. Each field
    // becomes one part, and each file becomes a part named file-1, file-2 and so on in map
    // iteration order, with the map key as its filename.
    StringBuilder body = new StringBuilder();
    fields.forEach((k, v) -> body.append("--XB\r\nContent-Disposition: form-data; name=\"").append(k).append("\"\r\n\r\n").append(v).append("\r\n"));
    int i = 1;
    for (Map.Entry<String, String> f : files.entrySet()) {
      body.append("--XB\r\nContent-Disposition: form-data; name=\"file-").append(i++).append("\"; filename=\"").append(f.getKey())
          .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(f.getValue()).append("\r\n");
    }
    // The final delimiter carries two trailing dashes, which close the multipart body.
    body.append("--XB--\r\n");
    // ISO-8859-1 turns each char of the body into exactly one byte. This lets the zip bytes,
    // carried below as a string decoded the same way, reach the server unchanged.
    return client.send(HttpRequest.newBuilder(URI.create(TestServer.start() + "/loadingzone/upload?" + query))
        .header("Content-Type", "multipart/form-data; boundary=XB").POST(HttpRequest.BodyPublishers.ofByteArray(body.toString().getBytes(StandardCharsets.ISO_8859_1))).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void autoloadLoadsOneFileInlineAndSeveralThroughTheProcessManager() throws Exception {
    // The third argument is the base from which loaded files' URLs are built, as the expected url
    // of one.txt shows.
    TestServer.createGroup("loads", null, "http://docs.local/loads/");
    HttpClient admin = TestServer.admin();
    // A single file with autoload completes within this request, so the response already lists the
    // loaded URI with the title from the form field.
    HttpResponse<String> res = post(admin, "group=loads&autoload=true", Map.of("title", "One"), Map.of("one.txt", "1"));
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("completed") && res.body().contains("url=\"http://docs.local/loads/one.txt\" title=\"One\""), res.body());
    // With two files the load may be handed to a thread, so either 202 or 200 is accepted. The
    // thread id is captured for the cancel checks at the end.
    res = post(admin, "group=loads&autoload=true", Map.of(), Map.of("two.txt", "2", "three.txt", "3"));
    assertTrue(res.statusCode() == 202 || res.statusCode() == 200, res.body());
    Matcher m = Pattern.compile("thread id=\"([^\"]+)\"").matcher(res.body());
    assertTrue(m.find(), res.body());
    try (Database db = Database.open()) {
      // Polls up to 50 times at 100 ms, about 5 s in all, until three.txt is in the database, then
      // checks that two.txt was loaded too.
      for (int i = 0; i < 50 && DatabaseQuery.getURIByURL(db, "http://docs.local/loads/three.txt") == null; i++) Thread.sleep(100);
      assertNotNull(DatabaseQuery.getURIByURL(db, "http://docs.local/loads/two.txt"));
    }
    // the same file again without overwrite: the load fails on the conflict
    res = post(admin, "group=loads&autoload=true", Map.of(), Map.of("one.txt", "1"));
    assertEquals(409, res.statusCode(), res.body());
    // a finished loading thread: not cancellable from its group, cancellable by an administrator
    String id = m.group(1);
    res = TestServer.post(admin, "/service/thread/CancelThread", Map.of("threadid", id, "group", "loads"));
    assertEquals(400, res.statusCode(), res.body());
    res = TestServer.post(admin, "/service/thread/CancelThread", Map.of("threadid", id, "format", "json"));
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("\"cancelled\""), res.body());
    // An id that names no thread gives 404.
    assertEquals(404, TestServer.post(admin, "/service/thread/CancelThread", Map.of("threadid", "nothread")).statusCode());
  }

  @Test
  void postAppliesOverwriteExtensionAndZipRules() throws Exception {
    TestServer.createGroup("parts", null, "http://docs.local/parts/");
    HttpClient admin = TestServer.admin();
    // The folder-1 field puts the file under docs/, as the returned path shows. A second upload of
    // the same path gives 409 until overwrite is true.
    HttpResponse<String> res = post(admin, "group=parts", Map.of("folder-1", "docs"), Map.of("a.txt", "a"));
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("docs/a.txt"), res.body());
    assertEquals(409, post(admin, "group=parts", Map.of("folder-1", "docs"), Map.of("a.txt", "b")).statusCode());
    assertEquals(200, post(admin, "group=parts", Map.of("folder-1", "docs", "overwrite", "true"), Map.of("a.txt", "b")).statusCode());
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    // Closing the stream at the end of the try block finishes the zip archive before its bytes are
    // taken from the buffer.
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("in.txt"));
      out.write("in".getBytes(StandardCharsets.US_ASCII));
    }
    // Both files go in one request. The text posing as bad.zip is left out of the result while
    // good.zip is listed, and the request as a whole still returns 200.
    res = post(admin, "group=parts", Map.of(), Map.of("bad.zip", "not a zip", "good.zip", zip.toString(StandardCharsets.ISO_8859_1)));
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(!res.body().contains("bad.zip") && res.body().contains("good.zip"), res.body());
    // An unknown group gives 400.
    assertEquals(400, post(admin, "group=nosuchgroup", Map.of(), Map.of("a.txt", "a")).statusCode());
    // an editor of the group may not upload what only administrators may
    try (Database db = Database.open()) {
      // Creates a member with the test password and makes it an editor of parts, so the requests
      // below run with an editor's rights only.
      Member mem = Member.create(db);
      mem.setCreated(new Date());
      mem.setActivated(new Date());
      mem.setUsername("editor");
      mem.setEmail("editor@localhost");
      mem.setPassword(SecurityUtils.encodeAndSaltPassword(TestServer.PASSWORD));
      mem = mem.insert(db);
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setMember(mem);
      mfg.setEditor(Boolean.TRUE);
      DatabaseQuery.getGroupByName(db, "parts").addMembersForGroup(mfg);
      mfg.insert(db);
    }
    HttpClient editor = TestServer.client();
    // The login response is not checked here. The upload results that follow show whether the
    // editor's session is active.
    TestServer.post(editor, "/authenticate", Map.of("action", "login", "login-username", "editor", "login-password", TestServer.PASSWORD));
    assertEquals(200, post(editor, "group=parts", Map.of(), Map.of("e.txt", "e")).statusCode());
    // A .exe file is refused with 400 for the editor but accepted for the administrator.
    assertEquals(400, post(editor, "group=parts", Map.of(), Map.of("e.exe", "e")).statusCode());
    assertEquals(200, post(admin, "group=parts", Map.of(), Map.of("e.exe", "e")).statusCode());
  }

  @Test
  void putOverTheSizeLimitIsRefused() throws Exception {
    // A raw socket declares a Content-Length of 200000000 bytes but sends no body. The status line
    // must still be 413, so the server has to refuse from the headers alone.
    URI base = URI.create(TestServer.start());
    try (Socket socket = new Socket(base.getHost(), base.getPort())) {
      OutputStream out = socket.getOutputStream();
      out.write(("PUT /loadingzone/upload?group=parts HTTP/1.1\r\nHost: localhost\r\nX-File-Name: big.txt\r\n"
          + "Content-Length: 200000000\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      out.flush();
      InputStream in = socket.getInputStream();
      // Twelve bytes cover HTTP/1.1, a space and the three-digit status code.
      String status = new String(in.readNBytes(12), StandardCharsets.US_ASCII);
      assertEquals("HTTP/1.1 413", status);
    }
  }

}
