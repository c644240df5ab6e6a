/*
 * Knows the caches the program holds, by name, and clears them: the persistent caches (the
 * favicons of external sites, and any other persistent cache created since the start) and the
 * in-memory cache of the group properties.
 */
package com.obvavik.base.cache;

import com.obvavik.base.GroupProperties;
import com.obvavik.url.ExternalFaviconServlet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Lists and clears the caches of the program.
 */
public final class CacheProvider {

  /** The name of the in-memory cache of the group properties. */
  private static final String GROUP_PROPERTIES = "group-properties";

  private CacheProvider() {
  }

  /** @return the names of all the caches, sorted */
  public static Set<String> cacheNames() {
    Set<String> names = new TreeSet<>();
    names.add(GROUP_PROPERTIES);
    for (PersistentCache<?, ?> cache : persistentCaches()) names.add(cache.spec().name());
    return names;
  }

  /**
   * Removes every entry of the cache of this name.
   *
   * @return <code>false</code> if there is no cache of this name
   */
  public static boolean clearCache(String name) {
    if (GROUP_PROPERTIES.equals(name)) {
      GroupProperties.clearCache();
      return true;
    }
    for (PersistentCache<?, ?> cache : persistentCaches()) {
      if (cache.spec().name().equals(name)) {
        cache.clear();
        return true;
      }
    }
    return false;
  }

  /**
   * @return the persistent caches: those of the known specifications, which may hold entries on
   *         disk from a previous run before their first use, and those created since the start
   */
  static List<PersistentCache<?, ?>> persistentCaches() {
    List<PersistentCache<?, ?>> caches = new ArrayList<>();
    caches.add(PersistentCache.getInstance(ExternalFaviconServlet.CACHE_SPEC));
    for (PersistentCache<?, ?> cache : PersistentCache.instances()) {
      if (!caches.contains(cache)) caches.add(cache);
    }
    return caches;
  }

}
