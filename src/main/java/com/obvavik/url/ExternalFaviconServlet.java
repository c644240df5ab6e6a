/*
 * Serves a favicon image for an external host name taken from the query. doGet normalises the name
 * with toHostname, answers from a persistent cache when it can, and otherwise puts the request
 * into async mode and asks one shared FaviconFetcher for the icon. The fetcher is created in init
 * and closed in destroy, and it is handed addToCache, which stores an image in the same cache that
 * doGet reads, keyed by the normalised host name. AsyncResponse writes the outcome once, whichever
 * of fetch completion, timeout or container error arrives first, guarded by an atomic flag.
 * OriginFavicon carries the host's bytes with an optional gzipped copy, while FallbackImage and
 * TransientFallback draw a generic SVG icon when no usable favicon is available.
 */
package com.obvavik.url;

import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.PersistentCache;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.util.MD5;
import com.obvavik.display.WebImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.IDN;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the favicon for an external host.
 *
 * <p>When the host name is missing or invalid, or no favicon could be obtained, a generic fallback
 * icon is returned instead.
 *
 * <h2>Query parameters</h2>
 * <ul>
 * <li><code>hostname</code> - the external hostname to fetch the favicon for</li>
 * </ul>
 *
 * <h2>Errors</h2>
 * <ul>
 * <li><em>503 Service Unavailable</em> - the servlet is not initialised</li>
 * </ul>
 *
 * <h4>Notes</h4>
 * <ul>
 * <li>Send GET requests with the header <code>Accept-Encoding: gzip</code> to allow compressed
 * responses.</li>
 * </ul>
 */
public class ExternalFaviconServlet extends HttpServlet {

  /**
   * Used by AsyncResponse to log fetch failures, busy fetches and completions that arrive after
   * the request has ended.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ExternalFaviconServlet.class);

  /** The maximum time, in milliseconds, a request can be held waiting for a favicon. */
  private static final long ASYNC_TIMEOUT_MS = 30_000;

  /** A host name: at least two dot-separated labels of 1-63 characters. */
  private static final Pattern HOSTNAME = Pattern.compile(
      "(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?");

  /**
   * Path data for the generic web icon.
   */
  private static final String URL_SVG_PATH =
      "M 256.315 0 C 399.625 0 512 113.637 512 255.053 C 512 397.731 399.625 511.368 256.315 511.368 C 114.269 511.368 " +
      "0 397.731 0 255.053 C 0 113.637 114.269 0 256.315 0 Z M 270.836 463.387 C 311.872 463.387 333.969 392.049 " +
      "344.068 356.696 C 319.447 359.221 295.457 360.483 270.836 361.115 L 270.836 463.387 Z M 189.396 " +
      "411.619 C 201.39 440.03 219.699 463.387 240.532 463.387 L 240.532 361.115 C 216.543 360.483 191.921 359.221 " +
      "167.931 356.696 C 172.981 376.898 179.926 395.206 189.396 411.619 Z M 49.243 284.094 C 59.343 296.088 85.228 " +
      "311.872 132.577 320.079 C 129.42 300.507 128.159 278.412 128.159 256.947 C 128.159 241.164 128.788 228.537 " +
      "130.051 214.018 C 94.067 206.442 72.602 201.39 56.187 193.815 C 50.506 212.755 47.349 234.22 47.349 " +
      "255.053 C 47.349 265.154 47.349 275.255 49.243 284.094 Z M 156.567 256.947 C 156.567 280.306 157.829 " +
      "304.296 160.986 325.761 C 188.134 330.812 214.018 332.705 240.532 333.969 L 240.532 222.223 C 212.123 " +
      "221.593 183.713 220.331 157.199 217.174 C 157.199 231.063 156.567 243.058 156.567 256.947 Z M 239.27 " +
      "47.981 C 203.915 62.5 173.613 117.426 160.986 190.027 C 186.87 192.553 214.018 193.815 240.532 195.078 L " +
      "240.532 47.981 L 239.27 47.981 Z M 291.039 59.343 C 284.094 54.294 276.517 47.981 270.836 47.981 L 270.836 " +
      "195.078 C 298.614 193.815 324.498 192.553 351.014 190.027 C 340.912 133.208 318.184 83.334 291.039 59.343 " +
      "Z M 270.836 333.969 C 298.614 332.705 324.498 330.812 350.382 326.392 C 354.169 305.558 355.433 280.937 " +
      "355.433 256.947 C 355.433 243.058 355.433 231.063 354.169 217.805 C 327.655 220.331 299.877 221.593 " +
      "270.836 222.223 L 270.836 333.969 Z M 381.948 214.018 C 383.842 228.537 383.842 241.164 383.842 " +
      "256.947 C 383.842 278.412 381.948 301.139 379.423 321.341 C 461.494 307.453 464.651 288.513 464.651 " +
      "255.053 C 464.651 234.85 461.494 214.018 455.181 195.078 C 440.66 201.39 413.514 210.861 381.948 214.018 " +
      "Z M 444.449 167.3 C 422.352 118.056 380.685 78.916 331.442 61.237 C 355.433 92.173 369.952 135.734 378.16 " +
      "186.87 C 420.458 179.294 438.135 171.719 444.449 167.3 Z M 109.218 108.586 C 90.91 125.633 77.652 145.835 " +
      "68.183 166.669 C 75.127 172.981 87.121 173.613 133.208 186.239 C 142.047 135.734 157.199 94.067 180.556 " +
      "62.5 C 154.042 75.127 130.051 85.859 109.218 108.586 Z M 109.218 402.15 C 128.159 422.984 151.516 436.873 " +
      "176.137 447.606 C 157.829 422.352 145.835 389.524 138.259 351.645 C 106.693 344.7 78.284 335.861 59.343 " +
      "325.761 C 71.34 354.801 85.859 381.317 109.218 402.15 Z M 403.412 402.15 C 425.509 381.948 440.66 356.696 " +
      "450.763 328.917 C 429.928 338.387 403.412 346.593 374.372 352.907 C 365.533 390.787 354.169 421.09 335.231 " +
      "447.606 C 359.852 436.873 384.473 422.984 403.412 402.15 Z";

