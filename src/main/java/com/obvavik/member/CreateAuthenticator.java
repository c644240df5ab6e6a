/*
 * Creates an unverified multi-factor authenticator of the requested type for the signed-in member.
 * `process` checks that the type is supported and that the member's count of that type is under
 * its cap. It then calls `createAuthenticator`, which reads the type-specific parameters and
 * dispatches to one builder per type. Afterwards `process` attaches the member and an optional
 * name, inserts the record, logs it and prints it. The builders signal bad input with
 * `IllegalArgumentException` or `InvalidPhoneNumber`, and `process` turns each into a bad-request
 * error.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.mfa.MFA;
import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.base.mfa.recovery.BackupCodes;
import com.obvavik.base.mfa.sms.InvalidPhoneNumber;
import com.obvavik.base.mfa.sms.PhoneNumber;
import com.obvavik.base.mfa.totp.TOTP;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

/// Creates an authenticator for the authenticated member.
///
/// Authenticators created by this service are not verified.
///
@Requires(database = true, parameters = {"type"})
@Output(types = {OutputType.XML, OutputType.JSON})
public final class CreateAuthenticator implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Only an authenticated internal member can create authenticators for themselves.
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Member member = req.getAuthenticatedMember();
    assert member != null; // Handled by permission check

    // Check parameter
    String requestedType = req.getParameter(StandardParameters.type);
    assert requestedType != null; // Handled by requirement check

    // An unknown type name is refused before any database access.
    if (!MFA.isSupportedType(requestedType)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.AUTHENTICATOR_TYPE_UNSUPPORTED, "Unsupported authenticator type");
      return;
    }

    // Common optional parameters
    String name = req.getParameter(StandardParameters.name);

    Database db = req.getDatabase();
    Authenticator authenticator;
    try {
      // Check limits
      @Nullable AuthenticatorType type = AuthenticatorType.fromId(requestedType);
      // The list covers only the requested type, because each type has its own cap.
      List<Authenticator> authenticators = Authenticators.listAuthenticatorsForMemberType(db, member.getId(), requestedType);
      // For example, a member who already has 3 TOTP apps is refused a fourth.
      if (hasReachedMaxAuthenticators(type, authenticators.size())) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.AUTHENTICATOR_LIMIT_REACHED, "Unable to create more authenticators of this type");
        return;
      }

      // Create and validate
      authenticator = createAuthenticator(req, type);
      // The member is attached after the builder returns, and a supplied name overrides the
      // builder's default name.
      authenticator.setMember(member);
      if (name != null) authenticator.setName(name);
      // Every type, including recovery codes, starts unverified here.
      authenticator.setVerified(false);

      // Save
      authenticator.insert(db);

      // Logging
      SecurityLog.info(SecurityLog.EventType.MFA, "Created authenticator {}", authenticator);

    } catch (IllegalArgumentException ex) {
      // Problem with the parameters
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.AUTHENTICATOR_INVALID, ex.getMessage());
      // The exception message from the builder is returned to the caller as the error detail.
      return;
    } catch (InvalidPhoneNumber ex) {
      // Invalid phone number
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_PHONE_NUMBER, "Invalid phone number");
      return;
    }

    // Print result
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("authenticator-creation");
    out.writeAuthenticator(authenticator);
    out.endObject();
    out.flush();
  }

  // A null type, where `fromId` did not recognise the id, raises the same exception as an
  // unhandled enum constant, so both produce `AUTHENTICATOR_INVALID`.
  private Authenticator createAuthenticator(GeneratorRequest req, @Nullable AuthenticatorType type) throws IllegalArgumentException, InvalidPhoneNumber {
    if (type == null) throw new IllegalArgumentException("Unsupported authenticator type");

    // Type-specific parameters
    int digits = (int)req.getParameter("digits", 6L);
    // Digits default to 6 and the algorithm to `sha1`, and both are read for every type but used
    // only by TOTP.
    String algorithm = req.getParameter("algorithm", "sha1");

    // Create authenticator
    return switch (type) {
      // Each case reads only its own parameters, and the `default` branch catches any enum
      // constant without a builder.
      case EMAIL_OTP -> createEmailAuthenticator(req.getParameter(StandardParameters.email));
      case SMS_OTP -> createSMSAuthenticator(req.getParameter("phone"));
      case TOTP -> createTOTPAuthenticator(digits, algorithm);
      case WEBAUTHN -> createWebAuthnAuthenticator(req.getParameter("attachment"), req.getParameter("hints"));
      case RECOVERY -> createRecoveryAuthenticator();
      default -> throw new IllegalArgumentException("Unsupported authenticator type");
    };
  }

  // An empty or absent email stores an empty string, which the name ties to the member's
  // registered email, while any other value must pass `Emails.isAddress` or the builder throws.
  private Authenticator createEmailAuthenticator(@Nullable String email) throws IllegalArgumentException {
    Authenticator authenticator = new Authenticator();
    authenticator.setType(AuthenticatorType.EMAIL_OTP.id());
    if (email == null || email.isEmpty()) {
      ConfidentialData.setData(authenticator, "");
      authenticator.setName("Email to your registered email");
    } else {
      if (!Emails.isAddress(email)) {
        throw new IllegalArgumentException("Invalid email address");
      }
      ConfidentialData.setData(authenticator, email);
      authenticator.setName("Email to "+email);
    }
    return authenticator;
  }

  private Authenticator createSMSAuthenticator(@Nullable String phone) throws IllegalArgumentException, InvalidPhoneNumber {
    if (phone == null) throw new IllegalArgumentException("Missing phone number");
    // The number is normalised to E.164 or `InvalidPhoneNumber` is thrown, and the name shows the
    // last four characters, so `+441234567890` gives `7890`.
    String phoneE164 = PhoneNumber.of(phone).toString();

    Authenticator authenticator = new Authenticator();
    authenticator.setType(AuthenticatorType.SMS_OTP.id());
    ConfidentialData.setData(authenticator, phoneE164);
    authenticator.setName("SMS phone ending in "+phoneE164.substring(phoneE164.length() - 4));
    return authenticator;
  }

  private Authenticator createTOTPAuthenticator(int digits, String algorithm) throws IllegalArgumentException {
    // Both checks run before any authenticator is built, so bad values never reach
    // `setParameters`.
    if (!TOTP.isValidCodeLength(digits)) {
        throw new IllegalArgumentException("Invalid digits");
      }

    if (!TOTP.isValidAlgorithm(algorithm)) {
      throw new IllegalArgumentException("Invalid algorithm");
    }

    Authenticator authenticator = new Authenticator();
    authenticator.setType(AuthenticatorType.TOTP.id());
    // The secret is stored as confidential data, while digits and algorithm are stored as
    // parameters.
    ConfidentialData.setData(authenticator, TOTP.newSecret());
    authenticator.setName("Authenticator app");
    // Add parameters
    TOTP.setParameters(authenticator, digits, algorithm);
    return authenticator;
  }

  private Authenticator createWebAuthnAuthenticator(@Nullable String attachment, @Nullable String hints) {
    Authenticator authenticator = new Authenticator();
    authenticator.setType(AuthenticatorType.WEBAUTHN.id());
    // Attachment or hint values that are not accepted are dropped silently rather than refused.
    String validAttachment = filterAttachment(attachment);
    if (validAttachment != null) {
      authenticator.putParameter("attachment", validAttachment);
    }
    String validHints = filterHints(hints);
    if (validHints != null) {
      authenticator.putParameter("hints", validHints);
    }
    authenticator.setName("Device, passkey or security key");
    return authenticator;
  }

  private Authenticator createRecoveryAuthenticator() {
    Authenticator authenticator = new Authenticator();
    authenticator.setType(AuthenticatorType.RECOVERY.id());
    authenticator.setName("Backup codes (10 left)");
    // Ten new backup codes are generated, matching the count shown in the name.
    ConfidentialData.setData(authenticator, BackupCodes.newBackupCodes(10).asData());
    return authenticator;
  }

  /**
   * Checks whether the member has reached the maximum number of authenticators of a type.
   *
   * @param type  The authenticator type
   * @param count The current number of authenticators of the same type
   *
   * @return {@code true} if the limit is reached of the configured authenticators of this type.
   */
  private boolean hasReachedMaxAuthenticators(@Nullable AuthenticatorType type, int count) {
    // A null type falls through to the final branch with a limit of 1.
    if (type == AuthenticatorType.WEBAUTHN) {
      // A maximum of 10 WebAuthn authenticators
      return count >= 10;

    } else if  (type == AuthenticatorType.TOTP) {
      // A maximum of 3 TOTP apps
      return count >= 3;

    } else {
      // Other authenticators are limited to 1.
      return count >= 1;
    }
  }

  /**
   * Returns the subset of hints that are "security-key", "client-device" or "hybrid", without duplicates.
   *
   * @param hints   the requested hints from the front-end
   *
   * @return a list of filtered hints in string format, or `null` if there are no valid hints
   */
  private static @Nullable String filterHints(@Nullable String hints) {
    // For example, `hybrid,foo,hybrid,security-key` becomes `hybrid,security-key`.
    if (hints == null) return null;

    var filtered = new StringBuilder();
    for (String part : hints.split(",")) {
      if (!(part.equals("security-key") ||
          part.equals("client-device") ||
          part.equals("hybrid"))) continue;

      // A substring search is enough to detect duplicates here, because none of the three accepted
      // values contains another.
      if (filtered.indexOf(part) < 0) {
        if (!filtered.isEmpty()) filtered.append(",");
        filtered.append(part);
      }
    }
    if (!filtered.isEmpty()) return filtered.toString();
    return null;
  }

  /**
   * Returns the authenticator attachment if it is "platform" or "cross-platform".
   *
   * @param attachment   the requested attachment from the front-end
   *
   * @return the `attachment` if it is a valid value, otherwise `null`.
   */
  private static @Nullable String filterAttachment(@Nullable String attachment) {
    // Matching is exact and case-sensitive, so `Platform` is dropped.
    if (attachment == null) return null;
    if (!(attachment.equals("platform") ||
        attachment.equals("cross-platform"))) return null;
    return attachment;
  }

}
