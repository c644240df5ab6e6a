/*
 * A short-lived OAuth authorization code bound to a client, redirect URI, member and scope.
 */
package com.obvavik.base.oauth.model;

/**
 * The grant an authorization code stands for.
 */
public record AuthorizationCode(String clientId, String redirectUri, long memberId, String scope, long expires) {

  public long getMemberId() {
    return this.memberId;
  }

  public String getScope() {
    return this.scope;
  }

  public boolean hasExpired() {
    return System.currentTimeMillis() > this.expires;
  }

}