  /**
   * Path data for the generic web icon crossed by a diagonal slash, used when the host is unreachable.
   */
  private static final String URL_SLASH_SVG_PATH =
      "M 256.3 0 C 311.2 0 361.5 16.7 402.7 45.2 L 368.5 79.4 C 356.8 72 344.4 65.9 331.4 61.2 C 339.3 71.4 " +
      "346.2 83 352.2 95.7 L 329.9 118 C 319.1 92.8 305.7 72.3 291 59.3 C 284.1 54.3 276.5 48 270.8 48 L 270.8 " +
      "177.1 L 226 221.8 C 202.5 221.1 179.2 219.8 157.2 217.2 C 157.2 231.1 156.6 243.1 156.6 256.9 C 156.6 " +
      "268 156.9 279.3 157.5 290.3 L 131.9 315.9 C 129.2 297.4 128.2 276.9 128.2 256.9 C 128.2 241.2 128.8 " +
      "228.5 130.1 214 C 94.1 206.4 72.6 201.4 56.2 193.8 C 50.5 212.8 47.3 234.2 47.3 255.1 C 47.3 265.2 " +
      "47.3 275.3 49.2 284.1 C 59 295.7 83.7 311 128.5 319.4 L 104.7 343.1 C 86.9 338 71.2 332.1 59.3 325.8 " +
      "C 65.4 340.5 72.1 354.5 80.3 367.5 L 45.8 402 C 16.9 360.5 0 310 0 255.1 C 0 113.6 114.3 0 256.3 0 Z " +
      "M 512 255.1 C 512 397.7 399.6 511.4 256.3 511.4 C 201.8 511.4 151.3 494.6 109.9 465.9 L 144.6 431.3 C " +
      "154.6 437.5 165.2 442.9 176.1 447.6 C 169.5 438.5 163.6 428.3 158.6 417.2 L 180.9 394.9 C 183.5 400.7 " +
      "186.3 406.2 189.4 411.6 C 201.4 440 219.7 463.4 240.5 463.4 L 240.5 361.1 C 232.3 360.9 224 360.6 " +
      "215.6 360.2 L 270.8 305 L 270.8 334 C 298.6 332.7 324.5 330.8 350.4 326.4 C 354.2 305.6 355.4 280.9 " +
      "355.4 256.9 C 355.4 244.3 355.4 233.3 354.5 221.4 L 391.5 184.3 C 424.3 177.6 438.8 171.2 444.4 " +
      "167.3 C 440.8 159.2 436.6 151.4 432 143.9 L 466.8 109.1 C 495.4 150.4 512 200.7 512 255.1 Z M 270.8 " +
      "463.4 C 311.9 463.4 334 392 344.1 356.7 C 319.4 359.2 295.5 360.5 270.8 361.1 Z M 239.3 48 C 203.9 " +
      "62.5 173.6 117.4 161 190 C 186.9 192.6 214 193.8 240.5 195.1 L 240.5 48 Z M 381.9 214 C 383.8 228.5 " +
      "383.8 241.2 383.8 256.9 C 383.8 278.4 381.9 301.1 379.4 321.3 C 461.5 307.5 464.7 288.5 464.7 255.1 " +
      "C 464.7 234.9 461.5 214 455.2 195.1 C 440.7 201.4 413.5 210.9 381.9 214 Z M 109.2 108.6 C 90.9 125.6 " +
      "77.7 145.8 68.2 166.7 C 75.1 173 87.1 173.6 133.2 186.2 C 142 135.7 157.2 94.1 180.6 62.5 C 154 75.1 " +
      "130.1 85.9 109.2 108.6 Z M 403.4 402.2 C 425.5 381.9 440.7 356.7 450.8 328.9 C 429.9 338.4 403.4 " +
      "346.6 374.4 352.9 C 365.5 390.8 354.2 421.1 335.2 447.6 C 359.9 436.9 384.5 423 403.4 402.2 Z M 454.4 " +
      "34.6 L 477.1 57.2 C 480.2 60.3 480.2 65.4 477.1 68.5 L 68.3 477.3 C 65.2 480.4 60.1 480.4 57 477.3 " +
      "L 34.3 454.7 C 31.2 451.6 31.2 446.5 34.3 443.4 L 443.1 34.6 C 446.2 31.5 451.3 31.5 454.4 34.6 Z";

