/*
 * A second factor of a member: its type, secret data and parameters.
 */
package com.obvavik.db.model;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Row;
import org.jspecify.annotations.Nullable;

/**
 * A second factor of a member: its type, secret data and parameters.
 */
public class Authenticator extends Row {

  public Authenticator() {
    // A new, unsaved row with no Database and no values. Setters only record values until insert,
    // because Row.set writes only a row that has both a Database and an id.
    super("authenticator", null, Map.of());
  }

  /**
   * A row loaded from the database.
   */
  public Authenticator(Database db, Map<String, @Nullable Object> values) {
    // Bound to its Database. A setter call is written at once outside a transaction, or when the
    // transaction commits.
    super("authenticator", db, values);
  }

  public @Nullable String getName() {
    return text("name");
  }

  public void setName(@Nullable String value) {
    set("name", value);
  }

  public @Nullable String getType() {
    return text("type");
  }

  public void setType(@Nullable String value) {
    set("type", value);
  }

  public @Nullable String getData() {
    return text("data");
  }

  public void setData(@Nullable String value) {
    set("data", value);
  }

  public @Nullable Boolean getVerified() {
    return bool("verified");
  }

  public void setVerified(@Nullable Boolean value) {
    set("verified", value);
  }

  public @Nullable String getPublicId() {
    return text("public_id");
  }

  public void setPublicId(@Nullable String value) {
    set("public_id", value);
  }

  public @Nullable String getParameters() {
    return text("parameters");
  }

  public void setParameters(@Nullable String value) {
    set("parameters", value);
  }

  public @Nullable Member getMember() {
    // The first call loads the member by id; later calls reuse it while the stored member_id still
    // matches.
    return getReference("member_id", DatabaseQuery::getMemberById);
  }

  public void setMember(@Nullable Member value) {
    // If the member is not yet saved, its id is filled into member_id when that member is
    // inserted.
    setReference("member_id", value);
  }
  public boolean isVerified() {
    // A null verified column counts as not verified.
    return Boolean.TRUE.equals(getVerified());
  }

  public void setVerified(boolean value) {
    set("verified", value);
  }

  /**
   * @return a parameter of this authenticator, such as the digits of a TOTP code
   */
  public @Nullable String getParameter(String name) {
    // Parses the stored text on every call. A missing name gives null.
    return parameters().getProperty(name);
  }

  public void putParameter(String name, String value) {
    // Parses all the parameters, changes one, then stores the whole set back as properties text.
    // Properties.store also writes a timestamp comment line. On a saved row, each call causes a
    // write of the row.
    Properties parameters = parameters();
    parameters.setProperty(name, value);
    StringWriter out = new StringWriter();
    try {
      parameters.store(out, null);
    } catch (IOException ex) {
      // StringWriter does not fail in practice, so the checked exception is rethrown unchecked.
      throw new IllegalStateException(ex);
    }
    set("parameters", out.toString());
  }

  private Properties parameters() {
    Properties parameters = new Properties();
    String stored = getParameters();
    // A null parameters column gives an empty set.
    if (stored != null) try {
      parameters.load(new StringReader(stored));
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
    return parameters;
  }

  @Override
  public <T extends Row> T insert(Database db) throws com.obvavik.db.QueryFailedException {
    // The public id is set before super.insert, so it is among the inserted columns. An id that is
    // already present is kept.
    if (getPublicId() == null) setPublicId(UUID.randomUUID().toString());
    return super.insert(db);
  }

  /** The authenticator's type and public ID, as log lines name it. */
  @Override
  public String toString() {
    // A null type or public id prints as "null".
    return getType() + " " + getPublicId();
  }

}
