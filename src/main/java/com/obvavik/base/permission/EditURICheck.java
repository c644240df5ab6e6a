/*
 * Lets through those who may edit a group's documents, or one of them: administrators and the group's editors.
 */
package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.MemberForGroup;

/**
 * Lets through those who may edit a group's documents, or one of them: administrators and the group's editors.
 */
public final class EditURICheck implements PermissionCheck {

  private final @Nullable Group group;

  private final @Nullable String url;

  public EditURICheck(@Nullable Group group) {
    this(group, null);
  }

  public EditURICheck(@Nullable Group group, @Nullable String url) {
    this.group = group;
    this.url = url;
  }

  @Override
  public boolean isAllowed(Permissions perm, Database db) throws QueryFailedException {
    if (perm.isAdministrator()) return true;
    MemberForGroup mfg = perm.membership(db, this.group);
    String root = this.group == null ? null : GroupURIRule.getURIString(GroupURIRule.getDefaultGroupURI(this.group));
    return mfg != null && Boolean.TRUE.equals(mfg.getEditor()) && (this.url == null || root == null || this.url.startsWith(root));
  }

}
