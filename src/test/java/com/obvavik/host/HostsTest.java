package com.obvavik.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.obvavik.TestServer;

/** Hosts through the dispatcher: create, refuse a name in use, and the checks of the dispatcher. */
class HostsTest {

  @Test
  void createHostThenRefuseSameName() throws Exception {
    HttpClient admin = TestServer.admin();
    HttpResponse<String> res = TestServer.post(admin, "/service/host/CreateHost", Map.of("name", "Docs.Local"));
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("name=\"docs.local\""), res.body());
    res = TestServer.post(admin, "/service/host/CreateHost", Map.of("name", "docs.local", "format", "json"));
    assertEquals(400, res.statusCode(), res.body());
    assertTrue(res.body().contains("name-already-exists"), res.body());
  }

  @Test
  void missingParameterAndUnknownService() throws Exception {
    HttpClient admin = TestServer.admin();
    HttpResponse<String> res = TestServer.post(admin, "/service/host/CreateHost", Map.of());
    assertEquals(400, res.statusCode(), res.body());
    assertTrue(res.body().contains("parameter-missing"), res.body());
    assertEquals(404, TestServer.get(admin, "/service/host/NoSuchThing").statusCode());
  }

}
