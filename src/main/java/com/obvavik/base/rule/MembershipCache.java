/*
 * The cache of what members are allowed through their memberships.
 */
package com.obvavik.base.rule;

import com.obvavik.base.web.UserDetailsManager;

/**
 * Forgets what was cached from a member's memberships (the rights in the cached user details), so
 * that the next request reads them again.
 */
public final class MembershipCache {

  public void remove(Long memberId) {
    new UserDetailsManager().remove(memberId);
  }

  public void removeAll() {
    new UserDetailsManager().removeAll();
  }

}
