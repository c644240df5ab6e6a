/*
 * Finds who is calling and runs a permission check; a refused caller gets 401 when not signed in
 * and 403 when signed in.
 */
package com.obvavik.base.permission;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.web.WebRequest;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

/**
 * Runs permission checks for the services.
 */
public final class PermissionManager {

  private PermissionManager() {}

  /**
   * Fills in the caller and runs the check.
   *
   * @return whether the caller may go on
   */
  public static boolean check(HttpServletRequest req, Database db, Permissions perm, PermissionCheck check) throws QueryFailedException {
    Member member = SecurityUtils.getMember(req, db);
    perm.userDetails = member != null ? new UserDetailsManager().get(db, member.getId()) : null;
    return check.isAllowed(perm, db);
  }

  /**
   * Runs the check and, when it refuses, answers 401 (not signed in) or 403 (signed in).
   *
   * @return whether the caller may go on
   */
  public static boolean check(HttpServletRequest req, HttpServletResponse res, Database db, Permissions perm, PermissionCheck check)
      throws QueryFailedException, IOException {
    if (check(req, db, perm, check)) return true;
    SecurityLog.warn(SecurityLog.EventType.FORBIDDEN_ACCESS, "{} refused {}", check.getClass().getSimpleName(), req.getRequestURI());
    int status = perm.isLoggedIn() ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_UNAUTHORIZED;
    WebRequest.sendError(req, res, status, FrameworkErrorID.FAILED_PERMISSION_CHECK, perm.isLoggedIn() ? "Access forbidden" : "Unauthorized access");
    return false;
  }

}
