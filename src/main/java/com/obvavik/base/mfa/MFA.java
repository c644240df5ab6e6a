/*
 * Multi-factor sign-in: issues challenges for a member's authenticators and checks the responses.
 */
package com.obvavik.base.mfa;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.base.mfa.recovery.BackupCodes;
import com.obvavik.base.mfa.totp.TOTP;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;

/**
 * Multi-factor authentication (setting "mfaEnabled", default true). Supported types are TOTP,
 * email one-time codes and backup codes; SMS needs a gateway and WebAuthn a verifier, neither of
 * which this server has. A pending challenge lasts ten minutes and allows five wrong responses;
 * the session holds its member id, its id and the remember-me choice.
 */
public final class MFA {

  /**
   * This session attribute holds the id of the session's live challenge, which is the key into
   * PENDING.
   */
  private static final String CHALLENGE_ID = "ps-challenge-id";

  /**
   * This session attribute holds the remember-me choice recorded when the challenge was first
   * requested.
   */
  private static final String REMEMBER = "ps-challenge-remember";

  /**
   * 10 × 60,000 = 600,000 ms, which is ten minutes.
   */
  private static final long LIFETIME = 10 * 60_000L;

  private static final int MAX_FAILURES = 5;

  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * This is the server-side state of one issued challenge. codeHash is set only for email codes,
   * and failures counts wrong responses.
   */
  private static final class Pending {
    final long memberId;
    final String authenticatorId;
    /**
     * The creation time, taken when the object is built, drives expiry and the password-change
     * comparison.
     */
    final long created = System.currentTimeMillis();
    final @Nullable String codeHash;
    int failures;

    Pending(long memberId, String authenticatorId, @Nullable String codeHash) {
      this.memberId = memberId;
      this.authenticatorId = authenticatorId;
      this.codeHash = codeHash;
    }
  }

  /**
   * Pending challenges are keyed by challenge id and shared across all sessions and threads. They
   * live only in memory, so a restart drops them.
   */
  private static final Map<String, Pending> PENDING = new ConcurrentHashMap<>();

  private MFA() {}

  public static boolean isEnabled() {
    return GlobalSettings.getBoolean("mfaEnabled", true);
  }

  /** @return <code>true</code> for the ids of the types this server can challenge. */
  public static boolean isSupportedType(String type) {
    AuthenticatorType t = AuthenticatorType.fromId(type);
    return t == AuthenticatorType.TOTP || t == AuthenticatorType.EMAIL_OTP || t == AuthenticatorType.RECOVERY;
  }

  /**
   * Issues a challenge for the member's first supported authenticator, backup codes last, and
   * records the "remember" parameter for the sign-in that follows.
   */
  public static ChallengeRequest challenge(Database db, Member member, HttpServletRequest req, List<Authenticator> authenticators) {
    Authenticator chosen = null;
    // The first supported authenticator is kept unless it is a backup-code one. For example, with
    // [recovery, totp, email-otp], recovery is taken, totp replaces it, and email-otp is then
    // skipped. Backup codes are chosen only when nothing else is supported.
    for (Authenticator a : authenticators) {
      if (!isSupportedType(a.getType())) continue;
      if (chosen == null || AuthenticatorType.RECOVERY.id().equals(chosen.getType())) chosen = a;
    }
    // The remember choice is stored even when no authenticator qualifies.
    req.getSession(true).setAttribute(REMEMBER, "true".equals(req.getParameter("remember")));
    return issue(member, req, chosen);
  }

  /** Issues a challenge for the authenticator named by the "authenticator" parameter. */
  public static ChallengeRequest switchAuthenticator(Database db, Member member, HttpServletRequest req, List<Authenticator> authenticators) {
    String wanted = req.getParameter("authenticator");
    for (Authenticator a : authenticators) {
      // Only the member's own authenticators are searched. An unknown or unsupported id gives an
      // unsuccessful request.
      if (a.getPublicId().equals(wanted) && isSupportedType(a.getType())) return issue(member, req, a);
    }
    return new ChallengeRequest(null);
  }

