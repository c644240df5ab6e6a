/*
 * A link that holds content, such as a member's data or a comment.
 */
package com.obvavik.db.model;

import java.util.Date;
import java.util.List;
import java.util.Map;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Row;
import org.jspecify.annotations.Nullable;

/**
 * A link that holds content, such as a member's data or a comment.
 */
public class XLink extends Row {

  /**
   * A new link starts with no database and no values and belongs to the xlink table until it is
   * inserted.
   */
  private XLink() {
    super("xlink", null, Map.of());
  }

  /**
   * A row loaded from the database.
   */
  public XLink(Database db, Map<String, @Nullable Object> values) {
    super("xlink", db, values);
  }

  /**
   * @return a new xlink, saved by {@link #insert(Database)}
   */
  public static XLink create(Database db) {
    return new XLink();
  }

  /**
   * XLinks.isComment compares this value with "comment", so a link is a comment only when its type
   * is exactly that string.
   */
  public @Nullable String getType() {
    return text("type");
  }

  public void setType(@Nullable String value) {
    set("type", value);
  }

  /**
   * The date column and the modified date column are read separately, and each may be null.
   */
  public @Nullable Date getDate() {
    return date("date");
  }

  public void setDate(@Nullable Date value) {
    set("date", value);
  }

  public @Nullable Date getModifiedDate() {
    return date("modified_date");
  }

  public void setModifiedDate(@Nullable Date value) {
    set("modified_date", value);
  }

  public @Nullable Boolean getAccepted() {
    return bool("accepted");
  }

  public void setAccepted(@Nullable Boolean value) {
    set("accepted", value);
  }

  public @Nullable String getContentRole() {
    return text("content_role");
  }

  public void setContentRole(@Nullable String value) {
    set("content_role", value);
  }

  public @Nullable String getContentTitle() {
    return text("content_title");
  }

  public void setContentTitle(@Nullable String value) {
    set("content_title", value);
  }

  /**
   * This is a nullable Boolean, so callers must tell null apart from false.
   */
  public @Nullable Boolean getModeratorOnly() {
    return bool("moderator_only");
  }

  public void setModeratorOnly(@Nullable Boolean value) {
    set("moderator_only", value);
  }

  /**
   * Each reference getter passes its id column and the DatabaseQuery lookup that loads the member
   * or group from that id.
   */
  public @Nullable Member getMember() {
    return getReference("member_id", DatabaseQuery::getMemberById);
  }

  public void setMember(@Nullable Member value) {
    setReference("member_id", value);
  }

  public @Nullable Group getGroup() {
    return getReference("group_id", DatabaseQuery::getGroupById);
  }

  public void setGroup(@Nullable Group value) {
    setReference("group_id", value);
  }
  /**
   * @return the contents of this link
   */
  public List<Content> getContentsCol() {
    // The contents are queried by this link's id on every call instead of being kept in a list.
    try {
      return DatabaseQuery.getContentsByXLink(getDatabase(), getId());
    } catch (QueryFailedException ex) {
      // The checked QueryFailedException is wrapped in an unchecked IllegalStateException, so the
      // getter needs no throws clause, yet a failed query still reaches the caller.
      throw new IllegalStateException(ex);
    }
  }

  public void addContents(Content content) {
    // Only the content's reference to this link is set; unlike Host.addHostAliases, nothing is
    // inserted, so the caller must save the content.
    content.setXLink(this);
  }

}
