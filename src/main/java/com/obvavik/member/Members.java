/*
 * Helpers shared by the member services: finding the member of a request, checking the values
 * given for a member, and importing members.
 */
package com.obvavik.member;

import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Role;

/**
 * Checks member values (each check sets the error on the response and returns false when a value
 * is refused) and imports members.
 */
public final class Members {

  /** Names may not hold markup or control characters. */
  private static final String NAME = "[^<>\"&\\p{Cntrl}]{1,100}";

  private static final String USERNAME = "[\\p{L}\\p{N}._@+\\-]{1,100}";

  private Members() {
  }

  /**
   * One line of an import, and what became of it.
   *
   * @param email     the email address
   * @param firstname the first name
   * @param surname   the surname
   * @param username  the username
   * @param message   why the line failed, or <code>null</code>
   */
  public record MemberDetails(String email, String firstname, String surname, @Nullable String username, @Nullable String message) {

    public void toUniversal(UniversalPrinter out, String status) {
      out.startObject("member");
      out.field("status", status);
      out.field("email", this.email);
      out.field("firstname", this.firstname);
      out.field("surname", this.surname);
      out.optionalField("username", this.username);
      out.optionalField("message", this.message);
      out.endObject();
    }

  }

  /** @return the member the request names, else the signed-in member */
  public static @Nullable Member getMember(GeneratorRequest req) throws DatabaseException {
    return req.getMember();
  }

  /** @return whether the names, when given, are valid */
  public static boolean checkNames(@Nullable String firstname, @Nullable String surname, GeneratorResponse res) {
    return check(firstname == null || firstname.isEmpty() || firstname.matches(NAME), MemberErrorID.INVALID_NAME, "Invalid first name", res)
        && check(surname == null || surname.isEmpty() || surname.matches(NAME), MemberErrorID.INVALID_NAME, "Invalid surname", res);
  }

  /**
   * @param member the member whose values these are, <code>null</code> for a new one
   * @param admin  whether the member is an administrator, whose username may not be an API account
   * @return whether the email and username, when given, are valid and used by no other member
   */
  public static boolean checkEmailUsername(@Nullable String email, @Nullable String username, @Nullable Member member,
      boolean admin, Database db, GeneratorResponse res) throws DatabaseException {
    if (email != null && !email.isEmpty()) {
      if (!check(Emails.isAddress(email), MemberErrorID.INVALID_EMAIL, "Invalid email address", res)) return false;
      Member other = DatabaseQuery.getMemberByEmail(db, email);
      if (!check(other == null || member != null && other.getId().equals(member.getId()), MemberErrorID.EMAIL_ALREADY_USED, "The email address is already used", res)) return false;
    }
    if (username != null && !username.isEmpty()) {
      if (!check(username.matches(USERNAME), MemberErrorID.INVALID_USERNAME, "Invalid username", res)) return false;
      if (!check(!admin || !SecurityUtils.checkApiAccount(username), MemberErrorID.API_ACCOUNT, "The username is an API account", res)) return false;
      Member other = DatabaseQuery.getMemberByUsername(db, username);
      return check(other == null || member != null && other.getId().equals(member.getId()), MemberErrorID.USERNAME_ALREADY_USED, "The username is already used", res);
    }
    return true;
  }

  /** @return whether the password, when given, is long enough: 8 characters, 12 for an administrator */
  public static boolean checkPassword(@Nullable String password, boolean admin, GeneratorResponse res) {
    int length = admin ? 12 : 8;
    return check(password == null || password.length() >= length && !password.isBlank(), MemberErrorID.INVALID_PASSWORD,
        "The password must have at least " + length + " characters", res);
  }

  private static boolean check(boolean valid, ErrorID error, String message, GeneratorResponse res) {
    if (!valid) res.setError(GeneratorStatus.BAD_REQUEST, error, message);
    return valid;
  }

  /**
   * Imports the members of the data, one a line: "email,firstname,surname[,username]"; a first line
   * starting with "email" is a header. A member that exists already (same email) is left as it is.
   * New members get a generated password (flag 'p') and must activate their account (flag 'u').
   *
   * @param createPersonal whether each new member also gets a personal group, named "personal-" and its ID
   * @param group          the group that new and existing members join, if any
   * @param inviter        the member who invites them, named in the email
   * @param role           the role (attribute) they get in the group, reviewer by default
   * @param notify         whether new members are sent the new member email
   */
  public static void importMembers(Database db, Transaction tr, String data, boolean createPersonal, @Nullable Group group,
      @Nullable Member inviter, @Nullable String role, boolean notify, List<MemberDetails> created, List<MemberDetails> existing,
      List<MemberDetails> failed) throws DatabaseException, FoundationException {
    for (String line : data.split("\\R")) {
      String[] values = line.split(",", -1);
      if (line.isBlank() || created.isEmpty() && existing.isEmpty() && failed.isEmpty() && values[0].trim().equalsIgnoreCase("email")) continue;
      String email = values[0].trim();
      MemberDetails details = new MemberDetails(email, values.length > 1 ? values[1].trim() : "", values.length > 2 ? values[2].trim() : "",
          values.length > 3 && !values[3].isBlank() ? values[3].trim() : null, null);
      Member member = Emails.isAddress(email) ? DatabaseQuery.getMemberByEmail(db, email) : null;
      if (member != null) {
        existing.add(details);
      } else if (!Emails.isAddress(email) || details.firstname().isEmpty() || details.surname().isEmpty()) {
        failed.add(new MemberDetails(email, details.firstname(), details.surname(), details.username(), "Invalid email or name"));
        continue;
      } else if (DatabaseQuery.getMemberByUsername(db, details.username() != null ? details.username() : email) != null) {
        failed.add(new MemberDetails(email, details.firstname(), details.surname(), details.username(), "Username already used"));
        continue;
      } else {
        member = Member.create(db);
        member.setCreated(new Date());
        member.setEmail(email);
        member.setUsername(details.username() != null ? details.username() : email);
        member.setFirstName(details.firstname());
        member.setSurname(details.surname());
        member.setPassword(SecurityUtils.encodeAndSaltPassword(RuleUtils.generatePassword(12)));
        member.setSubmitPref("pu");
        member = member.insert(db);
        created.add(details);
        if (createPersonal) {
          Group personal = Group.create(db);
          personal.setName("personal-" + member.getId());
          personal.setTitle(member.getFirstName() + " " + member.getSurname());
          personal.setOwner(member.getUsername());
          personal.setFlags("");
          join(db, personal.insert(db), member, Role.CONTRIBUTOR);
        }
        if (notify) Emails.sendNewMember(db, member, group, inviter, false);
      }
      if (group != null && DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), member.getId()) == null) {
        Role r = Role.forAttribute(role);
        join(db, group, member, r != null ? r : Role.REVIEWER);
      }
    }
    tr.commit();
  }

  private static void join(Database db, Group group, Member member, Role role) throws DatabaseException {
    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setListed(Boolean.TRUE);
    mfg.setNotification(group.getDefaultNotify() != null ? group.getDefaultNotify() : "None");
    mfg.setEditor(role.isEditor());
    mfg.setEditorFlags(role.updateFlags(""));
    mfg.setMember(member);
    group.addMembersForGroup(mfg);
    mfg.insert(db);
  }

}
