/*
 * What a password change revokes: reset and activation tokens, OAuth access tokens and pending
 * multi-factor challenges of the member.
 */
package com.obvavik.base.security;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mfa.MFA;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Revokes the credentials a member's old password gave access to. Remember-me cookies are signed
 * with the password hash and lapse by themselves.
 */
public final class PasswordChange {

  /** Who changed the password. */
  public enum Reason { BY_ADMIN, BY_MEMBER, RESET }

  private PasswordChange() {}

  /**
   * Deletes the member's persistent tokens (table persistent_token), revokes their access tokens
   * and drops their pending challenges.
   */
  public static void revokeTokens(Database db, Member member, Reason reason) throws DatabaseException {
    try (PreparedStatement ps = db.getConnection().prepareStatement("DELETE FROM persistent_token WHERE member_id = ?")) {
      ps.setLong(1, member.getId());
      ps.executeUpdate();
    } catch (SQLException ex) {
      throw new QueryFailedException("Unable to revoke persistent tokens", ex);
    }
    AccessTokenManager.singleton().revokeForMember(member.getId());
    MFA.cancelChallenges(member.getId());
    SecurityLog.info(SecurityLog.EventType.PASSWORD_CHANGE, "Revoked tokens of member {} ({})", member.getId(), reason.name().toLowerCase());
  }

}
