/*
 * The OAuth access tokens issued to clients on behalf of members, kept in memory.
 */
package com.obvavik.base.oauth.model;

import com.obvavik.base.security.SecurityUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Issues, resolves and revokes access tokens; a token lasts one hour.
 */
public final class AccessTokenManager {

  /** An access token's grant. */
  public record AccessToken(String clientId, long memberId, String scope, long expires) {
    public boolean hasExpired() {
      return System.currentTimeMillis() > this.expires;
    }
  }

  private static final AccessTokenManager SINGLETON = new AccessTokenManager();

  private final Map<String, AccessToken> tokens = new ConcurrentHashMap<>();

  private AccessTokenManager() {}

  public static AccessTokenManager singleton() {
    return SINGLETON;
  }

  /** @return A new access token for the member and client. */
  public String issue(String clientId, long memberId, String scope) {
    String token = SecurityUtils.randomToken(32);
    this.tokens.put(token, new AccessToken(clientId, memberId, scope, System.currentTimeMillis() + 3_600_000L));
    return token;
  }

  /** @return The unexpired grant of the token or <code>null</code>. */
  public @Nullable AccessToken get(String token) {
    AccessToken grant = this.tokens.get(token);
    if (grant != null && grant.hasExpired()) {
      this.tokens.remove(token);
      return null;
    }
    return grant;
  }

  /** Revokes every access token of the member. */
  public void revokeForMember(long memberId) {
    this.tokens.values().removeIf(t -> t.memberId() == memberId);
  }

}
