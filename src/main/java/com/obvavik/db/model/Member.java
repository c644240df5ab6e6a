/*
 * A member: a person who can sign in.
 */
package com.obvavik.db.model;

import java.util.Date;
import java.util.Map;
import com.obvavik.db.Database;
import com.obvavik.db.Row;
import org.jspecify.annotations.Nullable;

/**
 * A member: a person who can sign in.
 */
public class Member extends Row {

  /**
   * The private constructor gives a member with no database and no values, which create returns so
   * that the row lives only in memory until it is inserted.
   */
  private Member() {
    super("member", null, Map.of());
  }

  /**
   * A row loaded from the database.
   */
  public Member(Database db, Map<String, @Nullable Object> values) {
    super("member", db, values);
  }

  /**
   * @return a new member, saved by {@link #insert(Database)}
   */
  public static Member create(Database db) {
    return new Member();
  }

  /**
   * Each getter reads one column of the member table by its snake-case name through the typed
   * helpers of Row: text for strings, date for dates and bool for booleans.
   */
  public @Nullable String getUsername() {
    return text("username");
  }

  public void setUsername(@Nullable String value) {
    set("username", value);
  }

  public @Nullable String getEmail() {
    return text("email");
  }

  public void setEmail(@Nullable String value) {
    set("email", value);
  }

  public @Nullable String getFirstName() {
    return text("first_name");
  }

  public void setFirstName(@Nullable String value) {
    set("first_name", value);
  }

  public @Nullable String getSurname() {
    return text("surname");
  }

  public void setSurname(@Nullable String value) {
    set("surname", value);
  }

  public @Nullable String getPassword() {
    return text("password");
  }

  public void setPassword(@Nullable String value) {
    set("password", value);
  }

  /**
   * The created, activated and last password change columns all go through the date helper and may
   * each be null.
   */
  public @Nullable Date getCreated() {
    return date("created");
  }

  public void setCreated(@Nullable Date value) {
    set("created", value);
  }

  public @Nullable Date getActivated() {
    return date("activated");
  }

  public void setActivated(@Nullable Date value) {
    set("activated", value);
  }

  public @Nullable Date getLastPasswordChange() {
    return date("last_password_change");
  }

  public void setLastPasswordChange(@Nullable Date value) {
    set("last_password_change", value);
  }

  public @Nullable String getSubmitPref() {
    return text("submit_pref");
  }

  public void setSubmitPref(@Nullable String value) {
    set("submit_pref", value);
  }

  /**
   * The raw value is cast, so the column must hold an Integer or null; any other stored type
   * throws ClassCastException here.
   */
  public @Nullable Integer getBounceReceived() {
    return (Integer) get("bounce_received");
  }

  public void setBounceReceived(@Nullable Integer value) {
    set("bounce_received", value);
  }
  /**
   * With a primitive argument, such as setBounceReceived(3), Java picks this overload; it writes
   * the same column as the Integer one.
   */
  public void setBounceReceived(int value) {
    set("bounce_received", value);
  }

  /**
   * @return whether the submit preferences hold the given flag
   */
  public boolean hasSubmitPref(char flag) {
    // For a pref of "ab", flag 'b' is found at index 1 and gives true, flag 'c' gives -1 and
    // false; a null or empty pref always gives false.
    String pref = getSubmitPref();
    return pref != null && pref.indexOf(flag) != -1;
  }

}
