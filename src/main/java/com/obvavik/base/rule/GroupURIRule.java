/*
 * Rules on the URIs of group folders.
 */
package com.obvavik.base.rule;

import org.jspecify.annotations.Nullable;

import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;

/**
 * Finds the default folder URI of a group.
 */
public final class GroupURIRule {

  private GroupURIRule() {
  }

  /** @return the default group URI of the group, or <code>null</code> when it has none */
  public static @Nullable GroupURI getDefaultGroupURI(Group group) throws QueryFailedException {
    for (GroupURI guri : DatabaseQuery.getGroupURIsByGroupId(group.getDatabase(), group.getId())) {
      if (Boolean.TRUE.equals(guri.getIsDefault())) return guri;
    }
    return null;
  }

  /** @return the URL of the group URI, or <code>null</code> when there is none */
  public static @Nullable String getURIString(@Nullable GroupURI guri) {
    return guri != null ? guri.getUrl() : null;
  }

}