  private static final long serialVersionUID = 20231201L;

  @Override
  public String getServletInfo() {
    return "Returns the favicon for an external host.";
  }

  /**
   * All uncached external fetches from all clients share this fetcher. When {@code null}, the servlet
   * is not initialised.
   */
  private transient @Nullable FaviconFetcher fetcher;

  @Override
  public void init() {
    // Builds the one fetcher used by every request and hands it addToCache as its callback.
    this.fetcher = new FaviconFetcher(FaviconFetcher.Settings.defaults(),
        ExternalFaviconServlet::addToCache);
  }

  @Override
  public void destroy() {
    // The field is read once into a local so that the null check and close act on the same
    // instance. Clearing it afterwards makes any later doGet answer 503 instead of using a closed
    // fetcher.
    FaviconFetcher f = this.fetcher;
    if (f != null) {
      f.close();
      this.fetcher = null;
    }
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();
    // When the deprecated-path check reports that it has handled the request, nothing more is
    // written here.
    if (WebUtilities.checkDeprecatedServlet(req, res, "/image/favicon/external")) {
      return;
    }
    try {
      // Null for a missing, blank, over-long or malformed name. For example, " bücher.example "
      // becomes "xn--bcher-kva.example", which is then both the cache key and the host passed to
      // the fetcher.
      String host = toHostname(req.getParameter(StandardParameters.hostname.getName()));
      if (host == null) {
        // Nothing to look up - reply with a fallback so that widgets can still render something
        new FallbackImage(true).write(res);
        return;
      }

      // Start of the timing that is reported in Server-Timing on a cache hit; it is not reported
      // on a miss.
      long start = System.currentTimeMillis();

      // Look up the cache
      // Keyed by the normalised name, so "Example.COM" and "example.com" share one entry.
      FaviconImage image = PersistentCache.getInstance(CACHE_SPEC).get(host);
      // Serve from the cache unless the client explicitly asked to revalidate
      if (image != null && !"no-cache".equals(req.getHeader("Cache-Control"))) {
        // Reached only when an entry exists and Cache-Control is not exactly "no-cache"; a value
        // such as "no-cache, max-age=0" still counts as a hit. The duration is whole milliseconds
        // since the lookup began.
        res.setHeader("Server-Timing", "cache;desc=hit;dur=" + (System.currentTimeMillis() - start));
        image.write(req, res);
        return;
      }
      
      // Not in cache - fetch it from the host
      FaviconFetcher f = this.fetcher;
      // A null fetcher means init has not run or destroy has already cleared it. This is checked
      // before startAsync, so the 503 goes out on the ordinary synchronous path.
      if (f == null) {
        res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        return;
      }
      // From here the container keeps the response open after doGet returns, and AsyncResponse
      // alone writes and completes it.
      AsyncContext context = req.startAsync();
      // The timeout and the listener are set before the fetch starts, so a fetch that finishes at
      // once is still handled, and one that never finishes ends in onTimeout.
      context.setTimeout(ASYNC_TIMEOUT_MS);
      AsyncResponse response = new AsyncResponse(context);
      context.addListener(response);
      // When the client asked to revalidate, image holds the cached entry; otherwise it is null.
      // The future's value or failure goes straight to onFetched, on whichever thread completes
      // it.
      f.fetch(host, image).whenComplete(response::onFetched);

    } catch (Exception ex) {
      // Any exception from parsing, cache access, starting async mode or starting the fetch ends
      // here and is reported through WebRequest.
      wr.sendError(ex);
    }
  }

