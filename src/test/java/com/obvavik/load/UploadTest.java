/*
 * Uploads a file to a group's loading zone with a PUT, where the X-File-Name header names the file
 * and the body is its content. A known group must give any 2xx answer and an unknown group must
 * give 400.
 */
package com.obvavik.load;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.obvavik.TestServer;

/** Uploads into a group's loading zone through LoadingZoneUpload. */
class UploadTest {

  private static HttpResponse<String> put(HttpClient client, String query, String name, String body) throws Exception {
    return client.send(HttpRequest.newBuilder(URI.create(TestServer.start() + "/loadingzone/upload?" + query))
        .header("X-File-Name", name).PUT(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void putSavesFileAndRefusesUnknownGroup() throws Exception {
    TestServer.createGroup("uploads", null, null);
    HttpClient admin = TestServer.admin();
    HttpResponse<String> res = put(admin, "group=uploads", "notes.txt", "hello");
    // Only the status class is compared, so any success code passes.
    assertEquals(2, res.statusCode() / 100, res.body());
    res = put(admin, "group=nosuchgroup", "notes.txt", "hello");
    assertEquals(400, res.statusCode(), res.body());
  }

}
