/*
 * A cache kept in memory and persisted to disk, one instance per cache name. The most recently
 * used entries stay in memory (up to heapEntries); every entry is also written to its own file in
 * appData/cache/<name>/, so entries survive memory eviction and restarts. A file's modification
 * time records the last access, for the time-to-idle expiry and for pruning the oldest entries
 * when the folder grows over its size limit.
 */
package com.obvavik.base.cache;

import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache kept in memory and persisted to disk under the <code>appData</code> folder.
 *
 * @param <K> The type of keys; a file is named after the hash of the key's string form
 * @param <V> The type of values, which must be serializable to reach the disk
 */
public final class PersistentCache<K, V> {

  private static final Logger LOGGER = LoggerFactory.getLogger(PersistentCache.class);

  /** The file access time is only updated when older than this, to spare the disk. */
  private static final long TOUCH_INTERVAL = 3_600_000L;

  private static final Map<String, PersistentCache<?, ?>> INSTANCES = new ConcurrentHashMap<>();

  private final CacheSpec<K, V> spec;
  private final Path folder;
  private final LinkedHashMap<K, Entry<V>> memory;
  private long diskBytes = -1;
  private long hits;
  private long misses;

  private static final class Entry<V> {
    final V value;
    long access;
    long touched;

    Entry(V value, long now) {
      this.value = value;
      this.access = now;
      this.touched = now;
    }
  }

