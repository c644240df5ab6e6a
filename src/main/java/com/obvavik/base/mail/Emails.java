/*
 * The emails the member services send (password reset and change, new member, email change,
 * membership complete, challenge codes), sent over SMTP with the relay settings.
 */
package com.obvavik.base.mail;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.mail.health.OutgoingSettings;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and sends plain text emails through the relay of the "smtpServer*" settings, from the
 * address "emailFrom" (default "no-reply@" the website address). Links point to the website
 * address; their tokens are stored in the persistent_token table.
 */
public final class Emails {

  private static final Logger LOGGER = LoggerFactory.getLogger(Emails.class);

  /**
   * A single daemon thread sends the background emails one at a time, in the order they were
   * submitted. Being a daemon, it does not keep the JVM alive, so emails still queued at exit are
   * not sent.
   */
  private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "emails");
    t.setDaemon(true);
    return t;
  });

  /** Why a reset password email is sent. */
  public enum ResetReason { MEMBER, ADMIN, FORCED }

  private Emails() {}

  /** @return <code>true</code> if the text is a single valid email address. */
  public static boolean isAddress(@Nullable String email) {
    // This rejects null, text with no '@', and text starting with '@' before the strict parse.
    // Something like "x@" passes this test and is left for the parse to judge.
    if (email == null || email.indexOf('@') < 1) return false;
    try {
      // The second argument makes the parse strict. Both a parse failure and a validate failure
      // raise AddressException.
      new InternetAddress(email, true).validate();
      return true;
    } catch (AddressException ex) {
      return false;
    }
  }

  /** @return Whether the request asks for emails to be sent in the background ("notify_async=true"). */
  public static boolean getNotifyAsyncParameter(GeneratorRequest req) {
    // A missing parameter, or any value other than exactly "true", means the email is sent at
    // once.
    return "true".equals(req.getParameter("notify_async"));
  }

  /** Tells the member their password was changed. */
  public static void sendPasswordChangeEmail(Database db, Member member, @Nullable Group group, boolean async) throws EmailException {
    // No token is stored for this email. It only points the member to the site root.
    send(member.getEmail(), "Your password was changed",
        "Hello " + member.getFirstName() + ",\n\nThe password of your account " + member.getUsername() + on(group)
        + " was changed.\nIf you did not do this, reset your password at " + site() + " and contact your administrator.\n", async);
  }

  /** Invites a new member to activate their account with a link valid for seven days. */
  public static void sendNewMember(Database db, Member member, @Nullable Group group, @Nullable Member from, boolean async) throws EmailException {
    // The lifetime is 7 × 86,400,000 = 604,800,000 ms. The token row is inserted before sending,
    // so a failed send still leaves the stored token behind.
    String token = newToken(db, member, "ACTIVATE_MEMBER", 7 * 86_400_000L);
    String by = from == null ? "" : " by " + from.getFirstName() + " " + from.getSurname();
    send(member.getEmail(), "Activate your account",
        "Hello " + member.getFirstName() + ",\n\nAn account " + member.getUsername() + " was created for you" + by + on(group)
        + ".\nActivate it and choose your password within seven days:\n" + link("/activate", member, token) + "\n", async);
  }

  /** Sends a link to choose a new password, valid for one hour. */
  public static void sendResetPasswordEmail(Database db, @Nullable Group group, Member member, ResetReason reason,
      @Nullable String userAgent, boolean async) throws EmailException {
    // The lifetime is 3,600,000 ms, which is one hour and matches the text of the email.
    String token = newToken(db, member, "RESET_PASSWORD", 3_600_000L);
    // Because this is a switch expression over the enum, it must cover every ResetReason. A new
    // constant will not compile until it gets a case here.
    String why = switch (reason) {
      case MEMBER -> "You asked to reset the password of your account " + member.getUsername();
      case ADMIN -> "An administrator asked to reset the password of your account " + member.getUsername();
      case FORCED -> "You must choose a new password for your account " + member.getUsername();
    };
    send(member.getEmail(), "Reset your password", "Hello " + member.getFirstName() + ",\n\n" + why + on(group)
        + (userAgent == null ? "" : " (from " + userAgent + ")") + ".\nChoose a new password within one hour:\n"
        + link("/password/reset", member, token) + "\nIf you did not ask for this, ignore this email.\n", async);
  }

  /** Asks the member to confirm a new email address, with a link sent to that address. */
  public static void sendChangeEmail(Database db, @Nullable Group group, Member member, String newEmail, boolean async) throws EmailException {
    // The link goes to the new address, so only someone who reads that mailbox receives the token.
    // The address is URL-encoded and added as a parameter after the token.
    String token = newToken(db, member, "CHANGE_EMAIL", 86_400_000L);
    send(newEmail, "Confirm your new email address", "Hello " + member.getFirstName() + ",\n\nConfirm " + newEmail
        + " as the email address of your account " + member.getUsername() + on(group) + " within one day:\n"
        + link("/email/confirm", member, token) + "&email=" + URLEncoder.encode(newEmail, StandardCharsets.UTF_8) + "\n", async);
  }

  /** Welcomes the member of a membership to its group. */
  public static void sendMembershipComplete(Database db, MemberForGroup mfg, @Nullable Member inviter, boolean async) throws EmailException {
    Member member = mfg.getMember();
    // When there is no inviter, the clause is left out and the sentence ends at the group name.
    String by = inviter == null ? "" : ", invited by " + inviter.getFirstName() + " " + inviter.getSurname();
    send(member.getEmail(), "Welcome to " + mfg.getGroup().getName(), "Hello " + member.getFirstName()
        + ",\n\nYou are now a member of the group " + mfg.getGroup().getName() + by + ".\n" + site() + "\n", async);
  }

  /** Sends a sign-in code for a multi-factor challenge, at once. */
  public static void sendChallengeCode(Member member, String address, String code) throws EmailException {
    // Passing false makes the send synchronous, so a relay failure surfaces to MFA as an
    // EmailException and no challenge is issued.
    send(address, "Your sign-in code", "Hello " + member.getFirstName() + ",\n\nYour sign-in code is " + code
        + ". It is valid for ten minutes.\nIf you did not try to sign in, change your password.\n", false);
  }

  private static String on(@Nullable Group group) {
    // For website address W and group G this gives " on W (G)". Without a group it gives " on W".
    return group == null ? " on " + GlobalSettings.getWebsiteAddress() : " on " + GlobalSettings.getWebsiteAddress() + " (" + group.getName() + ")";
  }

  private static String site() {
    String scheme = GlobalSettings.getWebsiteScheme();
    int port = GlobalSettings.getWebsitePort();
    boolean usual = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
    return scheme + "://" + GlobalSettings.getWebsiteAddress() + (usual ? "" : ":" + port);
  }

  private static String link(String path, Member member, String token) {
    // The username is URL-encoded. The token is appended unchanged.
    return site() + path + "?username=" + URLEncoder.encode(member.getUsername(), StandardCharsets.UTF_8) + "&token=" + token;
  }

  private static String newToken(Database db, Member member, String purpose, long lifetime) throws EmailException {
    String token = SecurityUtils.randomToken(24);
    // Try-with-resources closes only the statement. The connection belongs to db.
    try (PreparedStatement ps = db.getConnection().prepareStatement(
        "INSERT INTO persistent_token (token, member_id, purpose, expires) VALUES (?, ?, ?, ?)")) {
      ps.setString(1, token);
      ps.setLong(2, member.getId());
      ps.setString(3, purpose);
      ps.setTimestamp(4, new Timestamp(System.currentTimeMillis() + lifetime));
      ps.executeUpdate();
    } catch (SQLException ex) {
      // The SQL failure is wrapped in a QueryFailedException, which becomes the cause of an
      // EmailException. This way every method of this class reports failures with one exception
      // type.
      throw new EmailException("Unable to store the email's token", new QueryFailedException("Insert failed", ex));
    }
    return token;
  }

  private static void send(@Nullable String to, String subject, String body, boolean async) throws EmailException {
    // The recipient is checked before anything is built, so a null or invalid address fails in the
    // caller's thread even when async is requested.
    if (!isAddress(to)) throw new EmailException("Not a valid email address: " + to);
    OutgoingSettings smtp = OutgoingSettings.fromSettings();
    // When outgoing mail is disabled, the email fails before any session is created.
    if (smtp.isDisabled()) throw new EmailException("Outgoing mail is not configured (smtpServerAddress)");
    Properties props = new Properties();
    props.put("mail.smtp.host", smtp.host());
    props.put("mail.smtp.port", smtp.port());
    // Connection and read timeouts of 10,000 ms bound how long a stalled relay can block the
    // caller or the emails thread at each step.
    props.put("mail.smtp.connectiontimeout", "10000");
    props.put("mail.smtp.timeout", "10000");
    // IMPLICIT opens the connection with TLS and STARTTLS upgrades it afterwards. Any other mode
    // sets neither property.
    if (smtp.mode() == OutgoingSettings.Mode.IMPLICIT) props.put("mail.smtp.ssl.enable", "true");
    if (smtp.mode() == OutgoingSettings.Mode.STARTTLS) props.put("mail.smtp.starttls.enable", "true");
    // Without authentication, the session is created with a null authenticator and mail.smtp.auth
    // is not set.
    Authenticator auth = null;
    if (smtp.hasAuthentication()) {
      props.put("mail.smtp.auth", "true");
      auth = new Authenticator() {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
          return new PasswordAuthentication(smtp.username(), smtp.password());
        }
      };
    }
    // Every send builds a new Session from the current settings, so changes to the relay settings
    // apply to the next email.
    MimeMessage message = new MimeMessage(Session.getInstance(props, auth));
    try {
      message.setFrom(new InternetAddress(GlobalSettings.getString("emailFrom", "no-reply@" + GlobalSettings.getWebsiteAddress())));
      // The address cannot be null here, because isAddress already rejected null.
      message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
      message.setSubject(subject, "UTF-8");
      message.setText(body, "UTF-8");
      message.setSentDate(new Date());
    } catch (MessagingException ex) {
      throw new EmailException("Unable to build email: " + ex.getMessage(), ex);
    }
    // In async mode the method returns right after queuing. Send failures are then only logged and
    // never reach the caller.
    if (async) {
      ASYNC.submit(() -> {
        try {
          Transport.send(message);
        } catch (MessagingException ex) {
          LOGGER.error("Unable to send email '{}' to {}", subject, to, ex);
        }
      });
      return;
    }
    try {
      Transport.send(message);
    } catch (MessagingException ex) {
      throw new EmailException("Unable to send email: " + ex.getMessage(), ex);
    }
  }

}
