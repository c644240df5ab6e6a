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
import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;

import java.io.IOException;
import java.util.List;

/// Creates a verified email authenticator for a member, using the member's registered email.
///
/// If the member has an unverified authenticator for the registered email, it is verified instead.
/// If the member already has a verified one, an error is returned.
///
@Requires(database = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class CreateAuthenticatorForMember implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewMemberCheck(req.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Member member = req.getMember();
    assert member != null; // Handled by permission check

    Database db = req.getDatabase();
    Authenticator authenticator = null;
    try {
      // Find existing email authenticators
      AuthenticatorType type = AuthenticatorType.EMAIL_OTP;
      List<Authenticator> authenticators = Authenticators.listAuthenticatorsForMemberType(db, member.getId(), type.id());
      for (Authenticator candidate : authenticators) {
        String email = ConfidentialData.getData(candidate);
        if (email == null || email.isEmpty()) {
          if (candidate.isVerified()) {
            res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.AUTHENTICATOR_LIMIT_REACHED, "Unable to create another email-otp verified authenticator");
            return;
          }
          // Unverified email authenticator will have the same effect
          authenticator = candidate;
          authenticator.setVerified(true);
        }
      }

      if (authenticator == null) {
        // There isn't an existing authenticator, this is the admin creating it

        // Create and validate
        authenticator = new Authenticator();
        authenticator.setType(type.id());
        ConfidentialData.setData(authenticator, "");
        authenticator.setName("Email to your registered email");
        authenticator.setMember(member);
        authenticator.setVerified(true);
        // Save
        authenticator.insert(db);
        // Logging
        SecurityLog.warn(SecurityLog.EventType.MFA, "Admin created authenticator {}", authenticator);
      } else {
        // There is an existing authenticator that was not verified
        authenticator.setVerified(true);
        // Log the verification
        SecurityLog.warn(SecurityLog.EventType.MFA, "Admin verified authenticator {}", authenticator);
      }
    } catch (IllegalArgumentException ex) {
      // Problem with the parameters
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.AUTHENTICATOR_INVALID, ex.getMessage());
      return;
    }

    // Print result
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("authenticator-creation");
    out.writeAuthenticator(authenticator);
    out.endObject();
    out.flush();
  }

}
