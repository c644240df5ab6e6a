/*
 * Applies one request's edits to a member and to that member's membership in the request's group,
 * then commits and writes back the result. getPermissionCheck picks the permission check from the
 * token, password, current password, role and email parameters present. process validates the
 * input, then applies each edit in turn (names, email, username, password, role, accept,
 * deregister, notification, listed, group details, activation) to the loaded Member or
 * MemberForGroup, setting changedMember or changedMembership when a value really differs. Any
 * res.setError return skips the explicit commit; after commit, those flags decide which change
 * notifications fire, caches are cleared and the membership is written as XML or JSON.
 */
package com.obvavik.membership;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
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
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.security.PasswordChange;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Role;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.util.Flags;
import com.obvavik.member.MemberErrorID;
import com.obvavik.member.Members;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Edit membership information.
 *
 * <p><b>Parameters:</b>
 * <ul>
 *  <li><b>firstname</b> The member's first name</li>
 *  <li><b>surname</b> The member's surname</li>
 *  <li><b>email</b> The member's email address (leave empty to remove)</li>
 *  <li><b>username</b> The member's new username</li>
 *  <li><b>current_password</b> The member's current password (should be supplied if updating own membership)</li>
 *  <li><b>password</b> The member's updated password</li>
 *  <li><b>role</b> The user's group role</li>
 *  <li><b>listed</b> If <code>false</code>, the member does not appear in group listings</li>
 *  <li><b>deregister</b> If <code>true</code>, the member is removed from the group</li>
 *  <li><b>accept</b> If <code>true</code>, the member accepts an invitation to a group</li>
 *  <li><b>token</b> Used to activate the member's account</li>
 *  <li><b>welcome_email</b> If <code>false</code> will not send the welcome email, defaults to <code>true</code></li>
 *  <li><b>password_email</b> If <code>false</code> will not send the password change confirmation email, defaults to <code>true</code></li>
 *  <li>Member Details fields -- see Member Details Configuration</li>
 * </ul>
 * </p>
 */
