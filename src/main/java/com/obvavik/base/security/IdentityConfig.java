/*
 * Which email addresses sign in with a password and which through an identity provider.
 */
package com.obvavik.base.security;

import com.obvavik.common.properties.GlobalSettings;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * The identity settings: the email domains of members who must sign in through an identity
 * provider (setting "identityExternalDomains", comma separated, default none) and the sign-in
 * portal link shown to users ("identityPortalHref", "identityPortalTitle").
 */
public final class IdentityConfig {

  private final Set<String> externalDomains;

  private final @Nullable String portalHref;

  private final @Nullable String portalTitle;

  IdentityConfig() {
    this.externalDomains = Arrays.stream(GlobalSettings.getString("identityExternalDomains", "").split(","))
        .map(d -> d.trim().toLowerCase(Locale.ROOT)).filter(d -> !d.isEmpty()).collect(Collectors.toSet());
    this.portalHref = GlobalSettings.get("identityPortalHref");
    this.portalTitle = GlobalSettings.get("identityPortalTitle");
  }

  private boolean isExternal(@Nullable String email) {
    if (email == null) return false;
    int at = email.lastIndexOf('@');
    return at >= 0 && this.externalDomains.contains(email.substring(at + 1).trim().toLowerCase(Locale.ROOT));
  }

  /**
   * @return <code>true</code> unless the address (or username) belongs to an external domain.
   */
  public boolean allowsPasswordForEmail(@Nullable String email) {
    return !isExternal(email);
  }

  /**
   * @return <code>true</code> only for addresses of an external domain.
   */
  public boolean allowsIDTokenForEmail(@Nullable String email) {
    return isExternal(email);
  }

  public @Nullable String getPortalHref() {
    return this.portalHref;
  }

  public @Nullable String getPortalTitle() {
    return this.portalTitle;
  }

}