  private PersistentCache(CacheSpec<K, V> spec) {
    this.spec = spec;
    this.folder = root().resolve(spec.name());
    this.memory = new LinkedHashMap<>(16, 0.75f, true) {
      private static final long serialVersionUID = 1L;

      @Override
      protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
        // Only leaves memory: the entry is still on disk
        return size() > spec.heapEntries();
      }
    };
  }

  /**
   * Returns the cache of the specification's name, creating it on first use.
   */
  @SuppressWarnings("unchecked")
  public static <K, V> PersistentCache<K, V> getInstance(CacheSpec<K, V> spec) {
    return (PersistentCache<K, V>) INSTANCES.computeIfAbsent(spec.name(), n -> new PersistentCache<>(spec));
  }

  /** @return the caches created so far */
  public static Collection<PersistentCache<?, ?>> instances() {
    return List.copyOf(INSTANCES.values());
  }

  /** @return the folder holding the folders of all the persistent caches */
  public static Path root() {
    return Path.of(GlobalSettings.getString("appData", "data"), "cache");
  }

  public CacheSpec<K, V> spec() {
    return this.spec;
  }

  public Path folder() {
    return this.folder;
  }

  /**
   * @return the value for this key, or <code>null</code> if it is not cached or has expired
   */
  public synchronized @Nullable V get(K key) {
    long now = System.currentTimeMillis();
    Entry<V> e = this.memory.get(key);
    if (e != null && expired(e.access, now)) {
      remove(key);
      e = null;
    } else if (e == null) {
      e = read(key, now);
      if (e != null) this.memory.put(key, e);
    }
    if (e == null) {
      this.misses++;
      return null;
    }
    this.hits++;
    e.access = now;
    if (now - e.touched > TOUCH_INTERVAL) {
      e.touched = now;
      try {
        Files.setLastModifiedTime(file(key), FileTime.fromMillis(now));
      } catch (IOException ex) {
        LOGGER.debug("Unable to touch cache entry: {}", ex.getMessage());
      }
    }
    return e.value;
  }

  /**
   * Stores a value in memory and on disk.
   */
  public synchronized void put(K key, V value) {
    long now = System.currentTimeMillis();
    this.memory.put(key, new Entry<>(value, now));
    if (!(value instanceof Serializable)) return;
    Path file = file(key);
    try {
      Files.createDirectories(this.folder);
      Path tmp = Files.createTempFile(this.folder, "put", ".tmp");
      try (OutputStream out = Files.newOutputStream(tmp); ObjectOutputStream oos = new ObjectOutputStream(out)) {
        oos.writeObject(key);
        oos.writeObject(value);
      }
      long old = Files.exists(file) ? Files.size(file) : 0;
      Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      this.diskBytes = diskSize() + Files.size(file) - old;
      if (this.diskBytes > this.spec.diskBytes()) prune();
    } catch (IOException ex) {
      LOGGER.warn("Unable to store entry of cache {}: {}", this.spec.name(), ex.getMessage());
    }
  }

  /**
   * Removes one entry from memory and disk.
   */
  public synchronized void remove(K key) {
    this.memory.remove(key);
    delete(file(key));
  }

  /**
   * Removes every entry, from memory and disk.
   */
  public synchronized void clear() {
    this.memory.clear();
    for (Path p : files()) delete(p);
    this.diskBytes = 0;
  }

  /** @return the number of entries in memory */
  public synchronized int memorySize() {
    return this.memory.size();
  }

  /** @return the number of entries on disk */
  public synchronized int diskEntries() {
    return files().size();
  }

  /** @return the bytes used on disk */
  public synchronized long diskSize() {
    if (this.diskBytes < 0) {
      long total = 0;
      for (Path p : files()) total += size(p);
      this.diskBytes = total;
    }
    return this.diskBytes;
  }

  public synchronized long hits() {
    return this.hits;
  }

  public synchronized long misses() {
    return this.misses;
  }

  private boolean expired(long access, long now) {
    return this.spec.timeToIdle() != null && now - access > this.spec.timeToIdle().toMillis();
  }

  private @Nullable Entry<V> read(K key, long now) {
    Path file = file(key);
    if (!Files.isRegularFile(file)) return null;
    try (InputStream in = Files.newInputStream(file); ObjectInputStream ois = new ObjectInputStream(in)) {
      long access = Files.getLastModifiedTime(file).toMillis();
      if (expired(access, now)) {
        delete(file);
        return null;
      }
      ois.setObjectInputFilter(this::filter);
      Object k = ois.readObject();
      Object v = ois.readObject();
      if (!key.equals(k) || !this.spec.valueType().isInstance(v)) return null;
      Entry<V> e = new Entry<>(this.spec.valueType().cast(v), now);
      e.touched = access;
      return e;
    } catch (IOException | ClassNotFoundException | RuntimeException ex) {
      // Unreadable, e.g. written by an older version of the class: drop it
      LOGGER.debug("Discarding entry of cache {}: {}", this.spec.name(), ex.toString());
      delete(file);
      return null;
    }
  }

  /** Only the key and value types, their fields' plain types and arrays of primitives are read. */
  private ObjectInputFilter.Status filter(ObjectInputFilter.FilterInfo info) {
    Class<?> c = info.serialClass();
    if (c == null) return ObjectInputFilter.Status.UNDECIDED;
    while (c.isArray()) c = c.getComponentType();
    boolean ok = c.isPrimitive() || c == String.class || Number.class.isAssignableFrom(c)
        || c == Boolean.class || c == Character.class || c.isEnum()
        || this.spec.keyType().isAssignableFrom(c) || this.spec.valueType().isAssignableFrom(c)
        || c.isAssignableFrom(this.spec.valueType());
    return ok ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
  }

  /** Deletes the least recently used files until the folder is within 90% of its limit. */
  private void prune() {
    List<Path> files = new ArrayList<>(files());
    files.sort(Comparator.comparingLong(PersistentCache::modified));
    long limit = this.spec.diskBytes() * 9 / 10;
    for (Path p : files) {
      if (this.diskBytes <= limit) break;
      this.diskBytes -= size(p);
      delete(p);
    }
  }

  private Path file(K key) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.toString().getBytes(StandardCharsets.UTF_8));
      return this.folder.resolve(HexFormat.of().formatHex(hash) + ".ser");
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  private List<Path> files() {
    if (!Files.isDirectory(this.folder)) return List.of();
    try (Stream<Path> s = Files.list(this.folder)) {
      return s.filter(p -> p.getFileName().toString().endsWith(".ser")).toList();
    } catch (IOException ex) {
      return List.of();
    }
  }

  private static long size(Path p) {
    try {
      return Files.size(p);
    } catch (IOException ex) {
      return 0;
    }
  }

  private static long modified(Path p) {
    try {
      return Files.getLastModifiedTime(p).toMillis();
    } catch (IOException ex) {
      return 0;
    }
  }

  private void delete(Path p) {
    try {
      long size = Files.exists(p) ? Files.size(p) : 0;
      if (Files.deleteIfExists(p) && this.diskBytes >= 0) this.diskBytes -= size;
    } catch (IOException ex) {
      LOGGER.warn("Unable to delete cache file {}: {}", p, ex.getMessage());
    }
  }

}