  /**
   * Validates and normalises the host name that was provided. Only plain host names are accepted.
   *
   * @param value The host name that was provided.
   *
   * @return The canonical host name, or <code>null</code> if the value is not a usable host name.
   */
  static @Nullable String toHostname(@Nullable String value) {
    if (value == null) return null;
    String host = value.trim();
    // Rejects blank input and anything longer than 253 characters before the IDN conversion runs.
    if (host.isEmpty() || host.length() > 253) return null;
    try {
      // With USE_STD3_ASCII_RULES, a label containing anything other than letters, digits and
      // hyphens (such as "_", "/" or ":"), or one that starts or ends with a hyphen, makes the
      // call throw. Unicode labels become their "xn--" form. Lowercasing is required because
      // HOSTNAME only allows lowercase.
      host = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
    } catch (IllegalArgumentException ex) {
      return null;
    }
    // The pattern demands at least two labels, so "localhost" is rejected while "a.b" passes.
    return HOSTNAME.matcher(host).matches() ? host : null;
  }

  /**
   * Parses a simple <code>Accept-Encoding</code> header to determine whether the client accepts the
   * <code>gzip</code> content coding. Codings explicitly excluded with a qvalue of 0 don't count.
   *
   * @param acceptEncoding The value of the <code>Accept-Encoding</code> header, possibly <code>null</code>.
   *
   * @return <code>true</code> if the client accepts gzip responses.
   */
  static boolean acceptsGzip(@Nullable String acceptEncoding) {
    if (acceptEncoding == null) return false;
    // Codings are examined in order, and the first one named gzip decides; "*" and "x-gzip" never
    // count. For example, "br, gzip;q=0.8" returns true, while "gzip;q=0" and "gzip; q=0.000"
    // return false.
    for (String coding : acceptEncoding.split(",")) {
      String[] parts = coding.trim().split(";");
      if ("gzip".equalsIgnoreCase(parts[0].trim())) {
        for (int i = 1; i < parts.length; i++) {
          String param = parts[i].trim().toLowerCase(Locale.ROOT);
          // Only a zero qvalue, written as 0 optionally followed by a dot and up to three zeros,
          // rejects gzip. Any other parameter, including q=0.5, leaves it accepted.
          if (param.matches("q=0(\\.0{0,3})?")) return false;
        }
        return true;
      }
    }
    // A header with no coding named gzip, including an empty one, means an uncompressed response.
    return false;
  }

  /**
   * Responds to a deferred favicon fetch. The response is written on a container thread started from
   * the async context, once the fetch completes or the request times out.
   */
  private static final class AsyncResponse implements AsyncListener {

    private final AsyncContext context;
    /** Whether the response has already been handled. */
    private final AtomicBoolean done = new AtomicBoolean();

    AsyncResponse(AsyncContext context) {
      this.context = context;
    }

    /**
     * Called once the favicon has been fetched, or once it was determined it won't work.
     *
     * @param image The fetched favicon, or <code>null</code> if none could be obtained.
     * @param error The reason, if {@code image} is <code>null</code>.
     */
    void onFetched(@Nullable FaviconImage image, @Nullable Throwable error) {
      // An early exit: done is set by onComplete, onError and respond, so a fetch that finishes
      // after the request was answered schedules no task. The authoritative check is still the
      // compareAndSet in respond, because the timeout and the fetch can both pass this line.
      if (done.get()) return; // The timeout already responded - the worker finishing late is expected
      try {
        // Writing happens on a container-managed thread, not the fetcher's. start throws
        // IllegalStateException if the context has already been completed, which is handled below.
        this.context.start(() -> respond(image, error));
      } catch (IllegalStateException ex) {
        // The async context completed in the meantime - nothing to do
        LOGGER.debug("Favicon fetched after request completed");
      }
    }

