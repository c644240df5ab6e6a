/*
 * Clears caches held by CacheProvider and reports each cleared cache as XML or JSON. The
 * permission check always returns an administrator check. process reads the optional name
 * parameter. With a name, it clears that one cache and prints it, or sets a not-found error if the
 * provider reports that nothing was cleared. Without a name, it clears every name the provider
 * lists, inside a caches collection. Each cleared cache is written through the shared print
 * helper, so both paths produce identical entries.
 */
package com.obvavik.cache;

import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;

/**
 * Generator that removes all items or one item from the global cache.
 *
 * <p>If the parameter <code>name</code> is not specified, all caches will be cleared.
 * Otherwise only the specified cache will be cleared. An error is returned if it is not found.</p>
 *
 * <p>The user must have administration permission to access this generator.</p>
 *
 * <p>Root element: <code>&lt;clear-cache&gt;</code></p>
 *
 * <p>JSON output has the format:</p>
 * <blockquote><pre>
 *   {
 *     "clear-cache": {
 *       "caches": [
 *         { "name": "query"},
 *         { "name": "storage" }
 *       ]
 *     }
 *   }
 * </pre></blockquote>
 *
 * @see CacheProvider
 */
@Output(types={OutputType.XML, OutputType.JSON})
public final class ClearCache implements Generator, SingleCheck {

  @ContentPermission(AdminSystemCheck.class)
  @SuppressWarnings("null")
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // A new check is built on each call, and the request argument is not consulted.
    return new AdminSystemCheck();
  }

  @SuppressWarnings("null")
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String name = req.getParameter(StandardParameters.name);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("clear-cache");
    if (name != null) {
      // A false result is read as "no cache with that name", so nothing is logged and nothing is
      // printed for it.
      if (!CacheProvider.clearCache(name)) {
        res.setError(GeneratorStatus.NOT_FOUND, FrameworkErrorID.OBJECT_NOT_FOUND,
            "Cache not found with specified name.");
        // Returns before endObject and flush, so the error set on the response carries the result
        // instead of the clear-cache object.
        return;
      }
      SecurityLog.info(SecurityLog.EventType.OTHER, "Clearing cache '{}'", name);
      print(name, out);
    } else {
      SecurityLog.info(SecurityLog.EventType.OTHER, "Clearing all caches");
      // The collection uses the JSON_ONLY option, which matches the caches array shown in the JSON
      // format above.
      out.startCollection("caches", OutputPrinter.CollectionOption.JSON_ONLY);
      for (String cacheName : CacheProvider.cacheNames()) {
        // The boolean result is ignored here because each name comes from the provider's own list.
        CacheProvider.clearCache(cacheName);
        print(cacheName, out);
      }
      out.endCollection();
    }
    out.endObject();
    out.flush();
  }

  // Writes one cache entry as an object with a single name field; both the single-cache path and
  // the all-caches path call it.
  private static void print(String name, OutputPrinter out) {
    out.startObject("cache");
    out.field("name", name);
    out.endObject();
  }

}
