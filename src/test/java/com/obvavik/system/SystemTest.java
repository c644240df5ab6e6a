package com.obvavik.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.obvavik.TestServer;

/** System jobs through the dispatcher: health checks and the cache. */
class SystemTest {

  @Test
  void healthChecksRunAndRefuseUnknownLevel() throws Exception {
    HttpClient admin = TestServer.admin();
    HttpResponse<String> res = TestServer.get(admin, "/service/system/RunHealthChecks?category=cache&format=json");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().startsWith("{\"health-checks\""), res.body());
    res = TestServer.get(admin, "/service/system/RunHealthChecks?level=extreme");
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void clearCacheAnswers() throws Exception {
    HttpResponse<String> res = TestServer.get(TestServer.admin(), "/service/cache/ClearCache");
    assertEquals(200, res.statusCode(), res.body());
  }

}