@Requires(database = true, member=true, group=true)
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class EditMembership implements Generator, SingleCheck {

  // A password without a current password or token is treated as a reset by someone else and needs
  // ManageAccountCheck. Requests with no forced email change, no role and password email left on
  // only need view rights. They need no check at all when a token is supplied for an existing
  // member. Any other combination escalates to ManageAccountCheck.
  @Override
  @ContentPermission(ViewMemberCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    String token = req.getParameter(StandardParameters.token);
    String password = req.getParameter(StandardParameters.member_password);
    String currentpwd = req.getParameter(StandardParameters.current_password);
    // Example: password=x with no current_password and no token gives ManageAccountCheck even when
    // the caller edits their own account.
    if (password != null && currentpwd == null && token == null) {
      return new ManageAccountCheck();
    } else if (!req.getParameter(StandardParameters.force_email_change, false) && req.getParameter(StandardParameters.role) == null
        && req.getParameter(StandardParameters.password_email, true)) {
      Member member = Members.getMember(req);
      // The token is not validated here; process rejects it if missing, of the wrong purpose or
      // expired.
      if (token != null && member != null) // token given, in which case it is checked when processing
        return new NoCheck();
      return new ViewMemberCheck(member);
    } else {
      return new ManageAccountCheck();
    }
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    // Check request parameters
    Member member = Members.getMember(req);
    // No member means nothing else is checked or changed: the request ends with NOT_FOUND.
    if (member == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }
    Database db = req.getDatabase();
    // check token
    String tokenString = req.getParameter(StandardParameters.token);
    PersistentToken token = null;
    if (tokenString != null) {
      // check with member id in case admin is activating someone else's account
      token = OAuthQuery.getPersistentToken(db, tokenString, member);
      // A token must exist for this member, carry the ACTIVATE_MEMBER purpose and be unexpired;
      // otherwise the attempt is written to the security log and rejected.
      if (token == null || !token.hasPurpose(PersistentToken.Purpose.ACTIVATE_MEMBER) || token.hasExpired()) {
        SecurityLog.warn(SecurityLog.EventType.ACCOUNT_CHANGE, "Invalid token used to update membership of member {} ({})", member.getUsername(), member.getId());
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID);
        return;
      }
    }

    // Check if those parameters are defined
    String firstname = req.getParameter(StandardParameters.firstname);
    String surname = req.getParameter(StandardParameters.surname);
    String email = req.getParameter(StandardParameters.email);
    String username = req.getParameter(StandardParameters.member_username);
    String password = req.getParameter(StandardParameters.member_password);
    String currentpwd = req.getParameter(StandardParameters.current_password);
    String listed = req.getParameter(StandardParameters.listed);
    String notify = req.getParameter(StandardParameters.notification);
    String role = req.getParameter(StandardParameters.role);
    boolean accept = req.getParameter(StandardParameters.accept, false);
    boolean deregister = req.getParameter(StandardParameters.deregister, false);
    boolean welcomeEmail =  req.getParameter(StandardParameters.welcome_email, true);
    boolean pwdemail = req.getParameter(StandardParameters.password_email, true);

    // This is whether the member being edited is an administrator, not the caller; the caller's
    // own admin status is computed separately further down for the details update.
    boolean isAdmin = MemberRule.isAdministrator(db, member);

    if (!Members.checkNames(firstname, surname, res)) return;
    if (!Members.checkEmailUsername(email, username, member, isAdmin, db, res)) return;
    if (!Members.checkPassword(password, isAdmin, res)) return;

    try {
      // The current password is verified only when both passwords are supplied; a password alone
      // reaches this point only under the ManageAccountCheck chosen by getPermissionCheck.
      if (password != null && currentpwd != null && !SecurityUtils.checkPassword(currentpwd, member.getPassword())) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INCORRECT_PASSWORD);
        return;
      }
    } catch (FoundationException e) {
      throw new GeneratorException(e);
    }
    // Null names mean "leave unchanged", but an explicitly empty name is rejected.
    if ((firstname != null && firstname.isEmpty()) || (surname != null && surname.isEmpty())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.FIRSTNAME_SURNAME_REQUIRED);
      return;
    }
    Group group = req.getGroup();
    MemberForGroup mfg = Memberships.getMemberForGroup(member, group);
    if (mfg == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_A_MEMBER, "User '"+member.getUsername()+"' is not a member of "+group);
      return;
    }

    // Snapshot of access before any change, so logAccessChange after the commit can compare it
    // with the final state.
    String accessBefore = Memberships.toAccess(mfg);

    if (deregister && accept) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.CONTRADICTORY_DEREGISTRATION, "User '"+member.getUsername()+"' cannot simultaneously accept and deregister");
      return;
    }

    // Check group details
    MemberDetailsConfig config = null;
    // Details config is only loaded for groups with a details form; staying null both skips the
    // details update and is passed to writeMembership.
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_CONFIGURE_MEMBER_DETAILS);
        return;
      }
    }

    if (password != null) {
      // The same rule (no current password and no token) marks the change as by an admin here and
      // in the security log further down.
      boolean byAdmin = currentpwd == null && token == null;
      PasswordChange.revokeTokens(db, member, byAdmin ? PasswordChange.Reason.BY_ADMIN : PasswordChange.Reason.BY_MEMBER);
    }

    // Set properties.
    boolean changedMember = false;
    boolean changedMembership = false;

    // Each setter runs regardless, but the change flag is raised only when the value actually
    // differs.
    if (firstname != null) {
      if (!firstname.equals(member.getFirstName())) changedMember = true;
      member.setFirstName(firstname);
    }
    if (surname != null) {
      if (!surname.equals(member.getSurname())) changedMember = true;
      member.setSurname(surname);
    }


    // Email
    if (email != null) {

      // An empty email means removal and is stored as the literal placeholder before the
      // comparison below.
      if (email.isEmpty()) {
        email = "No Email";
      }

      // The comparison ignores case, so a change that only alters letter case is dropped: neither
      // forced nor confirmed.
      if (!email.equalsIgnoreCase(member.getEmail())) {
        // Only the exact string "true" forces the change directly; otherwise a confirmation is
        // emailed to the new address and this method leaves the member's email as it was.
        if ("true".equals(req.getParameter(StandardParameters.force_email_change))) {
          if (!email.equals(member.getEmail())) changedMember = true;
          String previousEmail = member.getEmail();
          member.setEmail(email);
          SecurityLog.warn(SecurityLog.EventType.EMAIL_CHANGE, "Email address changed by admin from {} to {}", previousEmail, member.getEmail());
        } else {
          // Send confirm
          try {
            Emails.sendChangeEmail(db, group, member, email, Emails.getNotifyAsyncParameter(req));
          } catch (EmailException e) {
            res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_SEND_EMAIL_CONFIRM);
            return;
          }
        }
      }
    }
    // Username
    UserDetailsManager userManager = new UserDetailsManager();
    if (username != null) {
      // An empty username falls back to the member's email as it stands now, which is the new
      // address if it was forced above.
      String newUsername = !username.isEmpty() ? username : member.getEmail();
      String previousUsername = member.getUsername();
      member.setUsername(newUsername);
      if (!newUsername.equals(previousUsername)) {
        changedMember = true;
        // Log the change
        Member actor = req.getAuthenticatedMember();
        // The change counts as by another user when no token was used and the caller is anonymous
        // or a different member.
        boolean byOther = token == null && (actor == null || !actor.getId().equals(member.getId()));
        SecurityLog.info(SecurityLog.EventType.USERNAME_CHANGE, "Username of member {} changed {}from {} to {}", member.getId(), byOther? "by admin " : "", previousUsername, newUsername);
      }
    }

    // password
    try {
      if (password != null) {
        // A pending 'p' submit pref suppresses the confirmation email; the pref is removed below,
        // so only that one change is silent.
        if (member.hasSubmitPref('p')) pwdemail = false;
        member.setPassword(SecurityUtils.encodeAndSaltPassword(password));
        member.setLastPasswordChange(new Date());
        // remove the password submit pref
        member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'p'));
        changedMember = true;
        // log change
        String who = MemberRule.hasEmail(member) ? member.getEmail() : member.getUsername();
        if (currentpwd == null && token == null) { // by admin
          SecurityLog.warn(SecurityLog.EventType.PASSWORD_CHANGE, "Password changed by admin for {}", who);
        } else {
          SecurityLog.info(SecurityLog.EventType.PASSWORD_CHANGE, "Password changed for {}", who);
        }
        // send Email
        if (pwdemail) {
          try {
            Emails.sendPasswordChangeEmail(db, member, req.getGroup(), Emails.getNotifyAsyncParameter(req));
          } catch (EmailException ex) {
            res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_SEND_PASSWORD_CONFIRM);
            return;
          }
        }
      }
    } catch (FoundationException e) {
      throw new GeneratorException(e);
    }

    // Role
    Role newRole = Role.forAttribute(role);
    if (newRole == null) {
      newRole = Role.forTitle(role);
    }

    if (role != null && newRole == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.ILLEGAL_ROLE);
      return;
    }

    if (newRole != null) {

      // check previous moderator
      if (newRole == Role.MODERATOR || newRole == Role.MODERATOR_AND_APPROVER) {
        MemberForGroup moderator = Memberships.findModerator(group, db);
        if (moderator != null && !moderator.getId().equals(mfg.getId())) {
          Memberships.removeAsModerator(moderator, db);
        }
        if (mfg.getModerator() == null) {
          Memberships.setAsModerator(mfg, db);
        }
      } else {
        if (mfg.getModerator() != null) {
          Memberships.removeAsModerator(mfg, db);
        }
      }

      // New editor flags are derived from the existing ones, and the comparison below treats null
      // and non-null flags as different.
      String editorFlags = newRole.updateFlags(mfg.getEditorFlags());

      if (editorFlags == null && mfg.getEditorFlags() != null ||
          editorFlags != null && mfg.getEditorFlags() == null ||
          editorFlags != null && mfg.getEditorFlags() != null && !editorFlags.equals(mfg.getEditorFlags()) ||
          mfg.getEditor() != newRole.isEditor()) {
        changedMembership = true;
      }

      mfg.setEditorFlags(editorFlags);
      mfg.setEditor(newRole.isEditor());

      // Role has been changed and we need to remove from the cache
      new UserDetailsManager().remove(member.getId());
    }

    // Accept
    boolean welcomeEmailFailed = false;
    // Read after the role update, so an accept in the same request sees the flags the new role
    // produced.
    String flags = mfg.getEditorFlags(); // new flag already set above
    if (accept) {
      // Accepting requires a pending invitation, marked by 'n' or 's' in the flags; 'd', 'n' and
      // 's' are then all removed.
      if (flags == null || (flags.indexOf('n') == -1 && flags.indexOf('s') == -1)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_INVITATION);
        return;
      }
      // need to remove deregistered and pending flags
      String newflags =  Flags.remove(Flags.remove(Flags.remove(flags, 'd'), 'n'), 's');
      if (!flags.equals(newflags)) changedMembership = true;
      mfg.setEditorFlags(newflags);

      // Remove from cache
      userManager.remove(member.getId());

      // Send welcome email
      if (welcomeEmail) try {
        Member inviter = req.getAuthenticatedMember();
        // The inviter is credited only when the caller is logged in and is not the member; a
        // failed welcome email does not abort, it is only reported in the output.
        Emails.sendMembershipComplete(db, mfg, inviter != null && !inviter.getId().equals(member.getId()) ? inviter : null, Emails.getNotifyAsyncParameter(req));
      } catch (EmailException ex) {
        welcomeEmailFailed = true;
        req.getLogger(this).error("Failed to send new member email", ex);
      }
    }

    // Deregister
    if (deregister) {
      // remove as moderator
      if (mfg.getModerator() != null) Memberships.removeAsModerator(mfg, db);
      // Deregistering runs after any role or accept change and overrides both: editor is cleared
      // and the flags become exactly "d".
      if (mfg.getEditor() || !"d".equals(mfg.getEditorFlags())) changedMembership = true;
      mfg.setEditor(Boolean.FALSE);
      mfg.setEditorFlags("d");
      userManager.remove(member.getId());
    }

    // Notification
    Notification notification = Notification.forType(notify);
    // When forType yields null for the notify value (including no parameter), the notification
    // setting is left unchanged.
    if (notification != null) {
      if (notification != Notification.forType(mfg.getNotification())) changedMembership = true;
      mfg.setNotification(notification.type());
    }

    // Listed
    if (listed != null) {
      // Any listed value other than "true" unlists the member.
      if ("true".equals(listed) != mfg.getListed()) changedMembership = true;
      mfg.setListed("true".equals(listed));
    }

    // Update member details
    boolean admin = false;
    // The caller's admin status comes from their cached user details and is what updateDetails
    // receives.
    Member self = req.getAuthenticatedMember();
    if (self != null) {
      // obtain user details of member with cached flags
      UserDetails userdetails = userManager.get(db, self.getId());
      admin = MemberRule.isAdministrator(userdetails.flags());
    }

    if (config != null) {
      List<String> fields = MemberGroupDetailsRule.toFieldValues(req);
      MemberGroupDetails mgd = MemberGroupDetailsRule.updateDetails(db, member, fields, group, mfg, admin);
      mfg.setMemberGroupDetails(mgd);
      // With a details form present, the membership is always counted as changed, even if no field
      // value differs.
      changedMembership = true;
    }

    // Activation clears the 'u' submit pref, stamps the activation date, opens a session for the
    // member, and deletes the token so it cannot be reused.
    if (token != null) {
      if (member.hasSubmitPref('u') || member.getActivated() == null) changedMember = true;
      member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'u'));
      member.setActivated(new Date());
      // log member in directly by creating session immediately
      SecurityUtils.login(db, member.getUsername(), req.getHttpServletRequest());
      // delete one-time-use token
      token.delete(db);
      SecurityLog.info(SecurityLog.EventType.ACCOUNT_CHANGE, "Member {} ({}) was activated", member.getUsername(), member.getId());
    }

    // Reached only when no earlier step returned an error; the access log is written after the
    // commit.
    req.getTransaction().commit();
    Memberships.logAccessChange(member, group, accessBefore, mfg);

    // Notify update
    if (changedMember) {
      ChangesManager.getInstance().modifyMember(db, member);
    }
    // Member changes also notify a membership modification, since the membership includes member
    // data.
    if (changedMember || changedMembership) {
      ChangesManager.getInstance().modifyMembership(db, mfg);
    }

    // The membership cache is cleared unconditionally, whether or not anything changed.
    new MembershipCache().remove(member.getId());

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("membership-modification");
    // The field is written only when the welcome email failed, never as false.
    if (welcomeEmailFailed) out.field("welcome-email-failed", true);
    out.writeMembership(new Membership(mfg), config, MemberDetailsConfig.Visibility.MEMBER, db);
    out.endObject();
    out.flush();
  }

}
