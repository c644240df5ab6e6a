/*
 * The external favicon servlet through the running program: the fallback for a missing host name,
 * and a failed fetch whose fallback is kept in the persistent cache.
 */
package com.obvavik.url;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.Socket;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.obvavik.TestServer;

/** /image/favicon/external: fallback icons and the cache of fetched icons. */
class FaviconTest {

  private static final String PATH = "/image/favicon/external";

  @Test
  void fallbackForMissingHostAndCachedForUnreachableHost() throws Exception {
    // The fetcher asks https://127.0.0.1/favicon.ico, which must be refused here
    try (Socket s = new Socket("127.0.0.1", 443)) {
      Assumptions.abort("A server listens on 127.0.0.1:443");
    } catch (ConnectException ex) {
      // nothing listens: the fetch fails to connect
    }
    HttpClient client = TestServer.client();
    HttpResponse<String> res = TestServer.get(client, PATH);
    assertEquals(200, res.statusCode());
    assertTrue(res.body().contains("<svg"), res.body());
    res = TestServer.get(client, PATH + "?hostname=127.0.0.1");
    assertEquals(200, res.statusCode());
    assertTrue(res.body().contains("fill=\"#ffcc00\""), res.body());
    assertTrue(res.headers().firstValue("Server-Timing").isEmpty());
    res = TestServer.get(client, PATH + "?hostname=127.0.0.1");
    assertTrue(res.headers().firstValue("Server-Timing").orElse("").startsWith("cache;desc=hit"), res.headers().toString());
    assertTrue(res.body().contains("fill=\"#ffcc00\""), res.body());
  }

}
