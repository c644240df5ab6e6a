/*
 * Runs both steps of a password reset for the member matched by username or email. With neither
 * token nor password it sends an email: a new-member email with a fresh random password for a
 * member not yet activated, or a reset email otherwise. With a password it requires a valid reset
 * token unless the admin flag is set, checks the password rules, stores the encoded password,
 * clears login lockouts, revokes tokens, sends a change notice, writes a security log and drops
 * the member from the membership cache. Outside admin mode, an unknown or API account gets
 * badAccount's delayed reply, identical to a real success when no token was sent.
 */
package com.obvavik.member;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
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
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.security.IdentityConfig;
import com.obvavik.base.security.PasswordChange;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.util.Flags;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This generator is responsible for sending ResetPassword password emails or changing a user's
 * password when given a reset token.
 *
 */
@Requires(database=true)
@Output(types = {OutputType.JSON, OutputType.XML})
@PublicAPI
public final class ResetPassword implements Generator, SingleCheck {

  /**
   * To log stuff
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ResetPassword.class);

  // Setting admin=true requires ManageAccountCheck; any other request uses NoCheck, so an
  // anonymous caller can request a reset.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // If an admin is changing another password, he needs the account management permission
    if (req.getParameter(StandardParameters.admin, false))
      return new ManageAccountCheck();
    // Else we use the default check which requires no permission
    return new NoCheck();
  }

  /**
   * Change password or send reset password email.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {
    final Database db = req.getDatabase();
    final String email = req.getParameter(StandardParameters.email, "");
    final String username = req.getParameter(StandardParameters.member_username, "");
    // Token and password stay null when absent, and which of them are present selects the step
    // taken further down.
    final String tokenString = req.getParameter(StandardParameters.token);
    final String password = req.getParameter(StandardParameters.member_password);
    final boolean adminChangingAnotherMember = req.getParameter(StandardParameters.admin, false);

    // Either identifier is enough, and both may be given together.
    if ((username.isEmpty()) && (email.isEmpty())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_OR_EMAIL_REQUIRED);
      return;
    }

    // Validate the email address and check that it may use a password
    if (!email.isEmpty()) {

      if (!Emails.isAddress(email)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_EMAIL);
        return;
      }

      // The identity configuration decides per address whether a password can be used at all, so
      // addresses it refuses are rejected before any member lookup.
      IdentityConfig identityConfig = SecurityUtils.getIdentityConfig();
      if (!identityConfig.allowsPasswordForEmail(email)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.EXTERNAL_EMAIL_DOMAIN);
        return;
      }
    }

    Collection<Member> members =
        DatabaseQuery.getMembersByUsernameEmailNameList(db, 1, 1, username, email, "", "");
    // Only the first member of the result is used, and an empty result gives null.
    Member member = members.isEmpty() ? null : members.iterator().next();

    if (member == null) {

      // The log names the email when one was given, else the username.
      logResetPassword(username, email);

      // An admin gets an explicit error, while other callers get the same delayed generic reply as
      // for a real account.
      if (adminChangingAnotherMember) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MATCHING_MEMBER);
        return;
      }

      // Add a delay, do not print error - this would allow attackers to check the
      // information for a known email address
      badAccount(tokenString, res);
      return;
    }

    // Cannot reset password for API accounts
    if (SecurityUtils.checkApiAccount(member.getUsername())) {

      logResetPassword(member);

      if (adminChangingAnotherMember) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.API_ACCOUNT);
        return;
      }

      badAccount(tokenString, res);
      return;
    }

    // A lockout on either the email or the username blocks the request; admins skip this test.
    if (!adminChangingAnotherMember && (
          AccountLockout.isResetPasswordLocked(member.getEmail()) ||
          AccountLockout.isResetPasswordLocked(member.getUsername()))) {

      logResetPassword(member);
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.RESET_PASSWORD_LOCKED);
      return;
    }

    // Without an email, the password cannot be reset
    if ("No Email".equals(member.getEmail())) {
      logResetPassword(member);
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_HAS_NO_EMAIL);
      return;
    }

    // Neither token nor password means the first step; a password sent without a token is refused
    // further down unless the admin flag is set.
    if (tokenString == null && password == null) {

      logResetPassword(member);

      // First step: need to send the email
      try {

        if (!MemberRule.isMemberActivated(member)) {

          // A member that does not have a password yet (and did not activate) gets a random
          // password and new member email
          String newPwd = RuleUtils.generatePassword(12);
          // The 'p' flag added here is removed again when a new password is stored at the end of
          // the second step.
          member.setSubmitPref(Flags.add(member.getSubmitPref(), 'p')); // This adds the 'p' flag.
          member.setPassword(SecurityUtils.encodeAndSaltPassword(newPwd));

          // Use of the admin flag is to maintain the from the admin carried over to the invitation
          // generator
          Member from = adminChangingAnotherMember ? req.getAuthenticatedMember() : null;
          Emails.sendNewMember(db, member, req.getGroup(), from,
              Emails.getNotifyAsyncParameter(req));

        } else {

          // Generate token and send email with request to reset password
          HttpServletRequest hreq = req.getHttpServletRequest();
          Emails.ResetReason reason =
              adminChangingAnotherMember ? Emails.ResetReason.ADMIN : Emails.ResetReason.MEMBER;
          // The User-Agent header is passed along, or null when there is no underlying HTTP
          // request.
          Emails.sendResetPasswordEmail(db, req.getGroup(), member, reason,
              hreq == null ? null : hreq.getHeader("User-Agent"),
              Emails.getNotifyAsyncParameter(req));
        }

      } catch (EmailException ex) {
        LOGGER.error("Failed to send reset password confirmation email", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.EMAIL_ERROR,
            "Failed to send reset password confirmation email: " + ex.getMessage());
        return;

      } catch (FoundationException ex) {
        // Raised by password encoding in the unactivated branch or by building the reset email.
        LOGGER.error("Failed to generate reset password key", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.GENERATOR_EXCEPTION,
            "Failed to generate reset password key: " + ex.getMessage());
        return;
      }

      // Same status as badAccount prints when no token is given, so both replies look alike.
      printResponse(res, "request-successful");
      return;
    }

    // Unless an admin is changing the password for another member, a valid token is required
    if (!adminChangingAnotherMember) {

      // Without the admin flag, a password alone cannot change anything.
      if (tokenString == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID,
            "Token must be specified");
        return;
      }

      // Verify that the token is valid
      PersistentToken token = OAuthQuery.getPersistentToken(db, tokenString, member);
      // The token must be found for this member, carry the RESET_PASSWORD purpose and be
      // unexpired.
      if (token == null || !token.hasPurpose(PersistentToken.Purpose.RESET_PASSWORD) || token.hasExpired()) {
        // Only an unknown token counts against both the username and the email; an expired or
        // wrong-purpose token is refused without a lockout count.
        if (token == null) {
          // Record the failed attempt against the member
          AccountLockout.badResetPassword(member.getUsername());
          AccountLockout.badResetPassword(member.getEmail());
        }
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID);
        return;
      }

    }

    // At this point we know that the token is valid and that it is for a valid member

    // Check password against the rules
    if (!Members.checkPassword(password, MemberRule.isAdministrator(db, member), res)) return;

    // Change password
    try {
      member.setPassword(SecurityUtils.encodeAndSaltPassword(password));
      member.setLastPasswordChange(new Date());
      // Clearing 'p' pairs with the flag set when an unactivated member was sent a generated
      // password.
      member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'p')); // This removes the 'p' flag.
    } catch (FoundationException ex) {
      LOGGER.error("Failed to encode new password", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.GENERATOR_EXCEPTION,
          "Failed to encode new password: " + ex.getMessage());
      return;
    }
    // A successful change clears login lockouts kept under both the username and the email.
    AccountLockout.unlockLogin(member.getUsername());
    AccountLockout.unlockLogin(member.getEmail());

    // Revocation records whether an admin or the member's own reset caused it.
    PasswordChange.revokeTokens(db, member,
        adminChangingAnotherMember ? PasswordChange.Reason.BY_ADMIN : PasswordChange.Reason.RESET);

    try {
      // The password is already set by this point, so an error here only reports the failed
      // notice.
      Emails.sendPasswordChangeEmail(db, member, req.getGroup(),
          Emails.getNotifyAsyncParameter(req));

    } catch (EmailException ex) {
      LOGGER.error("Failed to send generate password changed email", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.EMAIL_ERROR,
          "Failed to send generate password changed email: " + ex.getMessage());
      return;
    }

    // Log to the security logs
    String who = MemberRule.hasEmail(member) ? member.getEmail() : member.getUsername();
    // Admin changes are logged at warn level, member resets at info.
    if (adminChangingAnotherMember) {
      SecurityLog.warn(SecurityLog.EventType.PASSWORD_CHANGE,
          "Password changed by admin for {}", who);
    } else {
      SecurityLog.info(SecurityLog.EventType.PASSWORD_CHANGE, "Password changed for {}", who);
    }

    printResponse(res, "password-changed");

    // When we change the password, the Member object has been changed, so we must remove it
    // completely from the cache
    (new MembershipCache()).remove(member.getId());
  }

  /**
   * Bad account (token and email checking)
   *
   * @param token The token for the account - if any
   * @param res   The response
   *
   * @throws IOException if there is a problem writing to the response
   */
  private void badAccount(@Nullable String token, GeneratorResponse res) throws IOException {
    // Add a delay, do not print error (this would allow attackers to check the
    // information for a known email address)
    try {
      // Math.random is in [0, 1), so the pause ranges from 100 ms to just under 600 ms; an
      // interrupt ends it early and is ignored.
      Thread.sleep(100 + (long)(Math.random() * 500));
    } catch (InterruptedException ex) {
    }
    // With a token the reply is TOKEN_INVALID, as for a bad token on a real account; without one
    // it matches a real success.
    if (token != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID);
    } else {
      printResponse(res, "request-successful");
    }
  }

  /**
   * Write a generic XML response. We just specify the object, as we don't want to give any hint about
   * whether the email exists or not.
   *
   * <reset-password status="#"/>
   *
   * @param status   Status to print.
   *
   * @throws IOException if there is a problem writing to the response
   */
  private void printResponse(GeneratorResponse res, String status) throws IOException {
    // Prints an object named "reset-password" holding only the status field, then flushes.
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("reset-password");
    out.field("status", status);
    out.endObject();
    out.flush();
  }

  /**
   * Write a line in the reset password log
   *
   * @param username The user name
   * @param email    The email (optional)
   */
  private static void logResetPassword(String username, @Nullable String email) {
    // A null or empty email falls back to the username.
    LOGGER.info("Reset password requested for {}", email == null || email.isEmpty() ? username : email);
  }

  /**
   * Write a line in the reset password log
   *
   * @param mem The member
   */
  private static void logResetPassword(Member mem) {
    // "No Email" marks a member without an address, so the username is logged in its place.
    final String user = "No Email".equals(mem.getEmail()) ? mem.getUsername() : mem.getEmail();
    LOGGER.info("Reset password requested for {}", user);
  }

}
