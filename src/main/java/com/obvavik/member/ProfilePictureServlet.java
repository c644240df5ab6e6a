/*
 * The cache of the member profile pictures. The servlet that answers the pictures belongs to the
 * larger server and is not part of this program; the member services only clear its cache.
 */
package com.obvavik.member;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The profile pictures kept for each member, made from the member's "public-picture" data.
 */
public final class ProfilePictureServlet {

  private static final Map<Long, byte[]> CACHE = new ConcurrentHashMap<>();

  private ProfilePictureServlet() {
  }

  /** Forgets the picture of the member, whose data or names changed. */
  public static void clearCache(Long memberId) {
    CACHE.remove(memberId);
  }

}
