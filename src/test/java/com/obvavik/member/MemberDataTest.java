/*
 * Stores a JSON document at a member-data path with PUT and reads it back unchanged. It repeats
 * the read with the returned ETag in If-None-Match and expects 304, deletes the document with 204,
 * and expects 404 once it is gone.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.obvavik.TestServer;

/** MemberDataServlet: PUT, GET with ETag and 304, DELETE. */
class MemberDataTest {

  @Test
  void putGetConditionalGetAndDelete() throws Exception {
    HttpClient admin = TestServer.admin();
    // All five requests use this single URI.
    URI uri = URI.create(TestServer.start() + "/api/member-data/1/data/settings.json");
    HttpResponse<String> res = admin.send(HttpRequest.newBuilder(uri).header("Content-Type", "application/json")
        .PUT(HttpRequest.BodyPublishers.ofString("{\"theme\":\"dark\"}")).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(2, res.statusCode() / 100, res.body());
    res = admin.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("{\"theme\":\"dark\"}", res.body());
    // orElseThrow fails the test if no ETag is sent, since the conditional GET below needs one.
    String etag = res.headers().firstValue("ETag").orElseThrow();
    res = admin.send(HttpRequest.newBuilder(uri).header("If-None-Match", etag).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(304, res.statusCode());
    res = admin.send(HttpRequest.newBuilder(uri).DELETE().build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(204, res.statusCode(), res.body());
    assertEquals(404, admin.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
  }

}
