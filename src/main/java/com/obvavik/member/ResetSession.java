/*
 * Lets an authenticated member refresh their session state: the cached user details kept under the
 * member's id are removed, and when a displayarchived parameter is given and an HTTP session
 * already exists, its value sets whether archived groups are shown. The reply is an empty
 * "reset-session" object.
 */
package com.obvavik.member;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.model.Member;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A generator to reset the session.
 *
 * @see SecurityUtils#setArchivedGroups
 * @see UserDetailsManager
 *
 */
@Output(types = {OutputType.JSON, OutputType.XML})
@PublicAPI
public final class ResetSession implements Generator, SingleCheck {

  /**
   * Requires a valid login.
   */
  @Override
  @ContentPermission (AuthenticatedInternalCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Any authenticated member may reset their own session.
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Must have a member
    Member self = req.getAuthenticatedMember();
    assert self != null;
    new UserDetailsManager().remove(self.getId());

    String displayArchived = req.getParameter(StandardParameters.displayarchived);

    HttpServletRequest httpReq = req.getHttpServletRequest();
    // Passing false never creates a session, so a caller without one skips the archived setting.
    HttpSession session = httpReq.getSession(false);
    if (displayArchived != null && session != null) {
      // Any value other than "true", such as "yes", turns archived groups off.
      SecurityUtils.setArchivedGroups("true".equals(displayArchived), session);
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("reset-session");
    out.endObject();
    out.flush();
  }

}
