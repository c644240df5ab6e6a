/*
 * An OAuth client application that may ask members to sign in.
 */
package com.obvavik.db.oauth;

import java.util.Map;

import org.jspecify.annotations.Nullable;

import com.obvavik.db.Database;
import com.obvavik.db.Row;

/**
 * An OAuth client: its identifier, names and redirect URI.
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

}