    /** Writes the favicon, or a transient fallback, and completes the async context. */
    private void respond(@Nullable FaviconImage image, @Nullable Throwable error) {
      // Whichever of respond (from the fetch or from onTimeout) or onError wins this swap handles
      // the request; every later call returns without touching the response.
      if (!this.done.compareAndSet(false, true)) return;
      try {
        HttpServletRequest req = (HttpServletRequest) this.context.getRequest();
        HttpServletResponse res = (HttpServletResponse) this.context.getResponse();
        if (image != null) {
          image.write(req, res);
        } else {
          // whenComplete may pass a CompletionException wrapper, so the wrapped cause is
          // unwrapped, both to recognise BusyException and to log the real failure.
          Throwable cause = (error instanceof CompletionException && error.getCause() != null) ? error.getCause() : error;
          // Both the fetcher's own BusyException and the one created in onTimeout are logged at
          // debug level only, not as warnings.
          if (cause instanceof FaviconFetcher.BusyException) {
            LOGGER.debug("Too many favicons waiting to be fetched");
          } else {
            LOGGER.warn("Unable to fetch favicon", cause);
          }
          // Nothing was fetched - reply with a transient fallback so the icon isn't cached by the client.
          new TransientFallback().write(res);
        }
      } catch (IOException | RuntimeException ex) {
        // The client went away, or something is wrong with the response - nothing more we can do
        LOGGER.debug("Unable to write favicon: {}", ex.getMessage());
      } finally {
        // Completing in finally releases the request even when writing failed. It also fires
        // onComplete, which sets done again without effect.
        this.context.complete();
      }
    }

    // The fetch took too long - reply with a transient fallback
    @Override public void onTimeout(AsyncEvent e) {
      // Runs on a container thread, and the BusyException keeps a timeout out of the warning log.
      // If the fetch has already answered, the compareAndSet in respond makes this call a no-op.
      respond(null, new FaviconFetcher.BusyException());
    }

    @Override public void onError(AsyncEvent e) {
      // On a container error nothing is written; the flag stops this from completing a context
      // that respond has already completed.
      if (this.done.compareAndSet(false, true)) {
        this.context.complete();
      }
    }

    @Override public void onComplete(AsyncEvent e) {
      // Marks the request finished however it ended, so a late onFetched returns at its first
      // check.
      this.done.set(true);
    }

    @Override public void onStartAsync(AsyncEvent e) { }

  }

  /**
   * A favicon as served by the external host.
   */
  static class OriginFavicon extends FaviconImage implements WebImage, Serializable {
    private static final long serialVersionUID = 20261204L;
    private final byte[] content;
    /** Gzipped content - present when it is worth serving it compressed to clients that accept it. */
    private final byte @Nullable[] gzipped;
    private final String mediaType;

    public OriginFavicon(byte[] content, String mediaType, long lastModified) {
      // The ETag is the first eight characters of the content's MD5 hash, in quotes, so the same
      // bytes fetched again give the same tag.
      super(lastModified, "\"" + MD5.hash(content).substring(0, 8) + "\"");
      this.content = content;
      this.mediaType = mediaType;
      // A compressed copy is kept only for SVG, ICO and BMP content over 512 bytes, and compress
      // drops it unless it is smaller. For example, a 600-byte ICO that gzips to 650 bytes is
      // stored without a copy and served with no Vary header.
      this.gzipped = isCompressible(mediaType) && content.length > 512 ? compress(content) : null;
    }

    @Override
    public void write(HttpServletResponse res) throws IOException {
      // Without a request there is no Accept-Encoding to consult, so the uncompressed bytes are
      // always sent.
      writeBody(res, false);
    }

    @Override
    protected void writeContent(HttpServletRequest req, HttpServletResponse res) throws IOException {
      writeBody(res, acceptsGzip(req.getHeader("Accept-Encoding")));
    }

    private void writeBody(HttpServletResponse res, boolean acceptsGzip) throws IOException {
      byte[] body = this.content;
      if (this.gzipped != null) {
        // Vary is sent whenever a compressed copy exists, even when the plain bytes are served, so
        // shared caches keep the two encodings apart.
        res.setHeader("Vary", "Accept-Encoding");
        if (acceptsGzip) {
          res.setHeader("Content-Encoding", "gzip");
          body = this.gzipped;
        }
      }
      res.setContentType(this.mediaType);
      // The length follows the body actually chosen, which is the gzipped length when
      // Content-Encoding is gzip.
      res.setContentLength(body.length);
      res.setDateHeader("Last-Modified", getLastModified());
      // Make sure nothing a host serves can execute (e.g. an SVG favicon with embedded script)
      res.setHeader("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; sandbox");
      // Stops browsers from treating the bytes as any type other than the declared media type.
      res.setHeader("X-Content-Type-Options", "nosniff");
      writeCommonHeaders(res);
      ServletOutputStream out = res.getOutputStream();
      out.write(body);
      out.flush();
    }

