/*
 * Health check of the free disk space on the volume of the persistent caches' folder.
 */
package com.obvavik.base.cache;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthCheckHelper;
import com.obvavik.base.health.HealthLevel;

/**
 * Checks that the persistent caches have enough disk space.
 */
public final class CacheDiskSpaceCheck implements HealthCheckAction {

  @Override
  public String id() { return "cache-disk-space"; }

  @Override
  public String title() { return "Cache disk space"; }

  @Override
  public String category() { return "cache"; }

  @Override
  public String target() { return PersistentCache.root().toAbsolutePath().toString(); }

  @Override
  public HealthCheck execute(HealthLevel level) {
    HealthCheck result = HealthCheckHelper.checkFreeSpace(this, PersistentCache.root(), "caches");
    return result != null ? result : unknown(HealthLevel.BASIC, "Unable to read the free disk space of the cache folder");
  }

}
