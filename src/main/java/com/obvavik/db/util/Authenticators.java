/*
 * Queries on the authenticators (second factors) of members.
 */
package com.obvavik.db.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Authenticator;

/**
 * Finds the authenticators of a member; an authenticator is named by its public ID.
 */
public final class Authenticators {

  private Authenticators() {
  }

  /** @return the authenticator of the member with this public ID, verified or not */
  public static @Nullable Authenticator getAuthenticator(Database db, Long memberId, String publicId) throws QueryFailedException {
    List<Authenticator> list = list(db, "SELECT * FROM authenticator WHERE member_id = ? AND public_id = ?", memberId, publicId);
    return list.isEmpty() ? null : list.get(0);
  }

  /** @return the authenticator of the member with this public ID, when it is not verified yet */
  public static @Nullable Authenticator getUnverifiedAuthenticator(Database db, Long memberId, String publicId) throws QueryFailedException {
    Authenticator authenticator = getAuthenticator(db, memberId, publicId);
    return authenticator != null && !authenticator.isVerified() ? authenticator : null;
  }

  public static List<Authenticator> listVerifiedAuthenticatorsForMember(Database db, Long memberId) throws QueryFailedException {
    return list(db, "SELECT * FROM authenticator WHERE member_id = ? AND verified = TRUE ORDER BY id", memberId);
  }

  public static List<Authenticator> listAuthenticatorsForMemberType(Database db, Long memberId, String type) throws QueryFailedException {
    return list(db, "SELECT * FROM authenticator WHERE member_id = ? AND type = ? ORDER BY id", memberId, type);
  }

  private static List<Authenticator> list(Database db, String sql, Object... values) throws QueryFailedException {
    List<Authenticator> list = new ArrayList<>();
    for (Map<String, @Nullable Object> row : db.select(sql, values)) list.add(new Authenticator(db, row));
    return list;
  }

}
