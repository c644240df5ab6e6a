/*
 * A one-time token sent to a member by email, for a purpose and until it expires.
 */
package com.obvavik.db.oauth;

import java.util.Date;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import com.obvavik.db.Database;
import com.obvavik.db.Row;

/**
 * A persistent token of a member.
 */
public class PersistentToken extends Row {

  /** What a token may be used for. */
  public enum Purpose { ACTIVATE_MEMBER, RESET_PASSWORD, CHANGE_EMAIL }

  public PersistentToken(Database db, Map<String, @Nullable Object> values) {
    super("persistent_token", db, values);
  }

  public boolean hasPurpose(Purpose purpose) {
    return purpose.name().equals(text("purpose"));
  }

  public boolean hasExpired() {
    Date expires = date("expires");
    return expires != null && expires.getTime() < System.currentTimeMillis();
  }

}
