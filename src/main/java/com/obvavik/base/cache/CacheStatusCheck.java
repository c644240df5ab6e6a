/*
 * Health check of the persistent caches: their folder must be writable, and each cache must stay
 * within its disk limit. The details give, for each cache, its entries in memory and on disk,
 * its size on disk and its hit ratio since the start.
 */
package com.obvavik.base.cache;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthCheckHelper;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the state of the persistent caches.
 */
public final class CacheStatusCheck implements HealthCheckAction {

  @Override
  public String id() { return "cache-status"; }

  @Override
  public String title() { return "Persistent caches"; }

  @Override
  public String category() { return "cache"; }

  @Override
  public String target() { return PersistentCache.root().toAbsolutePath().toString(); }

  @Override
  public HealthCheck execute(HealthLevel level) {
    Path root = PersistentCache.root();
    if (Files.exists(root) && !(Files.isDirectory(root) && Files.isWritable(root))) {
      return fail(HealthLevel.BASIC, "The cache folder is not a writable folder")
          .withRemediation("Make " + root.toAbsolutePath() + " a folder writable by the program.");
    }
    List<HealthDetail> details = new ArrayList<>();
    List<String> over = new ArrayList<>();
    long total = 0;
    for (PersistentCache<?, ?> cache : CacheProvider.persistentCaches()) {
      CacheSpec<?, ?> spec = cache.spec();
      long size = cache.diskSize();
      long requests = cache.hits() + cache.misses();
      total += size;
      details.add(HealthDetail.of(cache.memorySize() + " entries in memory, " + cache.diskEntries()
          + " on disk using " + HealthCheckHelper.formatSize(size) + " of "
          + HealthCheckHelper.formatSize(spec.diskBytes())
          + (requests > 0 ? ", " + (cache.hits() * 100 / requests) + "% hits" : ""), spec.name()));
      if (size > spec.diskBytes()) over.add(spec.name());
    }
    if (!over.isEmpty()) {
      return warn(HealthLevel.BASIC, "Caches over their disk limit: " + String.join(", ", over))
          .withRemediation("Check that the files in " + root.toAbsolutePath() + " can be deleted, or clear these caches.")
          .withDetails(details);
    }
    return pass(HealthLevel.BASIC, details.size() + " persistent caches using "
        + HealthCheckHelper.formatSize(total) + " on disk").withDetails(details);
  }

}
