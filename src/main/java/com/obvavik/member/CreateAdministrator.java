/*
 * Makes a member an administrator by adding them to the admin group, first creating and validating
 * a new member when none matches the given email or username. The steps run in a fixed order: look
 * up the member, build an unsaved member if needed, decide whether notification is possible,
 * insert the member, then create or revive the admin membership row, then send email and replace
 * the password of an existing member, and finally print the result, clear the cached user details
 * and write a security alert. The `memberCreated` flag chosen early steers every later branch.
 */
package com.obvavik.member;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.IdentityConfig;
import com.obvavik.base.security.PasswordChange;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.util.Flags;
import com.obvavik.group.Groups;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Creates a new Administrator, or associates an existing member with the Administrators group.
/// When creating a member, the member limit and the password rules are checked.
///
/// [Admin Permission Check][com.obvavik.base.permission.AdminSystemCheck]
///
/// Returns an `administrator-creation` object with the member, and `member-created` if a new member was created.
///
@Output(types = { OutputType.JSON, OutputType.XML })
@Requires(database = true)
@PublicAPI
public final class CreateAdministrator implements Generator, SingleCheck {

  // Only used when encoding the replacement password for an existing member fails.
  private static final Logger LOGGER = LoggerFactory.getLogger(CreateAdministrator.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only callers that pass the admin system check can run this generator.
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    // Email defaults to an empty string so the lookup below can test `isEmpty`, while an absent
    // username or password stays null.
    String  email    = req.getParameter(StandardParameters.email, "");
    String  username = req.getParameter(StandardParameters.member_username);
    String  password = req.getParameter(StandardParameters.member_password);
    String  firstName = req.getParameter(StandardParameters.firstname, "Member");

    String timestamp = Long.toString(new Date().getTime());
    // The default surname is the last four digits of the current time in milliseconds, so
    // `1700000001234` gives `1234`.
    String surname = req.getParameter(StandardParameters.surname, timestamp.substring(timestamp.length()-4));
    boolean sendNotification = req.getParameter(StandardParameters.send_email, true);

    // -- Activates new members automatically
    boolean autoActivate = req.getParameter(StandardParameters.auto_activate, false);

    Database db = req.getDatabase();

    Group adminGroup = DatabaseQuery.getAdminGroup(db);
    Group emailGroup = Groups.getGroup(req);
    Member mem = null;
    // Email takes precedence over username for the lookup, and when both are given but the member
    // found by email has another username, the request is refused.
    if (!email.isEmpty()) {
      mem = DatabaseQuery.getMemberByEmail(db, email);
      if (mem != null && username != null && !username.equals(mem.getUsername())) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_EMAIL_DO_NOT_MATCH);
        return;
      }

    } else if (username != null) {
      // Lookup by username only happens when no email was supplied.
      mem = DatabaseQuery.getMemberByUsername(db, username);
    }

    boolean memberCreated = false;

    // Create member
    if (mem == null) {
      // `checkEmailUsername` writes its own error to the response, so returning is enough.
      if (!Members.checkEmailUsername(email, username, null, true, req.getDatabase(), res)) return;

      //--Check org allows new members
      String maxMembers = GlobalSettings.getString("members", "unlimited");
      // Any value other than `unlimited` is parsed as an integer limit, so a limit of 5 with 5
      // existing members refuses creation, and a non-numeric value throws `NumberFormatException`.
      if (!"unlimited".equals(maxMembers)) {
        long nbMembers = DatabaseQuery.getNumberMembers(db);
        if (nbMembers >= Integer.parseInt(maxMembers)) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MORE_MEMBERS);
          return;
        }
      }

      mem = Member.create(db);
      mem.setCreated(new Date());
      mem.setFirstName(firstName);
      mem.setSurname(surname);
      // An empty email is stored as the placeholder `No Email`, and an empty username falls back
      // to the email.
      mem.setEmail(Strings.isEmpty(email) ? "No Email" : email);
      mem.setUsername(Strings.isEmpty(username) ? email : username);
      // Submit-pref flags accumulate here: `p` when the password was generated and `u` when the
      // member is not activated, so no password and no auto-activation give `pu`.
      String memflags = "";
      if (password != null) {
        // `checkPassword` sets the error on the response itself.
        if (!Members.checkPassword(password, true, res)) return;
      } else {
        password = RuleUtils.generatePassword(12);
        memflags += "p";
      }
      // A password equal to the username is refused, and this check also covers a generated
      // password.
      if (mem.getUsername().equals(password)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_CREDENTIALS);
        return;
      }

      try {
        // Only the salted hash is kept on the member, never the plain password.
        mem.setPassword(SecurityUtils.encodeAndSaltPassword(password));
      } catch (FoundationException e) {
        throw new GeneratorException(e);
      }

      if (!autoActivate) {
        memflags += "u";
      } else {
        mem.setActivated(new Date());
      }

      mem.setSubmitPref(memflags);

      memberCreated = true;
    }

    // Send activation or reset email if applicable.
    IdentityConfig identityConfig = SecurityUtils.getIdentityConfig();
    // When the identity config does not allow passwords for this email, no activation or reset
    // email is sent.
    if (!identityConfig.allowsPasswordForEmail(mem.getEmail())) {
      sendNotification = false;
    }

    // Validate that the user has an email, before the member or its membership is saved
    if (sendNotification && !MemberRule.hasEmail(mem)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_HAS_NO_EMAIL, "If send-email is true, member must have an email address.");
      return;
    }
    // The saved instance returned by `insert` replaces the unsaved one, so `getId` below is valid.
    if (memberCreated) mem = mem.insert(db);

    // An existing membership that was marked deleted is reused and revived, while a live one is an
    // error.
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, adminGroup.getId(), mem.getId());
    if (mfg != null) {
      if (!MemberForGroupRule.isDeletedMember(mfg)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_ALREADY_IN_GROUP, "Member is already an administrator.");
        return;
      }
    } else {
      mfg = MemberForGroup.create(db);
    }

    // The admin membership is listed, sends no notifications and grants editor rights.
    mfg.setListed(Boolean.TRUE);
    mfg.setNotification("None");
    mfg.setMember(mem);
    mfg.setEditor(Boolean.TRUE);

    adminGroup.addMembersForGroup(mfg);
    mfg.insert(db);

    try {
      // `newPwd` only replaces the password of an existing member, and it is never written to the
      // response.
      String newPwd = RuleUtils.generatePassword(12);
      // A new member already has a password, so only the new-member email is sent.
      if (memberCreated) {
        if (sendNotification) {
          Emails.sendNewMember(db, mem, emailGroup, req.getAuthenticatedMember(), Emails.getNotifyAsyncParameter(req));
        }
      } else {
        // If an activation is required, a reset password can be sent so no need to do both
        PasswordChange.revokeTokens(db, mem, PasswordChange.Reason.BY_ADMIN);
        // An existing member who is not activated gets the `p` flag and the new-member email,
        // while an activated one gets a forced reset email.
        if (!MemberRule.isMemberActivated(mem)) {
          mem.setSubmitPref(Flags.add(mem.getSubmitPref(), 'p'));
          if (sendNotification) {
            Emails.sendNewMember(db, mem, emailGroup, req.getAuthenticatedMember(), Emails.getNotifyAsyncParameter(req));
          }

        } else if (sendNotification) {
          Emails.sendResetPasswordEmail(db, emailGroup, mem, Emails.ResetReason.FORCED, req.getHeader("User-Agent"), Emails.getNotifyAsyncParameter(req));
        }
        // Change password
        mem.setPassword(SecurityUtils.encodeAndSaltPassword(newPwd));
        // This runs for existing members whether or not an email was sent.
        mem.setLastPasswordChange(new Date());
      }
    } catch (EmailException e) {
      // By this point the admin membership is already inserted, so an email failure still leaves
      // the member an administrator.
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.EMAIL_ERROR, "Failed to send reset password/activate email to the member: " + e.getMessage());
      return;
    } catch (FoundationException ex ) {
      // Reached when encoding `newPwd` fails.
      LOGGER.error("Failed to encode new password", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.GENERATOR_EXCEPTION, "Failed to encode new password: " + ex.getMessage());
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("administrator-creation");
    if (memberCreated) {
      out.field("member-created", true);
    }
    // The member is printed after all password and flag changes are applied.
    out.writeMember(mem, true);
    out.endObject();
    out.flush();
    // Ensure caches are cleared
    new UserDetailsManager().remove(mem.getId());

    if (memberCreated) {
      // Both alerts record the username and id, which distinguishes creation from promotion.
      SecurityLog.alert(SecurityLog.EventType.ACCOUNT_CHANGE, "Created new administrator member: {} ({})", mem.getUsername(), mem.getId());
    } else {
      SecurityLog.alert(SecurityLog.EventType.ACCOUNT_CHANGE, "Added member to administrators: {} ({})", mem.getUsername(), mem.getId());
    }
  }

}
