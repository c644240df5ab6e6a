/*
 * Issues, previews and consumes authorization codes, kept in memory for five minutes.
 */
package com.obvavik.base.oauth.model;

import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.security.SecurityUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * A store of authorization codes; {@link #signIn()} is the one used for sign-in codes. A code is
 * used once and matches only the client and redirect URI it was issued for.
 */
public final class CodeManager {

  private static final long LIFETIME = 5 * 60_000L;

  private static final CodeManager SIGN_IN = new CodeManager();

  private final Map<String, AuthorizationCode> codes = new ConcurrentHashMap<>();

  private CodeManager() {}

  /** @return The manager of sign-in codes. */
  public static CodeManager signIn() {
    return SIGN_IN;
  }

  /** @return A new code for the member, client, redirect URI and scope. */
  public String issue(String clientId, String redirectUri, long memberId, String scope) throws OAuthException {
    if (clientId.isEmpty()) throw new OAuthException("A client is required to issue a code");
    long now = System.currentTimeMillis();
    this.codes.values().removeIf(c -> c.expires() < now);
    String code = SecurityUtils.randomToken(24);
    this.codes.put(code, new AuthorizationCode(clientId, redirectUri, memberId, scope, now + LIFETIME));
    return code;
  }

  /** @return The unexpired code if it matches the client and redirect URI, without consuming it. */
  public @Nullable AuthorizationCode getIfMatch(String code, String clientId, String redirectUri) {
    AuthorizationCode c = this.codes.get(code);
    return c != null && !c.hasExpired() && c.clientId().equals(clientId) && c.redirectUri().equals(redirectUri) ? c : null;
  }

  /**
   * Consumes the code if it matches the client, redirect URI and, when given, the member.
   *
   * @return The code, or <code>null</code> if it does not match (a matching code is removed).
   */
  public @Nullable AuthorizationCode consumeIfMatch(@Nullable String code, String clientId, String redirectUri, @Nullable Long memberId) {
    if (code == null) return null;
    AuthorizationCode c = getIfMatch(code, clientId, redirectUri);
    if (c == null || (memberId != null && memberId != c.memberId())) return null;
    return this.codes.remove(code, c) ? c : null;
  }

}
