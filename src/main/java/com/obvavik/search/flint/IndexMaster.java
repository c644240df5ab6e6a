/*
 * In-program stand-in for the search index: it keeps, for each group handed to it, the template
 * the group was last indexed with. No search engine is involved.
 */
package com.obvavik.search.flint;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Keeps the index entries of groups: the template each group is searched with.
 */
public final class IndexMaster {

  private static final IndexMaster INSTANCE = new IndexMaster();

  /** Group ID to the template the group was indexed with ("" when it has none). */
  private final Map<Long, String> templates = new ConcurrentHashMap<>();

  private IndexMaster() {
  }

  /** @return the single index master of the program. */
  public static IndexMaster getInstance() {
    return INSTANCE;
  }

  /**
   * Updates the index entry of a group after its template changed.
   *
   * @param group The group, with its new template.
   * @param db    The database of the request (not needed by this stand-in).
   */
  public void updateIndex(Group group, Database db) {
    String template = group.getOwnerDirectory();
    templates.put(group.getId(), template != null ? template : "");
  }

  /** @return the template the group was last indexed with, or null if it was never indexed. */
  public @Nullable String getIndexedTemplate(long groupId) {
    return templates.get(groupId);
  }

}
