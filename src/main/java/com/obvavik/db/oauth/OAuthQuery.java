/*
 * Queries on the OAuth clients and the persistent tokens.
 */
package com.obvavik.db.oauth;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

/**
 * Queries on the OAuth tables.
 */
public final class OAuthQuery {

  private OAuthQuery() {}

  public static @Nullable Client getClientByIdentifier(Database db, @Nullable String identifier) throws QueryFailedException {
    List<Map<String, @Nullable Object>> rows = db.select("SELECT * FROM oauth_client WHERE identifier = ?", identifier);
    return rows.isEmpty() ? null : new Client(db, rows.get(0));
  }

  /**
   * @return the member's token with this value, or <code>null</code>
   */
  public static @Nullable PersistentToken getPersistentToken(Database db, String token, Member member) throws QueryFailedException {
    List<Map<String, @Nullable Object>> rows = db.select("SELECT * FROM persistent_token WHERE token = ? AND member_id = ?", token, member.getId());
    return rows.isEmpty() ? null : new PersistentToken(db, rows.get(0));
  }

}
