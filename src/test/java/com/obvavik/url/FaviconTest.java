/*
 * The external favicon servlet through the running program, fetching from a local HTTP server:
 * the fallback for a missing host name, a fetched icon kept in the persistent cache, and the
 * fallback for a host without an icon.
 */
package com.obvavik.url;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.obvavik.TestServer;
import com.sun.net.httpserver.HttpServer;

/** /image/favicon/external: fetched and fallback icons and the cache of fetched icons. */
class FaviconTest {

  private static final String PATH = "/image/favicon/external";

  @Test
  void fetchedIconIsCachedAndMissingIconFallsBack() throws Exception {
    byte[] icon = {1, 2, 3, 4};
    HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", TestServer.FAVICON_PORT), 0);
    site.createContext("/", exchange -> {
      boolean found = exchange.getRequestURI().getPath().equals("/icon.test/favicon.ico");
      exchange.getResponseHeaders().add("Content-Type", "image/png");
      exchange.sendResponseHeaders(found ? 200 : 404, found ? icon.length : -1);
      if (found) exchange.getResponseBody().write(icon);
      exchange.close();
    });
    site.start();
    try {
      HttpClient client = TestServer.client();
      assertTrue(TestServer.get(client, PATH).body().contains("<svg"));
      HttpResponse<byte[]> res = fetch(client, "icon.test");
      assertEquals(200, res.statusCode());
      assertArrayEquals(icon, res.body());
      res = fetch(client, "icon.test");
      assertTrue(res.headers().firstValue("Server-Timing").orElse("").startsWith("cache;desc=hit"), res.headers().toString());
      assertArrayEquals(icon, res.body());
      assertTrue(new String(fetch(client, "none.test").body()).contains("<svg"));
    } finally {
      site.stop(0);
    }
  }

  private static HttpResponse<byte[]> fetch(HttpClient client, String host) throws Exception {
    return client.send(HttpRequest.newBuilder(URI.create(TestServer.start() + PATH + "?hostname=" + host)).build(),
        HttpResponse.BodyHandlers.ofByteArray());
  }

}