    private static boolean isCompressible(String mediaType) {
      return "image/svg+xml".equals(mediaType)
          || "image/x-icon".equals(mediaType)
          || "image/bmp".equals(mediaType);
    }

    private static byte @Nullable [] compress(byte[] data) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Try-with-resources closes the gzip stream before toByteArray is called, and closing writes
      // the gzip trailer; reading the buffer any earlier would give a truncated stream.
      try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
        gzip.write(data);
      } catch (IOException ex) {
        return null; // Can't happen for an in-memory stream
      }
      byte[] compressed = out.toByteArray();
      // Null when gzip saves nothing, as with small or already dense data, so writeBody falls back
      // to the plain bytes.
      return compressed.length < data.length ? compressed : null;
    }

  }

  /**
   * Fallback used when no favicon could be obtained, but which mustn't be cached by clients - a failed
   * fetch is retried on the next request instead of staying broken.
   */
  private static final class TransientFallback extends FallbackImage {
    private static final long serialVersionUID = 20261204L;

    TransientFallback() {
      // Uses the plain icon, not the slashed one.
      super(false);
    }

    @Override
    protected void writeCommonHeaders(HttpServletResponse res) {
      super.writeCommonHeaders(res);
      // Set after the parent's headers so that "no-store" replaces FallbackImage's "max-age=3600".
      // Swapping the two calls would let clients cache the failure for an hour.
      res.setHeader("Cache-Control", "no-store");
    }

  }

  static class FallbackImage extends FaviconImage implements WebImage, Serializable {
    private static final long serialVersionUID = 20231201L;
    /** <code>true</code> when the host can't be reached (shown with the slashed icon). */
    private final boolean unreachable;

    public FallbackImage(boolean unreachable) {
      // The ETag hashes the flag together with the current time, so the tag changes from one
      // millisecond to the next.
      super(System.currentTimeMillis(),
          "\"" + MD5.hash(unreachable + Long.toString(System.currentTimeMillis())).substring(0, 8) + "\"");
      this.unreachable = unreachable;
    }

    boolean isUnreachable() {
      return this.unreachable;
    }

    private String getPath() {
      // unreachable selects the slashed path with the "#ffcc00" fill; otherwise the plain path is
      // drawn with "#bfe4ff".
      return this.unreachable ? URL_SLASH_SVG_PATH : URL_SVG_PATH;
    }

    private String getColor() {
      return this.unreachable ? "#ffcc00" : "#bfe4ff";
    }

    @Override
    protected void writeCommonHeaders(HttpServletResponse res) {
      super.writeCommonHeaders(res);
      // Lets clients reuse the fallback for an hour; TransientFallback overrides this.
      res.setHeader("Cache-Control", "max-age=3600");
    }

    @Override
    public void write(HttpServletResponse res) throws IOException {
      // The SVG document is written as text through the writer, and no content length is set here.
      res.setContentType("image/svg+xml");
      res.setDateHeader("Last-Modified", getLastModified());
      writeCommonHeaders(res);
      PrintWriter w = res.getWriter();
      w.println("<?xml version=\"1.0\"?>");
      // Both path strings are drawn in a 512 by 512 coordinate space, scaled here to 128 by 128.
      w.println("<svg version=\"1.0\" xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 512 512\" width=\"128\" height=\"128\">");
      w.println("<path d=\"" + getPath() + "\" fill=\"" + getColor() + "\" />");
      w.println("</svg>");
      w.flush();
    }

  }

  private static void addToCache(String host, FaviconImage image) {
    // Resolves the cache through CACHE_SPEC, the same spec doGet uses, so a later request for this
    // host can be served from the entry stored here.
    PersistentCache.getInstance(CACHE_SPEC).put(host, image);
  }

  /**
   * Shared by the lookup in doGet and the store in addToCache; entries not accessed for 30 days
   * expire.
   */
  public static final CacheSpec<String, FaviconImage> CACHE_SPEC =
          CacheSpec.of("external-favicons", String.class, FaviconImage.class, 1000L, 48L)
              .withTimeToIdle(Duration.ofDays(30));

}