  private static ChallengeRequest issue(Member member, HttpServletRequest req, @Nullable Authenticator authenticator) {
    if (authenticator == null) return new ChallengeRequest(null);
    AuthenticatorType type = AuthenticatorType.fromId(authenticator.getType());
    // Every caller passes only authenticators that passed isSupportedType, so fromId cannot return
    // null here.
    assert type != null;
    String codeHash = null;
    if (type == AuthenticatorType.EMAIL_OTP) {
      // The code is a zero-padded six-digit number, so 42 becomes "000042".
      String code = String.format("%06d", RANDOM.nextInt(1_000_000));
      // An empty or null stored address falls back to the member's account email.
      String address = ConfidentialData.getData(authenticator);
      try {
        // The email is sent before any state changes. On failure, the session's earlier challenge
        // stays valid and no new one is created.
        Emails.sendChallengeCode(member, address == null || address.isEmpty() ? member.getEmail() : address, code);
      } catch (EmailException ex) {
        SecurityLog.warn(SecurityLog.EventType.MFA, "Unable to send challenge code: {}", ex.getMessage());
        return new ChallengeRequest(null);
      }
      // Only the SHA-256 hash of the code is kept, never the code itself.
      codeHash = hash(code);
    }
    HttpSession session = req.getSession(true);
    Object previous = session.getAttribute(CHALLENGE_ID);
    // Each session holds one live challenge: the previous one is removed before the new one is
    // stored.
    if (previous != null) PENDING.remove(previous);
    // Expired entries are swept here on every issue, which is how abandoned challenges are removed
    // from memory.
    PENDING.values().removeIf(p -> System.currentTimeMillis() - p.created > LIFETIME);
    String id = SecurityUtils.randomToken(18);
    Pending pending = new Pending(member.getId(), authenticator.getPublicId(), codeHash);
    PENDING.put(id, pending);
    session.setAttribute(SecurityUtils.CHALLENGE_MEMBER_ID, member.getId());
    session.setAttribute(CHALLENGE_ID, id);
    SecurityLog.info(SecurityLog.EventType.MFA, "Issued {} challenge to member {}", type.id(), member.getUsername());
    // The expiry the client sees is created + LIFETIME, the same limit that check enforces.
    return new ChallengeRequest(new Challenge(id, authenticator.getPublicId(), type, pending.created + LIFETIME));
  }

  /**
   * Checks the response ("code" or "credential" parameter) to the session's challenge, whose id is
   * the "challenge" parameter.
   */
  public static ChallengeResult checkChallenge(HttpServletRequest req, Database db) throws DatabaseException {
    HttpSession session = req.getSession(false);
    String id = session == null ? null : (String) session.getAttribute(CHALLENGE_ID);
    // The challenge parameter must equal the session's id, so a request cannot answer a challenge
    // issued to another session.
    if (id == null || !id.equals(req.getParameter("challenge"))) return ChallengeResult.INVALID;
    Pending pending = PENDING.get(id);
    if (pending == null) return ChallengeResult.INVALID;
    // The authenticator is looked up from the stored member and public id, never from the request.
    Authenticator authenticator = Authenticators.getAuthenticator(db, pending.memberId, pending.authenticatorId);
    // "code" takes precedence, and "credential" is used only when "code" is absent.
    String response = req.getParameter("code") != null ? req.getParameter("code") : req.getParameter("credential");
    if (authenticator == null || response == null) return ChallengeResult.INVALID;
    ChallengeResult result = check(id, pending, authenticator, response);
    // After a plain FAILED, the session keeps the id so the member can retry. After success,
    // expiry or lockout, the id is dropped, and check has already removed the entry from PENDING.
    if (result != ChallengeResult.FAILED) session.removeAttribute(CHALLENGE_ID);
    return result;
  }

  /**
   * Checks a response for the authenticator, e.g. to verify a new one. TOTP codes and backup codes
   * need no stored challenge; email codes need the pending challenge of that id.
   */
  public static ChallengeResult verify(Database db, Authenticator authenticator, String challengeId, String response) {
    Pending pending = PENDING.get(challengeId);
    if (pending != null) {
      // A pending challenge may only be answered with the authenticator it was issued for.
      if (!pending.authenticatorId.equals(authenticator.getPublicId())) return ChallengeResult.INVALID;
      return check(challengeId, pending, authenticator, response);
    }
    // An email code cannot be checked without its stored hash, so it needs a pending challenge.
    if (AuthenticatorType.EMAIL_OTP.id().equals(authenticator.getType())) return ChallengeResult.INVALID;
    // This path has no pending entry, so wrong responses are not counted and never lead to
    // LOCKED_OUT.
    return matches(null, authenticator, response) ? ChallengeResult.SUCCESS : ChallengeResult.FAILED;
  }

