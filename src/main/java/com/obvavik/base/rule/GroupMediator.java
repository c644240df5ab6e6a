/*
 * Collects the settings to change on a group and applies them within the caller's rights.
 */
package com.obvavik.base.rule;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

/**
 * Sets the columns of a group and the access flags of its flag string: 'p' public access, 'r'
 * moderated or 'c' confirmed registration, 't' contributor default role, 'a' public or 'o'
 * contributor commenting, 'x' moderation, 'u' editable URLs and 'm' common group. The owner, the
 * template and the visibility are for administrators; the access settings for administrators and
 * the managers of the project; the rest for whoever may edit the group.
 */
public final class GroupMediator {

  private final Database db;

  private final Map<String, String> columns = new LinkedHashMap<>();

  private final Map<String, String> access = new LinkedHashMap<>();

  private final Properties properties = new Properties();

  public GroupMediator(Database db) {
    this.db = db;
  }

  public void setDescription(String description) {
    this.columns.put("description", description);
  }

  public void setTitle(String title) {
    this.columns.put("title", title);
  }

  public void setOwner(String owner) {
    this.columns.put("owner", owner);
  }

  public void setVisibility(String visibility) {
    this.columns.put("visibility", visibility);
  }

  public void setTemplate(String template) {
    this.columns.put("template", template);
  }

  public void setDetailstype(String detailstype) {
    this.columns.put("detailstype", detailstype);
  }

  public void setRelatedurl(String relatedurl) {
    this.columns.put("relatedurl", relatedurl);
  }

  public void setMessage(String message) {
    this.columns.put("message", message);
  }

  public void setDefaultnotify(String defaultnotify) {
    this.columns.put("defaultnotify", defaultnotify);
  }

  public void setAccess(String access) {
    this.access.put("access", access);
  }

  public void setCommenting(String commenting) {
    this.access.put("commenting", commenting);
  }

  public void setModeration(String moderation) {
    this.access.put("moderation", moderation);
  }

  public void setRegistration(String registration) {
    this.access.put("registration", registration);
  }

  public void setDefaultrole(String defaultrole) {
    this.access.put("defaultrole", defaultrole);
  }

  public void setCommon(Boolean common) {
    this.access.put("common", common.toString());
  }

  public void setEditURLs(Boolean editurls) {
    this.access.put("editurls", editurls.toString());
  }

  public void setProperty(String name, String value) {
    this.properties.setProperty(name, value);
  }

  /**
   * Applies the settings to the group; the database row is saved when the transaction is committed.
   *
   * @param editProperties whether to store the properties set, replacing the stored ones
   * @return whether a setting of the group changed
   * @throws FoundationException if a setting is not the caller's to change or has an invalid value
   */
  public boolean edit(Group group, boolean admin, boolean projectManager, boolean editProperties) throws FoundationException, IOException {
    for (String name : new String[] {"owner", "template", "visibility"}) {
      if (!admin && this.columns.containsKey(name)) throw new FoundationException("Only administrators can change the " + name);
    }
    if (!admin && !projectManager && !this.access.isEmpty()) throw new FoundationException("Only administrators and project managers can change the access settings");
    String notify = this.columns.get("defaultnotify");
    if (notify != null && Notification.forType(notify) == null) throw new FoundationException("Invalid default notification: " + notify);
    String flags = group.getFlags() != null ? group.getFlags() : "";
    for (Map.Entry<String, String> setting : this.access.entrySet()) {
      flags = setFlags(flags, setting.getKey(), setting.getValue());
    }
    boolean modified = !flags.equals(group.getFlags() != null ? group.getFlags() : "");
    group.setFlags(flags);
    for (Map.Entry<String, String> column : this.columns.entrySet()) {
      String value = column.getKey().equals("defaultnotify") ? Notification.forType(notify).type() : column.getValue();
      modified |= set(group, column.getKey(), value);
    }
    if (editProperties) GroupProperties.setOverwritten(group, this.properties);
    return modified;
  }

  private static boolean set(Group group, String name, String value) {
    @Nullable String before = switch (name) {
      case "description" -> group.getDescription();
      case "title" -> group.getTitle();
      case "owner" -> group.getOwner();
      case "visibility" -> group.getControlGroupName();
      case "template" -> group.getOwnerDirectory();
      case "detailstype" -> group.getDetailsType();
      case "relatedurl" -> group.getRelatedUrl();
      case "message" -> group.getMessage();
      default -> group.getDefaultNotify();
    };
    switch (name) {
      case "description" -> group.setDescription(value);
      case "title" -> group.setTitle(value);
      case "owner" -> group.setOwner(value);
      case "visibility" -> group.setControlGroupName(value);
      case "template" -> group.setOwnerDirectory(value);
      case "detailstype" -> group.setDetailsType(value);
      case "relatedurl" -> group.setRelatedUrl(value);
      case "message" -> group.setMessage(value);
      default -> group.setDefaultNotify(value);
    }
    return !Objects.equals(before, value);
  }

  /** @return the flags with those of one access setting replaced by those of its value */
  private static String setFlags(String flags, String setting, String value) throws FoundationException {
    String[][] choices = switch (setting) {
      case "access" -> new String[][] {{"public", "p"}, {"member", ""}};
      case "registration" -> new String[][] {{"moderated", "r"}, {"confirmed", "c"}, {"normal", ""}};
      case "defaultrole" -> new String[][] {{"contributor", "t"}, {"reviewer", ""}};
      case "commenting" -> new String[][] {{"public", "a"}, {"contributor", "o"}, {"reviewer", ""}};
      case "moderation" -> new String[][] {{"true", "x"}, {"false", ""}};
      case "editurls" -> new String[][] {{"true", "u"}, {"false", ""}};
      default -> new String[][] {{"true", "m"}, {"false", ""}};
    };
    String result = flags;
    String added = null;
    for (String[] choice : choices) {
      if (!choice[1].isEmpty()) result = result.replace(choice[1], "");
      if (choice[0].equals(value)) added = choice[1];
    }
    if (added == null) throw new FoundationException("Invalid value for " + setting + ": " + value);
    return result + added;
  }

}
