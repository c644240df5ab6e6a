/*
 * Describes a persistent cache: its name, the types of its keys and values, how many entries it
 * keeps in memory, how much disk space it may use and, optionally, after how long without access
 * an entry expires.
 */
package com.obvavik.base.cache;

import java.time.Duration;

import org.jspecify.annotations.Nullable;

/**
 * The specification of a {@link PersistentCache}.
 *
 * @param name          The name of the cache, also the name of its folder on disk
 * @param keyType       The class of the keys
 * @param valueType     The class of the values (serializable)
 * @param heapEntries   The maximum number of entries kept in memory
 * @param diskMegabytes The maximum size of the cache on disk, in megabytes
 * @param timeToIdle    How long an entry lives without being accessed; <code>null</code> for ever
 */
public record CacheSpec<K, V>(String name, Class<K> keyType, Class<V> valueType, long heapEntries,
    long diskMegabytes, @Nullable Duration timeToIdle) {

  public CacheSpec {
    if (!name.matches("[a-z0-9][a-z0-9_-]*")) throw new IllegalArgumentException("Invalid cache name: " + name);
  }

  /**
   * Creates a specification of a cache whose entries never expire.
   */
  public static <K, V> CacheSpec<K, V> of(String name, Class<K> keyType, Class<V> valueType,
      long heapEntries, long diskMegabytes) {
    return new CacheSpec<>(name, keyType, valueType, heapEntries, diskMegabytes, null);
  }

  /**
   * @return the same specification, with entries expiring after this time without access
   */
  public CacheSpec<K, V> withTimeToIdle(Duration timeToIdle) {
    return new CacheSpec<>(this.name, this.keyType, this.valueType, this.heapEntries, this.diskMegabytes, timeToIdle);
  }

  /** @return the maximum size on disk in bytes */
  public long diskBytes() {
    return this.diskMegabytes * 1024 * 1024;
  }

}
