/*
 * Rules on xlinks.
 */
package com.obvavik.base.rule;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.XLink;

/**
 * Tells where an xlink belongs.
 */
public final class XLinkRule {

  private XLinkRule() {
  }

  /** @return whether the xlink was made in this group */
  public static boolean belongsToGroup(XLink xlink, Group group) {
    Group owner = xlink.getGroup();
    return owner != null && owner.getId().equals(group.getId());
  }

}
