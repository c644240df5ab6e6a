/*
 * Helpers for xlinks, the links between documents and the comments on them.
 */
package com.obvavik.db.util;

import org.jspecify.annotations.Nullable;

import com.obvavik.db.model.XLink;

/**
 * Tells kinds of xlinks apart.
 */
public final class XLinks {

  private XLinks() {
  }

  /** @return whether the xlink is a comment */
  public static boolean isComment(@Nullable XLink xlink) {
    return xlink != null && "comment".equals(xlink.getType());
  }

}
