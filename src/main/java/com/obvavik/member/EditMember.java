/*
 * Updates one member's details in a single request. getPermissionCheck chooses the permission from
 * the parameters alone. process then loads the member, checks an optional activation token and the
 * submitted values, and applies each supplied change to the Member object. It commits the request
 * transaction once, clears the session, membership and picture caches, and writes the updated
 * member. Flags are kept as single characters in the member's submit preference string and are
 * added or removed through Flags. A parameter left out leaves its field unchanged, and every error
 * return in process comes before the commit.
 */
package com.obvavik.member;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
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
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.security.PasswordChange;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.util.Flags;

import java.io.IOException;
import java.util.Date;

/**
 * Web service to change a member's firstname, surname, email address, username or password,
 * and to set the on vacation, disabled and email attachments flags.
 *
 * <p>An activation token may be given to activate the member; the member is then logged in.
 *
 * <p>Changing another member's password without the current password, disabling or enabling
 * an account, forcing an email change or suppressing the password change email requires
 * an account manager.
 *
 * <h3>Error Codes</h3>
 * <table border="1">
 *  <tr><td>member-not-found</td><td>The specified member was not found.</td>
 *  <tr><td>invalid-email</td><td>The specified email is not valid.</td>
 *  <tr><td>unable-to-send-email-confirm</td><td>The email change confirmation could not be sent.</td>
 *  <tr><td>cannot-disable-self</td><td>A member cannot set themself disabled.</td>
 *  <tr><td>incorrect-password</td><td>The current password is incorrect.</td>
 *  </table>
 */
@PublicAPI
@Output(types = {OutputType.JSON, OutputType.XML})
@Requires(database=true)
public final class EditMember implements Generator, SingleCheck {

  // Certain requests need an account manager: a new password with neither the current password nor
  // a token, any disabled value, force_email_change=true, or password_email=false. Otherwise, a
  // token with an existing member needs no check, and anything else needs permission to view the
  // member. If loading fails here, the member check is given no member, so the request is refused.
  @Override
  @ContentPermission(ViewMemberCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    String token = req.getParameter(StandardParameters.token);
    String password = req.getParameter(StandardParameters.member_password);
    String currentpwd = req.getParameter(StandardParameters.current_password);
    // admin password reset, disabling, forced email change or no password email require an account manager
    if (password != null && currentpwd == null && token == null
     || req.getParameter(StandardParameters.disabled) != null
     || req.getParameter(StandardParameters.force_email_change, false)
     || !req.getParameter(StandardParameters.password_email, true)) {
      return new ManageAccountCheck();
    }
    // load Member
    Member mem;
    try {
      mem = Members.getMember(req);
    } catch (DatabaseException ex) {
      return new ViewMemberCheck(null);
    }
    // The token is not validated here. process rejects it unless it is found for this member, has
    // the activation purpose and has not expired.
    if (token != null && mem != null)
      return new NoCheck();
    return new ViewMemberCheck(mem);
  }

  // Validation runs first, then the fields are changed in parameter order, and the transaction is
  // committed once near the end. Caches are cleared and output is written only after that commit.
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    Database db = req.getDatabase();

    // Get values
    Member member;
    try {
      member = Members.getMember(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.DATABASE_ERROR, "Failed to load member from DB");
      return;
    }

