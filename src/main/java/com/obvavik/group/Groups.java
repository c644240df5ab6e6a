/*
 * Static helpers that the group generators in this package call. One picks the group a request
 * targets; the others turn a group's flag string, or a subgroup link's role flags, into readable
 * values. No state is kept between calls.
 */
package com.obvavik.group;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.SubGroupRole;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Utility methods for working with groups.
 */
public final class Groups {

  /**
   * The private constructor stops instantiation, since all members are static.
   */
  private Groups() {
  }

  /**
   * Returns the group identified by the {@code group} request parameter,
   * or the current group if that parameter is empty.
   *
   * @param req The generator request.
   *
   * @return {@code null} if nothing is found.
   *
   * @throws QueryFailedException If the query fails.
   */
  public static @Nullable Group getGroup(GeneratorRequest req) throws QueryFailedException {
    String group = req.getParameter(StandardParameters.group);
    // A non-empty parameter is looked up through GroupRule, and a null result from that lookup is
    // returned as is. Only an empty or absent parameter falls back to the request's own group.
    if (!Strings.isEmpty(group))
      return GroupRule.getGroup(req.getDatabase(), group);
    return req.getGroup();
  }

  static Map<String, String> toAccessSettings(Group group) {
    // Null flags become an empty string, so every indexOf below returns -1. That gives the
    // defaults: member access, normal registration, reviewer default role, reviewer commenting,
    // and false for editurls and common.
    String flags = group.getFlags() != null ? group.getFlags() : "";
    // A LinkedHashMap keeps the keys in the order they are put here.
    Map<String, String> settings = new LinkedHashMap<>();
    settings.put("visibility", group.getControlGroupName());
    settings.put("access", flags.indexOf('p') != -1 ? "public" : "member");
    String registration = "normal";
    // The 'r' flag is tested before 'c', so flags "rc" give "moderated"; only a 'c' without 'r'
    // gives "confirmed".
    if (flags.indexOf('r') != -1)
      registration = "moderated";
    else if (flags.indexOf('c') != -1)
      registration = "confirmed";
    settings.put("registration", registration);
    settings.put("defaultrole", flags.indexOf('t') != -1 ? "contributor" : "reviewer");
    String commenting = "reviewer";
    // The same precedence applies here: with both 'a' and 'o' present, "public" wins.
    if (flags.indexOf('a') != -1)
      commenting = "public";
    else if (flags.indexOf('o') != -1)
      commenting = "contributor";
    settings.put("commenting", commenting);
    settings.put("editurls", Boolean.toString(flags.indexOf('u') != -1));
    settings.put("common", Boolean.toString(flags.indexOf('m') != -1));
    settings.put("owner", group.getOwner());
    return settings;
  }

  static String toSubgroupRole(GroupForGroup subgroup) {
    String flags = subgroup.getRoleFlags();
    // A link with no role flags is reported as inheriting its role.
    if (flags == null)
      return "inherit";

    SubGroupRole role = SubGroupRole.forGroupForGroupFlags(flags);
    // Flags for which forGroupForGroupFlags returns null are passed back as the raw flag string.
    return role != null ? role.attribute() : flags;
  }

}
