/*
 * An OAuth client application that may ask members to sign in.
 */
package com.obvavik.db.oauth;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

import com.obvavik.db.Database;
import com.obvavik.db.Row;

/**
 * An OAuth client: its identifier, names, redirect URI and the scopes it may ask for (space
 * separated).
 */
public class Client extends Row {

  public Client(Database db, Map<String, @Nullable Object> values) {
    super("oauth_client", db, values);
  }

  public @Nullable String getName() {
    return text("name");
  }

  public @Nullable String getAppName() {
    return text("app_name");
  }

  public @Nullable String getRedirectURI() {
    return text("redirect_uri");
  }

  /** @return the requested scopes (space separated) that the client may ask for */
  public String filterScopes(String requested) {
    List<String> allowed = Arrays.asList(text("scopes") != null ? text("scopes").split(" ") : new String[0]);
    return Arrays.stream(requested.split(" ")).filter(allowed::contains).distinct().collect(Collectors.joining(" "));
  }

}