    if (member == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }
    // A token given with the request must be found for this member, carry ACTIVATE_MEMBER and be
    // unexpired. Any other token is logged as a security event and answered with BAD_REQUEST
    // before anything is changed.
    String tokenString = req.getParameter(StandardParameters.token);
    PersistentToken token = null;
    if (tokenString != null) {
      token = OAuthQuery.getPersistentToken(db, tokenString, member);
      if (token == null || !token.hasPurpose(PersistentToken.Purpose.ACTIVATE_MEMBER) || token.hasExpired()) {
        SecurityLog.warn(SecurityLog.EventType.ACCOUNT_CHANGE, "Invalid token used to update details of member {} ({})", member.getUsername(), member.getId());
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID);
        return;
      }
    }

    String firstname = req.getParameter(StandardParameters.firstname);
    String surname = req.getParameter(StandardParameters.surname);
    String email = req.getParameter(StandardParameters.email);
    String username = req.getParameter(StandardParameters.member_username);
    String password = req.getParameter(StandardParameters.member_password);
    String currentpwd = req.getParameter(StandardParameters.current_password);
    String onvacation = req.getParameter(StandardParameters.on_vacation);
    String disabled = req.getParameter(StandardParameters.disabled);
    String emailattach =req.getParameter(StandardParameters.email_attachments);
    // When absent, password_email defaults to true and force_email_change to false. These are the
    // same defaults used in getPermissionCheck, so only the non-default values needed an account
    // manager.
    boolean pwdemail = req.getParameter(StandardParameters.password_email, true);
    boolean forceEmail = req.getParameter(StandardParameters.force_email_change, false);

    // are we admin?
    boolean admin = MemberRule.isAdministrator(db, member);

    if (!Members.checkNames(firstname, surname, res)) return;
    if (!Members.checkEmailUsername(email, username, member, admin, db, res)) return;
    if (!Members.checkPassword(password, admin, res)) return;

    try {
      // The current password is verified only when a new password comes with it. A new password
      // without currentpwd is either a token activation or the account manager path chosen in
      // getPermissionCheck.
      if (password != null && currentpwd != null && !SecurityUtils.checkPassword(currentpwd, member.getPassword())) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INCORRECT_PASSWORD);
        return;
      }
    } catch (FoundationException e) {
      throw new GeneratorException(e);
    }

    // Compares the edited member with the authenticated one, so an account manager can disable
    // others but never themself. Any value other than "true" skips this test.
    if ("true".equals(disabled) && member.equals(req.getAuthenticatedMember())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.CANNOT_DISABLE_SELF, "Can't disable yourself");
      return;
    }

    // An empty name is rejected, while a missing name (null) simply leaves that name unchanged.
    if ((firstname != null && firstname.isEmpty()) || (surname != null && surname.isEmpty())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.FIRSTNAME_SURNAME_REQUIRED);
      return;
    }

    // Existing tokens are revoked before the new password is stored. byAdmin is true when neither
    // currentpwd nor a token was given: a password alone gives BY_ADMIN, and a password with
    // currentpwd gives BY_MEMBER.
    if (password != null) {
      boolean byAdmin = currentpwd == null && token == null;
      PasswordChange.revokeTokens(db, member, byAdmin? PasswordChange.Reason.BY_ADMIN : PasswordChange.Reason.BY_MEMBER);
    }

    // Set only when a confirmation email is actually sent; it decides whether the output gets the
    // extra email field.
    String emailChangeConfirmEmailSentTo = null;

    // Update fields
    if (firstname != null) member.setFirstName(firstname);
    if (surname != null) member.setSurname(surname);
    if (email != null) {
      // An empty email becomes the literal "No Email". Unless the change is forced, that value is
      // then rejected as invalid whenever it differs from the stored email.
      if (email.isEmpty()) {
         email = "No Email";
      }
      if (!email.equalsIgnoreCase(member.getEmail())) {
        if (forceEmail) {
          String previousEmail = member.getEmail();
          member.setEmail(email);
          SecurityLog.warn(SecurityLog.EventType.EMAIL_CHANGE, "Email address changed by admin from {} to {}", previousEmail, member.getEmail());
        } else if ("No Email".equals(email)) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_EMAIL);
          return;
        } else {
          // process email change confirmation
          try {
            Emails.sendChangeEmail(db, req.getGroup(), member, email, Emails.getNotifyAsyncParameter(req));
            emailChangeConfirmEmailSentTo = email;
          } catch (EmailException ex) {
            res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_SEND_EMAIL_CONFIRM);
            return;
          }
        }
      }
    }
    if (username != null) {
      // an empty username defaults to the email address
      String newUsername = username.length() > 0 ? username : member.getEmail();
      String previousUsername = member.getUsername();
      member.setUsername(newUsername);
      if (!newUsername.equals(previousUsername)) {
        Member actor = req.getAuthenticatedMember();
        // byOther is true when there is no token and the requester is absent or a different
        // member. It only changes the wording of the log entry.
        boolean byOther = token == null && (actor == null || !actor.getId().equals(member.getId()));
        SecurityLog.info(SecurityLog.EventType.USERNAME_CHANGE, "Username of member {} changed {}from {} to {}",
          member.getId(), byOther? "by admin " : "", previousUsername, newUsername);
      }
    }
    if (password != null) {
      // A member carrying the 'p' flag gets no change email. The flag is removed together with the
      // new password, so later password changes send the email again.
      if (member.hasSubmitPref('p')) {
        pwdemail = false;
      }
      try {
        member.setPassword(SecurityUtils.encodeAndSaltPassword(password));
        member.setLastPasswordChange(new Date()); // record the current time as the time of the change
        member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'p'));
      } catch (FoundationException e) {
        throw new GeneratorException(e);
      }
      // send an email to them to tell them the password was changed
      if (pwdemail) {
        try {
          Emails.sendPasswordChangeEmail(db, member, req.getGroup(), Emails.getNotifyAsyncParameter(req));
        } catch (EmailException ex) {
          res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_SEND_PASSWORD_CONFIRM);
          return;
        }
      }
      // Logs the email when the member has one, otherwise the username. The entry is logged at
      // warn level whenever no current password was supplied.
      String who = MemberRule.hasEmail(member)? member.getEmail() : member.getUsername();
      if (currentpwd == null) {
        // no current password was given
        SecurityLog.warn(SecurityLog.EventType.PASSWORD_CHANGE, "Password changed by admin for {}", who);
      } else {
        SecurityLog.info(SecurityLog.EventType.PASSWORD_CHANGE, "Password changed for {}", who);
      }
    }
    if (onvacation != null) {
      if ("true".equals(onvacation)) {
        member.setSubmitPref(Flags.add(member.getSubmitPref(), 'v'));
        SecurityLog.info(SecurityLog.EventType.ACCOUNT_CHANGE, "Member {} ({}) was set on vacation", member.getUsername(), member.getId());
      } else {
        member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'v'));
        // Taking a member off vacation also resets the bounce count to zero.
        member.setBounceReceived(0);
        SecurityLog.info(SecurityLog.EventType.ACCOUNT_CHANGE, "Member {} ({}) was set off vacation", member.getUsername(), member.getId());
      }
    }
    // Disabling adds 'd', removes the member's stored session details and revokes their access
    // tokens, all before the commit. Any value other than "true" enables the member by removing
    // 'd'.
    if (disabled != null) {
      if ("true".equals(disabled)) {
        member.setSubmitPref(Flags.add(member.getSubmitPref(), 'd'));
        // remove session
        new UserDetailsManager().remove(member.getId());
        // revoke all tokens
        AccessTokenManager.singleton().revokeForMember(member.getId());
        SecurityLog.warn(SecurityLog.EventType.ACCOUNT_CHANGE, "Member {} ({}) was disabled", member.getUsername(), member.getId());
      } else {
        member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'd'));
        SecurityLog.warn(SecurityLog.EventType.ACCOUNT_CHANGE, "Member {} ({}) was enabled", member.getUsername(), member.getId());
      }
    }
    // Only "true" adds the 't' flag; any other value removes it.
    if (emailattach != null) {
      if ("true".equals(emailattach))
        member.setSubmitPref(Flags.add(member.getSubmitPref(), 't'));
      else
        member.setSubmitPref(Flags.remove(member.getSubmitPref(), 't'));
    }

    // Activation removes 'u', records the activation time, logs the member into the current HTTP
    // request, and deletes the token so it cannot be used a second time.
    if (token != null) {
      // the member has now been activated
      member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'u'));
      member.setActivated(new Date());
      // update session
      SecurityUtils.login(db, member.getUsername(), req.getHttpServletRequest());
      // delete activation token
      token.delete(db);
      SecurityLog.info(SecurityLog.EventType.ACCOUNT_CHANGE, "Member {} ({}) was activated", member.getUsername(), member.getId());
    }


    // Everything above is saved in this one commit; the cache clearing and output below follow it.
    req.getTransaction().commit();

    // The session details are removed a second time now that the commit is done.
    if ("true".equals(disabled)) {
      // remove session again after commit
      new UserDetailsManager().remove(member.getId());
    }

    // inform ChangesManager so changes can be notified when appropriate
    ChangesManager.getInstance().modifyMember(db, member);
    // clear cached memberships
    new MembershipCache().remove(member.getId());

    // clear up profile picture caches
    if (firstname != null || surname != null) {
      // Runs whenever a name parameter was supplied, even if its value did not change.
      ProfilePictureServlet.clearCache(member.getId());
    }

    // Send result
    UniversalPrinter out = res.getUniversalWriter();

    // The object holds the optional confirmation address, then the member written by writeMember
    // with its second argument set to true.
    out.startObject("member-modification");
    if (emailChangeConfirmEmailSentTo != null) {
      out.field("email-change-confirm-sent-to", email);
    }
    out.writeMember(member, true);
    out.endObject();

    out.flush();

  }


}
