/*
 * Fetches the favicons of external hosts over HTTPS (or the "faviconURL" setting), a limited number at a time.
 */
package com.obvavik.url;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.BiConsumer;

import org.jspecify.annotations.Nullable;

import com.obvavik.common.properties.GlobalSettings;

/**
 * Fetches "/favicon.ico" from a host asynchronously. A favicon is given as an origin image, a host
 * that cannot be connected to as the unreachable fallback, and a missing or unusable icon as the
 * plain fallback; each of these is also handed to the callback. Other failures complete the future
 * exceptionally and are not handed over.
 */
public final class FaviconFetcher {

  /**
   * The limits of the fetcher.
   *
   * @param maxConcurrent the number of fetches that may run at once
   * @param timeout the time allowed to connect, and again to receive the response headers
   * @param maxBytes the largest favicon accepted, in bytes
   * @param url the address of a favicon, where "{host}" stands for the host name
   */
  public record Settings(int maxConcurrent, Duration timeout, int maxBytes, String url) {

    /** @return 16 fetches at once, 10 seconds, 256 KiB, and the "faviconURL" setting or https://{host}/favicon.ico */
    public static Settings defaults() {
      return new Settings(16, Duration.ofSeconds(10), 256 * 1024, GlobalSettings.getString("faviconURL", "https://{host}/favicon.ico"));
    }

  }

  /** Thrown when a favicon cannot be fetched now because too many fetches are running. */
  public static final class BusyException extends RuntimeException {

    private static final long serialVersionUID = 20261204L;

    public BusyException() {
      super("Too many favicon fetches in progress");
    }

  }

  private final Settings settings;
  private final BiConsumer<String, FaviconImage> callback;
  private final Semaphore slots;
  private final ExecutorService executor;
  private final HttpClient client;

  /**
   * @param settings the limits
   * @param callback receives the host and the image of each fetch that gave one
   */
  public FaviconFetcher(Settings settings, BiConsumer<String, FaviconImage> callback) {
    this.settings = settings;
    this.callback = callback;
    this.slots = new Semaphore(settings.maxConcurrent());
    this.executor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "favicon-fetcher");
      t.setDaemon(true);
      return t;
    });
    this.client = HttpClient.newBuilder()
        .connectTimeout(settings.timeout())
        .followRedirects(HttpClient.Redirect.NORMAL)
        .executor(this.executor)
        .build();
  }

  /**
   * Starts fetching the favicon of the host.
   *
   * @param host the host name
   * @param cached the image cached for the host, if any: an origin image is revalidated with
   *               If-Modified-Since and given again when the host answers "304 Not Modified"
   * @return the future image; failed with {@link BusyException} when all fetches are taken
   */
  public CompletableFuture<FaviconImage> fetch(String host, @Nullable FaviconImage cached) {
    if (!this.slots.tryAcquire()) return CompletableFuture.failedFuture(new BusyException());
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(this.settings.url().replace("{host}", host)))
        .timeout(this.settings.timeout())
        .header("Accept", "image/*");
    if (cached instanceof ExternalFaviconServlet.OriginFavicon) {
      request.header("If-Modified-Since", DateTimeFormatter.RFC_1123_DATE_TIME.format(
          Instant.ofEpochMilli(cached.getLastModified()).atZone(ZoneOffset.UTC)));
    }
    try {
      return this.client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofInputStream())
          .thenApplyAsync(response -> {
            try {
              return toImage(response, cached);
            } catch (IOException ex) {
              throw new CompletionException(ex);
            }
          }, this.executor)
          .handle((image, error) -> {
            if (error == null) return image;
            if (isUnreachable(error)) return (FaviconImage) new ExternalFaviconServlet.FallbackImage(true);
            throw error instanceof CompletionException ce ? ce : new CompletionException(error);
          })
          .whenComplete((image, error) -> {
            this.slots.release();
            if (image != null) this.callback.accept(host, image);
          });
    } catch (RuntimeException ex) {
      this.slots.release();
      throw ex;
    }
  }

  /** Stops the fetcher's threads; fetches still running fail. */
  public void close() {
    this.executor.shutdownNow();
  }

  /** Turns the response into an image; a server error is thrown so that it is not kept. */
  private FaviconImage toImage(HttpResponse<InputStream> response, @Nullable FaviconImage cached)
      throws IOException {
    try (InputStream in = response.body()) {
      int status = response.statusCode();
      if (status == 304 && cached != null) return cached;
      if (status >= 500) throw new IOException("Favicon request answered with HTTP status " + status);
      String type = response.headers().firstValue("Content-Type").orElse("")
          .split(";")[0].trim().toLowerCase(Locale.ROOT);
      if ("image/vnd.microsoft.icon".equals(type)) type = "image/x-icon";
      if (status != 200 || !type.startsWith("image/")) return new ExternalFaviconServlet.FallbackImage(false);
      byte[] content = in.readNBytes(this.settings.maxBytes() + 1);
      if (content.length == 0 || content.length > this.settings.maxBytes()) {
        return new ExternalFaviconServlet.FallbackImage(false);
      }
      return new ExternalFaviconServlet.OriginFavicon(content, type, lastModified(response));
    }
  }

  /** @return the response's Last-Modified time, or now when it is missing or not a valid date */
  private static long lastModified(HttpResponse<?> response) {
    try {
      return response.headers().firstValue("Last-Modified")
          .map(v -> ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli())
          .orElseGet(System::currentTimeMillis);
    } catch (DateTimeParseException ex) {
      return System.currentTimeMillis();
    }
  }

  /** @return true when the failure, or one of its causes, is a failure to connect to the host */
  private static boolean isUnreachable(Throwable error) {
    for (Throwable t = error; t != null; t = t.getCause()) {
      if (t instanceof ConnectException || t instanceof HttpConnectTimeoutException) return true;
    }
    return false;
  }

}