  private static ChallengeResult check(String id, Pending pending, Authenticator authenticator, String response) {
    // Expiry is tested before the response, so a correct code after ten minutes still yields
    // EXPIRED.
    if (System.currentTimeMillis() - pending.created > LIFETIME) {
      PENDING.remove(id);
      return ChallengeResult.EXPIRED;
    }
    if (matches(pending, authenticator, response)) {
      PENDING.remove(id);
      SecurityLog.info(SecurityLog.EventType.MFA, "Challenge passed with authenticator {}", authenticator.getPublicId());
      return ChallengeResult.SUCCESS;
    }
    // The count is incremented before the comparison. Wrong responses 1 to 4 return FAILED, and
    // the fifth returns LOCKED_OUT and voids the challenge.
    if (++pending.failures >= MAX_FAILURES) {
      PENDING.remove(id);
      SecurityLog.warn(SecurityLog.EventType.MFA, "Too many wrong responses with authenticator {}", authenticator.getPublicId());
      return ChallengeResult.LOCKED_OUT;
    }
    return ChallengeResult.FAILED;
  }

  private static boolean matches(@Nullable Pending pending, Authenticator authenticator, String response) {
    AuthenticatorType type = AuthenticatorType.fromId(authenticator.getType());
    if (type == AuthenticatorType.TOTP) return TOTP.verify(authenticator, response);
    if (type == AuthenticatorType.EMAIL_OTP) {
      // The Base64 SHA-256 hashes are compared with MessageDigest.isEqual. The response is trimmed
      // first, so spaces around the code are accepted.
      return pending != null && pending.codeHash != null && MessageDigest.isEqual(
          pending.codeHash.getBytes(StandardCharsets.US_ASCII), hash(response.trim()).getBytes(StandardCharsets.US_ASCII));
    }
    if (type == AuthenticatorType.RECOVERY) {
      String data = ConfidentialData.getData(authenticator);
      BackupCodes codes = BackupCodes.fromData(data == null ? "" : data);
      // A successful use consumes the code. The remaining codes are written back to the
      // authenticator object, and its name is updated to show how many are left.
      if (!codes.use(response)) return false;
      ConfidentialData.setData(authenticator, codes.asData());
      authenticator.setName("Backup codes (" + codes.remaining() + " left)");
      return true;
    }
    // SMS, WebAuthn and unknown types never match.
    return false;
  }

  private static String hash(String code) {
    try {
      // SHA-256 must be provided by every Java platform, so the catch branch is not expected to
      // run.
      return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** @return Whether the member asked to be remembered when the challenge was issued. */
  public static boolean hasRememberMe(HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    // Boolean.TRUE.equals treats a missing attribute as false.
    return session != null && Boolean.TRUE.equals(session.getAttribute(REMEMBER));
  }

  /** @return <code>true</code> if the member's password changed after the session's challenge was issued. */
  public static boolean isPasswordChangedSinceChallenge(HttpServletRequest req, Member member) {
    HttpSession session = req.getSession(false);
    Object id = session == null ? null : session.getAttribute(CHALLENGE_ID);
    Pending pending = id == null ? null : PENDING.get(id);
    Date changed = member.getLastPasswordChange();
    // This can only be true while the challenge is still pending. After success, expiry or
    // cancellation the entry is gone, and the result is false.
    return pending != null && changed != null && changed.getTime() > pending.created;
  }

  /** Drops the member's pending challenges. */
  public static void cancelChallenges(long memberId) {
    // Challenges are removed from every session of the member. The sessions still hold the old
    // ids, so checkChallenge then returns INVALID.
    PENDING.values().removeIf(p -> p.memberId == memberId);
  }

}
