/*
 * Checks a member's response to an MFA challenge for one of their authenticators and marks the
 * authenticator verified on success. The challenge id and authenticator id are required
 * parameters, and the response is taken from "code" or, failing that, "credential". MFA.verify
 * gives a ChallengeResult, and the reply always carries the authenticator's public id, whether
 * this check succeeded and the result's id as status.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.RequireErrorID;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mfa.MFA;
import com.obvavik.base.mfa.core.ChallengeResult;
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

/**
 * A generator to verify an unverified authenticator.
 *
 */
@Requires(
    database=true,
    parameters={"challenge", "authenticator"}
)
@Output(types = { OutputType.XML, OutputType.JSON})
public final class VerifyAuthenticator implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Only an authenticated member can verify, and only their own authenticators.
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    Member member = req.getAuthenticatedMember();
    Database db = req.getDatabase();
    String challengeId = req.getParameter("challenge");
    String authId = req.getParameter(StandardParameters.authenticator);

    // The required parameters and the permission check ensure both are set here.
    assert authId != null && member != null;
    // The lookup is limited to the member's own id, and it may return an already verified
    // authenticator, hence the isVerified test below.
    Authenticator authenticator = Authenticators.getAuthenticator(db, member.getId(), authId);
    if (authenticator == null) {
      res.setError(GeneratorStatus.BAD_REQUEST,
          MemberErrorID.AUTHENTICATOR_NOT_FOUND,
          "No matching authenticator to verify");
      return;
    }


    String code = req.getParameter(StandardParameters.code);
    // "code" takes precedence; "credential" is read only when "code" is absent.
    String challengeResponse = code != null ? code : req.getParameter("credential");
    if (challengeResponse == null) {
      res.setError(GeneratorStatus.BAD_REQUEST,
          RequireErrorID.PARAMETER_MISSING,
          "No challenge response to verify");
      return;
    }

    assert challengeId != null;

    ChallengeResult result = MFA.verify(db, authenticator, challengeId, challengeResponse);
    // The flag is set and logged only on the first successful check, so a repeat success changes
    // nothing.
    if (result == ChallengeResult.SUCCESS && !authenticator.isVerified()) {
      // Verify this device
      authenticator.setVerified(true);
      SecurityLog.info(SecurityLog.EventType.MFA, "Verified authenticator {}", authenticator);
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("authenticator-verification");
    out.field("authenticator", authenticator.getPublicId());
    // Reflects this challenge's outcome, not the stored verified flag, so a failed check on a
    // verified authenticator reports false.
    out.field("verified", result == ChallengeResult.SUCCESS);
    out.field("status", result.id());
    out.endObject();

    out.flush();
  }

}
