/*
 * Rules on the details that members fill in for a group.
 */
package com.obvavik.base.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;

/**
 * Reads a group's details form and stores the values of a member. The form of a group is one
 * field a line, "name" or "name:visibility" (public, member or admin; member by default). The
 * values come from the parameters field1, field2... and are stored as a JSON array.
 */
public final class MemberGroupDetailsRule {

  private static final Pattern FIELD_PARAMETER = Pattern.compile("field([1-9]\\d{0,2})");

  private static final ObjectMapper JSON = new ObjectMapper();

  private MemberGroupDetailsRule() {
  }

  /**
   * @return the form of the group
   * @throws FoundationException if a line names an unknown visibility
   */
  public static MemberDetailsConfig getMemberDetailsConfig(Group group) throws FoundationException {
    List<MemberDetailsConfig.Field> fields = new ArrayList<>();
    for (String line : group.getDetailsForm().split("\\R")) {
      if (line.isBlank()) continue;
      String[] parts = line.split(":", 2);
      try {
        MemberDetailsConfig.Visibility visibility = parts.length == 1 ? MemberDetailsConfig.Visibility.MEMBER
            : MemberDetailsConfig.Visibility.valueOf(parts[1].trim().toUpperCase(Locale.ROOT));
        fields.add(new MemberDetailsConfig.Field(parts[0].trim(), visibility));
      } catch (IllegalArgumentException ex) {
        throw new FoundationException("Invalid member details field: " + line, ex);
      }
    }
    return new MemberDetailsConfig(fields);
  }

  /** @return the values of the parameters field1, field2..., null where one is missing */
  public static List<String> toFieldValues(GeneratorRequest req) {
    List<String> values = new ArrayList<>();
    for (String name : req.getParameters().keySet()) {
      Matcher m = FIELD_PARAMETER.matcher(name);
      if (!m.matches()) continue;
      int index = Integer.parseInt(m.group(1)) - 1;
      while (values.size() <= index) values.add(null);
      values.set(index, req.getParameter(name));
    }
    return values;
  }

  /** @return the stored values of the details, one per field */
  public static List<String> getValues(MemberGroupDetails details) {
    try {
      return details.getFields() == null ? new ArrayList<>() : JSON.readValue(details.getFields(), new TypeReference<List<String>>() {});
    } catch (JsonProcessingException ex) {
      return new ArrayList<>(Arrays.asList(details.getFields()));
    }
  }

  /**
   * Sets the given values over the stored ones; a field that only administrators edit is kept
   * unless the caller is one. New details are saved at once, stored ones when the transaction is
   * committed.
   *
   * @return the details of the membership
   */
  public static MemberGroupDetails updateDetails(Database db, Member member, List<String> fields, Group group,
      MemberForGroup mfg, boolean admin) throws QueryFailedException {
    MemberGroupDetails details = mfg.getMemberGroupDetails();
    boolean created = details == null;
    if (created) {
      details = MemberGroupDetails.create(db);
      details.setMember(member);
      details.setGroup(group);
    }
    List<String> values = getValues(details);
    List<MemberDetailsConfig.Field> form;
    try {
      form = getMemberDetailsConfig(group).fields();
    } catch (FoundationException ex) {
      form = List.of();
    }
    for (int i = 0; i < fields.size() && i < form.size(); i++) {
      if (fields.get(i) == null || !admin && form.get(i).visibility() == MemberDetailsConfig.Visibility.ADMIN) continue;
      while (values.size() <= i) values.add(null);
      values.set(i, fields.get(i));
    }
    try {
      details.setFields(JSON.writeValueAsString(values));
    } catch (JsonProcessingException ex) {
      throw new IllegalStateException(ex);
    }
    return created ? details.insert(db) : details;
  }

}
