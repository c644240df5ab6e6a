/*
 * Password hashing and checks, the signed-in member in the HTTP session, remember-me cookies,
 * ID token sign-in and the server's secret key.
 */
package com.obvavik.base.security;

import com.obvavik.base.FoundationException;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Security helpers. The HTTP session attribute {@link #MEMBER_ID} holds the signed-in member's
 * id (a Long); {@link #getMember(HttpServletRequest, Database)} resolves it, falling back to a
 * valid remember-me cookie. Passwords are stored as "pbkdf2$iterations$salt$hash" (PBKDF2 with
 * HmacSHA256, base64 parts).
 */
public final class SecurityUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(SecurityUtils.class);

  /** Session attribute holding the signed-in member's id (Long). */
  public static final String MEMBER_ID = "ps-memberid";

  /** Session attribute holding the member id of a pending multi-factor challenge (Long). */
  public static final String CHALLENGE_MEMBER_ID = "ps-challenge-memberid";

  /** Session attribute set to Boolean.TRUE when archived groups are shown. */
  public static final String ARCHIVED_GROUPS = "ps-archived-groups";

  /** Name of the remember-me cookie. */
  public static final String REMEMBER_ME_COOKIE = "ps-remember";

  private static final SecureRandom RANDOM = new SecureRandom();

  private static final int ITERATIONS = 100_000;

  private static byte @Nullable [] serverKey;

  private SecurityUtils() {}

  // Passwords -------------------------------------------------------------------------------------

  /**
   * @return The salted PBKDF2 hash of the password, as stored in the member's password column.
   */
  public static String encodeAndSaltPassword(String password) throws FoundationException {
    byte[] salt = new byte[16];
    RANDOM.nextBytes(salt);
    Base64.Encoder b64 = Base64.getEncoder();
    return "pbkdf2$" + ITERATIONS + "$" + b64.encodeToString(salt) + "$" + b64.encodeToString(pbkdf2(password, salt, ITERATIONS));
  }

  /**
   * @return <code>true</code> if the password matches the hash made by encodeAndSaltPassword.
   */
  public static boolean checkPassword(String password, @Nullable String encoded) throws FoundationException {
    if (encoded == null) return false;
    String[] parts = encoded.split("\\$");
    if (parts.length != 4 || !"pbkdf2".equals(parts[0])) return false;
    try {
      byte[] salt = Base64.getDecoder().decode(parts[2]);
      byte[] expected = Base64.getDecoder().decode(parts[3]);
      return MessageDigest.isEqual(expected, pbkdf2(password, salt, Integer.parseInt(parts[1])));
    } catch (IllegalArgumentException ex) {
      return false;
    }
  }

  private static byte[] pbkdf2(String password, byte[] salt, int iterations) throws FoundationException {
    try {
      PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    } catch (GeneralSecurityException ex) {
      throw new FoundationException("Unable to hash password", ex);
    }
  }

  /**
   * Checks a username and password, counting failures against the username.
   *
   * @param credentials The username (index 0) and password (index 1)
   * @param ip          The remote address, for the log
   *
   * @throws LockedAccountException If the username is locked out, whether the password is right or not
   */
  public static boolean checkPassword(Database db, String[] credentials, String ip)
      throws DatabaseException, LockedAccountException {
    String username = credentials[0];
    if (AccountLockout.isLoginLocked(username)) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Sign-in refused for locked account {} from {}", username, ip);
      throw new LockedAccountException("Account locked: " + username);
    }
    Member member = username.isEmpty() ? null : DatabaseQuery.getMemberByUsername(db, username);
    boolean valid;
    try {
      valid = member != null && checkPassword(credentials[1], member.getPassword());
    } catch (FoundationException ex) {
      LOGGER.error("Unable to check password", ex);
      valid = false;
    }
    if (valid) {
      AccountLockout.unlockLogin(username);
    } else {
      AccountLockout.badLogin(username);
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Failed sign-in for {} from {}", username, ip);
    }
    return valid;
  }

  /**
   * @return <code>true</code> if the username is one of the API accounts (setting "apiAccounts",
   * comma separated), whose password cannot be reset.
   */
  public static boolean checkApiAccount(@Nullable String username) {
    if (username == null) return false;
    for (String account : GlobalSettings.getString("apiAccounts", "").split(",")) {
      if (account.trim().equalsIgnoreCase(username)) return true;
    }
    return false;
  }

  // Session ---------------------------------------------------------------------------------------

  /**
   * Signs the member in: the session (a new one, when renewSession is set) holds the member id.
   */
  public static void login(Database db, String username, HttpServletRequest req, boolean renewSession) {
    Member member;
    try {
      member = DatabaseQuery.getMemberByUsername(db, username);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to load member to sign in", ex);
      return;
    }
    if (member == null) return;
    HttpSession session = req.getSession(false);
    if (renewSession && session != null) {
      session.invalidate();
      session = null;
    }
    if (session == null) session = req.getSession(true);
    session.removeAttribute(CHALLENGE_MEMBER_ID);
    session.setAttribute(MEMBER_ID, member.getId());
    SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, "Member {} signed in", member.getUsername());
  }

  /** Signs the member in a new session. */
  public static void login(Database db, String username, HttpServletRequest req) {
    login(db, username, req, true);
  }

  /** Signs out: ends the session and clears the remember-me cookie. */
  public static void logout(Database db, HttpServletRequest req, HttpServletResponse res) {
    HttpSession session = req.getSession(false);
    if (session != null) session.invalidate();
    Cookie cookie = new Cookie(REMEMBER_ME_COOKIE, "");
    cookie.setPath("/");
    cookie.setMaxAge(0);
    res.addCookie(cookie);
  }

  /** @return The id of the member signed in the session, or <code>null</code>. */
  public static @Nullable Long getSessionMemberId(@Nullable HttpSession session) {
    if (session == null) return null;
    Object id = session.getAttribute(MEMBER_ID);
    return id instanceof Long l ? l : null;
  }

  /**
   * @return The member signed in the request's session or, failing that, by a valid remember-me
   * cookie (which then signs the member in a new session); <code>null</code> if none.
   */
  public static @Nullable Member getMember(HttpServletRequest req, Database db) throws QueryFailedException {
    Long id = getSessionMemberId(req.getSession(false));
    if (id != null) return DatabaseQuery.getMemberById(db, id);
    Cookie[] cookies = req.getCookies();
    if (cookies == null) return null;
    for (Cookie c : cookies) {
      if (!REMEMBER_ME_COOKIE.equals(c.getName())) continue;
      String[] parts = c.getValue().split("\\.");
      if (parts.length != 3) return null;
      try {
        long memberId = Long.parseLong(parts[0]);
        if (Long.parseLong(parts[1]) < System.currentTimeMillis()) return null;
        Member member = DatabaseQuery.getMemberById(db, memberId);
        if (member == null || !MessageDigest.isEqual(parts[2].getBytes(StandardCharsets.US_ASCII),
            rememberMeSignature(member, parts[1]).getBytes(StandardCharsets.US_ASCII))) return null;
        req.getSession(true).setAttribute(MEMBER_ID, member.getId());
        return member;
      } catch (NumberFormatException ex) {
        return null;
      }
    }
    return null;
  }

  /**
   * Sets a cookie that signs the member in again for "rememberMeDays" days (default 30). It is
   * signed with the server key and the password hash, so a password change voids it.
   */
  public static void setRememberMeCookie(Database db, HttpServletRequest req, HttpServletResponse res, Member member) {
    int days = GlobalSettings.getInt("rememberMeDays", 30);
    String expiry = Long.toString(System.currentTimeMillis() + days * 86_400_000L);
    Cookie cookie = new Cookie(REMEMBER_ME_COOKIE, member.getId() + "." + expiry + "." + rememberMeSignature(member, expiry));
    cookie.setPath("/");
    cookie.setHttpOnly(true);
    cookie.setSecure(req.isSecure());
    cookie.setMaxAge(days * 86_400);
    res.addCookie(cookie);
  }

  private static String rememberMeSignature(Member member, String expiry) {
    return hmac(member.getId() + "." + expiry + "." + member.getPassword());
  }

  /** Records whether the session shows archived groups. */
  public static void setArchivedGroups(boolean display, HttpSession session) {
    session.setAttribute(ARCHIVED_GROUPS, display);
  }

  /** @return The address of the client. */
  public static String getRemoteIP(HttpServletRequest req) {
    return req.getRemoteAddr();
  }

  /** @return The identity settings. */
  public static IdentityConfig getIdentityConfig() {
    return new IdentityConfig();
  }

  /** @return Whether uploads are scanned for malware (setting "malwareScan", default false). */
  public static boolean isMalwareScan(HttpServletRequest req) {
    return GlobalSettings.getBoolean("malwareScan", false);
  }

  // ID tokens -------------------------------------------------------------------------------------

  /**
   * Identifies the member of an ID token: an HS256 JWT signed with the setting "idTokenSecret",
   * unexpired, whose "email" claim is a member's email. If "idTokenIssuer" is set, the "iss" claim
   * must equal it.
   *
   * @return The member or <code>null</code> if the token is not valid.
   */
  public static @Nullable Member identifyMember(Database db, String token, String ip) {
    String secret = GlobalSettings.get("idTokenSecret");
    String[] parts = token.split("\\.");
    if (secret == null || secret.isEmpty() || parts.length != 3) return null;
    try {
      Base64.Decoder b64 = Base64.getUrlDecoder();
      ObjectMapper mapper = new ObjectMapper();
      JsonNode header = mapper.readTree(b64.decode(parts[0]));
      if (!"HS256".equals(header.path("alg").asText())) return null;
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      byte[] signature = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
      if (!MessageDigest.isEqual(signature, b64.decode(parts[2]))) return null;
      JsonNode claims = mapper.readTree(b64.decode(parts[1]));
      if (!claims.has("exp") || claims.path("exp").asLong() * 1000 < System.currentTimeMillis()) return null;
      String issuer = GlobalSettings.get("idTokenIssuer");
      if (issuer != null && !issuer.equals(claims.path("iss").asText())) return null;
      String email = claims.path("email").asText("");
      return email.isEmpty() ? null : DatabaseQuery.getMemberByEmail(db, email);
    } catch (IOException | GeneralSecurityException | IllegalArgumentException | DatabaseException ex) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Invalid ID token from {}", ip);
      return null;
    }
  }

  // Keys ------------------------------------------------------------------------------------------

  /**
   * @return The server's secret key (32 random bytes kept in appData/security/server.key, made on
   * first use).
   */
  public static synchronized byte[] serverKey() {
    if (serverKey == null) {
      Path file = Path.of(GlobalSettings.getString("appData", "data"), "security", "server.key");
      try {
        if (Files.exists(file)) {
          serverKey = Base64.getDecoder().decode(Files.readString(file).trim());
        } else {
          byte[] key = new byte[32];
          RANDOM.nextBytes(key);
          Files.createDirectories(file.getParent());
          Files.writeString(file, Base64.getEncoder().encodeToString(key));
          serverKey = key;
        }
      } catch (IOException ex) {
        throw new IllegalStateException("Unable to read or write the server key " + file, ex);
      }
    }
    return Arrays.copyOf(serverKey, serverKey.length);
  }

  /** @return The base64url HMAC-SHA256 of the text under the server key. */
  public static String hmac(String text) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(serverKey(), "HmacSHA256"));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** @return A random base64url token of the given number of bytes. */
  public static String randomToken(int bytes) {
    byte[] b = new byte[bytes];
    RANDOM.nextBytes(b);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
  }

}
